/*
 * Lets a filled report's expanded result be queried and grown after expansion. The inner result
 * case walks the grid of expanded cells to run actions and value checks per cell. It resolves
 * where an append should start and adds copies of an expandable cell's whole group. An append goes
 * appendData or simpleAppendData, then appendAt, which collects the group and passes a
 * ColumnExpansion (direction 0, inserts rows) or RowExpansion (direction 1, inserts columns) to
 * fillRowCells before finishResultCase completes the grid. All steps share the template, the
 * result grid cellCases and two grids indexed row first, and many first point the expander's
 * calculator at the cell being evaluated.
 */
package com.fr.report.core.expand;

import com.fr.ShrinkFitable;
import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.Inter;
import com.fr.base.core.ComparatorUtils;
import com.fr.base.core.list.IntList;
import com.fr.report.AbstractResultElementCase;
import com.fr.report.AbstractWriteCellElement;
import com.fr.report.CellElement;
import com.fr.report.ReportWriteAttr;
import com.fr.report.SingleBlock;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateElementCase;
import com.fr.report.WorkSheet;
import com.fr.report.WriteBlock;
import com.fr.report.WriteCellElement;
import com.fr.report.cellElement.CellExpandAttr;
import com.fr.report.cellElement.Formula;
import com.fr.report.cellElement.core.DSColumn;
import com.fr.report.cellElement.core.FunctionGrouper;
import com.fr.report.cellElement.core.RecordGrouper;
import com.fr.report.core.DBWritable;
import com.fr.report.core.FormException;
import com.fr.report.script.Calculator;
import com.fr.report.script.CalculatorNameSpace;
import com.fr.report.script.SheetInterval4CheckNameSpace;
import com.fr.report.script.core.FArray;
import com.fr.report.script.core.parser.ColumnRowRange;
import com.fr.report.script.core.parser.UtilEvalError;
import com.fr.report.web.ui.Widget;
import com.fr.report.web.ui.impl.write.AppendRowButton;
import com.fr.report.web.ui.impl.write.DeleteRowButton;
import com.fr.report.write.ValueVerifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CellExpander extends CellExpanderBase {

    /**
     * Template whose cells are scanned for grouped data columns and read for expansion attributes;
     * its report also supplies the value verifiers.
     */
    private TemplateElementCase templateCase;
    private int cellCount;

    /**
     * Indexed [row][column] by template position; each node links to its left and up neighbours
     * and to its children, which the group search walks.
     */
    private ExpandNode[][] expandGrid;
    /**
     * Indexed [row][column]; getBoxExpandSize reads the son elements of the entry at the requested
     * position.
     */
    private BoxExpandBEB[][] boxArray;

    /**
     * Grid of expanded result cells, looked up with getCell(row, column) in that order; appends
     * insert rows or columns into it and then finishResultCase completes it.
     */
    private CellGrid cellCases;

    private ExpandContext calculatorHolder;
    private static final Object CELL_KEY;

    private RowRangeProvider rowProvider = new RowRangeProvider();

    /**
     * Places appended copies vertically: every copy stays in the starting column, lands below the
     * group's current last row, and applyIndexes inserts the matching rows into the result grid.
     */
    private class ColumnExpansion extends AbstractExpansion {

        public ColumnExpansion(boolean inclusive, int count) {

            super(inclusive, count);
        }

        public ColumnRow[] expansionCells(ExpandRect before, ExpandRect afterRemoveBefore,
                ExpandRect afterAppendBefore, ExpandRect beforeAppendAfter) {

            ColumnRow[] result = new ColumnRow[count];
            for (int i = 0; i < count; i++) {
                // When inclusive, the copies are numbered from 0, so the first copy overlaps the
                // slot right after the current end; otherwise numbering starts at 1 and every copy
                // is placed past it.
                int r = inclusive ? i : (i + 1);

                // The term afterRemoveBefore.startRow - beforeAppendAfter.startRow keeps the
                // cell's offset inside its group. Example: group rows 3..4 (height 2),
                // afterAppendBefore.endRow 10, afterRemoveBefore.startRow 3, not inclusive, count
                // 2: r is 1 then 2, giving rows 10+0+0+1=11 and 10+2+0+1=13, so copies step by the
                // group height.
                result[i] = ColumnRow.valueOf(
                    before.startColumn,
                    afterAppendBefore.endRow + (r - 1) * (beforeAppendAfter.endRow + 1 - beforeAppendAfter.startRow)
                            + afterRemoveBefore.startRow - beforeAppendAfter.startRow + 1);
            }
            return result;
        }

        public int firstColumn(ExpandRect before, ExpandRect afterRemoveBefore, ExpandRect afterAppendBefore,
                ExpandRect beforeAppendAfter) {

            return before.startColumn;
        }

        public int firstRow(ExpandRect before, ExpandRect afterRemoveBefore, ExpandRect afterAppendBefore,
                ExpandRect beforeAppendAfter) {

            // Same formula as the first non-inclusive copy; with the numbers above, 10+1+3-3 gives
            // row 11.
            return afterAppendBefore.endRow + 1 + afterRemoveBefore.startRow - beforeAppendAfter.startRow;
        }

        public void applyIndexes(ExpandRect before, ExpandRect beforeAppendAfter) {

            // Rows are inserted at before.endRow when inclusive and one row later otherwise,
            // taking the template rows beforeAppendAfter.startRow..endRow as the pattern repeated
            // count times.
            cellCases.insertRows(before.endRow + (inclusive ? 0 : 1), IntList.range(beforeAppendAfter.startRow,
                beforeAppendAfter.endRow + 1), count);
        }
    }

    /**
     * Places appended copies horizontally: every copy keeps the starting row and lands to the
     * right of the group's current last column, and applyIndexes inserts columns into the result
     * grid.
     */
    private class RowExpansion extends AbstractExpansion {

        public RowExpansion(boolean inclusive, int count) {

            super(inclusive, count);
        }

        public ColumnRow[] expansionCells(ExpandRect before, ExpandRect afterRemoveBefore,
                ExpandRect afterAppendBefore, ExpandRect beforeAppendAfter) {

            ColumnRow[] result = new ColumnRow[count];
            for (int i = 0; i < count; i++) {
                int r = inclusive ? i : (i + 1);

                // The column steps by one per copy. Example: afterAppendBefore.endColumn 5, equal
                // start columns so the offset is 0, not inclusive, count 2: columns 5+1=6 and
                // 5+2=7.
                result[i] = ColumnRow.valueOf(
                    afterAppendBefore.endColumn + r + afterRemoveBefore.startColumn - beforeAppendAfter.startColumn,
                    before.startRow);
            }
            return result;
        }

        public int firstColumn(ExpandRect before, ExpandRect afterRemoveBefore, ExpandRect afterAppendBefore,
                ExpandRect beforeAppendAfter) {

            // With the numbers above this gives 5+1+0=6, the first copy's column.
            return afterAppendBefore.endColumn + 1 + afterRemoveBefore.startColumn - beforeAppendAfter.startColumn;
        }

        public int firstRow(ExpandRect before, ExpandRect afterRemoveBefore, ExpandRect afterAppendBefore,
                ExpandRect beforeAppendAfter) {

            return before.startRow;
        }

        public void applyIndexes(ExpandRect before, ExpandRect beforeAppendAfter) {

            // Columns are inserted at before.endColumn when inclusive and one column later
            // otherwise, with a column range starting at beforeAppendAfter.startColumn.
            cellCases.insertColumns(before.endColumn + (inclusive ? 0 : 1), IntList.range(beforeAppendAfter.startColumn,
                beforeAppendAfter.endColumn + count));
        }
    }

    /**
     * Write-side view of the expanded result: it maps template references to expanded cells,
     * evaluates verifiers per cell, and appends groups in place.
     */
    private final class ExpandResultCase extends AbstractResultElementCase implements WriteBlock, ShrinkFitable {

        /**
         * Returns the template cells under one grouping root, or null when no template cell
         * qualifies. A cell qualifies when it holds a data column whose grouper is a non-custom
         * FunctionGrouper with divide mode 1 and whose expand direction is not 2.
         */
        public List findUnCertainWriteExpandRect() {

            // 所有分组的
            Iterator ite = templateCase.cellIterator();
            // Holds the grid nodes of qualifying cells; the loop below consumes it from the front
            // and also removes the ancestors it merges.
            List prepareForFindGroup = new ArrayList();
            TemplateCellElement tpl;
            CellExpandAttr expandAttr;
            while (ite.hasNext()) {
                tpl = (TemplateCellElement)ite.next();
                if (tpl == null) {
                    continue;
                }
                if (tpl.getValue() instanceof DSColumn) {
                    RecordGrouper g = ((DSColumn)tpl.getValue()).getGrouper();
                    if (g instanceof FunctionGrouper && !((FunctionGrouper)g).isCustom()
                            && ((FunctionGrouper)g).getDivideMode() == 1) {

                        expandAttr = tpl.getCellExpandAttr();
                        if (expandAttr != null && expandAttr.getDirection() != 2) {
                            // 找到了分组
                            prepareForFindGroup.add(expandGrid[tpl.getRow()][tpl.getColumn()]);
                        }
                    }
                }
            }
            // 找到顶部
            ExpandNode root = null;
            ExpandNode tt;
            ExpandNode top;
            String dsName;
            // For each candidate, finds the farthest ancestor along one neighbour chain that is
            // also a candidate on the same data set, and removes those ancestors so each chain
            // yields one top.
            while (prepareForFindGroup.size() > 0) {
                tt = (ExpandNode)prepareForFindGroup.get(0);
                prepareForFindGroup.remove(0);
                dsName = getDsName(tt);

                // A node with both a left and an up neighbour is dropped without producing a top;
                // a node with neither is its own top.
                if (tt.leftNeighbor != null) {
                    if (tt.upNeighbor != null) {
                        // 都有, 在up中找
                        continue;
                    }
                    top = tt;
                    // The walk goes all the way to the end of the chain, so top ends as the
                    // farthest matching ancestor, not the nearest.
                    while ((tt = tt.leftNeighbor) != null) {
                        if (prepareForFindGroup.contains(tt)) {
                            // 同名再看看
                            if (ComparatorUtils.equals(getDsName(tt), dsName)) {
                                prepareForFindGroup.remove(tt);
                                top = tt;
                            }
                        }
                    }

                } else if (tt.upNeighbor != null) {
                    top = tt;

                    while ((tt = tt.upNeighbor) != null) {
                        if (prepareForFindGroup.contains(tt)) {
                            // 同名再看看
                            if (ComparatorUtils.equals(getDsName(tt), dsName)) {
                                prepareForFindGroup.remove(tt);
                                top = tt;
                            }
                        }
                    }
                } else {
                    top = tt;
                }
                // The root is the top with the largest row, with ties broken by the largest
                // column; e.g. tops at (column 3, row 2) and (column 5, row 2) give the one at
                // column 5.
                if (root == null) {
                    root = top;
                } else if (root.columnRow.getRow() < top.columnRow.getRow()) {
                    // 行比较 较大胜出
                    root = top;
                } else if (root.columnRow.getRow() == top.columnRow.getRow()) {
                    // 列比较 较大胜出
                    if (root.columnRow.getColumn() < top.columnRow.getColumn()) {
                        root = top;
                    }
                }

            }
            // Null when no top was found.
            if (root == null)
                return null;
            List result = new ArrayList();
            collectCells(templateCase, root, result);
            return result;
        }

        /**
         * Sums the child-cell counts of every son element at this position; e.g. sons holding 3
         * and 2 children give 5, and a missing son list gives 0.
         */
        public int getBoxExpandSize(int exColumn, int exRow) {

            ChartCell[] sonBoxElement = boxArray[exRow][exColumn].getSonBoxElement();
            int result = 0;
            if (sonBoxElement != null) {
                for (int i = 0; i < sonBoxElement.length; i++) {
                    // Each son element is cast to CellGroup; a son with no child array adds
                    // nothing.
                    ExpandedCell[] array = ((CellGroup)sonBoxElement[i]).getChildCells();
                    if (array != null) {
                        result += array.length;
                    }
                }
            }

            return result;
        }

        /**
         * Casts the template cell's value to DSColumn; only candidate nodes, whose cells were
         * checked to hold one, reach this.
         */
        private String getDsName(ExpandNode en) {

            return ((DSColumn)templateCase.getTemplateCellElement(en.columnRow.getColumn(), en.columnRow.getRow())
                    .getValue()).getDSName();
        }

        /**
         * Adds the node's template cell and then its children's cells depth first, so the list is
         * in pre-order with the root first; null children are skipped.
         */
        private void collectCells(TemplateElementCase elementCase, ExpandNode result, List all) {

            all.add(elementCase.getTemplateCellElement(result.columnRow.getColumn(), result.columnRow.getRow()));
            List children = result.children;
            if (children == null || children.size() <= 0)
                return;
            for (int i = 0; i < children.size(); i++) {
                ExpandNode child = (ExpandNode)children.get(i);
                if (child != null) {
                    collectCells(elementCase, child, all);
                }
            }
        }

        /**
         * Runs the action once per expanded cell matching currentRow among cellRows, passing the
         * index, and returns how many ran.
         */
        public int setCurrentColumnRow(ColumnRow[] cellRows, ColumnRow currentRow, Calculator calculator,
                DBWritable.Action action) throws Exception {

            ExpandedCell[] cellArray = bestCells(currentRow, cellRows);
            ExpandedCell element;

            int size = cellArray.length;

            // A name space wrapping the expander's calculator is pushed on the passed calculator
            // for the loop and removed afterward.
            CalculatorNameSpace _s_e_name = new CalculatorNameSpace(CellExpander.this.calculator);
            calculator.pushNameSpace(_s_e_name);

            for (int i = 0; i < size; i++) {
                element = cellArray[i];

                // The current cell is set before each action and cleared after it, so the action
                // can resolve references relative to this expanded cell.
                CellExpander.this.calculator.setCurrentColumnRow(ColumnRow
                    .valueOf(element.getColumn(), element.getRow()));
                action.run(i, calculator);
                CellExpander.this.calculator.setCurrentColumnRow(null);

            }
            calculator.removeNameSpace(_s_e_name);
            return size;
        }

        /**
         * For each expanded cell of currentColumn, returns an array parallel to columnRowArray
         * that maps each referenced template cell to the one expanded cell related to it.
         */
        public List getExtendedColumnRowList(ColumnRow[] columnRowArray, ColumnRow currentColumn) {

            ExpandedCell[] elementArray = bestCells(currentColumn, columnRowArray);
            ExpandedCell cEle;

            List cellRows = new ArrayList();

            for (int i = 0; i < elementArray.length; i++) {
                cEle = elementArray[i];
                // A null entry clears the current cell, so the references below resolve with no
                // anchor.
                if (cEle == null) {
                    CellExpander.this.calculator.setCurrentColumnRow(null);
                } else {
                    CellExpander.this.calculator.setCurrentColumnRow(ColumnRow.valueOf(cEle.getColumn(),
                        cEle.getRow()));
                }
                // Null inputs stay null, keeping positions aligned with columnRowArray.
                ColumnRow[] cr = new ColumnRow[columnRowArray.length];
                for (int j = 0; j < columnRowArray.length; j++) {
                    if (columnRowArray[j] == null) {
                        cr[j] = null;
                    } else {
                        ExpandedCell[] f = CellExpander.this.cellsAt(columnRowArray[j], cEle);
                        if (f.length != 1) {
                            // 0 means null , > 1 means array, both are not rational for it is reference to a single
                            // cell
                            cr[j] = null;
                        } else {
                            cr[j] = ColumnRow.valueOf(f[0].getColumn(), f[0].getRow());
                        }
                    }
                }
                cellRows.add(cr);
            }
            return cellRows;
        }

        /**
         * Evaluates every verifier of the sheet once per expanded cell its formula refers to, and
         * returns one result verifier per evaluation. Non-worksheet reports and sheets without
         * verifiers give an empty array.
         */
        public ValueVerifier[] checkValueVerifiers() {

            if (!(templateCase.getReport() instanceof WorkSheet)) {
                return new ValueVerifier[0];
            }

            ReportWriteAttr att = ((WorkSheet)templateCase.getReport()).getReportWriteAttr();
            if (att == null || att.getValueVerifierCount() == 0) {
                return new ValueVerifier[0];
            }
            List list = new ArrayList();

            // 用户校验的时候可能用到sheet级别区间来计算合计值
            SheetInterval4CheckNameSpace up = SheetInterval4CheckNameSpace.getInstance();
            CellExpander.this.calculator.pushNameSpace(up);

            ValueVerifier valueVerifier;
            Formula formula;
            ExpandedCell[] bestCell;
            ExpandedCell b;
            int vc = att.getValueVerifierCount();
            // 循环验证过滤条件
            for (int i = 0; i < vc; i++) {
                valueVerifier = att.getValueVerifier(i);
                formula = valueVerifier.getFormula();

                if (formula != null) {
                    // Cells are chosen from the formula's related positions with no anchor cell.
                    bestCell = bestCells(null, formula.getRelatedColumnRows());
                    // With no related cells, the formula is still evaluated once, with the current
                    // cell cleared.
                    if (bestCell.length == 0) {
                        bestCell = new ExpandedCell[] {null};

                    }
                    for (int j = 0; j < bestCell.length; j++) {
                        b = bestCell[j];
                        // 有删除标记的就不去验证上面的数据了
                        if (b != null && ((WriteCellElement)b).isDel()) {
                            continue;
                        }
                        if (b == null) {
                            CellExpander.this.calculator.setCurrentColumnRow(null);
                        } else {
                            CellExpander.this.calculator.setCurrentColumnRow(ColumnRow.valueOf(b.getColumn(), b.getRow()));
                        }
                        // 每个单元格clone一个新的校验器
                        ValueVerifier cloneValueVerifier = valueVerifier;
                        try {
                            cloneValueVerifier = (ValueVerifier)valueVerifier.clone();
                            cloneValueVerifier.setMessage(cloneValueVerifier.getMessage());
                            try {
                                // The first character of the formula content is dropped before
                                // evaluation and reference extraction.
                                String formulaString = cloneValueVerifier.getFormula().getContent().substring(1);

                                cloneValueVerifier.setColumnRows(relatedCellNames(formulaString));

                                Object result = CellExpander.this.calculator.evalWithCellUnwrapped(formulaString);

                                // Type 1 marks failure, 0 success, and 2 a result that cannot be
                                // judged.
                                if (Boolean.FALSE.equals(result)) {
                                    cloneValueVerifier.setType(1);
                                } else if (Boolean.TRUE.equals(result)) {
                                    cloneValueVerifier.setType(0);
                                } else if (result instanceof FArray) {
                                    FArray array = (FArray)result;
                                    cloneValueVerifier.setType(0);
                                    for (int q = 0; q < array.length(); q++) {
                                        if (!Boolean.TRUE.equals(array.elementAt(q))) {
                                            cloneValueVerifier.setType(1);
                                        }
                                    }
                                } else {
                                    // 返回值不是Boolean型的, 无法校验
                                    cloneValueVerifier.setType(2);
                                }

                            } catch (UtilEvalError e) {
                                // A parse error is not rethrown: the result gets type 2 and the
                                // error text appended to its message, and it is logged.
                                cloneValueVerifier.setType(2);
                                cloneValueVerifier.setMessage(valueVerifier.getMessage()
                                        + "  Parse Error: " + e.getMessage());
                                FRContext.getLogger().error(
                                    valueVerifier.getMessage() + "  Parse Error: " + e.getMessage(), e);
                            }
                        } catch (Exception e) {
                            // Any other exception is only logged; if cloning itself failed, the
                            // shared verifier instance is what gets added below.
                            FRContext.getLogger().error(e.getMessage(), e);
                        }

                        // Added even after an error, so every evaluated, non-deleted cell yields
                        // one entry.
                        list.add(cloneValueVerifier);
                    }
                }
            }

            CellExpander.this.calculator.removeNameSpace(up);
            return (ValueVerifier[])list.toArray(new ValueVerifier[list.size()]);
        }

        /**
         * Resolves each range the formula references to expanded cells and returns their names,
         * without duplicates and in no set order since a HashSet collects them.
         */
        public String[] relatedCellNames(String formulaString) throws Exception {

            Set names = new HashSet();
            ColumnRowRange[] rangeArray = Calculator.relatedColumnRowRangeArray(formulaString);

            int t = rangeArray.length;
            for (int i = 0; i < t; i++) {
                ExpandedCell[] cells = findRangeCells(rangeArray[i]);
                int size = cells.length;
                for (int j = 0; j < size; j++) {
                    names
                        .add(ColumnRow.valueOf(cells[j].getColumn(), cells[j].getRow()).toString());
                }
            }
            return (String[])names.toArray(new String[names.size()]);
        }

        /**
         * Finds the fixed cell named by the append or delete button at the given result position
         * and maps it to the expanded cell tied to the button's cell. Returns null when the
         * position is empty, the widget is neither button, the button has no fixed cell, or the
         * fixed cell no longer exists.
         */
        private ColumnRow resolveButtonCell(ColumnRow currentColumnRow) {

            ExpandedCell cer = cellCases.getCell(currentColumnRow.getRow(), currentColumnRow.getColumn());

            if (cer == null) {
                return null;
            }

            // The current cell is set here so the later lookup of the fixed cell resolves relative
            // to this expanded cell.
            CellExpander.this.calculator.setCurrentColumnRow(ColumnRow.valueOf(cer.getColumn(), cer.getRow()));

            // The widget defined on the cell group's template element wins; the cell's own widget
            // is only a fallback.
            Widget widget = cer.getBoxElement2().getElement().getWidget();
            if (widget == null && cer instanceof AbstractWriteCellElement) {
                // 模板上没有控件时取单元格自身的控件
                widget = ((AbstractWriteCellElement)cer).getWidget();
            }

            ColumnRow cr = null;
            if (widget instanceof AppendRowButton) {
                cr = ((AppendRowButton)widget).getFixCell();
            } else if (widget instanceof DeleteRowButton) {
                cr = ((DeleteRowButton)widget).getFixCell();
            }

            if (cr == null) {
                return null;
            }
            // 按钮的固定单元格可能已经扩展
            ExpandedCell[] elementArray = cellsAt(cr, cer);

            // 固定单元格可能因为删除整行而不存在
            if (elementArray.length >= 1 && elementArray[0] != null) {
                cr = ColumnRow.valueOf(elementArray[0].getColumn(), elementArray[0].getRow());
            } else {
                return null;
            }
            return cr;
        }

        /**
         * Climbs from the given cell to its outermost expanding parent and returns that parent's
         * position. The row-parent chain is used when present, otherwise the column-parent chain;
         * with neither, the input is returned unchanged.
         */
        private ColumnRow resolveTopCell(ColumnRow currentColumnRow) throws Exception {

            ColumnRow cr = currentColumnRow;

            ExpandedCell cer = cellCases.getCell(cr.row, cr.column);
            // cell为null没准就删掉了
            if (cer == null) {
                // A missing result cell is reported as a FormException.
                throw new FormException(cr + Inter.getLocText("Not_Exsit"));
            }
            CellGroup cellGroup = cer.getBoxElement2();
            if (cellGroup.getRowParent() != null) {
                BlockContainer parent = cellGroup.getRowParent();
                // columnRow的处理
                int column = currentColumnRow.getColumn();
                int row = currentColumnRow.getRow();
                // Only ExpandedCell parents update the position; CellGroup parents are passed
                // through, so the result is the last cell met before the chain ends.
                while (parent != null) {
                    if (parent instanceof ExpandedCell) {
                        column = ((ExpandedCell)parent).getColumn();
                        row = ((ExpandedCell)parent).getRow();
                        parent = ((ExpandedCell)parent).getBoxElement2().getRowParent();
                    } else if (parent instanceof CellGroup) {
                        parent = ((CellGroup)parent).getRowParent();
                    }
                }
                cr = ColumnRow.valueOf(column, row);
            } else if (cellGroup.getColumnParent() != null) {
                BlockContainer parent = cellGroup.getColumnParent();
                int column = currentColumnRow.getColumn();
                int row = currentColumnRow.getRow();
                while (parent != null) {
                    if (parent instanceof ExpandedCell) {
                        column = ((ExpandedCell)parent).getColumn();
                        row = ((ExpandedCell)parent).getRow();
                        parent = ((ExpandedCell)parent).getBoxElement2().getColumnParent();
                    } else if (parent instanceof CellGroup) {
                        parent = ((CellGroup)parent).getColumnParent();
                    }
                }
                cr = ColumnRow.valueOf(column, row);
            }
            return cr;
        }

        /**
         * 简单append, 不管向上带出的延长
         */
        public ColumnRow simpleAppendData(ColumnRow currentColumnRow, boolean before, int count)
                throws FormException {

            // Nothing is appended for a count of zero or less.
            if (count <= 0)
                return null;
            ColumnRow cr = null;
            try {
                // 向上处理
                cr = resolveTopCell(currentColumnRow);
            } catch (Exception e) {
            }
            // If resolving the top cell throws, cr stays null and appendAt returns null.
            return appendAt(cr, before, count);
        }

        /**
         * Appends at the fixed cell of the button found at the given position; a count of zero or
         * less, or no resolvable button cell, gives null.
         */
        public ColumnRow appendData(ColumnRow currentColumnRow, boolean before, int count) throws FormException {

            if (count <= 0)
                return null;
            ColumnRow cr = resolveButtonCell(currentColumnRow);
            return appendAt(cr, before, count);

        }

        /**
         * Appends count copies of the expandable group containing the cell at cr, before or after
         * it, and returns the position computed by fillRowCells. A null cr gives null; a missing
         * cell or a cell that cannot expand raises FormException.
         */
        public ColumnRow appendAt(ColumnRow cr, boolean before, int count) throws FormException {

            if (cr == null) {
                return null;
            }
            int startColumn = cr.column, startRow = cr.row;

            ExpandedCell cer = cellCases.getCell(startRow, startColumn);

            if (cer == null) {
                throw new FormException(cr + Inter.getLocText("Not_Exsit"));
            }

            // Direction 2 means the template cell does not expand, so it cannot take appended
            // copies.
            CellExpandAttr attr = cer.getBoxElement2().getElement().getCellExpandAttr();
            // 该元素不可扩展
            if (attr == null || attr.getDirection() == 2) {

                throw new FormException(cr + Inter.getLocText("Not_Appendable"));
            }

            List cellList = new ArrayList();
            List beforeRange = new ArrayList();
            List afterRange = new ArrayList();
            // The three lists stay parallel: each collected cell, its template rectangle and its
            // current result rectangle share one index.
            collectExpandGroup(cer, cellList, beforeRange, afterRange, true);

            ColumnRow finalCell = null;

            if (cellList.size() == 0) {
                throw new FormException(Inter.getLocText("No_Element_Need_Append") + cr);
            }

            // Direction 0 inserts rows and 1 inserts columns; any other direction leaves finalCell
            // null.
            switch (attr.getDirection()) {
                case 0:
                    finalCell = fillRowCells(beforeRange, afterRange, cellList, new ColumnExpansion(before, count));
                    break;
                case 1:
                    finalCell = fillRowCells(beforeRange, afterRange, cellList, new RowExpansion(before, count));
                    break;
                default:
                    break;
            }

            // The grid is completed after cells were inserted, so later lookups see the new rows
            // or columns.
            cellCases.finishResultCase(this, (SingleBlock)templateCase, 1, false, false, false, true);
            return finalCell;

        }

        /**
         * Adds the cell (when self is true) with its template and result rectangles, then recurses
         * into the last cell of each expansion reported for it, so nested groups are collected
         * depth first.
         */
        private void collectExpandGroup(ExpandedCell cer, final List cellList, final List beforeRange,
                final List afterRange, boolean self) {

            CellElement cr = cer.getBoxElement2().getElement();

            if (self) {
                cellList.add(cer);
                // Rectangles are inclusive at both ends: a template cell at column 1, row 2
                // spanning 2 columns and 1 row gives (1, 2, 2, 2).
                beforeRange.add(new ExpandRect(cr.getColumn(), cr.getRow(), cr.getColumn() + cr.getColumnSpan() - 1, cr
                    .getRow()
                        + cr.getRowSpan() - 1));
                afterRange.add(new ExpandRect(cer.getColumn(), cer.getRow(),
                    cer.getColumn() + cer.getColumnSpan() - 1, cer.getRow() + cer.getRowSpan() - 1));
            }

            // Only the last cell of each expansion array is followed, so each chain is entered
            // once through its final copy.
            forEachExpansion(cer, new ExpandCallback() {

                public void onCells(ExpandedCell[] cay) {

                    collectExpandGroup(cay[cay.length - 1], cellList, beforeRange, afterRange, true);
                }
            });
        }

    }

    /**
     * Callback that receives the cells of each expansion when forEachExpansion walks a cell's
     * expansions.
     */
    protected static abstract class ExpandCallback {
        public abstract void onCells(ExpandedCell[] cell);
    }

    /**
     * An expanded result cell that also acts as a container in the row and column parent chains;
     * getBoxElement2 returns the group whose template element supplies its expand attributes and
     * widget.
     */
    private interface ExpandedCell extends CellElement, BlockContainer {

        void setExpandIndex(int i);

        int getOrder();

        CellGroup getBoxElement2();

        void setContext(CellGroup element);

        Object getCachedValue();

        boolean isExpanded();

        boolean isMerged();
    }

    /**
     * Node in the row and column parent chains that resolveTopCell climbs; getChildCells returns
     * the expanded cells a group holds, which getBoxExpandSize counts.
     */
    public interface BlockContainer {

        BlockContainer getRowParent();

        BlockContainer getColumnParent();

        ColumnRow getFixCell2();

        ExpandedCell[] getChildCells();
    }
}
