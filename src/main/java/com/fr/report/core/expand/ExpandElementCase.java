/*
 * Holds and walks the result of expanding a template element case. CellGrid keeps a row-major
 * matrix of result cells plus two arrays that map each result row and column back to a template
 * row and column. Its expandCell sizes a placed cell through the row and column lead helpers,
 * copies the template style and the mode-specific optional attributes, and resolves formula values
 * through the outer case's calculator. applyHighlight runs the template's highlight group at the
 * result position. Four iterators walk the matrix and return a cell only at its anchor slot, or,
 * for RectangleIterator, at the top-left of its overlap with the area. GridCell and its
 * subclasses keep placement in a BoxAttributes object, ScanOrder and AxisAccessor let one routine
 * work along either axis, and RowRangeProvider supplies row indexes for a data model.
 */
package com.fr.report.core.expand;

import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.Style;
import com.fr.base.StringUtils;
import com.fr.base.core.list.IntList;
import com.fr.chart.ChartCollection;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.report.AbstractCellElement;
import com.fr.report.AbstractWriteCellElement;
import com.fr.report.CellCase;
import com.fr.report.CellElement;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateElementCase;
import com.fr.report.cellElement.CellExpandAttr;
import com.fr.report.cellElement.CellGUIAttr;
import com.fr.report.cellElement.CellInsertPolicyAttr;
import com.fr.report.cellElement.Formula;
import com.fr.report.cellElement.ResultFormula;
import com.fr.report.cellElement.core.AnalyCellElementAttribute;
import com.fr.report.cellElement.core.CellElementAttribute;
import com.fr.report.cellElement.core.EM;
import com.fr.report.cellElement.core.FormCellElementAttribute;
import com.fr.report.cellElement.core.PageCellElementAttribute;
import com.fr.report.cellElement.core.WriteCellElementAttribute;
import com.fr.report.core.DynamicUnitList;
import com.fr.report.core.PageCalObj;
import com.fr.report.core.ReportHelper;
import com.fr.report.highlight.HighlightGroup;
import com.fr.report.js.NameJavaScriptGroup;
import com.fr.report.web.ui.Widget;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * CellGrid methods reach calculator, templateCase, exTool and the lead helpers through this
 * enclosing instance, so each grid is tied to the case that encloses it.
 */
public final class ExpandElementCase extends ExpandCaseBase {

    /**
     * expandCell reads this template's row heights and column widths by template index when it
     * sizes a chart placed in a result cell.
     */
    private TemplateElementCase templateCase;
    private int mode;
    private LeadBoxElement[][] leadBoxes;
    private ExpandDataSetFunction dataSetFunction = null;
    private static final String SEPARATOR = "_$_";
    private ExpandContext expandContext;
    private ExpandMonitor monitor;
    private ExpandDelegate delegate;
    private Map cacheMap = new HashMap<>();
    private static final Object EMPTY_MARK;
    private static final Object NULL_MARK;
    /**
     * Turns a data model into its row indexes and logs read failures instead of throwing them.
     */
    private RowRangeProvider rowRangeProvider = new RowRangeProvider();

    static {
        EMPTY_MARK = new Object();
        NULL_MARK = new Object();
    }

    /* =========================================================================
     * 内部接口
     * ========================================================================= */

    public static interface BlockContainer {
        BlockContainer getRowParent();

        BlockContainer getColumnParent();

        ColumnRow getTemplateColumnRow();

        ExpandableCell[] getChildCells();
    }

    /**
     * 用于构建块关系的接口
     */
    static interface ExpandableCell extends CellElement, BlockContainer {
        void setExpandIndex(int expandIndex);

        int getOrder();

        CellGroup getCellGroup();

        void setBoxElement(CellGroup boxElementIn);

        Object getCachedValue();

        boolean isExpanded();

        boolean isMerged();

        void setColumn(int column);

        void setRow(int row);

        void setColumnSpan(int columnSpan);

        void setRowSpan(int rowSpan);

        void setStyle(Style style);
    }

    /**
     * Adds an array of expansion indexes. The four implementations below keep it in a transient
     * field, so default serialization does not write it and it reads back as null.
     */
    static interface IndexedCell extends ExpandableCell {
        int[] getIndexes();

        void setIndexes(int[] indexes);
    }

    /* =========================================================================
     * 内部类
     * ========================================================================= */

    private final class CellGrid implements CellCase {
        /**
         * This matrix of cells is indexed first by row index, then by column index.
         *
         * 此单元格矩阵首先按行索引，然后按列索引编制索引.
         */
        ExpandableCell[][] cells;

        /**
         * The template row index for each result row.
         *
         * 每个结果行对应的模板行索引.
         */
        int[] rowIndexes;

        /**
         * The template column index for each result column.
         *
         * 每个结果列对应的模板列索引.
         */
        int[] columnIndexes;

        /**
         * 扩展单元格
         *
         * @param forCell 单元格元素
         * @param type 类型
         */
        private void expandCell(ExpandableCell forCell, int type) {
            ExpandableCell cell = forCell;
            // The template element reached through the cell's group supplies the starting spans,
            // the expand attribute, the style and the optional attributes copied below.
            TemplateCellElement t = cell.getCellGroup().getTemplateElement();

            // Template spans are placed in template coordinates: for a cell at result row 7 with
            // rowIndexes[7] equal to 3 and a template rowSpan of 2, startRows is 3 and endRows is
            // 4.
            int rowSpan = t.getRowSpan(), columnSpan = t.getColumnSpan();
            // 开始行索引
            int startRows = rowIndexes[cell.getRow()];
            // 结束行索引
            int endRows = (startRows + rowSpan) - 1;
            // 开始列索引
            int startColumns = columnIndexes[cell.getColumn()];
            // 结束列索引
            int endColumns = (startColumns + columnSpan) - 1;
            byte expandAttr = t.getCellExpandAttr().getExtendable();

            // Only an axis that the template marks as extendable gets a new span from its lead
            // helper; the other axis keeps the template span, so a non-extendable cell with
            // rowSpan 2 stays two rows tall.
            if (CellExpandAttr.verticalExtendable(expandAttr)) {
                rowSpan = rowLeadHelper.extendCells(cell, this, startRows, endRows);
            }

            if (CellExpandAttr.horizontalExtendable(expandAttr)) {
                columnSpan = colLeadHelper.extendCells(cell, this, startColumns, endColumns);
            }

            // The spans are stored before the chart step, which reads getColumnSpan and getRowSpan
            // to size the chart area.
            cell.setColumnSpan(columnSpan);
            cell.setRowSpan(rowSpan);

            // Writes the cell into every slot of its span; for rowSpan 3 and columnSpan 2 those
            // are the offsets (0,0) to (2,1).
            for (int l = 0; l < rowSpan; l++) {
                for (int k = 0; k < columnSpan; k++) {
                    cells[l + cell.getRow()][k + cell.getColumn()] = cell;
                }
            }

            // The style always comes from the template element, whatever the cell held before.
            cell.setStyle(t.getStyle());
            Object v = cell.getValue();
            // Chart values get a per-cell location and a pixel area computed from the result
            // layout.
            if (v instanceof ChartCollection) {
                // 处理扩展中的图表属性
                ChartCollection cc = (ChartCollection) v;
                try {
                    // Each expanded cell gets its own clone, so setting the location does not
                    // change the chart held by the template value; if cloning fails, the original
                    // object is used and changed instead.
                    cc = (ChartCollection) cc.clone();
                } catch (CloneNotSupportedException e) {
                    // Empty
                }
                cc.setLocationString(ColumnRow.valueOf(cell.getColumn(), cell.getRow()).toString());
                // Both lists start from the template and are then overwritten index by index, so
                // entry k holds the template size of the row or column that result index k maps
                // to.
                DynamicUnitList columnWidth = ReportHelper.createColumnWidthList(templateCase);
                DynamicUnitList rowHeight = ReportHelper.createRowHeightList(templateCase);

                int l = rowIndexes.length;
                for (int k = 0; k < l; k++) {
                    rowHeight.set(k, templateCase.getRowHeight(rowIndexes[k]));
                }

                l = columnIndexes.length;
                for (int k = 0; k < l; k++) {
                    columnWidth.set(k, templateCase.getColumnWidth(columnIndexes[k]));
                }
                // The chart area runs from the cell's column to column plus columnSpan, and
                // likewise for rows; each range is converted with toPixI(96) and handed to
                // addPending with the cell passed as both of its first two arguments.
                addPending(cell, cell, columnWidth.getRangeValue(cell.getColumn(), cell.getColumn() + cell.getColumnSpan()).toPixI(96),
                        rowHeight.getRangeValue(cell.getRow(), cell.getRow() + cell.getRowSpan()).toPixI(96));
            }

            // 复制单元格的可选属性
            if (t instanceof AbstractCellElement) {
                EM em = ((AbstractCellElement) t).getOptionalAttributes();
                if (em != EM.EMPTY_ATTR) {
                    try {
                        EM newEM;
                        CellElementAttribute hgKey, cgaKey, widgetKey = null;
                        // type selects the clone method and the attribute keys: 0 is page, 2 is
                        // form, 3 is analysis, and any other value, including 1, takes the write
                        // branch. Only the page branch leaves widgetKey null.
                        if (type == 0) {
                            // 分页
                            newEM = em.lightPageClone();
                            hgKey = PageCellElementAttribute.NAMEHYPERLINKGROUP;
                            cgaKey = PageCellElementAttribute.CELLGUIATTR;
                        } else if (type == 2) {
                            // 表单
                            newEM = em.lightFormClone();
                            hgKey = FormCellElementAttribute.NAMEHYPERLINKGROUP;
                            cgaKey = FormCellElementAttribute.CELLGUIATTR;
                            widgetKey = FormCellElementAttribute.WIDGET;
                        } else if (type == 3) {
                            // 分析
                            newEM = em.lightAnalyClone();
                            hgKey = AnalyCellElementAttribute.NAMEHYPERLINKGROUP;
                            cgaKey = AnalyCellElementAttribute.CELLGUIATTR;
                            widgetKey = AnalyCellElementAttribute.WIDGET;
                        } else {
                            // 填报及其他
                            newEM = em.lightWriteClone();
                            hgKey = WriteCellElementAttribute.NAMEHYPERLINKGROUP;
                            cgaKey = WriteCellElementAttribute.CELLGUIATTR;
                            widgetKey = WriteCellElementAttribute.WIDGET;
                        }

                        // Skipped for page mode, which has no widget key; the widget found under
                        // the key is replaced by its clone, so each expanded cell holds its own
                        // instance.
                        if (type != 0) {
                            // 复制控件
                            Widget widget = (Widget) newEM.get(widgetKey);
                            if (widget != null) {
                                newEM.put(widgetKey, widget.clone());
                            }
                        }
                        // The hyperlink group is cloned in the same way, so each result cell gets
                        // its own instance.
                        NameJavaScriptGroup clickjs = (NameJavaScriptGroup) newEM.get(hgKey);
                        if (clickjs != null) {
                            newEM.put(hgKey, clickjs.clone());
                        }
                        // 渲染鼠标提示模板
                        CellGUIAttr cellGUIAttr = (CellGUIAttr) newEM.get(cgaKey);
                        // Only a non-empty tooltip is rendered through the calculator's template
                        // renderer. The attribute is cloned first and the rendered copy is put
                        // back under cgaKey, so the text of the retrieved instance is left
                        // unchanged.
                        if (cellGUIAttr != null && StringUtils.isNotEmpty(cellGUIAttr.getTooltipText())) {
                            cellGUIAttr = (CellGUIAttr) cellGUIAttr.clone();
                            cellGUIAttr.setTooltipText(ExpandElementCase.this.calculator.renderTpl(cellGUIAttr.getTooltipText()));
                            newEM.put(cgaKey, cellGUIAttr);
                        }
                        ((AbstractCellElement) cell).setOptionalAttributes(newEM);
                    } catch (CloneNotSupportedException e) {
                        // A clone failure prints the trace and skips setOptionalAttributes, so the
                        // cell keeps whatever optional attributes it had.
                        e.printStackTrace();
                    }
                }
            }

            // Runs only when both the cell value and its cached value are Formula objects: the
            // cached one supplies the content to evaluate, and the cell value supplies the result
            // already computed.
            if (v instanceof Formula) {
                Object cv = cell.getCachedValue();
                if (cv instanceof Formula) {
                    Formula dynamicValue = (Formula) cv;
                    Object o = null;

                    Formula ff;
                    // There are three outcomes. A result equal to PageCalObj.MARK is re-evaluated
                    // at the cell's result position as a PageCalObj. A formula that is not
                    // reserved in the result, and for types 1 and 3 is not reserved on write or
                    // analysis either, is replaced by its plain result. Otherwise a ResultFormula
                    // keeps the formula and carries transfer content evaluated now.
                    if ((ff = (Formula) v).getResult() == PageCalObj.MARK) {
                        cell.setValue(createFormulaValue(cell.getColumn(), cell.getRow(), dynamicValue.getContent()));
                    } else if (!dynamicValue.isReserveInResult()
                            && !((type == 3 || type == 1) && dynamicValue.isReserveOnWriteOrAnaly())) {
                        cell.setValue(ff.getResult());
                    } else {
                        ResultFormula newFF = new ResultFormula(ff);
                        // Relation creation is switched on only for types 1 and 3 and only around
                        // this one exStatement call, then switched off so later evaluations run
                        // without it. The content must hold at least one character, because
                        // substring(1) drops the first one.
                        exTool.setCreateRelation(type == 1 || type == 3);
                        Object dynamic = o == null ? ExpandElementCase.this.calculator.exStatement(ColumnRow.valueOf(cell.getColumn(), cell.getRow()), dynamicValue.getContent().substring(1)) : o;
                        newFF.setTransferContent(dynamic);
                        exTool.setCreateRelation(false);
                        cell.setValue(newFF);
                    }
                }
            }

        }

        /**
         * 生成公式的结果值
         *
         * @param column 列
         * @param row 行
         * @param content 内容
         * @return page计算对象
         */
        private PageCalObj createFormulaValue(int column, int row, String content) {
            // Evaluates the content without its first character at the given column and row
            // through the outer calculator, then wraps the result in a PageCalObj.
            return new PageCalObj(ExpandElementCase.this.calculator.exStatement(ColumnRow.valueOf(column, row), content.substring(1)));
        }


        /**
         * 高亮
         *
         * @param forCell 单元格
         */
        private void applyHighlight(ExpandableCell forCell) {
            // When the template has no HighlightGroup nothing happens; otherwise the calculator's
            // current position is set to the result cell before the group executes on it.
            TemplateCellElement tel = forCell.getCellGroup().getTemplateElement();
            HighlightGroup group = tel.getHighlightGroup();

            if (group != null) {
                // 设置当前单元格位置后执行高亮
                ExpandElementCase.this.calculator.setCurrentColumnRow(ColumnRow.valueOf(forCell.getColumn(), forCell.getRow()));
                group.execute(forCell, ExpandElementCase.this.calculator);
            }
        }

        /**
         * 写入对象
         *
         * @param out 对象输出流
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            // The write order must match readObject: the row map, then the column map, then the
            // matrix.
            out.writeObject(rowIndexes);
            out.writeObject(columnIndexes);
            out.writeObject(cells);
        }

        /**
         * 读取对象输出流
         *
         * @param in 对象输入流
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            rowIndexes = (int[]) in.readObject();
            columnIndexes = (int[]) in.readObject();
            cells = (ExpandableCell[][]) in.readObject();
        }

        /* (non-Javadoc)
         * @see com.fr.report.CellCase#toCache(int, int, boolean)
         */
        public void toCache(int x, int y, boolean force) {
        }

        /* (non-Javadoc)
         * @see com.fr.report.CellCase#releaseCache()
         */
        public void releaseCache() {
        }

        /**
         * 各格子在左上角给出一次, 按行再按列.
         */
        public Iterator cellIterator() {
            return new CellIterator();
        }

        /**
         * 与从 (column, row) 起 columnCount 列 rowCount 行的区域相交的各格, 各在相交部分的左上角给出一次.
         */
        public Iterator intersect(int column, int row, int columnCount, int rowCount) {
            return new RectangleIterator(column, row, columnCount, rowCount);
        }

        public Iterator getColumn(int column) {
            return new ColumnCellIterator(column);
        }

        public Iterator getRow(int row) {
            return new GridCellIterator(row);
        }

        /**
         * 去掉盖住 (column, row) 的格子 (它占的各位置都空出来) 并返回它, 没有时为 null.
         */
        public CellElement removeCell(int column, int row) {
            if (row < 0 || row >= cells.length || column < 0 || column >= cells[row].length || cells[row][column] == null) {
                return null;
            }
            ExpandableCell cell = cells[row][column];
            for (int r = cell.getRow(), lr = Math.min(cells.length, cell.getRow() + cell.getRowSpan()); r < lr; r++) {
                for (int c = cell.getColumn(), lc = Math.min(cells[r].length, cell.getColumn() + cell.getColumnSpan()); c < lc; c++) {
                    if (cells[r][c] == cell) {
                        cells[r][c] = null;
                    }
                }
            }
            return cell;
        }

        /**
         * 按各项 {插入位置, 第一行, 最后一行, 重复次数} 插入空行 (项按插入位置从小到大), 新行映射到
         * 所复制的各行来自的模板行; 后面的行往下移, 格子的行号随之改.
         */
        private void expandRows(List list) {
            int[][] copies = (int[][]) list.toArray(new int[list.size()][]);
            int length = 0;
            for (int i = 0; i < copies.length; i++) {
                length += (copies[i][2] - copies[i][1] + 1) * copies[i][3];
            }
            int[] old = rowIndexes;
            ExpandableCell[][] oldCells = cells;
            rowIndexes = new int[old.length + length];
            cells = new ExpandableCell[oldCells.length + length][];
            int newIndex = 0, oldIndex = 0;
            for (int i = 0; i <= copies.length; i++) {
                int until = i < copies.length ? copies[i][0] : old.length;
                while (oldIndex < until) {
                    rowIndexes[newIndex] = old[oldIndex];
                    cells[newIndex] = oldCells[oldIndex];
                    for (int j = 0; j < cells[newIndex].length; j++) {
                        ExpandableCell cell = cells[newIndex][j];
                        if (cell != null && cell.getRow() == oldIndex && cell.getColumn() == j) {
                            cell.setRow(newIndex);
                        }
                    }
                    oldIndex++;
                    newIndex++;
                }
                for (int j = 0; i < copies.length && j < copies[i][3]; j++) {
                    for (int k = copies[i][1]; k <= copies[i][2]; k++) {
                        rowIndexes[newIndex] = old[k];
                        cells[newIndex] = new ExpandableCell[columnIndexes.length];
                        newIndex++;
                    }
                }
            }
        }

        /**
         * 同 expandRows, 插入的是列.
         */
        private void expandColumns(List list) {
            int[][] copies = (int[][]) list.toArray(new int[list.size()][]);
            int length = 0;
            for (int i = 0; i < copies.length; i++) {
                length += (copies[i][2] - copies[i][1] + 1) * copies[i][3];
            }
            int[] old = columnIndexes;
            columnIndexes = new int[old.length + length];
            int[] moved = new int[old.length];
            int newIndex = 0, oldIndex = 0;
            for (int i = 0; i <= copies.length; i++) {
                int until = i < copies.length ? copies[i][0] : old.length;
                while (oldIndex < until) {
                    columnIndexes[newIndex] = old[oldIndex];
                    moved[oldIndex] = newIndex;
                    oldIndex++;
                    newIndex++;
                }
                for (int j = 0; i < copies.length && j < copies[i][3]; j++) {
                    for (int k = copies[i][1]; k <= copies[i][2]; k++) {
                        columnIndexes[newIndex++] = old[k];
                    }
                }
            }
            for (int r = 0; r < cells.length; r++) {
                ExpandableCell[] row = cells[r];
                cells[r] = new ExpandableCell[columnIndexes.length];
                for (int c = 0; c < row.length; c++) {
                    ExpandableCell cell = row[c];
                    cells[r][moved[c]] = cell;
                    if (cell != null && cell.getRow() == r && cell.getColumn() == c) {
                        cell.setColumn(moved[c]);
                    }
                }
            }
        }

        /**
         * 模板第 index 行在结果里的第一行 (first) 或最后一行; 结果里没有这一行时按与它前面最近的那一行的
         * 距离往后推.
         */
        private int resolveRowIndex(int index, boolean first) {
            return resolveIndex(rowIndexes, index, first);
        }

        private int resolveColumnIndex(int index, boolean first) {
            return resolveIndex(columnIndexes, index, first);
        }

        private int resolveIndex(int[] mapping, int index, boolean first) {
            int found = -1;
            int nearest = -1;
            int nearestAt = -1;
            for (int i = 0; i < mapping.length; i++) {
                if (mapping[i] == index) {
                    if (first) {
                        return i;
                    }
                    found = i;
                } else if (mapping[i] < index && mapping[i] >= nearest) {
                    nearest = mapping[i];
                    nearestAt = i;
                }
            }
            if (found >= 0) {
                return found;
            }
            return nearestAt < 0 ? index : nearestAt + index - nearest;
        }

        /**
         * 单元格遍历
         */
        private class CellIterator extends CellIteratorBase {
            /**
             * 实例化
             */
            public CellIterator() {
                super();

                // Primes current with the first anchored cell, so hasNext is correct before the
                // first next; since the base sets currentColumn to -1, scanning starts at row 0,
                // column 0.
                advance();
            }

            /**
             * 递进
             */
            protected void advance() {
                // scan for more components
                int nextColumn = currentColumn + 1;
                // A row-major scan that resumes just after the last position. If slot (1,3) holds
                // a cell anchored at row 1, column 2, it is skipped there because the cell's
                // getColumn is 2, so the cell is returned only once, at column 2.
                for (int row = currentRow; row < cells.length; row++) {
                    for (int column = nextColumn; column < cells[row].length; column++) {
                        ExpandableCell component = cells[row][column];

                        if (component == null || component.getColumn() != column || component.getRow() != row) {
                            continue;
                        }

                        // found something
                        currentRow = row;
                        currentColumn = column;
                        current = component;

                        return;
                    }

                    // Every row after the first is scanned from column 0.
                    nextColumn = 0;
                }

                // nothing left
                current = null;
            }
        }

        /**
         * 单元格遍历
         */
        private class RectangleIterator extends CellIteratorBase {
            /**
             * start column of the visible area of rectangle
             */
            private int startColumn;

            /**
             * end column of the visible area of rectangle
             */
            private int endColumn;

            /**
             * start row of the visible area of rectangle
             */
            private int startRow;

            /**
             * end row of the visible area of rectangle
             */
            private int endRow;

            /**
             * 实例化
             */
            private RectangleIterator(int column, int row, int columnCount, int rowCount) {
                super();

                // Clamps the rectangle to the grid: a start column of -2 with columnCount 5 covers
                // columns 0 to 2, trimmed further if the grid has fewer columns.
                startColumn = Math.max(column, 0);
                endColumn = Math.min(column + columnCount - 1, CellGrid.this.columnIndexes.length - 1);

                startRow = Math.max(row, 0);
                endRow = Math.min(row + rowCount - 1, CellGrid.this.rowIndexes.length - 1);

                lastRow = -1;
                lastColumn = -1;
                currentRow = startRow;
                // Set one column before the start so that the first advance examines startColumn.
                currentColumn = startColumn - 1;

                advance();
            }

            /**
             * 递进
             */
            protected void advance() {
                // scan for more components
                int nextColumn = currentColumn + 1;

                // Also stops at the matrix's row count, which is checked separately from the
                // length of rowIndexes.
                for (int row = currentRow; row <= endRow && CellGrid.this.cells.length > row; row++) {
                    for (int column = nextColumn; column <= endColumn; column++) {
                        ExpandableCell component = CellGrid.this.cells[row][column];

                        if (component == null) {
                            continue;
                        }

                        // Computes the overlap of the cell's span with the rectangle. For a cell
                        // at column 2 with columnSpan 3 and a rectangle starting at column 3,
                        // startInRowStart is 3, so the cell is returned at column 3 even though
                        // its anchor lies outside, and it is skipped at column 4.
                        int startInRowStart = Math.max(component.getColumn(), startColumn);
                        int startInRowEnd = Math.max(component.getRow(), startRow);

                        int endInRowStartColumn = Math.min(component.getColumn()
                                + component.getColumnSpan(), endColumn + 1);
                        int endInRowStartRow = Math.min(component.getRow() + component.getRowSpan(), endRow + 1);

                        // Skips an empty overlap and any slot that is not the overlap's top-left
                        // corner, so each cell comes out once.
                        if (endInRowStartColumn <= startInRowStart || endInRowStartRow <= startInRowEnd
                                || startInRowStart != column || startInRowEnd != row) {
                            continue;
                        }

                        // found something
                        currentRow = row;
                        currentColumn = column;
                        current = component;

                        return;
                    }

                    // Later rows restart at the rectangle's left edge, not at column 0.
                    nextColumn = startColumn;
                }

                // nothing left
                current = null;
            }
        }

        /**
         * 列单元格器
         */
        private class ColumnCellIterator implements Iterator {
            /**
             * 列
             */
            private int column;
            /**
             * row of the slot last scanned
             */
            private int row;

            /**
             * row of the last element returned by next
             */
            private int lastRow = -1;

            /**
             * 下一行
             */
            private int nextRow;

            /**
             * next element to return by next
             */
            private CellElement current;

            /**
             * 实例化
             */
            ColumnCellIterator(int column) {
                row = -1;
                nextRow = 0;
                this.column = column;

                // Finds the first cell of the column up front so that hasNext works before next.
                advance();
            }

            /**
             * 是否有下一个
             */
            public boolean hasNext() {
                return current != null;
            }

            /**
             * 下一个元素
             */
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("At last element");
                }

                CellElement retval = current;
                lastRow = row;
                advance();
                return retval;
            }

            /**
             * 移除
             */
            public void remove() {
                removeCell(column, lastRow);
            }

            /**
             * 递进
             */
            private void advance() {
                // scan for next component
                while (nextRow < CellGrid.this.cells.length) {
                    ExpandableCell component = CellGrid.this.cells[nextRow][column];

                    row = nextRow++;

                    if (component == null || component.getColumn() != column || component.getRow() != row) {
                        continue;
                    }

                    current = component;

                    return;
                }

                // reached end of grid
                current = null;
            }
        }

        /**
         * 行单元格
         */
        private class GridCellIterator implements Iterator {
            /**
             * 行
             */
            private int row;
            /**
             * column of the slot last scanned
             */
            int column = -1;

            /**
             * column of the last element returned by next
             */
            int lastColumn = -1;

            /**
             * column of the next element to be returned by next
             */
            int nextIndex = 0;

            /**
             * next element to return by next
             */
            CellElement current;

            /**
             * 实例化
             */
            public GridCellIterator(int row) {
                this.row = row;
                advance();
            }

            /**
             * 是否有下一个
             */
            public boolean hasNext() {
                return current != null;
            }

            /**
             * 下一个元素
             */
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("At last element");
                }

                CellElement retval = current;
                lastColumn = column;
                advance();
                return retval;
            }

            /**
             * 移除上一个返回的单元格
             */
            public void remove() {
                removeCell(lastColumn, row);
            }

            /**
             * 递进
             */
            private void advance() {
                // scan for next component
                if (row < 0 || row >= CellGrid.this.cells.length) {
                    // A row outside the matrix gives an iterator with no elements instead of an
                    // index error.
                    current = null;
                    return;
                }

                // Scans along the row from nextIndex and returns only slots anchored at this row
                // and column.
                while (nextIndex < CellGrid.this.cells[row].length) {
                    ExpandableCell component = CellGrid.this.cells[row][nextIndex];

                    column = nextIndex++;

                    if (component == null || component.getColumn() != column || component.getRow() != row) {
                        continue;
                    }

                    current = component;

                    return;
                }

                // reached end of grid
                current = null;
            }
        }

        /**
         * 遍历
         */
        private abstract class CellIteratorBase implements Iterator {
            /**
             * 最后一行
             */
            int lastRow;
            /**
             * 最后一列
             */
            int lastColumn;
            /**
             * 当前行
             */
            int currentRow;
            /**
             * 当前列
             */
            int currentColumn;
            /**
             * current element to return by next
             */
            CellElement current;

            /**
             * 实例化
             */
            private CellIteratorBase() {
                // -1 in the last fields means nothing has been returned yet; a currentColumn of -1
                // lets a subclass begin scanning at column 0.
                lastRow = -1;
                lastColumn = -1;
                currentRow = 0;
                currentColumn = -1;
                current = null;
            }

            /**
             * 递进
             */
            protected abstract void advance();

            /**
             * 是否有下一个
             */
            public boolean hasNext() {
                return current != null;
            }

            /**
             * 下一个元素
             */
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("At last element");
                }

                CellElement retval = current;
                // The position of the returned cell is saved before advance moves the cursor, so
                // remove acts on the cell just returned.
                lastColumn = currentColumn;
                lastRow = currentRow;
                advance();
                return retval;
            }

            /**
             * 移除上一个返回的单元格
             */
            public void remove() {
                // Before the first next, lastColumn and lastRow are still -1 and are passed to
                // removeCell as they are.
                removeCell(lastColumn, lastRow);
            }
        }
    }

    /**
     * 单元格范围
     */
    private static final class CellSpan {
        /**
         * Null until the first addCells call; later calls replace it with a longer array.
         */
        ExpandableCell[] cells;

        int column;

        int row;

        /**
         * 最后一行
         */
        int endRow;

        /**
         * 最后一列
         */
        int endColumn;

        /**
         * Read by SECONDARY_ORDER.getEnd, just as count is read by PRIMARY_ORDER.getEnd.
         */
        int depth;

        /**
         * 元素数量
         */
        int count;

        /**
         * Arguments come in the order column, row, endRow, endColumn, depth, count, with endRow
         * before endColumn.
         */
        CellSpan(int column, int row, int endRow, int endColumn, int depth, int count) {
            this.column = column;
            this.row = row;
            this.endRow = endRow;
            this.depth = depth;
            this.endColumn = endColumn;
            this.count = count;
        }

        /**
         * 添加元素
         *
         * @param newCells 添加元素
         */
        private void addCells(ExpandableCell[] newCells) {
            // The first batch is adopted as the array itself, not copied. Later batches are
            // appended after the existing cells in order: 2 old cells plus 3 new ones give a
            // 5-element array with the new cells at indexes 2 to 4.
            if (this.cells == null) {
                this.cells = newCells;
                return;
            }
            ExpandableCell[] oldCells = this.cells;
            // 创建合并后的数组
            this.cells = new ExpandableCell[oldCells.length + newCells.length];
            System.arraycopy(oldCells, 0, this.cells, 0, oldCells.length);
            for (int j = 0; j < newCells.length; j++) {
                this.cells[j + oldCells.length] = newCells[j];
            }
        }

        /**
         * Renders the cells length, then [column,row], a star, then
         * [endRow,endColumn,depth,count]; it reads cells.length, so cells must already be set.
         */
        public String toString() {
            return new StringBuffer().append(this.cells.length).append("*[").append(this.column).append(",").
                    append(this.row).append("]").append("★").append("[").append(this.endRow).append(",").append(
                    this.endColumn).append(",").append(this.depth).append(",").append(this.count).append("]").
                    toString();
        }
    }

    /**
     * IndexedCell built on CellElementImpl; the index array passed to the constructor is kept by
     * reference.
     */
    private static final class IndexedPageCell extends CellElementImpl implements IndexedCell {
        private static final long serialVersionUID = 1L;

        transient int[] indexes;

        IndexedPageCell(int[] indexes, Object value, CellGroup group) {
            super(value, group);
            this.indexes = indexes;
        }

        public int[] getIndexes() {
            return this.indexes;
        }

        public void setIndexes(int[] indexes) {
            this.indexes = indexes;
        }
    }

    /**
     * IndexedCell built on FormBoxElement, storing its index array in the same way.
     */
    private static final class IndexedFormCell extends FormBoxElement implements IndexedCell {
        private static final long serialVersionUID = 1L;

        transient int[] indexes;

        IndexedFormCell(int[] indexes, Object value, CellGroup group) {
            super(value, group);
            this.indexes = indexes;
        }

        public int[] getIndexes() {
            return this.indexes;
        }

        public void setIndexes(int[] indexes) {
            this.indexes = indexes;
        }
    }

    /**
     * IndexedCell built on AnalysisBoxElement, storing its index array in the same way.
     */
    private static final class IndexedAnalysisCell extends AnalysisBoxElement implements IndexedCell {
        private static final long serialVersionUID = 1L;

        transient int[] indexes;

        IndexedAnalysisCell(int[] indexes, Object value, CellGroup group) {
            super(value, group);
            this.indexes = indexes;
        }

        public int[] getIndexes() {
            return this.indexes;
        }

        public void setIndexes(int[] indexes) {
            this.indexes = indexes;
        }
    }

    /**
     * 带扩展索引的单元格
     */
    private static final class IndexedGridCell extends GridCell implements IndexedCell {
        private static final long serialVersionUID = 1L;

        transient int[] indexes;

        IndexedGridCell(int[] indexes, Object value, CellGroup group) {
            super(value, group);
            this.indexes = indexes;
        }

        public int[] getIndexes() {
            return this.indexes;
        }

        public void setIndexes(int[] indexes) {
            this.indexes = indexes;
        }
    }

    /**
     * 新插入的单元格
     */
    private static final class InsertCell extends GridCell {
        private static final long serialVersionUID = 1L;

        InsertCell(Object value, CellGroup group) {
            super(value, group);
            this.setNewInsert(true);
        }

        /**
         * If the template's insert policy equals INSERT_POLICY_DEFAULT, the inserted cell reports
         * its own value; with no policy attribute or any other policy, it reports the template
         * element's value.
         */
        public Object getCachedValue() {
            TemplateCellElement cellElement = this.attrs.group.getTemplateElement();
            if (cellElement.getCellInsertPolicyAttr() != null) {
                if (CellInsertPolicyAttr.INSERT_POLICY_DEFAULT.equals(cellElement.getCellInsertPolicyAttr().
                        getInsertPolicy())) {
                    return getValue();
                }
            }
            return cellElement.getValue();
        }
    }

    /**
     * 扩展结果单元格的基类
     */
    private static class GridCell extends AbstractWriteCellElement implements ExpandableCell {
        private static final long serialVersionUID = 1L;

        /**
         * 扩展属性
         */
        protected BoxAttributes attrs;

        /**
         * 实例化
         *
         * @param value 值
         * @param group 单元格组
         */
        private GridCell(Object value, CellGroup group) {
            super();
            this.value = value;
            // Placement (row, column, spans and expand index) is kept in this BoxAttributes
            // object, and the position getters and setters below all read and write it.
            this.attrs = new BoxAttributes(group);
        }

        public CellGroup getCellGroup() {
            return this.attrs.getResultBox();
        }

        public void setBoxElement(CellGroup newGroup) {
            this.attrs.setResultBox(newGroup);
        }

        /**
         * The row parent is the BoxAttributes up neighbor and the column parent is its left
         * neighbor.
         */
        public BlockContainer getRowParent() {
            return this.attrs.getUpNeighbor();
        }

        public BlockContainer getColumnParent() {
            return this.attrs.getLeftNeighbor();
        }

        public ColumnRow getTemplateColumnRow() {
            return this.attrs.getColumnRow();
        }

        /**
         * A single cell is its own only child, returned in a new one-element array on each call.
         */
        public ExpandableCell[] getChildCells() {
            return new ExpandableCell[]{this};
        }

        public int getColumn() {
            return this.attrs.getColumn();
        }

        public void setColumn(int column) {
            this.attrs.setColumn(column);
        }

        public int getColumnSpan() {
            return this.attrs.getColumnSpan();
        }

        public void setColumnSpan(int columnSpan) {
            this.attrs.setColumnSpan(columnSpan);
        }

        public int getRow() {
            return this.attrs.getRow();
        }

        public void setRow(int row) {
            this.attrs.setRow(row);
        }

        /**
         * 获取范围行
         *
         * @return 范围行
         */
        public int getRowSpan() {
            return this.attrs.getRowSpan();
        }

        public void setRowSpan(int rowSpan) {
            this.attrs.setRowSpan(rowSpan);
        }

        public void setExpandIndex(int expandIndex) {
            this.attrs.setExpandIndex(expandIndex);
        }

        /**
         * 获取元素顺序
         *
         * @return 元素顺序
         */
        public int getOrder() {
            // The order reported is the result type held in BoxAttributes.
            return this.attrs.getResultType();
        }

        public Object getCachedValue() {
            return this.attrs.getTemplateValue();
        }

        /**
         * Every result cell reports itself as expanded and as merged.
         */
        public boolean isExpanded() {
            return true;
        }

        public boolean isMerged() {
            return true;
        }

        public String toString() {
            // Debug text: CE:, then the fix cell, then hashCode in angle brackets.
            return new StringBuffer().append("CE:").append(getTemplateColumnRow()).append("<").append(hashCode()).
                    append(">").toString();
        }

        public Object clone() throws CloneNotSupportedException {
            // attrs is cloned too, so moving or resizing the copy does not move the original; all
            // other fields are as super.clone leaves them.
            GridCell i = (GridCell) super.clone();
            if (this.attrs != null) {
                i.attrs = (BoxAttributes) this.attrs.clone();
            }
            return i;
        }
    }


    /**
     * Two fixed strategies that read a CellSpan through different fields, so one routine can sort
     * and measure spans either way. PRIMARY_ORDER sorts by endColumn, starts at endColumn, ends at
     * count and offsets the row; SECONDARY_ORDER sorts by endRow, starts at endRow, ends at depth
     * and offsets the column.
     */
    private static abstract class ScanOrder {
        private static final Comparator BY_PRIMARY = new Comparator() {
            public int compare(Object o, Object o1) {
                // The difference is negative when the first span has the lower endColumn, which
                // gives ascending order.
                return ((CellSpan) o).endColumn - ((CellSpan) o1).endColumn;
            }
        };

        private static final Comparator BY_SECONDARY = new Comparator() {
            public int compare(Object o, Object o1) {
                return ((CellSpan) o).endRow - ((CellSpan) o1).endRow;
            }
        };

        static final ScanOrder PRIMARY_ORDER = new ScanOrder() {
            public Comparator comparator() {
                return BY_PRIMARY;
            }

            public int getStart(CellSpan cellSpan) {
                return cellSpan.endColumn;
            }

            public int getEnd(CellSpan cellSpan) {
                return cellSpan.count;
            }

            // Ignores span and offset and returns the span's column unchanged.
            public int getEndWithOffset(CellSpan cellSpan, int span, int offset) {
                return cellSpan.column;
            }

            // Shifts the row: row 4 with span 2 and offset 1 gives 7.
            public int getStartWithOffset(CellSpan cellSpan, int span, int offset) {
                return cellSpan.row + span + offset;
            }
        };

        static final ScanOrder SECONDARY_ORDER = new ScanOrder() {
            public int getStart(CellSpan cellSpan) {
                return cellSpan.endRow;
            }

            public int getEnd(CellSpan cellSpan) {
                return cellSpan.depth;
            }

            public Comparator comparator() {
                return BY_SECONDARY;
            }

            // Mirror of PRIMARY_ORDER: here the column shifts, so column 4 with span 2 and offset
            // 1 gives 7, and getStartWithOffset returns the row unchanged.
            public int getEndWithOffset(CellSpan cellSpan, int span, int offset) {
                return cellSpan.column + span + offset;
            }

            public int getStartWithOffset(CellSpan cellSpan, int span, int offset) {
                return cellSpan.row;
            }
        };

        public abstract int getStart(CellSpan cellSpan);

        public abstract int getEnd(CellSpan cellSpan);

        public abstract int getEndWithOffset(CellSpan cellSpan, int offset, int oldOffset);

        public abstract int getStartWithOffset(CellSpan cellSpan, int offset, int oldOffset);

        public abstract Comparator comparator();
    }


    /**
     * Lets one routine work on rows or on columns; each constant pairs an index array, an expand
     * call and an index resolver with matrix access in the matching orientation.
     */
    private static abstract class AxisAccessor {
        private static final AxisAccessor ROW_AXIS = new AxisAccessor() {
            public int[] getIndexArray(CellGrid helper) {
                // rowIndexes holds the template row for each result row, so it serves as the row
                // axis's index array.
                return helper.rowIndexes;
            }

            public void applyList(CellGrid helper, List cells) {
                helper.expandRows(cells);
            }

            protected int resolveIndex(CellGrid helper, int column, boolean left) {
                return helper.resolveRowIndex(column, left);
            }

            // Here x is the row and y the column: getCell(cells, 2, 5) reads cells[2][5] on this
            // axis, while the column axis reads cells[5][2].
            public ExpandableCell getCell(ExpandableCell[][] cells, int x, int y) {
                return cells[x][y];
            }

            public void putCell(ExpandableCell[][] cells, int x, int y, ExpandableCell contents) {
                cells[x][y] = contents;
            }
        };

        /**
         * Uses columnIndexes, expandColumns and resolveColumnIndex, with transposed matrix access.
         */
        private static final AxisAccessor COLUMN_AXIS = new AxisAccessor() {
            public int[] getIndexArray(CellGrid helper) {
                return helper.columnIndexes;
            }

            public void applyList(CellGrid helper, List cells) {
                helper.expandColumns(cells);
            }

            protected int resolveIndex(CellGrid helper, int column, boolean left) {
                return helper.resolveColumnIndex(column, left);
            }

            public ExpandableCell getCell(ExpandableCell[][] cells, int x, int y) {
                return cells[y][x];
            }

            public void putCell(ExpandableCell[][] cells, int x, int y, ExpandableCell v) {
                cells[y][x] = v;
            }
        };

        public abstract int[] getIndexArray(CellGrid cellGrid);

        protected abstract void applyList(CellGrid cellGrid, List list);

        protected abstract int resolveIndex(CellGrid cellGrid, int column, boolean up);

        protected abstract ExpandableCell getCell(ExpandableCell[][] cells, int x, int y);

        protected abstract void putCell(ExpandableCell[][] cells, int x, int y, ExpandableCell v);
    }


    private static class RowRangeProvider {
        public int[] getRowIndexes(DataModel model) {
            try {
                // Returns IntList.range over the model's row count; a TableDataException is logged
                // and turned into an empty array, so callers see a model with no rows instead of
                // an exception.
                return IntList.range(model.getRowCount());
            } catch (TableDataException e) {
                FRContext.getLogger().error(e.getMessage(), e);
                return new int[0];
            }
        }

    }
}
