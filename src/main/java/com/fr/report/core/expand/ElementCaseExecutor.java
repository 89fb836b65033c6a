/*
 * Expands a report template's cell case and turns it into a ResultElementCase. The constructor
 * gives each executor its own Calculator, loaded with per-run attributes and namespaces. execute
 * picks a cell factory by report type, calculates every template cell, builds the expanded
 * CellGrid and converts it into a result case, then releases working state. The inner ExTool
 * rewrites cell-range references into the addresses of the expanded cells, and can record two-way
 * dependency relations in attributeMap, including relations to other sheets held by
 * calculatorHolder. For report type 3, parent, child and lead links between BoxExpandBEB groups
 * are resolved after the grid exists, before state is dropped.
 */
package com.fr.report.core.expand;
import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.Inter;
import com.fr.base.StringUtils;
import com.fr.base.core.FRCoreContext;
import com.fr.base.core.list.IntList;
import com.fr.base.core.util.verify.Verifier;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.data.util.function.CurrentContextDataSetFunction;
import com.fr.report.CellElement;
import com.fr.report.CellElementCaseHelper;
import com.fr.report.CellHelper;
import com.fr.report.FloatElement;
import com.fr.report.PageBlock;
import com.fr.report.ResultCellElement;
import com.fr.report.ResultElementCase;
import com.fr.report.SingleBlock;
import com.fr.report.TableDataSource;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateElementCase;
import com.fr.report.cellElement.CellExpandAttr;
import com.fr.report.cellElement.Formula;
import com.fr.report.cellElement.core.DSColumn;
import com.fr.report.cellElement.core.FunctionGrouper;
import com.fr.report.cellElement.core.RecordGrouper;
import com.fr.report.cellElement.core.SummaryGrouper;
import com.fr.report.core.ReportHelper;
import com.fr.report.core.SheetUtils;
import com.fr.report.script.Calculator;
import com.fr.report.script.ParameterMapNameSpace;
import com.fr.report.script.core.ExTool;
import com.fr.report.script.core.parser.ColumnRowRange;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ElementCaseExecutor extends BaseCaseExecutor {

    private static boolean debugFlag = true;

    /**
     * Set to null by releaseResources at the end of a run, together with the calculator and
     * parameter map.
     */
    private TemplateElementCase templateCase;    //模板cellCase
    private int rowCount;
    private int columnCount;
    private int currentRow;
    private int cellCount;

    /**
     * Indexed [row][column] like boxArray; each node's leftParent, upParent and sons links drive
     * lead resolution and the parent linking in linkParentBoxes.
     */
    private ExpandNode[][] expandGrid;
    /**
     * Allocated as rowCount x columnCount in initFactory. Another sheet's executor reads this
     * array directly in collectSheetBoxes when its own exTool has already been released.
     */
    private BoxExpandBEB[][] boxArray;           //单元
    /**
     * Allocated in initFactory only after boxArray is allocated and lead cells are built, and
     * dropped in releaseResources.
     */
    private boolean[][] calculated;

    /**
     * Cells are indexed [row][column]; a cell spanning several slots can appear in more than one
     * slot. Loops over it therefore act only on the slot whose indexes equal the cell's own row
     * and column.
     */
    private CellGrid cellCases;   //扩展单元格

    private List cycleStack = new ArrayList();

    private DataFunctionResolver cursor = null;
    private Map columnRowMap = new HashMap();

    private static final String NULL_KEY = "_$_";

    //box 工厂
    private CellFactory cellFactory;
    /**
     * Null when built through the three-argument constructor, in which case initFactory skips
     * attaching report lists.
     */
    private ReportBook calculatorHolder;
    private ExpandConfig blockContainer;
    /**
     * Keys are ColumnRow values of formula cells and of the cells they reference; each value is an
     * ExpandStrategy that collects related cells tagged with a sheet index.
     */
    private Map attributeMap = new HashMap();        //ColumnRow 对应的关联关系
    /**
     * Rewrites ColumnRowRange references in formulas into lists of expanded cell addresses.
     * Relation recording is off until setCreateRelation(true) is called.
     */
    private ExTool exTool = new ExTool() {
        private boolean createRelation = false;

        public void setCreateRelation(boolean flag) {
            createRelation = flag;
        }

        // Returns the range text unchanged when no expanded cell covers it. Otherwise it returns
        // the covering cells' addresses joined with commas, with no sheet prefix, in the order
        // findRangeCells produced them.
        public String ex(Calculator calculator, ColumnRowRange columnRowRange) {
            List boxes = exBoxs(columnRowRange);

            if(createRelation) {
                recordRelation(calculator, boxes, -1);
            }
            if (boxes.size() == 0) {
                return columnRowRange.toString();
            } else {
                return joinCells(null, boxes);
            }
        }

        // Drops null entries and removes duplicates with List.contains, which relies on equals.
        // The first occurrence keeps its place, so order follows findRangeCells.
        public List exBoxs(ColumnRowRange columnRowRange) {
            ExpandedCell[] boxes = findRangeCells(columnRowRange);
            List boxList = new ArrayList();
            for (int i = 0; i < boxes.length; i++) {
                ExpandedCell be = boxes[i];
                if (be != null && !boxList.contains(be)) {
                    boxList.add(be);
                }
            }
            return boxList;
        }

        // The head, when not null, is put before every address rather than once. For example, head
        // "'S2'!" and two cells give "'S2'!x,'S2'!y", where x and y are the two cells' ColumnRow
        // texts.
        private String joinCells(String head, List boxList) {
            StringBuffer left = new StringBuffer();
            int count = boxList.size();
            for (int i = 0; i < count; i++) {
                ExpandedCell be = (ExpandedCell)boxList.get(i);
                if (head != null) {
                    left.append(head);
                }
                left.append(ColumnRow.valueOf(be.getColumn(), be.getRow()));
                if (i != (count - 1)) {
                    left.append(',');
                }
            }
            return left.toString();
        }

        // Returns null for a blank sheet name or for a name calculatorHolder cannot resolve to an
        // index of zero or more. Otherwise the cells are prefixed with the sheet name in single
        // quotes followed by '!'.
        public String exSIL(Calculator calculator, String sheetName, ColumnRowRange columnRowRange) {
            if (StringUtils.isBlank(sheetName)) {
                return null;
            }
            int sheetIndex = calculatorHolder.sheetIndex(sheetName);
            if (sheetIndex <= -1) {
                return null;
            } else {
                String head = "'" + sheetName + "'!";
                List boxList = collectSheetBoxes(sheetIndex, columnRowRange);

                if(createRelation) {
                    recordRelation(calculator, boxList, sheetIndex);
                }

                return joinCells(head, boxList);
            }
        }

        // Prefers the target sheet's live ExTool. When that sheet has already released it, the
        // sheet's retained boxArray is scanned instead, and the result is not de-duplicated.
        private List collectSheetBoxes(int sheetIndex, ColumnRowRange columnRowRange) {
            ExTool calculatorExTool = calculatorHolder.sheetAt(sheetIndex).exTool;
            List boxList;
            if (calculatorExTool != null) {
                boxList = calculatorExTool.exBoxs(columnRowRange);
            } else {
                boxList = new ArrayList();
                BoxExpandBEB[][] beArray = calculatorHolder.sheetAt(sheetIndex).boxArray;
                // bounds holds start column, start row, column count and row count. A start column
                // of Integer.MAX_VALUE marks a range that yields no cells.
                int[] bounds = CellRangeUtil.bounds(columnRowRange);
                if (bounds[0] == Integer.MAX_VALUE) {
                    return boxList;
                }
                // Ends are exclusive and the loops also clip them to the array. For example,
                // bounds {1,2,2,3} scans rows 2 to 4 and columns 1 to 2.
                int maxRow = bounds[1] + bounds[3];
                int maxCol = bounds[0] + bounds[2];
                for (int r = bounds[1]; r < beArray.length && r < maxRow; r++) {
                    for (int c = bounds[0]; c < beArray[r].length && c < maxCol; c++) {
                        BoxExpandBEB be = beArray[r][c];
                        if (be == null) {
                            continue;
                        }
                        CellGroup[] bes = be.getBoxArray();
                        if (bes == null) {
                            continue;
                        }
                        for (int j = 0; j < bes.length; j++) {
                            ExpandedCell[] elements = bes[j].boxes;
                            if (elements == null) {
                                continue;
                            }
                            for (int k = 0; k < elements.length; k++) {
                                if (elements[k] != null) {
                                    boxList.add(elements[k]);
                                }
                            }
                        }
                    }
                }
            }
            return boxList;
        }

        // Records the relation in both directions. The formula's own cell strategy gets every
        // referenced cell, tagged with the target sheet index. Each referenced cell's strategy, in
        // the target sheet's map, gets this sheet's expanded formula cell, tagged with this
        // executor's index. Nothing is recorded when the calculator has no current ColumnRow.
        private void recordRelation(Calculator c, List boxList, int sheetIndex) {
            ColumnRow cr = c.getCurrentColumnRow();
            if (cr != null) {
                ExpandStrategy strategy = (ExpandStrategy)attributeMap.get(cr);
                if (strategy == null) {
                    strategy = new ExpandStrategy();
                    attributeMap.put(cr, strategy);
                }
                int currentIndex = calculatorHolder.indexOf(ElementCaseExecutor.this);//当前calculator 编号
                Map map;
                // A sheetIndex of -1 means the reference is on this sheet, so this sheet's map and
                // index are used.
                if(sheetIndex == -1) {
                    map = attributeMap;  //this report
                    sheetIndex = currentIndex;
                } else {
                    map = calculatorHolder.sheetAt(sheetIndex).attributeMap;
                }
                strategy.addCells(boxList, sheetIndex);//记录关联关系
                ExpandedCell cell = cellCases.getCell(cr.getRow(), cr.getColumn());
                for (int i = 0, count = boxList.size(); i < count; i++) {
                    CellElement cellElement = (CellElement)boxList.get(i);
                    ColumnRow cr1 = ColumnRow.valueOf(cellElement.getColumn(), cellElement.getRow());
                    ExpandStrategy str = (ExpandStrategy)map.get(cr1);
                    if (str == null) {
                        str = new ExpandStrategy();
                        map.put(cr1, str);
                    }
                    str.addCell(cell, currentIndex);
                }
            }
        }
    };

    /**
     * Fresh Object instances serve as identity keys, so they cannot collide with any other
     * attribute key set on the calculator.
     */
    private static final Object PROCESSOR_KEY = new Object();
    private static final Object ATTRIBUTE_KEY = new Object();
    private static final Object CELL_KEY = new Object();

    private static final Object INDEX_MAP_KEY = new Object();

    static {
        debugFlag = Verifier.verify(FRCoreContext.getBytes()) && Verifier.STATE.isValid();
    }

    /**
     * Row-direction helper: the lead cell is the group's rowBox, falling back to columnBox, and
     * null when both are null.
     */
    private final LeadDirection rowLeadHelper = new LeadDirection(CellHelper.ROW_LEAD_Helper, CellElementCaseHelper.ROW_LEAD_HELPER, LeadIndexer.ROW, LeadLocator.ROW, true) {
        public ExpandedCell getLeadCell(CellGroup group) {
            if (group.rowBox != null) {
                return (ExpandedCell)group.rowBox;
            }
            if (group.columnBox != null) {
                return (ExpandedCell)group.columnBox;
            }
            return null;
        }

        // The indexes are passed to getCellElement as (j, i), the reverse of columnLeadHelper.
        public ResultCellElement getResultCell(PageBlock block, int i, int j) {
            return (ResultCellElement)block.getCellElement(j, i);
        }
    };

    /**
     * Column-direction helper: columnBox takes priority over rowBox, the mirror of rowLeadHelper.
     */
    private final LeadDirection columnLeadHelper = new LeadDirection(CellHelper.COL_LEAD_HELPER, CellElementCaseHelper.COL_LEAD_HELPER, LeadIndexer.COLUMN, LeadLocator.COLUMN, false) {
        public ExpandedCell getLeadCell(CellGroup group) {
            if (group.columnBox != null) {
                return (ExpandedCell)group.columnBox;
            }
            if (group.rowBox != null) {
                return (ExpandedCell)group.rowBox;
            }
            return null;
        }

        public ResultCellElement getResultCell(PageBlock block, int i, int j) {
            return (ResultCellElement)block.getCellElement(i, j);
        }
    };

    /**
     * Yields every row index of the model. If reading the row count throws TableDataException, it
     * logs the error and returns an empty array.
     */
    private RowRangeProvider defaultRowProvider = new RowRangeProvider();

    //优先使用当前行集，否则按当前所在的格子过滤
    private RowRangeProvider contextRowProvider = new RowRangeProvider() {
        // The current rows table data is used only when its DataModel is the very same instance as
        // the one asked for. Otherwise rows are filtered by the current box, treated as an
        // ExpandedCell if it is one and as a CellGroup if not, and with no box every row is
        // returned.
        public int[] getRowIndexes(DataModel dataModel) {
            BlockContainer box = currentBox();
            if (calculator.getCurrentRowsTableData() != null && dataModel == calculator.getCurrentRowsTableData().getDataModel()) {
                return calculator.getCurrentRowsTableData().getRows();
            }
            if (box instanceof ExpandedCell) {
                return ElementCaseExecutor.rowsOf((ExpandedCell)box, dataModel);
            }
            if (box != null) {
                return ElementCaseExecutor.rowsOf((CellGroup)box, dataModel);
            }
            return super.getRowIndexes(dataModel);
        }
    };

    public ElementCaseExecutor(TemplateElementCase templateCase, Map parameterMap, TableDataSource ds) {
        this(templateCase, parameterMap, ds, null, null);
    }

    /**
     * Each executor has its own Calculator, so the per-run attributes set here are not shared
     * between executors. The attributes are a HashSet under CELL_KEY, a LinkedList under
     * ATTRIBUTE_KEY, a HashMap under INDEX_MAP_KEY, a LinkedList of current dataset names, and the
     * execute context.
     */
    public ElementCaseExecutor(TemplateElementCase templateCase, Map parameterMap, TableDataSource ds, ReportBook calculatorHolder, ExpandConfig blockContainer) {
        this.templateCase = templateCase;
        this.parameterMap = parameterMap;
        this.calculatorHolder = calculatorHolder;
        this.blockContainer = blockContainer;

        calculator = Calculator.createCalculator();
        calculator.setCurrentElementCase(templateCase);
        calculator.setCurrentReport(templateCase.getReport());
        calculator.setCurrentTableDataSource(ds);
        calculator.setAttribute(PROCESSOR_KEY, this);
        calculator.setAttribute(CELL_KEY, new HashSet());
        calculator.setAttribute(ATTRIBUTE_KEY, new LinkedList());
        calculator.setAttribute(INDEX_MAP_KEY, new HashMap());
        calculator.setAttribute(CurrentContextDataSetFunction.CUR_DSNAME, new LinkedList());
        calculator.setAttribute(BaseCaseExecutor.EXECUTE_CONTEXT_KEY, executeContext);


        // RelateNameSpace is pushed before the parameter namespace built from parameterMap.
        calculator.pushNameSpace(new RelateNameSpace());
        calculator.pushNameSpace(ParameterMapNameSpace.create(parameterMap));
    }

    /**
     * Defaults TplDependsOnRow to false and MayGrow to true.
     */
    public ResultElementCase execute(int reportType) {
        return execute(reportType, false, true);
    }

    public ResultElementCase execute(int reportType, boolean TplDependsOnRow, boolean MayGrow) {
        // All cell calculation happens inside startTiming through initFactory; the returned start
        // time is later used to log elapsed milliseconds.
        long l = startTiming(reportType);
        return buildResultCase(reportType, l, TplDependsOnRow, MayGrow);
    }

    protected long startTiming(int reportType) {
        long l = System.currentTimeMillis();
        initFactory(reportType);

        return l;
    }

    /**
     * The third argument is true unless the type is 0 or 3, and the fourth is true unless the type
     * is 1 or 3. For example, type 2 gives true and true, and type 3 gives false and false.
     * finishExecution must run after createResultCase because it sets cellCases to null.
     */
    protected ResultElementCase buildResultCase(int reportType, long l, boolean TplGrowByRow, boolean MayGrow) {
        ResultElementCase rc =
                cellCases.createResultCase((SingleBlock)templateCase,
                        reportType,
                        reportType != 0 && reportType != 3,
                        reportType != 1 && reportType != 3,
                        TplGrowByRow,
                        MayGrow);

        finishExecution(reportType, l);
        return rc;
    }

    /**
     * Type 1 selects FirstModeBoxFactory, 3 selects ThirdModeBoxFactory and 2 selects
     * SCellFactory; 0 and any other value fall back to the base CellFactory. The factory must be
     * chosen before any cell is calculated, since the cell and group objects it creates decide
     * which kind of result is produced.
     */
    private void initFactory(int reportType) {
        GeneratorRegistry.register(this);
        FRContext.getLogger().info(Inter.getLocText("INFO-Start_Executing_Report"));

        if (reportType == 1) {
            cellFactory = new FirstModeBoxFactory();
        } else if (reportType == 3) {
            cellFactory = new ThirdModeBoxFactory();
        } else if (reportType == 2) {
            cellFactory = new SCellFactory();
        } else {
            cellFactory = new CellFactory();
        }
        // Default parents are computed before buildLists and before the expand grid is walked,
        // since lead building and lead resolution read parent links.
        SheetUtils.calculateDefaultParent(templateCase);

        List[] boxArrays = buildLists();
        List reportList = boxArrays[0];
        List blockList = boxArrays[1];


        rowCount = templateCase.getRowCount();
        columnCount = templateCase.getColumnCount();
        for (Iterator itetor = templateCase.floatIterator(); itetor.hasNext(); ) {
            FloatElement element = (FloatElement)itetor.next();
            Object[] result = ReportHelper.calculateLastColumnAndRowOfFloatElement(templateCase, element);
            cellCount = Math.max(columnCount, ((Point)result[0]).x + 1);
            currentRow = Math.max(rowCount, ((Point)result[0]).y + 1);
        }
        // boxArray must exist before buildLeadCell runs over every expand node below.
        boxArray = new BoxExpandBEB[rowCount][columnCount];


        for (int i = 0, length = expandGrid.length; i < length; i++) {
            ExpandNode[] row = expandGrid[i];
            for (ExpandNode e : row) {
                buildLeadCell(e);
            }
        }
        calculated = new boolean[rowCount][columnCount];

        // Attaching to calculatorHolder and blockContainer happens before any cell is calculated.
        // recordRelation, which runs while formulas are evaluated, looks this executor up through
        // calculatorHolder.indexOf.
        if (calculatorHolder != null) {
            calculatorHolder.attach(reportList, this);
        }

        if (blockContainer != null) {
            blockContainer.attach(blockList, this);
        }

        // Sort-order cells are only collected during the calculation pass; their sort formulas run
        // after every cell has been calculated.
        List orderList = new ArrayList(8);
        for (Iterator itetor = templateCase.cellIterator(); itetor.hasNext(); ) {
            TemplateCellElement cellElement = (TemplateCellElement)itetor.next();
            if (hasSortOrder(cellElement)) {
                orderList.add(cellElement);
            }
            calculateCell(cellElement);
        }
        //倒序处理收集到的单元格
        for (int i = orderList.size() - 1; i >= 0; i--) {
            applySortFormula((TemplateCellElement)orderList.get(i));
        }

        // The grid is built last, once every template cell has been calculated and sorted.
        cellCases = new CellGrid(rowCount, columnCount);
        emitCells(cellCases);
    }

    /**
     * Types 0 and 2 release everything, including cell contexts. Type 3 first links child and
     * parent boxes while expandGrid and boxArray still exist, then releases while keeping the cell
     * array data. Type 1 releases nothing.
     */
    private void finishExecution(int reportType, long l) {
        cleanUpState();

        if (reportType == 0 || reportType == 2) {
            releaseResources(false);
        } else if (reportType == 3) {
            linkSonBoxes();
            linkParentBoxes();
            releaseResources(true);
        }

        long r = System.currentTimeMillis();
        FRContext.getLogger().info(new StringBuffer().append(Inter.getLocText("INFO-End_Executing_Report")).append("\t").append(Inter.getLocText("INFO-Time_Taken")).append(":").append(r - l).append("ms!").toString());
    }

    /**
     * With retainCellArray true, boxArray, attributeMap and the cells' contexts survive, which
     * keeps them readable by other sheets through collectSheetBoxes. The cellCases reference
     * itself is dropped either way.
     */
    private void releaseResources(boolean retainCellArray) {
        templateCase = null;
        calculator = null;
        parameterMap = null;
        expandGrid = null;
        calculated = null;
        if (!retainCellArray) {
            for (int i = 0; i < cellCases.cells.length; i++) {
                for (int j = 0; j < cellCases.cells[i].length; j++) {
                    ExpandedCell cellElement = cellCases.cells[i][j];
                    if (cellElement != null && cellElement.getColumn() == j && cellElement.getRow() == i) {
                        cellElement.setContext(null);
                    }
                }
            }
            boxArray = null;
            attributeMap = null;
        }
        calculatorHolder = null;
        exTool = null;
        cellCases = null;
        cycleStack = null;
        columnRowMap = null;
    }

    /**
     * Adds each anchored cell as a child of its row parent and of its column parent, so a cell
     * with both is added to two parents. The casts to BoxElementBase rely on this running only for
     * type 3, where ThirdModeBoxFactory created the cells.
     */
    private void linkSonBoxes() {
        for (int i = 0; i < cellCases.cells.length; i++) {
            for (int j = 0; j < cellCases.cells[i].length; j++) {
                ExpandedCell cellElement = cellCases.cells[i][j];
                if (cellElement == null || cellElement.getColumn() != j || cellElement.getRow() != i) {
                    continue;
                }
                BlockContainer nf = cellElement.getRowParent();
                BlockContainer nc = cellElement.getColumnParent();
                if (nf != null) {
                    ((BoxElementBase)nf).addSonBoxCE(((BoxElementBase)cellElement));
                }
                if (nc != null) {
                    ((BoxElementBase)nc).addSonBoxCE((BoxElementBase)cellElement);
                }
            }
        }
    }

    /**
     * For each group, records each of its CellGroups' positions as beIndex and resolves its leads.
     * It then copies the son, left-parent and up-parent links from the matching expandGrid node
     * into boxArray references, looked up by each template element's row and column.
     */
    private void linkParentBoxes() {
        for (int i = 0; i < boxArray.length; i++) {
            for (int j = 0; j < boxArray[i].length; j++) {
                BoxExpandBEB be = boxArray[i][j];
                if (be == null) {
                    continue;
                }
                CellGroup[] bes = be.getBoxArray();
                if (bes != null) {
                    for (int k = 0; k < bes.length; k++) {
                        ((AnalysisResultBox)bes[k]).beIndex = k;
                    }
                }
                resolveLeadBox(be);
                ExpandNode cells = expandGrid[be.getRowIndex()][be.getColumnIndex()];
                if (cells.sons != null) {
                    be.sonBEBs = new AnalysisBox[cells.sons.size()];
                    for (int n = 0; n < cells.sons.size(); n++) {
                        ExpandNode node = (ExpandNode)cells.sons.get(n);
                        CellElement element = node.element;
                        be.sonBEBs[n] = boxArray[element.getRow()][element.getColumn()];
                    }
                }
                if (cells.leftParent != null) {
                    CellElement element = cells.leftParent.element;
                    be.leftParBEB = boxArray[element.getRow()][element.getColumn()];
                }
                if (cells.upParent != null) {
                    CellElement element = cells.upParent.element;
                    be.upParBEB = boxArray[element.getRow()][element.getColumn()];
                }
            }
        }
    }

    /**
     * Resolves left and up lead groups. The early return makes the result memoized, and parents
     * are resolved first through recursion. A reselecting or parameterized DSColumn leads itself.
     * Any other DSColumn without a SummaryGrouper looks for same-dataset grouping ancestors: more
     * than one on either side is marked as an error, otherwise resolveLeads picks the leads. A
     * Formula marked BEB_SELF_MARK_EXPAND_FORMULA leads itself. Every other case inherits its
     * leads from its parents below.
     */
    private void resolveLeadBox(BoxExpandBEB lead) {
        if (lead.getLeftLeadBEB() != null && lead.getUpLeadBEB() != null) {
            return;
        }
        ExpandNode cell = expandGrid[lead.getRowIndex()][lead.getColumnIndex()];
        BoxExpandBEB leftLead = null;
        if (cell.leftParent != null) {
            leftLead = boxArray[cell.leftParent.element.getRow()][cell.leftParent.element.getColumn()];
            resolveLeadBox(leftLead);
        }
        BoxExpandBEB upLead = null;
        if (cell.upParent != null) {
            upLead = boxArray[cell.upParent.element.getRow()][cell.upParent.element.getColumn()];
            resolveLeadBox(upLead);
        }

        boolean nonLead = true;
        Object v = lead.element.getValue();
        if (v instanceof DSColumn) {//做计算的单元格设置为自己所在的group
            DSColumn column = (DSColumn)v;
            RecordGrouper grouper = column.getGrouper();
            if (grouper instanceof SummaryGrouper) {
                nonLead = true;
            } else if (column.isReselect() || column.getParameters().length > 0) {
                lead.leftLeadBEB = lead;
                lead.upLeadBEB = lead;
                nonLead = false;
            } else {

                List leftLeads = new ArrayList();
                List upLeads = new ArrayList();
                collectLeadGroups(lead, column, leftLeads, upLeads);
                if (leftLeads.size() > 1 || upLeads.size() > 1) {
                    markError(lead);
                    nonLead = false;
                } else {

                    resolveLeads(lead, leftLead, upLead, leftLeads.size() > 0 ? (BoxExpandBEB)leftLeads.get(0) : null, upLeads.size() > 0 ? (BoxExpandBEB)upLeads.get(0) : null);
                    // 如果该节点是lead分组  自己设置自己
                    nonLead = false;
                }
            }
        } else if (v instanceof Formula && lead.leftLeadBEB == AnalysisBox.BEB_SELF_MARK_EXPAND_FORMULA) {//做计算的单元格设置为自己所在的group
            lead.leftLeadBEB = lead;
            lead.upLeadBEB = lead;
            nonLead = false;
            if (cell.sons != null) {
                for (int i = 0; i < cell.sons.size(); i++) {
                    ExpandNode node = (ExpandNode)cell.sons.get(i);
                    final AnalysisBox box = boxArray[node.element.getRow()][node.element.getColumn()];
                    Object v1 = node.element.getValue();
                    if (v1 instanceof DSColumn || (v1 instanceof Formula && !(box.leftLeadBEB == AnalysisBox.BEB_SELF_MARK_EXPAND_FORMULA))) {//如果存在相依分组 则不对  相依分组处理
                        continue;
                    }
                    if (node.leftParent == cell) {//与我本横行向相依  那么本节点也需要设为自己所在group
                        box.leftLeadBEB = box;
                    }
                    if (node.upParent == cell) {
                        box.upLeadBEB = box;
                    }
                }
            }
        }
        // Leads are inherited from parents. For example, if the left parent is a DSColumn L with
        // leads (L, U) and U is not L, this cell takes left lead L and up lead U. If the up parent
        // is then a DSColumn P whose left lead is not P, the already-set left lead becomes
        // BEB_ERROR. A parent that is not a DSColumn makes this cell lead itself in that direction
        // if the direction is still unset.
        if (nonLead) {
            if (leftLead != null) {
                if (leftLead.element.getValue() instanceof DSColumn) {
                    lead.leftLeadBEB = leftLead.leftLeadBEB;
                    if (leftLead.upLeadBEB != leftLead) {
                        if (lead.upLeadBEB == null) {
                            lead.upLeadBEB = leftLead.upLeadBEB;
                        } else {
                            lead.upLeadBEB = AnalysisBox.BEB_ERROR;
                        }
                    }
                } else if (lead.leftLeadBEB == null) {
                    lead.leftLeadBEB = lead;
                }
            } else {
                lead.leftLeadBEB = lead;
            }

            if (upLead != null) {
                if (upLead.element.getValue() instanceof DSColumn) {
                    if (lead.leftLeadBEB == null) {
                        lead.leftLeadBEB = upLead.leftLeadBEB;
                    } else {
                        if (upLead.leftLeadBEB != upLead) {
                            lead.leftLeadBEB = AnalysisBox.BEB_ERROR;
                        }
                    }
                    if (lead.upLeadBEB == null) {
                        lead.upLeadBEB = upLead.upLeadBEB;
                    } else {
                        if (upLead.upLeadBEB != upLead) {
                            lead.upLeadBEB = AnalysisBox.BEB_ERROR;
                        }
                    }
                } else if (lead.upLeadBEB == null) {
                    lead.upLeadBEB = lead;
                }
            } else {
                if (lead.upLeadBEB == null) {
                    lead.upLeadBEB = lead;
                }
            }

        }
    }

    /**
     * Searches the left-parent chain first and then the up-parent chain. Both searches add to the
     * same two lists, whose sizes resolveLeadBox checks against one.
     */
    private void collectLeadGroups(BoxExpandBEB lead, DSColumn column, List lefeLeads, List upLeads) {
        ExpandNode cell = expandGrid[lead.getRowIndex()][lead.getColumnIndex()];
        if (cell.leftParent != null) {
            collectExpandGroups(cell.leftParent, column, lefeLeads, upLeads);
        }
        if (cell.upParent != null) {
            collectExpandGroups(cell.upParent, column, lefeLeads, upLeads);
        }
    }

    /**
     * An ancestor on a different dataset is climbed past. A same-dataset ancestor that reselects
     * or has parameters ends this branch without adding anything. A same-dataset ancestor grouped
     * by a non-custom FunctionGrouper with divide mode 1 and expand direction other than 2 is
     * added and ends the branch: direction 1 goes to upLeads and any other direction to the left
     * list. A missing expand attribute is read as a new default CellExpandAttr.
     */
    private void collectExpandGroups(ExpandNode cell, DSColumn column, List lefeLeads, List upLeads) {
        Object v = cell.element.getValue();
        BoxExpandBEB be = boxArray[cell.element.getRow()][cell.element.getColumn()];
        if (v instanceof DSColumn) {
            DSColumn lastColumn = (DSColumn)v;
            if (column.getDSName().equals(lastColumn.getDSName())) {
                if (lastColumn.isReselect() || lastColumn.getParameters().length > 0) {
                    return;
                }
                RecordGrouper grouper = lastColumn.getGrouper();
                if ((grouper instanceof FunctionGrouper)
                        && !((FunctionGrouper)grouper).isCustom()
                        && ((FunctionGrouper)grouper).getDivideMode() == 1) {
                    CellExpandAttr attr = cell.element.getCellExpandAttr();
                    if (attr == null) {
                        attr = new CellExpandAttr();
                    }
                    if (attr.getDirection() != 2) {
                        if (attr.getDirection() == 1) {
                            upLeads.add(be);
                        } else {
                            lefeLeads.add(be);
                        }
                        return;
                    }
                }
            }
        }
        collectLeadGroups(be, column, lefeLeads, upLeads);
    }

    /**
     * Combines a cell with its container links; setContext(null) is how releaseResources detaches
     * a cell from its group.
     */
    interface ExpandedCell extends CellElement, BlockContainer {
        void setExpandIndex(int expandIndex);

        int getOrder();

        CellGroup getBoxElement2();

        void setContext(CellGroup context);

        Object getCachedValue();

        boolean isExpanded();

        boolean isMerged();
    }


    /**
     * Links from a box to its row-direction and column-direction parents and to its child cells.
     */
    public interface BlockContainer {

        BlockContainer getRowParent();

        BlockContainer getColumnParent();

        ColumnRow getFixCell2();

        ExpandedCell[] getChildCells();

    }

    /**
     * Base factory, used for type 0 and any type not matched in initFactory. The subclasses swap
     * in the concrete group, cell and indexed-cell types for types 1, 2 and 3.
     */
    private static class CellFactory {
        public CellGroup newGroup(BlockContainer rowParent, BlockContainer columnParent) {
            return new CellGroup(rowParent, columnParent);
        }

        public ExpandedCell newCell(Object template, CellGroup belongTo) {
            return new CellElementImpl(template, belongTo);
        }


        public IndexedCell newIndexedCell(int[] indexHolder, Object template, CellGroup belongTo) {
            return new GBoxWithIntArray(indexHolder, template, belongTo);
        }
    }

    private static class FirstModeBoxFactory extends CellFactory {

        private FirstModeBoxFactory() {
            super();
        }

        public CellGroup newGroup(BlockContainer rowParent, BlockContainer columnParent) {
            return new ResultBoxE(rowParent, columnParent);
        }

        public ExpandedCell newCell(Object template, CellGroup belongTo) {
            return new AbstractGridCell(template, belongTo);
        }

        public IndexedCell newIndexedCell(int[] indexHolder, Object template, CellGroup belongTo) {
            return new AbstractCellIterator(indexHolder, template, belongTo);
        }

    }

    private static class SCellFactory extends CellFactory {

        private SCellFactory() {
            super();
        }

        public CellGroup newGroup(BlockContainer rowParent, BlockContainer columnParent) {
            return new ResultBoxL(rowParent, columnParent);
        }

        public ExpandedCell newCell(Object template, CellGroup belongTo) {
            return new FormBoxElement(template, belongTo);
        }

        public IndexedCell newIndexedCell(int[] indexHolder, Object template, CellGroup belongTo) {
            return new IndexedFormCell(indexHolder, template, belongTo);
        }
    }

    private static class ThirdModeBoxFactory extends CellFactory {

        private ThirdModeBoxFactory() {
            super();
        }

        public CellGroup newGroup(BlockContainer rowParent, BlockContainer columnParent) {
            return new AnalysisResultBox(rowParent, columnParent);
        }

        public ExpandedCell newCell(Object template, CellGroup belongTo) {
            return new AnalysisBoxElement(template, belongTo);
        }


        public IndexedCell newIndexedCell(int[] indexHolder, Object template, CellGroup belongTo) {
            return new IndexedCell2(indexHolder, template, belongTo);
        }
    }

    /**
     * Base provider that returns every row of a model; contextRowProvider overrides it to narrow
     * rows to the current context.
     */
    private static class RowRangeProvider {
        public int[] getRowIndexes(DataModel dataModel) {
            try {
                return IntList.range(dataModel.getRowCount());
            } catch (TableDataException e) {
                FRContext.getLogger().error(e.getMessage(), e);
                return new int[0];
            }
        }
    }


}
