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
import com.fr.base.core.ComparatorUtils;
import com.fr.data.TableData;
import com.fr.report.cellElement.core.Group;
import com.fr.report.core.DeathCycleException;
import com.fr.report.parameter.Parameter;
import com.fr.report.script.CurrentValueNameSpace;
import com.fr.report.script.core.FArray;
import com.fr.report.script.core.parser.Atom;
import com.fr.report.script.core.parser.BlockIntervalLiteral;
import com.fr.report.script.core.parser.ColumnRowLiteral;
import com.fr.report.script.core.parser.ConditionalOrExpression;
import com.fr.report.script.core.parser.DatasetFunctionCall;
import com.fr.report.script.core.parser.SheetIntervalLiteral;
import com.fr.report.script.core.parser.UtilEvalError;
import com.fr.third.antlr.ANTLRException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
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
        long startTime = startTiming(reportType);
        return buildResultCase(reportType, startTime, TplDependsOnRow, MayGrow);
    }

    protected long startTiming(int reportType) {
        long startTime = System.currentTimeMillis();
        initFactory(reportType);

        return startTime;
    }

    /**
     * The third argument is true unless the type is 0 or 3, and the fourth is true unless the type
     * is 1 or 3. For example, type 2 gives true and true, and type 3 gives false and false.
     * finishExecution must run after createResultCase because it sets cellCases to null.
     */
    protected ResultElementCase buildResultCase(int reportType, long startTime, boolean TplGrowByRow, boolean MayGrow) {
        ResultElementCase rc =
                cellCases.createResultCase((SingleBlock)templateCase,
                        reportType,
                        reportType != 0 && reportType != 3,
                        reportType != 1 && reportType != 3,
                        TplGrowByRow,
                        MayGrow);

        finishExecution(reportType, startTime);
        return rc;
    }

    /**
     * Type 1 selects FirstModeBoxFactory, 3 selects ThirdModeBoxFactory and 2 selects
     * FormCellFactory; 0 and any other value fall back to the base CellFactory. The factory must be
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
            cellFactory = new FormCellFactory();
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
        for (Iterator iterator = templateCase.floatIterator(); iterator.hasNext(); ) {
            FloatElement element = (FloatElement)iterator.next();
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
        for (Iterator iterator = templateCase.cellIterator(); iterator.hasNext(); ) {
            TemplateCellElement cellElement = (TemplateCellElement)iterator.next();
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
    private void finishExecution(int reportType, long startTime) {
        cleanUpState();

        if (reportType == 0 || reportType == 2) {
            releaseResources(false);
        } else if (reportType == 3) {
            linkSonBoxes();
            linkParentBoxes();
            releaseResources(true);
        }

        long endTime = System.currentTimeMillis();
        FRContext.getLogger().info(new StringBuffer().append(Inter.getLocText("INFO-End_Executing_Report")).append("\t").append(Inter.getLocText("INFO-Time_Taken")).append(":").append(endTime - startTime).append("ms!").toString());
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
    private void collectLeadGroups(BoxExpandBEB lead, DSColumn column, List leftLeads, List upLeads) {
        ExpandNode cell = expandGrid[lead.getRowIndex()][lead.getColumnIndex()];
        if (cell.leftParent != null) {
            collectExpandGroups(cell.leftParent, column, leftLeads, upLeads);
        }
        if (cell.upParent != null) {
            collectExpandGroups(cell.upParent, column, leftLeads, upLeads);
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
                        && ((FunctionGrouper)grouper).getDivideMode() == FunctionGrouper.LIST) {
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

        CellGroup getCellGroup();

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

        ColumnRow getTemplateColumnRow();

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
            return new IndexedPageCell(indexHolder, template, belongTo);
        }
    }

    private static class FirstModeBoxFactory extends CellFactory {

        private FirstModeBoxFactory() {
            super();
        }

        public CellGroup newGroup(BlockContainer rowParent, BlockContainer columnParent) {
            return new GridCellGroup(rowParent, columnParent);
        }

        public ExpandedCell newCell(Object template, CellGroup belongTo) {
            return new GridCell(template, belongTo);
        }

        public IndexedCell newIndexedCell(int[] indexHolder, Object template, CellGroup belongTo) {
            return new IndexedGridCell(indexHolder, template, belongTo);
        }

    }

    private static class FormCellFactory extends CellFactory {

        private FormCellFactory() {
            super();
        }

        public CellGroup newGroup(BlockContainer rowParent, BlockContainer columnParent) {
            return new FormCellGroup(rowParent, columnParent);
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
            return new IndexedAnalysisCell(indexHolder, template, belongTo);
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

    /* ========================= 扩展的各步 ========================= */

    /**
     * 各格子在模板上的各层父格: 模板格到它在这条父格链上扩展出的那一格. 一次执行里记着, 用完丢掉.
     */
    private Map ancestorCache = new IdentityHashMap();

    /**
     * 计算器所属的执行器 (构造时放在 PROCESSOR_KEY 下), 不属于执行器时为 null.
     */
    static ElementCaseExecutor executorOf(Calculator c) {
        Object executor = c == null ? null : c.getAttribute(PROCESSOR_KEY);
        return executor instanceof ElementCaseExecutor ? (ElementCaseExecutor)executor : null;
    }

    /**
     * 所算的表的名字, 算完后为 null.
     */
    String getSheetName() {
        return templateCase == null ? null : templateCase.getName();
    }

    /**
     * 公式里的名字: 单元格与区域给出与正在算的格子相关的扩展格子 (一格时为它本身, 几格时为数组,
     * 没有时为 null), 别的表上的区域给出那张表扩展出的格子, 数据集函数按当前格子所在的行算.
     * 算完后什么名字也不认.
     */
    Object resolveRelated(Object name) {
        if (boxArray == null || calculator == null) {
            return null;
        }
        if (name instanceof ColumnRow) {
            return wrapCells(findRangeCells(ColumnRowRange.columnRow2Range((ColumnRow)name)));
        }
        if (name instanceof ColumnRowRange) {
            return wrapCells(findRangeCells((ColumnRowRange)name));
        }
        if (name instanceof SheetIntervalLiteral) {
            return resolveSheetCells((SheetIntervalLiteral)name);
        }
        if (name instanceof DatasetFunctionCall) {
            return dataFunctions().resolveDatasetFunction((DatasetFunctionCall)name);
        }
        return null;
    }

    private static Object wrapCells(ExpandedCell[] cells) {
        if (cells.length == 0) {
            return null;
        }
        return cells.length == 1 ? (Object)cells[0] : (Object)cells;
    }

    /**
     * 别的表上的区域: 那张表的执行器扩展出的格子 (它还在算时按它的 ExTool 找, 算完后从它留着的
     * boxArray 找). 表名找不到或区域不是单元格时为 null.
     */
    private Object resolveSheetCells(SheetIntervalLiteral literal) {
        int sheetIndex = calculatorHolder == null ? -1 : calculatorHolder.sheetIndex(literal.getSheetName());
        ElementCaseExecutor other = sheetIndex < 0 ? null : calculatorHolder.sheetAt(sheetIndex);
        Atom atom = literal.getSheetAtom();
        ColumnRowRange range = atom instanceof ColumnRowRange ? (ColumnRowRange)atom
                : atom instanceof ColumnRowLiteral ? ColumnRowRange.columnRow2Range(((ColumnRowLiteral)atom).getTargetColumnRow()) : null;
        if (other == null || range == null) {
            return null;
        }
        List boxList;
        if (other.exTool != null) {
            boxList = other.exTool.exBoxs(range);
        } else {
            boxList = new ArrayList();
            int[] bounds = CellRangeUtil.bounds(range);
            BoxExpandBEB[][] beArray = other.boxArray;
            for (int r = bounds[1]; beArray != null && bounds[0] != Integer.MAX_VALUE && r < beArray.length && r < bounds[1] + bounds[3]; r++) {
                for (int c = bounds[0]; c < beArray[r].length && c < bounds[0] + bounds[2]; c++) {
                    boxList.addAll(cellsOf(beArray[r][c]));
                }
            }
        }
        return wrapCells((ExpandedCell[])boxList.toArray(new ExpandedCell[boxList.size()]));
    }

    /**
     * 一个 box 各组里已算出的格子, 按组再按组里的顺序.
     */
    private static List cellsOf(BoxExpandBEB beb) {
        List cells = new ArrayList();
        CellGroup[] groups = beb == null ? null : beb.getBoxArray();
        for (int i = 0; groups != null && i < groups.length; i++) {
            ExpandCell[] boxes = groups[i].boxes;
            for (int j = 0; boxes != null && j < boxes.length; j++) {
                if (boxes[j] != null) {
                    cells.add(boxes[j]);
                }
            }
        }
        return cells;
    }

    /**
     * 公式里数据集函数的计算: 数据集按名字取 (同样的参数只查一次), group 与 select 取当前格子所在的行.
     */
    private DataFunctionResolver dataFunctions() {
        if (cursor == null) {
            cursor = new DataFunctionResolver(calculator) {
                protected DataModel getDataModel(String dsName) {
                    return loadDataModel(dsName, null);
                }

                protected int[] getContextRows(DataModel model) {
                    return contextRowProvider.getRowIndexes(model);
                }

                protected int[] getAllRows(DataModel model) {
                    return defaultRowProvider.getRowIndexes(model);
                }
            };
        }
        return cursor;
    }

    /**
     * 建展开节点表 (每个模板格一个结点, 连着左父与上父结点), 并收集公式里引用的别的表名与块名.
     * 父格连成环时抛 DeathCycleException.
     */
    private List[] buildLists() {
        expandGrid = new ExpandNode[templateCase.getRowCount()][templateCase.getColumnCount()];
        List path = new ArrayList();
        List sheetNames = new ArrayList();
        List blockNames = new ArrayList();
        for (Iterator it = templateCase.cellIterator(); it.hasNext(); ) {
            TemplateCellElement element = (TemplateCellElement)it.next();
            if (element == null) {
                continue;
            }
            if (element.getValue() instanceof Formula) {
                try {
                    ConditionalOrExpression expression = calculator.parse(((Formula)element.getValue()).getContent());
                    List sil = new ArrayList();
                    List bil = new ArrayList();
                    expression.trav4HuntSIL(sil);
                    expression.trav4HuntBIL(bil);
                    for (int i = 0; i < sil.size(); i++) {
                        String sheetName = ((SheetIntervalLiteral)sil.get(i)).getSheetName();
                        if (sheetName != null && !sheetNames.contains(sheetName)) {
                            sheetNames.add(sheetName);
                        }
                    }
                    for (int i = 0; i < bil.size(); i++) {
                        String blockName = ((BlockIntervalLiteral)bil.get(i)).getBlockName();
                        if (blockName != null && !blockNames.contains(blockName)) {
                            blockNames.add(blockName);
                        }
                    }
                } catch (ANTLRException e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                }
            }
            buildExpandNode(element, path);
        }
        return new List[]{sheetNames, blockNames};
    }

    private ExpandNode buildExpandNode(TemplateCellElement element, List path) {
        if (element == null) {
            return null;
        }
        ExpandNode node = expandGrid[element.getRow()][element.getColumn()];
        if (node != null) {
            return node;
        }
        if (path.contains(element)) {
            path.add(element);
            throw new DeathCycleException("Death cycle exists when calculate parent: " + path);
        }
        path.add(element);
        CellExpandAttr attr = element.getCellExpandAttr();
        ExpandNode left = null;
        ExpandNode up = null;
        ColumnRow cr;
        if (attr != null && (cr = attr.getLeftParentColumnRow()) != null) {
            left = buildExpandNode(templateCase.getTemplateCellElement(cr.getColumn(), cr.getRow()), path);
        }
        if (attr != null && (cr = attr.getUpParentColumnRow()) != null) {
            up = buildExpandNode(templateCase.getTemplateCellElement(cr.getColumn(), cr.getRow()), path);
        }
        node = new ExpandNode(element, left, up);
        expandGrid[element.getRow()][element.getColumn()] = node;
        path.remove(element);
        addSon(left, node);
        addSon(up, node);
        return node;
    }

    private static void addSon(ExpandNode parent, ExpandNode son) {
        if (parent == null) {
            return;
        }
        if (parent.children == null) {
            parent.children = new ArrayList();
        }
        parent.sons = parent.children;
        parent.children.add(son);
    }

    /**
     * 给模板格建它的 box, 先有一个不带父格的组; 真正的组在算这一格时按父格扩展出的各格建.
     */
    private BoxExpandBEB buildLeadCell(ExpandNode node) {
        if (node == null) {
            return null;
        }
        TemplateCellElement element = node.element;
        BoxExpandBEB beb = boxArray[element.getRow()][element.getColumn()];
        if (beb == null) {
            buildLeadCell(node.leftParent);
            buildLeadCell(node.upParent);
            beb = new BoxExpandBEB(new CellGroup[]{cellFactory.newGroup(null, null)}, element);
            boxArray[element.getRow()][element.getColumn()] = beb;
        }
        return beb;
    }

    /**
     * 模板格设了扩展后排序.
     */
    private boolean hasSortOrder(TemplateCellElement element) {
        CellExpandAttr attr = element == null ? null : element.getCellExpandAttr();
        return attr != null && attr.getOrder() != 0;
    }

    /**
     * 算一个模板格: 先算它的左父格与上父格, 再按父格扩展出的各格 (两者都有时取相容的每一对) 各建一组
     * 并算出组里的格子. 已算过的不再算; 算的过程中又回到自己时抛 DeathCycleException.
     */
    private void calculateCell(TemplateCellElement element) {
        if (element == null || calculated[element.getRow()][element.getColumn()]) {
            return;
        }
        ColumnRow cr = ColumnRow.valueOf(element.getColumn(), element.getRow());
        if (cycleStack.contains(cr)) {
            cycleStack.add(cr);
            throw new DeathCycleException("Death cycle exists: " + cycleStack);
        }
        cycleStack.add(cr);
        ExpandNode node = expandGrid[element.getRow()][element.getColumn()];
        if (node.leftParent != null) {
            calculateCell(node.leftParent.element);
        }
        if (node.upParent != null) {
            calculateCell(node.upParent.element);
        }
        BoxExpandBEB beb = boxArray[element.getRow()][element.getColumn()];
        List lefts = parentCells(node.leftParent);
        List ups = parentCells(node.upParent);
        List groups = new ArrayList();
        for (int i = 0; i < lefts.size(); i++) {
            for (int j = 0; j < ups.size(); j++) {
                Object left = lefts.get(i);
                Object up = ups.get(j);
                if (left != null && up != null && !compatible(ancestorsOf(left), ancestorsOf(up))) {
                    continue;
                }
                groups.add(cellFactory.newGroup((BlockContainer)left, (BlockContainer)up));
            }
        }
        beb.setBoxArray((CellGroup[])groups.toArray(new CellGroup[groups.size()]));
        for (int i = 0; i < groups.size(); i++) {
            calculateGroup((CellGroup)groups.get(i));
        }
        cycleStack.remove(cr);
        calculated[cr.getRow()][cr.getColumn()] = true;
    }

    /**
     * 父结点扩展出的各格; 没有父结点时是只有 null 的表 (一个不带父格的组).
     */
    private List parentCells(ExpandNode parent) {
        if (parent == null) {
            List list = new ArrayList();
            list.add(null);
            return list;
        }
        return cellsOf(boxArray[parent.element.getRow()][parent.element.getColumn()]);
    }

    /**
     * 一个块 (格子或组) 所在的父格链: 模板格到链上它扩展出的那一格, 格子本身也在内.
     */
    private Map ancestorsOf(Object box) {
        Map map = (Map)ancestorCache.get(box);
        if (map != null) {
            return map;
        }
        map = new IdentityHashMap();
        CellGroup group = null;
        if (box instanceof ExpandCell) {
            group = ((ExpandCell)box).getCellGroup();
            if (group != null && group.getTemplateElement() != null) {
                map.put(group.getTemplateElement(), box);
            }
        } else if (box instanceof CellGroup) {
            group = (CellGroup)box;
        }
        if (group != null) {
            if (group.rowBox != null) {
                map.putAll(ancestorsOf(group.rowBox));
            }
            if (group.columnBox != null) {
                map.putAll(ancestorsOf(group.columnBox));
            }
        }
        ancestorCache.put(box, map);
        return map;
    }

    /**
     * 两条父格链在共同的模板格上扩展出的是同一格.
     */
    private static boolean compatible(Map a, Map b) {
        Map small = a.size() <= b.size() ? a : b;
        Map large = small == a ? b : a;
        for (Iterator it = small.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            Object other = large.get(entry.getKey());
            if (other != null && other != entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 算出一组的格子: 数据列按数据分组每组一格, 公式算出数组且这一格会扩展时每个元素一格,
     * 其它一格. 要补成倍数时补空格. 组正在算时又要算它则抛 DeathCycleException.
     */
    private void calculateGroup(CellGroup group) {
        if (group.boxes != null) {
            return;
        }
        HashSet inProgress = (HashSet)calculator.getAttribute(CELL_KEY);
        if (inProgress.contains(group)) {
            throw new DeathCycleException("Death cycle exists at calculating " + group.getTemplateElement());
        }
        inProgress.add(group);
        LinkedList stack = (LinkedList)calculator.getAttribute(ATTRIBUTE_KEY);
        stack.add(group);
        try {
            TemplateCellElement element = group.getTemplateElement();
            calculator.setCurrentColumnRow(ColumnRow.valueOf(element.getColumn(), element.getRow()));
            Object value = element.getValue();
            if (value instanceof DSColumn) {
                expandColumn(group, (DSColumn)value);
            } else if (value instanceof Formula) {
                expandFormula(group, (Formula)value);
            } else {
                group.addBox(createCell(value, group));
            }
            CellExpandAttr attr = element.getCellExpandAttr();
            int m = attr == null ? -1 : attr.getMultipleNumber();
            int count = group.boxes == null ? 0 : group.boxes.length;
            if (m > 0 && count % m != 0) {
                for (int i = count % m; i < m; i++) {
                    group.addBox(createIndexedCell(new int[0], null, group));
                }
            }
            if (group.boxes == null) {
                group.boxes = new ExpandCell[0];
            }
        } finally {
            inProgress.remove(group);
            stack.removeLast();
        }
    }

    private ExpandCell createCell(Object value, CellGroup group) {
        ExpandCell cell = (ExpandCell)cellFactory.newCell(value, group);
        cell.setStyle(group.getTemplateElement().getStyle());
        return cell;
    }

    private ExpandCell createIndexedCell(int[] indexes, Object value, CellGroup group) {
        ExpandCell cell = (ExpandCell)cellFactory.newIndexedCell(indexes, value, group);
        cell.setStyle(group.getTemplateElement().getStyle());
        return cell;
    }

    /**
     * 数据列: 在父格所在的行里 (重新选数或带参数时在全部行里) 按条件过滤, 分组, 排序, 每组一格.
     * 没有数据时给一个空格.
     */
    private void expandColumn(CellGroup group, DSColumn column) {
        Parameter[] parameters = column.getParameters() == null ? new Parameter[0] : column.getParameters();
        DataModel model = loadDataModel(column.getDSName(), parameters);
        Group[] groups = new Group[0];
        if (model != null) {
            int columnIndex = -1;
            try {
                columnIndex = model.getColumnIndex(column.getColumnName());
            } catch (TableDataException e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
            int[] rows = column.isReselect() || parameters.length > 0 ? null : restrictRows(group, model);
            if (rows == null) {
                rows = defaultRowProvider.getRowIndexes(model);
            }
            Map indexMap = (Map)calculator.getAttribute(INDEX_MAP_KEY);
            indexMap.put(group, rows);
            CurrentContextDataSetFunction.pushDSName(calculator, column.getDSName());
            try {
                groups = column.dealwith_condition_group_sort_select_result(model, columnIndex, rows, calculator);
            } finally {
                CurrentContextDataSetFunction.popDSName(calculator);
                indexMap.remove(group);
            }
        }
        group.dataModel = model;
        if (groups.length == 0) {
            group.addBox(createIndexedCell(new int[0], null, group));
        }
        for (int i = 0; i < groups.length; i++) {
            group.addBox(createIndexedCell(groups[i].getArray(), groups[i].getValue(), group));
        }
    }

    /**
     * 公式: 在组的位置上算. 结果是数组且这一格会扩展时每个元素一格 (box 记为按公式扩展),
     * 否则一格. 各格的值是带结果的公式.
     */
    private void expandFormula(CellGroup group, Formula formula) {
        Object result = null;
        try {
            result = calculator.evalWithCellUnwrapped(formula.getContent());
        } catch (UtilEvalError e) {
            FRContext.getLogger().error("error happens at calculating formula " + formula.getContent() + " of cell "
                    + group.getColumnRow() + ": " + e.getMessage(), e);
        }
        CellExpandAttr attr = group.getTemplateElement().getCellExpandAttr();
        if (result instanceof FArray && attr != null && attr.getDirection() != 2 && ((FArray)result).length() != 1) {
            FArray array = (FArray)result;
            if (group.beb.leftLeadBEB == null) {
                group.beb.leftLeadBEB = AnalysisBox.BEB_SELF_MARK_EXPAND_FORMULA;
            }
            for (int i = 0; i < array.length(); i++) {
                group.addBox(createCell(formulaWithResult(formula, array.elementAt(i)), group));
            }
            if (array.length() == 0) {
                group.addBox(createCell(formulaWithResult(formula, null), group));
            }
        } else {
            if (result instanceof FArray && ((FArray)result).length() == 1) {
                result = ((FArray)result).elementAt(0);
            }
            group.addBox(createCell(formulaWithResult(formula, result), group));
        }
    }

    private static Formula formulaWithResult(Formula formula, Object result) {
        Formula copy;
        try {
            copy = (Formula)formula.clone();
        } catch (CloneNotSupportedException e) {
            copy = new Formula(formula.getContent());
            copy.setReserveInResult(formula.isReserveInResult());
            copy.setReserveOnWriteOrAnaly(formula.isReserveOnWriteOrAnaly());
        }
        copy.setResult(result);
        return copy;
    }

    /**
     * 名为 dsName 的数据集的结果. 带参数时参数值在当前格子上算, 放进名字空间后查; 同样的名字与参数值
     * 只查一次 (记在 columnRowMap 里). 没有这个数据集或查错时 (记日志) 为 null.
     */
    private DataModel loadDataModel(String dsName, Parameter[] parameters) {
        Map values = new HashMap();
        StringBuffer key = new StringBuffer(String.valueOf(dsName));
        for (int i = 0; parameters != null && i < parameters.length; i++) {
            Object value = parameters[i].getValue();
            if (value instanceof Formula) {
                try {
                    value = calculator.evalWithCellUnwrapped(((Formula)value).getContent());
                } catch (UtilEvalError e) {
                    FRContext.getLogger().error(e.getMessage(), e);
                    value = null;
                }
            }
            values.put(parameters[i].getName(), value);
            key.append(NULL_KEY).append(parameters[i].getName()).append('=').append(value == null ? NULL_KEY : value.toString());
        }
        if (columnRowMap.containsKey(key.toString())) {
            return (DataModel)columnRowMap.get(key.toString());
        }
        TableDataSource source = calculator.getCurrentTableDataSource();
        TableData tableData = source == null || dsName == null ? null : source.getTableData(dsName);
        DataModel model = null;
        if (tableData == null) {
            FRContext.getLogger().error("table data " + dsName + " not found");
        } else {
            ParameterMapNameSpace ns = values.isEmpty() ? null : ParameterMapNameSpace.create(values);
            if (ns != null) {
                calculator.pushNameSpace(ns);
            }
            try {
                model = tableData.createDataModel(calculator);
            } catch (TableDataException e) {
                FRContext.getLogger().error(e.getMessage(), e);
            } finally {
                if (ns != null) {
                    calculator.removeNameSpace(ns);
                }
            }
        }
        columnRowMap.put(key.toString(), model);
        return model;
    }

    /**
     * 扩展后排序: 组里的格子按排序公式 (公式里 $$$ 是格子的值, 没有公式时按值本身) 的结果排,
     * 方向 1 升序, 其它降序; 结果相同的保持原来的先后. 算错的记日志, 按 null 排.
     */
    private void applySortFormula(TemplateCellElement element) {
        CellExpandAttr attr = element.getCellExpandAttr();
        String sortFormula = attr.getSortFormula();
        if (sortFormula != null && sortFormula.startsWith("=")) {
            sortFormula = sortFormula.substring(1);
        }
        CellGroup[] groups = boxArray[element.getRow()][element.getColumn()].getBoxArray();
        LinkedList stack = (LinkedList)calculator.getAttribute(ATTRIBUTE_KEY);
        CurrentValueNameSpace ns = new CurrentValueNameSpace(null);
        calculator.pushNameSpace(ns);
        try {
            for (int i = 0; groups != null && i < groups.length; i++) {
                final ExpandCell[] cells = groups[i].boxes;
                if (cells == null || cells.length < 2) {
                    continue;
                }
                final Object[] keys = new Object[cells.length];
                for (int j = 0; j < cells.length; j++) {
                    Object value = Calculator.unwrap(cells[j].getValue() instanceof Formula ? ((Formula)cells[j].getValue()).getResult() : cells[j].getValue());
                    if (StringUtils.isBlank(sortFormula)) {
                        keys[j] = value;
                        continue;
                    }
                    ns.setCurrentValue(value);
                    stack.add(cells[j]);
                    try {
                        keys[j] = calculator.evalWithCellUnwrapped(sortFormula);
                    } catch (UtilEvalError e) {
                        FRContext.getLogger().error("error happens at After-Expand.sort\nformula expression is " + sortFormula
                                + "\nerror message is " + e.getMessage(), e);
                    } finally {
                        stack.removeLast();
                    }
                }
                Integer[] order = new Integer[cells.length];
                for (int j = 0; j < order.length; j++) {
                    order[j] = Integer.valueOf(j);
                }
                final boolean ascending = attr.getOrder() == 1;
                Arrays.sort(order, new Comparator() {
                    public int compare(Object a, Object b) {
                        int c = ComparatorUtils.compare(keys[((Integer)a).intValue()], keys[((Integer)b).intValue()]);
                        return ascending ? c : -c;
                    }
                });
                ExpandCell[] sorted = new ExpandCell[cells.length];
                for (int j = 0; j < order.length; j++) {
                    sorted[j] = cells[order[j].intValue()];
                    sorted[j].setExpandIndex(j + 1);
                }
                groups[i].boxes = sorted;
            }
        } finally {
            calculator.removeNameSpace(ns);
        }
    }

    /**
     * 把各格子排进网格: 行与列各按一个方向排 (见 LeadDirection), 再放进网格. 悬浮元素所在的行列也留着.
     */
    private void emitCells(CellGrid grid) {
        List all = new ArrayList();
        for (int i = 0; i < boxArray.length; i++) {
            for (int j = 0; j < boxArray[i].length; j++) {
                all.addAll(cellsOf(boxArray[i][j]));
            }
        }
        int[] rowMapping = rowLeadHelper.layout(all, Math.max(rowCount, currentRow));
        int[] columnMapping = columnLeadHelper.layout(all, Math.max(columnCount, cellCount));
        grid.place(all, rowMapping, columnMapping);
        grid.boxArray = boxArray;
        grid.calculator = calculator;
        grid.rowLead = rowLeadHelper;
        grid.columnLead = columnLeadHelper;
        grid.createRelation = calculatorHolder != null;
        calculator.setAttribute(ExTool.TAG, exTool);
    }

    /**
     * 算完后丢掉只在算时用的东西.
     */
    private void cleanUpState() {
        ancestorCache = new IdentityHashMap();
        cursor = null;
        if (calculator != null) {
            ((HashSet)calculator.getAttribute(CELL_KEY)).clear();
            ((LinkedList)calculator.getAttribute(ATTRIBUTE_KEY)).clear();
            ((Map)calculator.getAttribute(INDEX_MAP_KEY)).clear();
        }
        GeneratorRegistry.unregister(this);
    }

    /**
     * 正在算的格子或组; 不在算时是计算器当前位置上的结果格子 (排好后), 都没有时为 null.
     */
    private BlockContainer currentBox() {
        LinkedList stack = calculator == null ? null : (LinkedList)calculator.getAttribute(ATTRIBUTE_KEY);
        if (stack != null && !stack.isEmpty()) {
            return (BlockContainer)stack.getLast();
        }
        ColumnRow cr = calculator == null ? null : calculator.getCurrentColumnRow();
        if (cellCases != null && cr != null) {
            return cellCases.getCell(cr.getRow(), cr.getColumn());
        }
        return null;
    }

    /**
     * 格子的数据行: 它是 model 上数据列扩展出的格子时为它的行, 否则为它的组的父格所在的行.
     */
    private static int[] rowsOf(ExpandedCell cell, DataModel model) {
        int[] rows = restrictRows(cell, model);
        return rows != null ? rows : allRows(model);
    }

    /**
     * 组的数据行: 它的左父格与上父格在 model 上所在的行的交集.
     */
    private static int[] rowsOf(CellGroup group, DataModel model) {
        int[] rows = restrictRows(group, model);
        return rows != null ? rows : allRows(model);
    }

    private static int[] allRows(DataModel model) {
        try {
            return IntList.range(model.getRowCount());
        } catch (TableDataException e) {
            FRContext.getLogger().error(e.getMessage(), e);
            return new int[0];
        }
    }

    /**
     * 格子 (或组) 在 model 上受限的行, 不受限时为 null.
     */
    private static int[] restrictRows(Object box, DataModel model) {
        if (box instanceof ExpandCell) {
            ExpandCell cell = (ExpandCell)box;
            CellGroup group = cell.getCellGroup();
            if (cell instanceof IndexedCell && group != null && group.dataModel == model) {
                return ((IndexedCell)cell).getIndexes();
            }
            return group == null ? null : restrictRows(group, model);
        }
        if (box instanceof CellGroup) {
            CellGroup group = (CellGroup)box;
            int[] left = group.rowBox == null ? null : restrictRows(group.rowBox, model);
            int[] up = group.columnBox == null ? null : restrictRows(group.columnBox, model);
            if (left == null || up == null) {
                return left != null ? left : up;
            }
            IntList both = new IntList();
            HashSet upRows = new HashSet();
            for (int i = 0; i < up.length; i++) {
                upRows.add(Integer.valueOf(up[i]));
            }
            for (int i = 0; i < left.length; i++) {
                if (upRows.contains(Integer.valueOf(left[i]))) {
                    both.add(left[i]);
                }
            }
            return both.toArray();
        }
        return null;
    }

    /**
     * box 上标出带头格冲突: 两个方向都是 BEB_ERROR.
     */
    private void markError(BoxExpandBEB box) {
        box.upLeadBEB = AnalysisBox.BEB_ERROR;
        box.leftLeadBEB = AnalysisBox.BEB_ERROR;
    }

    private boolean hasParentLead(BoxExpandBEB beb, boolean isLeft) {
        ExpandNode node = expandGrid[beb.getRowIndex()][beb.getColumnIndex()];
        return isLeft ? node.leftParent != null : node.upParent != null;
    }

    /**
     * 从 delegate 读两个方向的带头格: 有 BEB_ERROR 时 box 也标错, 返回 false. 带头格不是 delegate
     * 自己时记进 parentBeb 并计数; 是它自己时只在它那一方向有父格时计数.
     */
    private boolean checkLeadPair(BoxExpandBEB box, BoxExpandBEB delegate, int[] leadCounts, AnalysisBox[] parentBeb) {
        if (delegate.leftLeadBEB == AnalysisBox.BEB_ERROR || delegate.upLeadBEB == AnalysisBox.BEB_ERROR) {
            markError(box);
            return false;
        }
        if (delegate.leftLeadBEB != delegate) {
            parentBeb[0] = delegate.leftLeadBEB;
            leadCounts[0]++;
        } else if (hasParentLead(delegate, true)) {
            leadCounts[0]++;
        }
        if (delegate.upLeadBEB != delegate) {
            parentBeb[1] = delegate.upLeadBEB;
            leadCounts[1]++;
        } else if (hasParentLead(delegate, false)) {
            leadCounts[1]++;
        }
        return true;
    }

    /**
     * 定 beb 两个方向的带头格: 左边同数据集的分组格 (leftDelegate) 与上边的 (upDelegate) 给出候选,
     * 没有 delegate 但有父格时那一方向也算一个来源. 任一方向来源多于一个时标错; 否则先取左边
     * delegate 给的, 再取上边的, 都没有时是自己.
     */
    private void resolveLeads(BoxExpandBEB beb, BoxExpandBEB left, BoxExpandBEB up, BoxExpandBEB leftDelegate, BoxExpandBEB upDelegate) {
        AnalysisBox[] fromLeft = new AnalysisBox[2];
        AnalysisBox[] fromUp = new AnalysisBox[2];
        int[] leadCounts = new int[2];
        if (leftDelegate != null) {
            if (!checkLeadPair(beb, leftDelegate, leadCounts, fromLeft)) {
                return;
            }
            if (fromLeft[0] == null && fromLeft[1] == null) {
                fromLeft[0] = leftDelegate;
                if (!hasParentLead(leftDelegate, true)) {
                    leadCounts[0]++;
                }
            }
        } else if (left != null) {
            leadCounts[0]++;
        }
        if (upDelegate != null) {
            if (!checkLeadPair(beb, upDelegate, leadCounts, fromUp)) {
                return;
            }
            if (fromUp[0] == null && fromUp[1] == null) {
                fromUp[1] = upDelegate;
                if (!hasParentLead(upDelegate, false)) {
                    leadCounts[1]++;
                }
            }
        } else if (up != null) {
            leadCounts[1]++;
        }
        if (leadCounts[0] > 1 || leadCounts[1] > 1) {
            markError(beb);
            return;
        }
        beb.upLeadBEB = fromLeft[1] != null ? fromLeft[1] : fromUp[1] != null ? fromUp[1] : beb;
        beb.leftLeadBEB = fromLeft[0] != null ? fromLeft[0] : fromUp[0] != null ? fromUp[0] : beb;
    }

    /**
     * 区域里各模板格扩展出的格子中与当前格子 (currentBox) 相关的: 它们的父格链与当前的在共同的模板格上
     * 是同一格. 还在算时没算过的模板格先算. 按模板的行再列, 格子按组里的顺序.
     */
    private ExpandedCell[] findRangeCells(ColumnRowRange range) {
        int[] bounds = CellRangeUtil.bounds(range);
        if (bounds[0] == Integer.MAX_VALUE || boxArray == null) {
            return new ExpandedCell[0];
        }
        BlockContainer box = currentBox();
        Map context = box == null ? null : ancestorsOf(box);
        List result = new ArrayList();
        for (int r = bounds[1]; r < boxArray.length && r < bounds[1] + bounds[3]; r++) {
            for (int c = bounds[0]; c < boxArray[r].length && c < bounds[0] + bounds[2]; c++) {
                BoxExpandBEB beb = boxArray[r][c];
                if (beb == null) {
                    continue;
                }
                if (calculated != null && !calculated[r][c] && templateCase != null && !cycleStack.contains(ColumnRow.valueOf(c, r))) {
                    calculateCell(beb.element);
                }
                List cells = cellsOf(beb);
                for (int i = 0; i < cells.size(); i++) {
                    Object cell = cells.get(i);
                    if (context == null || compatible(ancestorsOf(cell), context)) {
                        result.add(cell);
                    }
                }
            }
        }
        return (ExpandedCell[])result.toArray(new ExpandedCell[result.size()]);
    }
}
