/*
 * Expands a template report into one shared result worksheet on a background thread, then serves
 * it as pages that each clip that sheet to one row band and one column band. The constructor works
 * out the printable height and splits the template columns into column bands that fit the
 * printable width. Building a PageSetImpl starts a GeneratorThread, whose PageGenerator places
 * expanded cells into the worksheet and appends a row band at each page break. A getPage call for
 * a band that does not exist yet waits on pageLock until addPageRange or finishGeneration wakes
 * it. Page index n maps to row band n / columnBands.size() and column band n % columnBands.size().
 */
package com.fr.report.core.expand;

import com.fr.base.ArrayUtils;
import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.Inter;
import com.fr.base.core.FT;
import com.fr.base.core.list.FRCacheList;
import com.fr.base.core.list.IntList;
import com.fr.base.unit.FU;
import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLableReader;
import com.fr.data.DataModel;
import com.fr.data.impl.AbstractDBDataModel;
import com.fr.data.impl.DBTableData;
import com.fr.data.impl.GroupCachedDBDataModel;
import com.fr.data.impl.LayerDBDataModel;
import com.fr.report.AbstractElementCase;
import com.fr.report.AbstractReport;
import com.fr.report.AbstractResWorkSheet;
import com.fr.report.CellElement;
import com.fr.report.ClippedReportPage;
import com.fr.report.DefaultPageCellElement;
import com.fr.report.IntReference;
import com.fr.report.Margin;
import com.fr.report.PageRWorkSheet;
import com.fr.report.PageReport;
import com.fr.report.PageSet;
import com.fr.report.PaperSetting;
import com.fr.report.PaperSize;
import com.fr.report.Report;
import com.fr.report.ReportPage;
import com.fr.report.ReportSettings;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateReport;
import com.fr.report.cellElement.CellPageAttr;
import com.fr.report.cellElement.Formula;
import com.fr.report.cellElement.TableDataColumn;
import com.fr.report.cellElement.core.DSColumn;
import com.fr.report.cellElement.core.FunctionGrouper;
import com.fr.report.cellElement.core.Group;
import com.fr.report.core.ActiveReport;
import com.fr.report.core.DynamicUnitList;
import com.fr.report.core.ReportHelper;
import com.fr.report.core.ReportUtils;
import com.fr.report.core.ScriptUtils;
import com.fr.report.core.SheetUtils;
import com.fr.report.highlight.HighlightGroup;
import com.fr.report.js.NameJavaScriptGroup;
import com.fr.report.parameter.Parameter;
import com.fr.report.script.AbstractNameSpace;
import com.fr.report.script.Calculator;
import com.fr.report.script.Primitive;
import com.fr.report.script.core.FArray;
import com.fr.report.script.core.parser.ColumnRowLiteral;
import com.fr.report.script.core.parser.ColumnRowRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This report generates its page layout on a background thread while pages
 * are requested through {@link PageSet#getPage(int)}. If
 * {@link PageSet#size()} or {@link PageSet#sizePredictable()} are called
 * while pages are still being generated, the returned values indicate that
 * the size is not yet known.
 */
@SuppressWarnings("unchecked")
public class PaginatedReport extends ActiveReport {
    /**
     * Handed to the PageGenerator that the generator thread creates.
     */
    private Map parameterMap;
    private ReportSettings reportSettings;
    /**
     * True from startPageGeneration until finishGeneration runs. While it is true, size() and
     * sizePredictable() report an unknown size and ensureRowLoaded waits instead of giving up.
     */
    private volatile boolean generating = false;
    /**
     * Created lazily by startPageGeneration. The generator writes cells into it, and every page
     * built by getPage reads from it.
     */
    private PageRWorkSheet workSheet;

    /**
     * Each entry is an FT[] holding either the page's own row range or a repeated group range
     * followed by that page range.
     */
    private List rowBands = Collections.synchronizedList(new ArrayList());
    /**
     * Half-open column ranges [from, to), each fitting the printable width. A column wider than
     * the page gets a band of its own.
     */
    private List columnBands = new ArrayList();

    /**
     * Printable height in FU after the top and bottom margins and the header and footer heights
     * are removed. Adding rows beyond it forces a page break.
     */
    private long pageHeight;

    private GeneratorThread generatorThread;
    private final Object threadLock = new Object();
    /**
     * Read by ensureRowLoaded, together with generating, to decide whether a missing row band is
     * worth waiting for.
     */
    private boolean finished = false;
    /**
     * Highest row band index any getPage call has asked for. addPageRange compares how far
     * generation has run past it against HIGH_WATER_MARK.
     */
    private int maxRequestedRow = 0;

    /**
     * Monitor on which a page consumer waits for more row bands. consumerWaiting is read and
     * written only while holding it.
     */
    private final Object pageLock = new Object();
    private boolean consumerWaiting = false;

    /**
     * Both thresholds count row bands, not pages or rows.
     */
    private static final int LOW_WATER_MARK = 200;
    private static final int HIGH_WATER_MARK = 100;

    private void resumeGeneration() {
    }

    private void pauseGeneration() {
    }

    /**
     * Sets up page geometry and column bands only. No cells are expanded until a page set is
     * requested.
     */
    public PaginatedReport(TemplateReport report, Map parameterMap) {
        super(report);
        this.parameterMap = parameterMap;
        reportSettings = ReportUtils.getReportSettings(report);
        PaperSetting paperSetting = reportSettings.getPaperSetting();
        PaperSize size = paperSetting.getPaperSize();
        Margin margin = paperSetting.getMargin();

        long width = size.getWidth().toFU();
        long height = size.getHeight().toFU();
        // Orientation 1 swaps paper width and height, so a 210 by 297 sheet is measured as 297
        // wide and 210 high.
        if (paperSetting.getOrientation() == PaperSetting.LANDSCAPE) {
            width = size.getHeight().toFU();
            height = size.getWidth().toFU();
        }
        long pageWidth = width - margin.getLeft().toFU() - margin.getRight().toFU();
        pageHeight = height - margin.getTop().toFU() - margin.getBottom().toFU()
                - reportSettings.getHeaderHeight().toFU() - reportSettings.getFooterHeight().toFU();

        // Widths are accumulated per band. Example with column widths 3, 4 and 5 and pageWidth 8:
        // acc becomes 3, so the band is [0,1). Then acc becomes 7, so the band is [0,2). Then acc
        // becomes 12, which is over 8, so a new band [2,3) starts with acc reset to 5.
        DynamicUnitList columnWidthList = ReportHelper.getColumnWidthList(report.getDefaultBlock());
        long acc = 0;
        FT current = new FT(0, 1);
        columnBands.add(current);
        for (int i = 0, count = report.getDefaultBlock().getColumnCount(); i < count; i++) {
            acc += columnWidthList.get(i).toFU();
            if (acc > pageWidth && i > 0) {
                current = new FT(i, i + 1);
                columnBands.add(current);
                acc = columnWidthList.get(i).toFU();
            } else {
                current.setTo(i + 1);
            }
        }
    }

    /**
     * Every call builds a new PageSetImpl. Only the first call creates the worksheet and the
     * thread, because startPageGeneration checks whether workSheet is still null.
     */
    public PageSet generateReportPageSet(PaperSetting paperSetting) {
        FRContext.getLogger().info(ALERT_INFO);

        return new PageSetImpl(paperSetting);
    }

    /**
     * Result cell that keeps a link to the template cell it came from. applyHighlights uses that
     * link to reach the template's highlight group.
     */
    private static class PageCell extends DefaultPageCellElement {
        private TemplateCellElement templateCell;

        public PageCell(int column, int row, int colSpan, int rowSpan, Object value) {
            super(column, row, colSpan, rowSpan, value);
        }

        public TemplateCellElement getTemplateCell() {
            return templateCell;
        }

        public void setTemplateCell(TemplateCellElement templateCell) {
            this.templateCell = templateCell;
        }
    }

    /**
     * Marks a CellStore slot as holding one settled value. storeValue never turns such a slot into
     * a list, and intersect unwraps it before use.
     */
    private static class ValueHolder {
        private Object value;

        public ValueHolder(Object value) {
            setValue(value);
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * Pairs a template node with the page cell produced for it. Hyperlink formulas use these pairs
     * to read the values of ancestor cells in the expansion.
     */
    private static class CellBinding {
        private ExpandableReportBase.CellNode source;
        private CellElement element;

        private CellBinding(ExpandableReportBase.CellNode source, CellElement element) {
            this.source = source;
            this.element = element;
        }
    }

    /**
     * Calculator name space that answers cell references with the values expanded so far. Values
     * are indexed by template column and row, not by result position, so one template cell
     * collects every value it produced.
     */
    private class CellStore extends AbstractNameSpace implements
            ColumnRowRange.IntersectAction {
        /**
         * One row array per template row, allocated on first store. Each slot is null, a single
         * value, a ValueHolder, or a list of the values stored there.
         */
        private Object[][] cells;

        CellStore() {
            cells = new Object[packee.getDefaultBlock().getRowCount()][];
        }

        /**
         * A row at or past the template row count is ignored. Example for one slot: storing A
         * keeps A. Storing B next replaces it with the list [A, B]. Storing C then appends, giving
         * [A, B, C]. Once a slot holds a ValueHolder, later stores are dropped.
         */
        private void storeValue(int column, int row, Object value) {
            Object[] store;
            if (cells.length > row) {
                store = cells[row];
                if (store == null) {
                    store = new Object[packee.getDefaultBlock().getColumnCount()];
                    cells[row] = store;
                }
                if (store[column] != null) {
                    if (!(store[column] instanceof ValueHolder)) {
                        if (store[column] instanceof List) {
                            ((List) store[column]).add(value);
                        } else {
                            List list = new FRCacheList(2048, "V2D");
                            list.add(store[column]);
                            list.add(value);
                            store[column] = list;
                        }
                    }
                } else {
                    store[column] = value;
                }
            }
        }

        /**
         * A single ColumnRow becomes a one-cell range so both forms go through intersect. Any
         * other variable gets null, which leaves it to other name spaces.
         */
        public Object getVariable(Object var, Calculator calculator) {
            if (var instanceof ColumnRow) {
                var = ColumnRowRange.columnRow2Range((ColumnRow) var);
            }
            if (var instanceof ColumnRowRange) {
                return ((ColumnRowRange) var).resolve(calculator, this);
            } else {
                return null;
            }
        }

        /**
         * Flattens every stored value inside the range into one list. FArrays and lists are
         * expanded and nulls are skipped. Example: a range over a slot with [1, 2] and a slot with
         * 3 yields FArray [1, 2, 3]. A single value is returned bare.
         */
        public Object intersect(Calculator calculator, int col, int row,
                                int colCount, int rowCount) {
            List values = new ArrayList();
            for (int r = 0; r < rowCount; r++) {
                int actualRow = row + r;
                if (cells.length <= actualRow) {
                    continue;
                }
                Object[] rowStore = cells[actualRow];
                if (rowStore == null) {
                    continue;
                }
                for (int c = 0; c < colCount; c++) {
                    int actualCol = col + c;
                    if (rowStore.length <= actualCol) {
                        continue;
                    }
                    Object value = rowStore[actualCol];
                    if (value instanceof ValueHolder) {
                        value = ((ValueHolder) value).getValue();
                    }
                    if (value instanceof FArray) {
                        values.addAll(((FArray) value).toList());
                    } else if (value instanceof List) {
                        values.addAll((List) value);
                    } else if (value != null) {
                        values.add(value);
                    }
                }
            }
            Object result;
            if (values.size() == 0) {
                result = Primitive.NULL;
            } else if (values.size() == 1) {
                result = values.get(0);
            } else {
                result = new FArray(values);
            }
            // A list element can itself be null, so the single-value branch may produce null. That
            // case is mapped to Primitive.NULL like an empty range.
            return result == null ? Primitive.NULL : result;
        }

        /**
         * Empties the lists in place but leaves them in their slots. Single values and
         * ValueHolders stay where they are.
         */
        public void clearLists() {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] == null) {
                    continue;
                }
                for (int j = 0; j < cells[i].length; j++) {
                    Object value = cells[i][j];
                    if (value instanceof List) {
                        ((List) value).clear();
                    }
                }
            }
        }
    }

    /**
     * Name space pushed in place of CellStore while hyperlink parameters and highlights are
     * evaluated. "$$$" gives the current cell's value, and a single-cell reference gives the value
     * of the matching ancestor page cell.
     */
    private static class CellValueNameSpace extends AbstractNameSpace {
        private Object value;
        private List bindings;

        private CellValueNameSpace(Object value, List bindings) {
            this.value = value;
            this.bindings = bindings;
        }

        private void reset(Object value, List bindings) {
            this.value = value;
            this.bindings = bindings;
        }

        public Object getVariable(Object var, Calculator calculator) {
            if ("$$$".equals(var)) {
                return value;
            }
            // An open-ended range is reduced to its starting cell so that a plain reference such
            // as A1 can be compared with the bindings.
            if (var instanceof ColumnRowRange && ((ColumnRowRange) var).getTo() == null) {
                ColumnRowLiteral from = ((ColumnRowRange) var).getFrom();
                var = from == null ? null : from.getTargetColumnRow();
            }
            // Bindings are matched on template row and column, and the first match in list order
            // wins. Without bindings, or with no match, the result is null.
            if (var instanceof ColumnRow && bindings != null) {
                for (int i = 0; i < bindings.size(); i++) {
                    CellBinding binding = (CellBinding) bindings.get(i);
                    if (((ColumnRow) var).getRow() == binding.source.cell.getRow()
                            && ((ColumnRow) var).getColumn() == binding.source.cell.getColumn()) {
                        return binding.element.getValue();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Runs on the generator thread and expands the template into the shared worksheet.
     * currentHeight measures the open page range. pendingRange gathers the result rows produced
     * from template rows inside expandRange. At each break that range is copied into groupRange,
     * so those rows repeat on the pages that follow.
     */
    public class PageGenerator extends ExpandableReportBase {
        private PageReport pageReport;
        private CellStore cellStore;
        private long currentHeight = 0;
        private FT groupRange = null;
        private FT pendingRange = null;
        private CellValueNameSpace rangeNameSpace = new CellValueNameSpace(null, null);

        /**
         * Pushing cellStore here makes every later formula see the values expanded before it.
         */
        private PageGenerator(TemplateReport report, Map parameterMap) {
            super(report, parameterMap);
            pageReport = PaginatedReport.this.workSheet;
            ((AbstractElementCase) pageReport.getDefaultBlock())
                    .cacheCellElement(4096, 2, true);
            cellStore = new CellStore();
            calculator.pushNameSpace(cellStore);
        }

        /**
         * The band is stored with the current groupRange before groupRange is refreshed, so newly
         * gathered repeat rows apply only from the next page on. currentHeight restarts at the
         * height of the repeated rows. Example: with groupRange [0,2) and row heights 20 and 30,
         * the next page starts with 50 already used.
         */
        private void addPageRange(FT range) {
            if (groupRange != null) {
                rowBands.add(new FT[] { groupRange, range });
            } else {
                rowBands.add(new FT[] { range });
            }
            if (pendingRange != null) {
                groupRange = new FT(pendingRange.getFrom(), pendingRange.getTo());
            }
            currentHeight = 0;
            if (groupRange != null) {
                for (int i = groupRange.getFrom(); i < groupRange.getTo(); i++) {
                    currentHeight += pageReport.getDefaultBlock().getRowHeight(i).toFU();
                }
            }
            // Wakes a waiting consumer only when more than HIGH_WATER_MARK bands lie past the
            // furthest requested band. Example: with 150 bands and maxRequestedRow 40, 110 is over
            // 100, so the consumer is woken.
            if (!generatorThread.cancelRequested
                    && rowBands.size() - maxRequestedRow > HIGH_WATER_MARK) {
                synchronized (pageLock) {
                    if (consumerWaiting) {
                        FRContext.getLogger().info(Inter.getLocText("Layer-Generated_Pages") + ":" + rowBands.size());
                        FRContext.getLogger().info(Inter.getLocText("Layer-Wake_Up_Thread_For_Page_Retriever"));
                        pageLock.notifyAll();
                        consumerWaiting = false;
                    }
                }
                pauseGeneration();
            }
        }

        /**
         * Order matters. Default parents must be computed before prepareTemplate, and all root
         * nodes are expanded in one pass. The last open range is flushed only if it contains at
         * least one row.
         */
        public void generatePages() {
            SheetUtils.calculateDefaultParent(templateReport.getDefaultTemplateBlock());
            prepareTemplate();
            FT currentRange = new FT(0, 0);
            generateRange(currentRange);
            if (currentRange.to > currentRange.from) {
                addPageRange(currentRange);
            }
        }

        /**
         * Every root node starts at result row 0 with no parent indexes and no parent bindings,
         * and shares the one currentRange object that page breaks update in place.
         */
        private void generateRange(FT currentRange) {
            List rootNodes = new ArrayList();
            collectRootNodes(rootNodes);
            layoutCells((CellNode[])rootNodes.toArray(new CellNode[rootNodes.size()]),
                    dataModel, null, 0, currentRange, null);
        }

        /**
         * Callback for layoutSubRows. Each sub-group is laid out below the rows that earlier
         * sub-groups in the same call already consumed, and consumedRows accumulates the total.
         * The parent row count it passes is currentRow - node.area.startRow + 1.
         */
        private class SubRowLayout implements SubRowHandler {
            private int consumedRows = 0;
            private DataModel model;
            private int[] indexes;
            private int startRow;
            private FT pageRange;
            private List parentRows;

            SubRowLayout(DataModel model, int[] indexes, int startRow, FT pageRange, List parentRows) {
                this.model = model;
                this.indexes = indexes;
                this.startRow = startRow;
                this.pageRange = pageRange;
                this.parentRows = parentRows;
            }

            public boolean onSubGroup(CellNode node, List list, int currentRow) {
                consumedRows += layoutRows((CellNode[])list.toArray(new CellNode[list.size()]),
                        model, currentRow - node.area.startRow + 1, indexes, startRow + consumedRows, pageRange, parentRows);
                // Hands the cancel flag back to layoutSubRows after every sub-group.
                return generatorThread.cancelRequested;
            }

        }

        /**
         * Returns how many result rows the nodes and their descendants added. The caller uses this
         * to grow the parent cell's row span.
         */
        private int layoutCells(CellNode[] nodes, DataModel model,
                                int[] parents, int startRow, FT pageRange, List parentCells) {
            SubRowLayout handler = new SubRowLayout(model, parents, startRow, pageRange, parentCells);
            layoutSubRows(nodes, handler);

            return handler.consumedRows;
        }

        /**
         * Grouping is off when there is no expand config, or when the grouper is a FunctionGrouper
         * with divide mode 1.
         */
        public boolean isGroupingEnabled() {
            if (expandConfig == null
                    || expandConfig.getGrouper() instanceof FunctionGrouper
                    && ((FunctionGrouper) expandConfig.getGrouper()).getDivideMode() == FunctionGrouper.LIST) {
                return false;
            }
            return true;
        }

        public String getGroupColumnName() {
            return isGroupingEnabled() ? TableDataColumn.getColumnName(expandConfig.getColumn()) : null;
        }

        /**
         * A resolveCount result below -1 marks a cell that is not a data column. Its formula is
         * evaluated without the leading character, so "=SUM(A1)" runs "SUM(A1)". If evaluation
         * fails, the error is logged and the Formula object itself stays as the value. An FArray
         * in direction 0 yields one group per element, and anything else yields a single group.
         */
        private Iterator createGroupIterator(CellNode cellNode, DataModel dataModel, int[] parent) {
            int columnIndex = cellNode.resolveCount(dataModel);
            Object value;
            if (columnIndex < -1) {
                value = cellNode.cell.getValue();
                if (value instanceof Formula) {
                    String content = ((Formula) value).getContent();
                    try {
                        value = calculator.evalWithCellUnwrapped(content.substring(1));
                    } catch (Exception e) {
                        FRContext.getLogger().error(e.getMessage(), e);
                    }
                }
                // Stored as a ValueHolder so that later expansions cannot turn this slot into a
                // list.
                cellStore.storeValue(cellNode.cell.getColumn(), cellNode.cell.getRow(), new ValueHolder(value));
                if (value instanceof FArray && cellNode.cell.getCellExpandAttr() != null
                        && cellNode.cell.getCellExpandAttr().getDirection() == 0) {
                    Group[] ga = new Group[((FArray) value).length()];
                    int length = ((FArray) value).length();
                    for (int i = 0; i < length; i++) {
                        ga[i] = new Group(((FArray) value).elementAt(i), new int[0]);
                    }
                    return Arrays.asList(ga).iterator();
                } else {
                    return Arrays.asList(new Group[] {
                            new Group(value, new int[0])
                    }).iterator();
                }
            } else {
                value = cellNode.cell.getValue();
                // Data columns iterate over rows of the data model, limited to the parent's row
                // indexes.
                return ((DSColumn) value).dataIterator(dataModel, columnIndex, parent, calculator);
            }
        }

        /**
         * Walks all node iterators in step. Each round takes the next group from every iterator
         * that still has one, places those cells and their children, and then advances baseRow by
         * the largest number of rows any node used in that round. Rows are appended to the sheet
         * on demand, and page breaks are decided here from page attributes and accumulated height.
         */
        private int layoutRows(CellNode[] nodeList, DataModel dataModel,
                               int parentRows, int[] parentIndices, int baseRow, FT pageRange, List parentCells) {
            int rowsUsed = 0;
            Iterator[] iters = new Iterator[nodeList.length];
            for (int i = 0; i < nodeList.length; i++) {
                iters[i] = createGroupIterator(nodeList[i], dataModel, parentIndices);
            }
            Group group;
            CellNode cellNode;
            Iterator iter;
            int groupIndex = -1;
            int consumedRows = 0;
            int[] activeIterators;
            int row;
            if (parentCells == null) {
                parentCells = new ArrayList();
            }
            int parentCellCount = parentCells.size();
            int[] indexes = new int[] {};
            // The loop also stops once cancel is requested, so a released page set ends the
            // expansion early.
            while ((activeIterators = getActiveIterators(iters)).length > 0
                    && !generatorThread.cancelRequested) {
                int addedRows = 0;
                groupIndex++;
                for (int i = 0; i < activeIterators.length; i++) {
                    int rowsConsumedByCurrentGroup = 0;
                    int iterIndex = activeIterators[i];
                    iter = iters[iterIndex];
                    group = (Group) iter.next();
                    cellNode = nodeList[iterIndex];
                    // From the second round on, cells are pushed down by parentRows, the number of
                    // rows one repetition of the parent area spans.
                    if (groupIndex > 0) {
                        row = cellNode.cell.getRow() + baseRow + parentRows;
                    } else {
                        row = cellNode.cell.getRow() + baseRow;
                    }
                    int rowCount = pageReport.getDefaultBlock().getRowCount();
                    // Example: a cell placed at row 10 with row span 2 on a sheet of 11 rows gives
                    // lack 1. New row 11 then takes the height of the template row at the cell's
                    // row plus span minus lack, which is its last spanned row.
                    int lack = row + cellNode.cell.getRowSpan() - rowCount;
                    int[] newRows = null;
                    if (lack > 0) {
                        newRows = new int[lack];
                        DynamicUnitList heightList = ReportHelper.getRowHeightList(pageReport.getDefaultBlock());
                        int firstNewRow = cellNode.cell.getRow() + cellNode.cell.getRowSpan() - lack;
                        for (int j = 0; j < lack; j++) {
                            int oldRow = firstNewRow + j;
                            int newRow = rowCount + j;
                            long rowHeight = templateReport.getDefaultBlock().getRowHeight(oldRow).toFU();
                            heightList.insert(newRow);
                            heightList.set(newRow, FU.getInstance(rowHeight));
                            newRows[j] = newRow;
                            // The result row copied from the first row of expandRange starts or
                            // extends pendingRange. Rows copied from inside that range only extend
                            // it, so pendingRange tracks the repeat area as it appears in the
                            // result.
                            if (expandRange != null) {
                                if (expandRange.getFrom() == oldRow) {
                                    if (pendingRange != null && pendingRange.getTo() >= newRow) {
                                        pendingRange.setTo(newRow + 1);
                                    } else {
                                        pendingRange = new FT(newRow, newRow + 1);
                                    }
                                } else if (expandRange.getFrom() < oldRow && expandRange.getTo() > oldRow) {
                                    pendingRange.setTo(newRow + 1);
                                }
                            }
                        }
                    }
                    PageCell pageCell = createPageCell(cellNode.cell, cellNode.cell.getColumn(), row, cellNode.cell.getColumnSpan(), cellNode.cell.getRowSpan(), cellNode.cell.getValue());
                    Object value = group.getValue();
                    pageCell.setValue(value);
                    cellStore.storeValue(cellNode.cell.getColumn(), cellNode.cell.getRow(), value);
                    applyHighlights(pageCell, pageReport, parentCells);
                    resolveHyperlinks(pageCell, parentCells);

                    // Row at which the cell's page attribute forces a break: its own row for a
                    // break before, or the row after its span for a break after. -1 means no
                    // forced break.
                    int landmark = -1;
                    CellPageAttr cellPageAttr = pageCell.getCellPageAttr();
                    if (cellPageAttr != null) {
                        if (cellPageAttr.isPageBeforeRow()) {
                            landmark = pageCell.getRow();
                        } else if (cellPageAttr.isPageAfterRow()) {
                            landmark = pageCell.getRow() + pageCell.getRowSpan();
                        }
                    }
                    // Breaks before the new rows are counted, and only when the landmark lies past
                    // the range start and before the first added row.
                    if (landmark > pageRange.from
                            && (newRows == null || newRows[0] > landmark)) {
                        //page break by landmark, current page range ended
                        addPageRange(new FT(pageRange.from, landmark));
                        pageRange.setFrom(landmark);
                        pageRange.setTo(landmark);
                    }
                    // Each new row adds its height. When the height passes pageHeight, or the row
                    // is the landmark, the open range closes and a new one starts at that row. The
                    // row's height is then added on top of the repeated group height that
                    // addPageRange restored.
                    if (newRows != null) {
                        for (int j = 0; j < newRows.length; j++) {
                            row = newRows[j];
                            long rowHeight = pageReport.getFirstPageBlock().getRowHeight(row).toFU();
                            currentHeight += rowHeight;
                            if (landmark == row && landmark > pageRange.from ||
                                    currentHeight > pageHeight) {
                                //page break by page height, current page range ended
                                addPageRange(new FT(pageRange.from, pageRange.to));
                                //a new range started
                                pageRange.setFrom(row);
                                pageRange.setTo(row + 1);
                                currentHeight += rowHeight;
                            } else {
                                pageRange.setTo(row + 1);
                            }
                        }
                    }
                    // Handles a break-after landmark that falls just below the last added row. The
                    // range up to the landmark closes, and an empty range starts there.
                    if (landmark > pageRange.from
                            && newRows != null && newRows[newRows.length - 1] + 1 == landmark) {
                        //page break by landmark, current page range ended
                        addPageRange(new FT(pageRange.from, landmark));
                        pageRange.setFrom(landmark);
                        pageRange.setTo(landmark);
                    }
                    // The cell is placed before its children are expanded. It is placed again with
                    // a larger row span once the rows its children consumed are known.
                    pageReport.getFirstPageBlock().addCellElement(pageCell);
                    if (groupIndex > 0) {
                        rowsConsumedByCurrentGroup = parentRows;
                    }
                    if (cellNode.children != null) {
                        // Bindings left over from an earlier sibling at this level are dropped, so
                        // children resolve references only against their own ancestors.
                        if (parentCells.size() > parentCellCount) {
                            for (int j = parentCells.size() - 1; j >= parentCellCount; j--) {
                                parentCells.remove(j);
                            }
                        }
                        parentCells.add(new CellBinding(cellNode, pageCell));
                        CellNode[] subChildren = (CellNode[]) cellNode.children.toArray(new CellNode[cellNode.children.size()]);
                        int consumed =  layoutCells(subChildren, dataModel,
                                group.getArray(), baseRow + rowsConsumedByCurrentGroup, pageRange, parentCells);
                        rowsConsumedByCurrentGroup += consumed;
                        if (consumed > 0) {
                            pageCell.setRowSpan(pageCell.getRowSpan() + consumed);
                            pageReport.getFirstPageBlock().addCellElement(pageCell, true);
                        }
                    }
                    // A round advances by the tallest node it placed, so side-by-side cells in one
                    // round share rows.
                    addedRows = Math.max(addedRows, rowsConsumedByCurrentGroup);
                    if (generatorThread.cancelRequested) {
                        break;
                    }
                }
                baseRow += addedRows;
                rowsUsed += addedRows;
            }
            return rowsUsed;
        }

        /**
         * Copies the template cell's style, GUI and page attributes onto a new result cell. The
         * hyperlink group is cloned so that formula results stored per cell do not write into the
         * template. If cloning is unsupported, the link is left unset.
         */
        private PageCell createPageCell(TemplateCellElement cell, int col, int row, int colSpan, int rowSpan, Object value) {
            PageCell pageCell = new PageCell(col, row, colSpan, rowSpan, value);
            pageCell.setTemplateCell(cell);
            pageCell.setStyle(cell.getStyle());
            pageCell.setCellGUIAttr(cell.getCellGUIAttr());
            pageCell.setCellPageAttr(cell.getCellPageAttr());
            try {
                pageCell.setNameHyperlinkGroup(cell.getNameHyperlinkGroup() ==
                        null ? null : (NameJavaScriptGroup) cell.getNameHyperlinkGroup().clone());
            } catch (CloneNotSupportedException e) {
            }
            return pageCell;
        }

        /**
         * Returns the positions of the iterators that still have a next group. An empty result
         * ends the loop in layoutRows.
         */
        private int[] getActiveIterators(Iterator[] iters) {
            IntList list = new IntList();
            for (int i = 0; i < iters.length; i++) {
                if (iters[i].hasNext()) {
                    list.add(i);
                }
            }
            return list.toArray();
        }

        /**
         * Returns null without table data. With grouping on, the model caches rows keyed by the
         * group column name. Otherwise a layered model is used.
         */
        public DataModel createDataModel(DBTableData tableData, String viewName) {
            if (tableData == null) {
                return null;
            }
            AbstractDBDataModel dataModel;
            if (isGroupingEnabled()) {
                dataModel = new GroupCachedDBDataModel(tableData.getDatabase(),
                        viewName, getGroupColumnName());
            } else {
                dataModel = new LayerDBDataModel(tableData.getDatabase(),
                        viewName);
            }
            return dataModel;
        }

        /**
         * For the duration of the parameter formulas, cellStore is replaced by rangeNameSpace, so
         * references resolve to the current value and to ancestor cells. cellStore is pushed back
         * afterwards. Each formula's result is stored on the cell's cloned hyperlink group.
         */
        private void resolveHyperlinks(CellElement cell, List parentCells) {
            if (cell == null) {
                return;
            }
            if (cell.getNameHyperlinkGroup() != null) {
                ColumnRow columnRow = ColumnRow.valueOf(cell.getColumn(), cell.getRow());
                calculator.setCurrentColumnRow(columnRow);
                calculator.pushNameSpace(rangeNameSpace);
                calculator.removeNameSpace(cellStore);
                NameJavaScriptGroup group = cell.getNameHyperlinkGroup();
                for (int i = 0; i < group.size(); i++) {
                    Parameter[] parameters = group.getNameHyperlink(i).getJavaScript().getParameters();
                    if (ArrayUtils.isEmpty(parameters)) {
                        continue;
                    }
                    for (int j = 0; j < parameters.length; j++) {
                        Object value = parameters[j].getValue();
                        if (value instanceof Formula) {
                            rangeNameSpace.reset(cell.getValue(), parentCells);
                            Formula formula = (Formula) value;
                            formula.setResult(ScriptUtils.executeNormalFormula(calculator, formula, columnRow));
                        }
                    }
                }
                calculator.removeNameSpace(rangeNameSpace);
                calculator.pushNameSpace(cellStore);
            }
        }

        /**
         * Same name space swap as resolveHyperlinks. The current report is also switched to the
         * result report and restored once the highlight group has run on the cell.
         */
        private void applyHighlights(PageCell cell, Report report, List parentCells) {
            if (cell == null || report == null) {
                return;
            }
            TemplateCellElement templateCell = cell.getTemplateCell();
            HighlightGroup group = templateCell.getHighlightGroup();
            if (group != null) {
                Report curReport = calculator.getCurrentReport();
                calculator.setCurrentReport(report);
                calculator.setCurrentColumnRow(ColumnRow.valueOf(cell.getColumn(), cell.getRow()));
                calculator.pushNameSpace(rangeNameSpace);
                calculator.removeNameSpace(cellStore);
                rangeNameSpace.reset(cell.getValue(), parentCells);
                group.execute(cell, calculator);
                calculator.setCurrentReport(curReport);
                calculator.removeNameSpace(rangeNameSpace);
                calculator.pushNameSpace(cellStore);
            }
        }
    }

    /**
     * run always reaches finishGeneration, even when expansion throws, so waiting consumers are
     * released and generating is cleared.
     */
    private class GeneratorThread extends Thread {
        private volatile boolean cancelRequested = false;
        private PageGenerator generator;

        public void run() {
            generator = new PageGenerator(packee, parameterMap);
            GeneratorRegistry.register(generator);
            try {
                generator.generatePages();
            } finally {
                finishGeneration();
            }
        }

        /**
         * Sets cancelRequested under threadLock, then polls every 100 ms until generating drops.
         * The call returns only after the generator thread has finished.
         */
        public void cancel() {
            if (generating) {
                synchronized (threadLock) {
                    cancelRequested = true;
                    resumeGeneration();
                }
                while (generating) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        FRContext.getLogger().error(e.getMessage(), e);
                    }
                }
            }
        }

        /**
         * Clears generating before notifying, so a woken consumer that finds no new band gets
         * false from ensureRowLoaded instead of waiting again.
         */
        public void finishGeneration() {
            generator.releaseResources();
            generator.cellStore.clearLists();
            generating = false;
            synchronized (pageLock) {
                if (consumerWaiting) {
                    FRContext.getLogger().info(Inter.getLocText("Finally") + ", " +
                            Inter.getLocText("Layer-Wake_Up_Thread_For_Page_Retriever"));
                    pageLock.notifyAll();
                    consumerWaiting = false;
                }
            }
        }
    }

    /**
     * Only the first call creates the worksheet, copies the read-only attributes and column
     * widths, and starts the thread. Later calls return the existing sheet.
     */
    private Report startPageGeneration() {
        if (workSheet == null) {
            workSheet = new PageRWorkSheet();
            workSheet.setResultWorkBook(getResultWorkBook());
            ((AbstractReport) packee).copyWithReadOnlyAttr(workSheet);

            for (int i = 0; i < packee.getDefaultBlock().getColumnCount(); i++) {
                workSheet.setColumnWidth(i, packee.getDefaultBlock().getColumnWidth(i));
            }
            generating = true;
            generatorThread = new GeneratorThread();
            generatorThread.start();
        }
        return workSheet;
    }

    /**
     * One consumer's view of the generated pages. pageCursor holds the index after the last page
     * built.
     */
    private class PageSetImpl extends PageSet {
        private int pageRowIndex = -1;
        private int pageColIndex = -1;
        private IntReference pageCursor = new IntReference();
        private boolean released = false;
        private PaperSetting paperSetting;

        PageSetImpl(PaperSetting setting) {
            if (setting == null) {
                paperSetting = PaginatedReport.this.reportSettings.getPaperSetting();
            } else {
                paperSetting = setting;
            }
            startPageGeneration();
        }

        /**
         * Integer.MAX_VALUE while generation runs. Afterwards it is bands times bands, for example
         * 7 row bands times 2 column bands gives 14 pages.
         */
        public int size() {
            return generating ? Integer.MAX_VALUE :
                     rowBands.size() * columnBands.size();
        }

        public boolean sizePredictable() {
            return !generating;
        }

        /**
         * Returns null for a negative index or for an index past the last band once generation is
         * over.
         */
        public ReportPage getPage(int index) {
        	if (index < 0) {
        		return null;
        	}
            if (ensureRowLoaded(index)) {
                // The clipped page shows the row band, which may include a repeated group range,
                // together with a single column band of the shared sheet.
                ClippedReportPage myPage = new ClippedReportPage(workSheet.getFirstPageBlock(),
                        index, paperSetting,
                        (FT[]) rowBands.get(pageRowIndex),
                        new FT[] { (FT) columnBands.get(pageColIndex), },
                        pageColIndex, pageRowIndex);
                pageCursor.setI(index + 1);
                ReportPage page = new ReportPage(workSheet, 1, 0, 0);
                page.addClippedPage(myPage);
                return page;
            }
            return null;
        }

        /**
         * Example: with 3 column bands, index 7 gives row band 2 and column band 1. If that row
         * band does not exist yet and generation is running, the call waits on pageLock and then
         * checks again by recursion.
         */
        private boolean ensureRowLoaded(int index) {
            pageRowIndex = index / columnBands.size();
            maxRequestedRow = Math.max(maxRequestedRow, pageRowIndex);
            if (rowBands.size() - pageRowIndex <= 0 && !finished) {
                if (generating) {
                    try {
                        synchronized (pageLock) {
                            FRContext.getLogger().info(Inter.getLocText("Layer-Waiting_For_Page_Number") 
                                    + ":" + index);
                            if (generating) {
                                consumerWaiting = true;
                                pageLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        FRContext.getLogger().error(e.getMessage(), e);
                    }
                    return ensureRowLoaded(index);
                } else {
                    return false;
                }

            } else if (rowBands.size() - pageRowIndex < LOW_WATER_MARK && finished) {
                resumeGeneration();
            }
            pageColIndex = index % columnBands.size();
            return true;
        }

        /**
         * Runs once. It cancels the generator, waiting for it to stop, then empties the stored
         * value lists and the worksheet cell cache.
         */
        public void release() {
            if (!released) {
                generatorThread.cancel();
                generatorThread.generator.cellStore.clearLists();
                PaginatedReport.this.releaseCellCache();
            }
            released = true;
        }
    }

    /**
     * Result reports of this kind cannot be read from or written to XML, recalculated, or copied.
     * Each of these operations throws.
     */
    public void readXML(XMLableReader reader) {
        throw new UnsupportedOperationException();
    }

    public void recalculate(Map map) {
        throw new UnsupportedOperationException();
    }

    public Map getParameterMap() {
        return parameterMap;
    }

    public void writeXML(XMLPrintWriter writer) {
        throw new UnsupportedOperationException();
    }

    public Thread getGeneratorThread() {
        return generatorThread;
    }

    /**
     * Has no effect before the first page set has created the worksheet.
     */
    public void releaseCellCache() {
        if (workSheet != null) {
            workSheet.getFirstPageBlock().releaseCellElementCache();
        }
    }

    /**
     * Releases the cell cache when the report is collected, in case release() was never called.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        releaseCellCache();
    }

    public void copyResultReportAttr(AbstractResWorkSheet rs) {
        throw new UnsupportedOperationException();
    }
}
