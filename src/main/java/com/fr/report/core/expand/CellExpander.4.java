/*
 * Expands a report template's cells and resolves cell references against the expanded result,
 * returning the expanded cells that a reference selects. Each template position has an ExpandNode
 * in expandGrid, linked by leftParent, upParent and children, and a BoxExpandBEB frame in boxArray
 * that holds the CellGroups whose boxes are the expanded cells. findCellsAt walks a position's two
 * parent chains and turns target/source location selectors into one index per chain level. It then
 * keeps the groups whose neighbor cells have matching orders, picks cells by the last index, and
 * applies an optional filter formula and a start/end slice. The calculator attribute under
 * ATTRIBUTE_KEY is a LinkedList stack of current nodes. currentNode, currentGroup, findCell and
 * cellIndexMap read it, and the filter loop pushes each candidate onto it. groupValues and
 * flatValues build a group's boxes from column values.
 */
package com.fr.report.core.expand;

import com.fr.ShrinkFitable;
import com.fr.base.ArrayUtils;
import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.Inter;
import com.fr.base.core.ComparatorUtils;
import com.fr.base.core.list.IntList;
import com.fr.base.core.util.license.LicenseFeatures;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.report.AbstractResultElementCase;
import com.fr.report.CellElement;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateElementCase;
import com.fr.report.WriteBlock;
import com.fr.report.cellElement.TableDataColumn;
import com.fr.report.core.RegistEditionException;
import com.fr.report.script.AbstractNameSpace;
import com.fr.report.script.Calculator;
import com.fr.report.script.Primitive;
import com.fr.report.script.core.FArray;
import com.fr.report.script.core.parser.CRAddress;
import com.fr.report.script.core.parser.ColumnRowLocation;
import com.fr.report.script.core.parser.ConditionalOrExpression;
import com.fr.report.script.core.parser.LocationDim;
import com.fr.report.script.core.parser.UtilEvalError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Expands template cells and resolves cell references against the expanded result.
 */
public final class CellExpander extends AbstractCellExpander {
    /**
     * Template grid that findCellsAt uses to map a position to the template cell covering it.
     */
    private TemplateElementCase templateCase;
    /**
     * rowCount and columnCount bound the boxArray lookup in groupAt; positions outside them get no
     * frame.
     */
    private int rowCount;
    private int columnCount;
    private int cellCount;
    /**
     * Indexed [row][column] like boxArray; each node supplies the leftParent/upParent chains read
     * by findCellsAt and the children list read by forEachExpansion.
     */
    private ExpandNode[][] expandGrid;
    private BoxExpandBEB[][] boxArray;//Indexed by row, then column
    /**
     * Receives row and column inserts from the expansions' applyIndexes, and answers currentCell
     * through getCell(row, column).
     */
    private CellGrid cellCases;
    /**
     * findCellsAt calls calculateCell only for positions not in this list, so a reference back to
     * a cell whose calculation is in progress does not recurse into it.
     */
    private List cycleStack = new ArrayList(); //Positions whose calculation has already started
    /**
     * While false, findCellsAt throws RegistEditionException for any reference that carries a
     * target or source location.
     */
    private static boolean debugFlag;
    private ExpandContext calculatorHolder;
    /**
     * Key of the calculator attribute holding the LinkedList stack of current CellNodes; code that
     * reads it expects the attribute to be set.
     */
    private static final Object ATTRIBUTE_KEY;
    private static final Object CELL_KEY;

    private RowRangeProvider rowProvider = new RowRangeProvider();

    /**
     * Places copies along a row: each copy keeps target.startRow and moves right past the inner
     * range's last column.
     */
    private class RowExpansion extends AbstractExpansion {
        public RowExpansion(boolean inclusive, int count) {
            super(inclusive, count);
        }

        /**
         * Column of copy i is inner.endColumn + (inclusive ? i : i + 1) + source.startColumn -
         * outer.startColumn; e.g. inner.endColumn 4, source column 2, outer column 1, not
         * inclusive, count 2 gives columns 6 and 7.
         */
        public ColumnRow[] expansionCells(CellRange target, CellRange source, CellRange inner, CellRange outer) {
            ColumnRow[] ret = new ColumnRow[count];

            for (int i = 0; i < count; i++) {
                ret[i] = ColumnRow.valueOf(
                        inner.endColumn + (inclusive ? i : i + 1) + source.startColumn
                                - outer.startColumn, target.startRow);
            }
            return ret;
        }

        /**
         * Returns a column: one past the inner range's end, shifted by the source's offset inside
         * the outer range.
         */
        public int expansionEnd(CellRange target, CellRange source, CellRange inner, CellRange outer) {
            return inner.endColumn + 1 + source.startColumn - outer.startColumn;
        }

        public int expansionStart(CellRange target, CellRange source, CellRange inner, CellRange outer) {
            return target.startRow;
        }

        /**
         * Inserts the index list at the inner end column when inclusive, otherwise one column
         * after it.
         */
        public void applyIndexes(CellRange index, CellRange cell) {
            int[] indices = IntList.range(cell.startColumn, cell.endColumn + count);

            cellCases.insertColumns(index.endColumn + (inclusive ? 0 : 1), indices);
        }
    }

    /**
     * Places copies down a column, spacing them by the height of the outer range so that each copy
     * repeats the outer block.
     */
    private class ColumnExpansion extends AbstractExpansion {
        public ColumnExpansion(boolean inclusive, int count) {
            super(inclusive, count);
        }

        public ColumnRow[] expansionCells(CellRange target, CellRange source, CellRange inner, CellRange outer) {
            ColumnRow[] ret = new ColumnRow[count];

            // Row of copy i is inner.endRow + (k - 1) * outerHeight + source.startRow -
            // outer.startRow + 1, with k = i (inclusive) or i + 1; e.g. inner.endRow 5, outer rows
            // 2..4, source row 3, not inclusive, gives rows 7 and 10.
            for (int i = 0; i < count; i++) {
                int offset = inner.endRow + ((inclusive ? i : i + 1) - 1)
                        * (outer.endRow + 1 - outer.startRow) + source.startRow - outer.startRow + 1;

                ret[i] = ColumnRow.valueOf(target.startColumn, offset);
            }
            return ret;
        }

        /**
         * Unlike RowExpansion, the end value here is a column and the start value is a row.
         */
        public int expansionEnd(CellRange target, CellRange source, CellRange inner, CellRange outer) {
            return target.startColumn;
        }

        public int expansionStart(CellRange target, CellRange source, CellRange inner, CellRange outer) {
            return inner.endRow + 1 + source.startRow - outer.startRow;
        }

        /**
         * Rows from cell.startRow to cell.endRow + 1 go in at the inner end row (inclusive) or one
         * row after it, together with the copy count.
         */
        public void applyIndexes(CellRange index, CellRange cell) {
            int[] indices = IntList.range(cell.startRow, cell.endRow + 1);

            cellCases.insertRows(index.endRow + (inclusive ? 0 : 1), indices,
                    count);
        }
    }

    /**
     * Receives the boxes of each group that forEachExpansion finds hanging off a given cell.
     */
    protected static abstract class ExpandCallback {
        public abstract void onCells(ExpandedCell[] cells);
    }

    /**
     * One expansion direction: it computes where copies go and applies the matching row or column
     * inserts to cellCases.
     */
    private interface ExpandItem {
        ColumnRow[] expansionCells(CellRange origin, CellRange index, CellRange anchor, CellRange pad);

        int expansionEnd(CellRange origin, CellRange index, CellRange anchor, CellRange pad);

        int expansionStart(CellRange origin, CellRange index, CellRange anchor, CellRange pad);

        void applyIndexes(CellRange index, CellRange cell);
    }

    private abstract static class AbstractExpansion implements ExpandItem {
        /**
         * When true, copy i is offset by i instead of i + 1, so the first copy lands on the inner
         * range's end rather than after it.
         */
        boolean inclusive;
        int count;

        protected AbstractExpansion(boolean inclusive, int count) {
            this.inclusive = inclusive;
            this.count = count;
        }
    }

    /**
     * Node of the expanded result tree; findCellsIn searches a node itself, then its left neighbor
     * chain, then its child region.
     */
    public interface CellNode {
        CellNode getLeftNeighbor();

        CellNode getChildRegion();

        ColumnRow getColumnRow();

        ExpandedCell[] getCells();
    }

    /**
     * Expanded cell bound to its owning CellGroup (getBoxElement2); getOrder is compared with
     * location indexes in filterGroups and stored by collectCellIndex.
     */
    private interface ExpandedCell extends CellElement, CellNode {
        void setExpandIndex(int order);

        int getOrder();

        CellGroup getBoxElement2();

        void setContext(CellGroup context);

        Object getCachedValue();

        boolean isExpanded();

        boolean isMerged();
    }

    /**
     * Expanded cell that also carries the data-row indices it stands for, as assigned by
     * groupValues and flatValues.
     */
    private interface IndexedCell extends ExpandedCell {
        int[] getIndexes();

        void setIndexes(int[] indexes);
    }

    /**
     * Builds groups and cells so that groupValues and flatValues work only through this factory.
     */
    private static class CellFactory {
        public CellGroup newGroup(CellNode left, CellNode up) {
            return new CellGroup(left, up);
        }

        public ExpandedCell newCell(Object value, CellGroup group) {
            return new ValueCell(value, group);
        }

        public IndexedCell newIndexedCell(int[] indexes, Object value, CellGroup group) {
            return new IndexedValueCell(indexes, value, group);
        }
    }

    /**
     * Resolves names of the form "$" + letters + digits to expanded cells, using the index map
     * given at construction as the context for each reference level.
     */
    private class CellRefNameSpace extends AbstractNameSpace {
        private Map columnRowMap;

        CellRefNameSpace(Map columnRowMap) {
            this.columnRowMap = columnRowMap;
        }

        public Object getVariable(Object name, Calculator holder) {
            // The regex needs "$", one or more word characters that are not digits, then digits;
            // any other name returns null.
            if (name instanceof String
                    && ((String) name).matches("\\$[\\w&&\\D]+\\d+")) {
                return Calculator.cv_of_ce_array(
                        findCellsAtCached(ColumnRow.valueOf(((String) name).substring(1)),
                                columnRowMap),
                        false);
            }
            return null;
        }
    }

    /**
     * Resolves a reference to expanded cells in six steps: anchor position, parent chains,
     * location indexes, group selection, per-group pick, then filter and slice. A null target or
     * source is not ColumnRowLocation.ALL, so it goes through resolveIndexes, where null means no
     * dims.
     */
    private ExpandedCell[] findCellsAt(ColumnRow columnRow,
                                       ColumnRowLocation target, ColumnRowLocation source,
                                       ConditionalOrExpression filter, ConditionalOrExpression start,
                                       ConditionalOrExpression end, Map columnRowMap) {

        // Resolve the position to the template cell that covers it
        {
            TemplateCellElement current = templateCase
                    .getTemplateCellElement(columnRow.column,
                            columnRow.row);
            // A position with no template cell yields an empty result.
            if (current == null)
                return new ExpandedCell[0];
            // Replaces the position with the template cell's own anchor, so that the expandGrid
            // and boxArray lookups below use the cell's origin.
            columnRow = ColumnRow.valueOf(current.getColumn(),
                    current.getRow());

            if (!cycleStack.contains(columnRow))
                calculateCell(current);
        }

        ExpandNode currNode = expandGrid[columnRow.row][columnRow.column];

        // Chain of left parents, outermost first
        List outerColumns = new ArrayList();

        {
            // The list starts with the cell itself and gains each leftParent in turn. After the
            // reverse, e.g. A1 ← B1 ← C1 becomes [A1, B1, C1], so the last entry is always the
            // referenced cell.
            outerColumns.add(columnRow);
            while (currNode.leftParent != null) {
                currNode = currNode.leftParent;
                outerColumns.add(ColumnRow
                        .valueOf(currNode.cell.getColumn(),
                                currNode.cell.getRow()));
            }

            Collections.reverse(outerColumns);
        }

        List innerColumns = new ArrayList();

        // Chain of up parents, outermost first
        {
            // Same build along the upParent links; this chain is matched against source indexes
            // and group upNeighbors.
            innerColumns.add(columnRow);

            currNode = expandGrid[columnRow.row][columnRow.column];
            while (currNode.upParent != null) {
                currNode = currNode.upParent;
                innerColumns.add(ColumnRow.valueOf(
                        currNode.cell.getColumn(), currNode.cell.getRow()));
            }

            Collections.reverse(innerColumns);
        }

        // With debugFlag false, any target or source location aborts the lookup with a
        // RegistEditionException naming the position.
        if (!debugFlag && ((target != null) || (source != null)))
            throw new RegistEditionException(
                    LicenseFeatures.CELL_LOCATION,
                    false,
                    Inter.getLocText("the_target_cell_is_at")
                            + " " + columnRow + ".");

        // When only a target is given, a source holding just the target's dim for this very cell
        // is derived, so the cell's own selector also applies to the up chain; if no dim names the
        // cell, source stays null.
        if ((target != null) && (source == null)) {
            if (target != ColumnRowLocation.ALL) {
                LocationDim[] locationDims = target.getDims();

                for (int i = 0; i < locationDims.length; i++) {
                    if (locationDims[i].getColumnrow().equals(columnRow)) {
                        source = new ColumnRowLocation(
                                new LocationDim[]{new LocationDim(
                                        locationDims[i].getColumnrow(),
                                        locationDims[i].getOp(),
                                        locationDims[i].getIndex())});
                        break;
                    }
                }
            }
        } else if ((target == null) && (source != null)) {
            if (source != ColumnRowLocation.ALL) {
                LocationDim[] locationDims = source.getDims();

                for (int i = 0; i < locationDims.length; i++) {
                    if (locationDims[i].getColumnrow().equals(columnRow)) {
                        target = new ColumnRowLocation(
                                new LocationDim[]{new LocationDim(
                                        locationDims[i].getColumnrow(),
                                        locationDims[i].getOp(),
                                        locationDims[i].getIndex())});
                        break;
                    }
                }
            }
        }

        CellGroup[] groups = null;

        List have = new ArrayList();
        int lastIndex = 0;

        // Both ALL means every group at the position with no neighbor restriction, and lastIndex
        // stays 0, so every box is kept.
        if ((target == ColumnRowLocation.ALL) && (source == ColumnRowLocation.ALL)) {
            groups = groupsAt(columnRow);
        } else if ((target != ColumnRowLocation.ALL) && (source == ColumnRowLocation.ALL)) {
            int al[] = resolveIndexes(target, columnRowMap,
                    outerColumns);

            groups = filterGroups(al,
                    groupsAt(columnRow), true);

            // The last array entry belongs to the referenced cell itself, so it selects a box
            // inside each group rather than filtering groups.
            lastIndex = al[(al.length - 1)];
        } else if ((target == ColumnRowLocation.ALL) && (source != ColumnRowLocation.ALL)) {
            int al[] = resolveIndexes(source, columnRowMap,
                    innerColumns);

            groups = filterGroups(al,
                    groupsAt(columnRow), false);

            lastIndex = al[(al.length - 1)];
        } else {
            int al[] = resolveIndexes(target, columnRowMap,
                    outerColumns);

            int al2[] = resolveIndexes(source, columnRowMap,
                    innerColumns);

            // Groups must match both the left chain (target) and the up chain (source); the
            // target's own index takes precedence, and the source's is used only when the target's
            // is 0.
            groups = filterGroups(al2, filterGroups(al,
                    groupsAt(columnRow), true), false);

            lastIndex = al[(al.length - 1)];

            if (lastIndex == 0)
                lastIndex = al2[(al2.length - 1)];
        }

        // lastIndex 0 keeps all boxes, a positive value is 1-based from the start and a negative
        // value counts from the end. For 4 boxes, 2 picks box index 1 and -1 picks index 3, while
        // 5, -5 or Integer.MAX_VALUE pick nothing.
        for (int i = 0; i < groups.length; i++) {
            ExpandedCell theCells[] = groups[i].expandBoxes(calculator);

            if (lastIndex == 0) {
                have.addAll(Arrays.asList(theCells));
            } else if (lastIndex > 0 && lastIndex <= theCells.length) {
                have.add(theCells[lastIndex - 1]);
            } else if (lastIndex < 0 && lastIndex + theCells.length >= 0) {

                have.add(theCells[lastIndex + theCells.length]);
            }
        }

        // The index map comes from the current node before any candidate is pushed, so "$A1" names
        // inside the filter resolve relative to the calling context.
        if (filter != null) {
            CellRefNameSpace ns = new CellRefNameSpace(
                    cellIndexMap());

            calculator.pushNameSpace(ns);

            List rv = new ArrayList();
            LinkedList stack = (LinkedList) calculator
                    .getAttribute(ATTRIBUTE_KEY);

            for (int i = 0, size = have.size(); i < size; i++) {
                ExpandedCell ec = (ExpandedCell) have.get(i);

                // Pushing the candidate makes it the current node while the filter is evaluated,
                // and it is popped afterwards. A filter that fails with UtilEvalError is logged
                // and the candidate is dropped.
                stack.add(ec);
                try {
                    if (Boolean.TRUE.equals(calculator
                            .evalWithCellUnwrapped(filter)))
                        rv.add(ec);
                } catch (UtilEvalError e) {
                    String errorMessage = "error happens at calculate formula"
                            + "\nformula expression is " + filter
                            + "\nerror message is "
                            + e.getMessage();

                    FRContext.getLogger().error(errorMessage, e);
                }

                stack.removeLast();
            }
            have = rv;
            calculator.removeNameSpace(ns);
        }

        // The defaults 1 and -1 mean "first to last" and leave the list untouched; a numeric start
        // sets both bounds, so a start alone selects a single cell.
        int from = 1, to = -1;

        if (start != null) {
            try {
                Object fromVal = calculator
                        .evalWithCellUnwrapped(start);

                // Non-numeric start or end results are ignored and leave the bounds as they were.
                if (fromVal instanceof Number) {
                    from = to = ((Number) fromVal)
                            .intValue();
                }
            } catch (UtilEvalError e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }

        if (end != null) {
            try {
                Object toVal = calculator
                        .evalWithCellUnwrapped(end);

                if (toVal instanceof Number)
                    to = ((Number) toVal).intValue();
            } catch (UtilEvalError e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }

        List results;

        if (from == 1 && to == -1) {
            results = have;
        } else {
            // Positive bounds are 1-based and negative ones count from the end. With 5 cells,
            // start 2 and end -2 give from 1 and to 3, so three cells. A start of 1 alone gives
            // from = to = 0, keeping only the first cell, and from > to yields an empty list.
            if (from < 0)
                from = from + have.size();
            else
                from--;
            from = Math.max(from, 0);

            if (to < 0)
                to = to + have.size();
            else
                to--;
            to = Math.min(to, have.size() - 1);

            results = new ArrayList();
            for (int i = from; i <= to; i++) {
                results.add(have.get(i));
            }
        }

        return (ExpandedCell[]) results
                .toArray(new ExpandedCell[results.size()]);
    }

    /**
     * Returns the order of the nearest matching ancestor cell, or 0 when none is found.
     */
    private Object addressValue(CRAddress address) {
        ColumnRow cr = address.getTarget();
        ExpandedCell ec = findCell(cr);

        if (ec != null) {
            return new Integer(ec.getOrder());
        }
        return new Integer(0);
    }

    /**
     * Value of the nearest cell at that template position along the current context's neighbors,
     * or null.
     */
    private Object cellValue(ColumnRow cr, Calculator calculator) {
        ExpandedCell ec = findCell(cr);

        if (ec != null) {
            return ec.getValue();
        }
        return null;
    }

    /**
     * Collapses adjacent equal values (ComparatorUtils.equals) into runs, returning the first
     * value of each run. Values [a,a,b,a] with indices [0,1,2,3] give [a,b,a] and index runs
     * {0,1},{2},{3}; only neighbors merge. indices must be at least as long as values.
     */
    private static Object groupValues(Object[] values, int[] indices,
                                      CellGroup region, CellFactory factory) {
        List comps = new ArrayList();
        List indexList = new ArrayList();

        Object last = null;
        IntList cessndices = new IntList();

        for (int i = 0; i < values.length; i++) {
            Object current = values[i];

            if (i == 0) {
                last = current;

                comps.add(current);
                cessndices.add(indices[i]);
            } else if (ComparatorUtils.equals(last, current)) {
                cessndices.add(indices[i]);
            } else {
                indexList.add(cessndices.toArray());

                last = current;

                comps.add(current);
                cessndices.clear();
                cessndices.add(indices[i]);
            }
        }
        // Closes the last run; with no values this adds one empty run, but comps stays empty, so
        // the region receives an empty box array.
        indexList.add(cessndices.toArray());

        // Boxes are created only once per region: a region that already has boxes keeps them, and
        // the values are still returned.
        if ((region != null) && (region.boxes == null)) {
            IndexedCell[] els = new IndexedCell[comps.size()];

            for (int i = 0; i < els.length; i++) {
                els[i] = factory.newIndexedCell(
                        (int[]) indexList.get(i), Primitive.NULL, region);
            }
            region.boxes = els;
        }
        return new FArray(comps);
    }

    /**
     * Keeps every value and gives the region one box per row index, each holding Primitive.NULL
     * until computed.
     */
    private static Object flatValues(Object[] values, int[] indices,
                                     CellGroup region, CellFactory factory) {
        List comps = new ArrayList();

        for (int i = 0; i < values.length; i++) {
            comps.add(values[i]);
        }
        if ((region != null) && (region.boxes == null)) {
            IndexedCell[] els = new IndexedCell[indices.length];

            for (int i = 0; i < els.length; i++) {
                els[i] = factory.newIndexedCell(new int[]{indices[i]},
                        Primitive.NULL, region);
            }
            region.boxes = els;
        }
        return new FArray(comps);
    }

    /**
     * A numeric result is a 1-based column number converted to 0-based (3 gives 2). Any other
     * non-null result is matched by name and returns the first matching column. Not found, a null
     * result or an evaluation error gives Integer.MIN_VALUE.
     */
    private static int findColumnIndex(ConditionalOrExpression columnAddr,
                                       DataModel tm, Calculator calculator) {
        int col = Integer.MIN_VALUE;

        try {
            if (columnAddr != null) {
                Object result = calculator
                        .evalWithCellUnwrapped(columnAddr);

                if (result instanceof Number) {
                    col = ((Number) result).intValue() - 1;
                } else if (result != null) {
                    String name = result.toString();

                    try {
                        for (int i = 0, len = tm.getColumnCount(); i < len; i++) {
                            if (ComparatorUtils.tableDataColumnNameEquals(
                                    name, tm.getColumnName(i))) {
                                return i;
                            }
                        }
                    } catch (TableDataException e) {
                        FRContext.getLogger().error(e.getMessage(), e);
                    }
                }
            }
        } catch (UtilEvalError e) {
            String errorMessage = "error happens at calculate formula"
                    + "\nformula expression is " + columnAddr + "\nerror message is "
                    + e.getMessage();

            FRContext.getLogger().error(errorMessage, e);
        }

        return col;
    }

    /**
     * Searches from the cell at the calculator's current position when there is one, otherwise
     * from the top node of the stack.
     */
    private ExpandedCell findCell(ColumnRow cr) {
        ExpandedCell ec = null;
        ExpandedCell chileRegion;
        if ((chileRegion = currentCell()) != null) {
            ec = findCellInCell(chileRegion, cr);
        } else {
            CellNode tn = currentNode();

            if (tn instanceof ExpandedCell) {
                ec = findCellInCell((ExpandedCell) tn, cr);
            } else if (tn instanceof CellGroup) {
                ec = findCellInGroup((CellGroup) tn, cr);
            }
        }
        return ec;
    }

    /**
     * Searches the left neighbor's ancestry fully before the up neighbor's, so a match through the
     * left side takes precedence.
     */
    private static ExpandedCell findCellInGroup(CellGroup group, ColumnRow cr) {
        ExpandedCell ec = findCellInCell(
                (ExpandedCell) group.leftNeighbor, cr);

        if (ec != null) {
            return ec;
        }

        return findCellInCell((ExpandedCell) group.upNeighbor, cr);
    }

    /**
     * Compares the template position of the cell's group; otherwise recurses into that group's
     * neighbors, ending where neighbors are null.
     */
    private static ExpandedCell findCellInCell(ExpandedCell ec, ColumnRow cr) {
        if (ec == null)
            return null;
        CellGroup group = ec.getBoxElement2();
        CellElement e = group.getTemplateElement();

        if (e.getColumn() == cr.column && e.getRow() == cr.row) {
            return ec;
        }

        return findCellInGroup(group, cr);
    }

    /**
     * Prefers the top node of the stack; the cell at the calculator's current position is used
     * only when the stack top is neither a cell nor a group.
     */
    private Map cellIndexMap() {
        Map map = new HashMap();

        CellNode ln = currentNode();

        if (ln instanceof ExpandedCell) {
            collectCellIndex((ExpandedCell) ln, map);
            return map;
        }

        if (ln instanceof CellGroup) {
            collectGroupIndexes((CellGroup) ln, map);
            return map;
        }

        ExpandedCell cr = currentCell();

        if (cr != null) {
            collectCellIndex(cr, map);
        }

        return map;
    }

    private void collectGroupIndexes(CellGroup group, Map map) {
        collectCellIndex((ExpandedCell) group.leftNeighbor, map);
        collectCellIndex((ExpandedCell) group.upNeighbor, map);
    }

    /**
     * Records the cell's order under its template position, then does the same for all of its
     * ancestors. The left side is visited first, so a position reached through both sides keeps
     * the value from the up side.
     */
    private void collectCellIndex(ExpandedCell ec, Map map) {
        if (ec == null) {
            return;
        }

        int order = ec.getOrder();
        CellElement e = ec.getBoxElement2().getTemplateElement();

        map.put(ColumnRow.valueOf(e.getColumn(), e.getRow()), new Integer(order));
        collectGroupIndexes(ec.getBoxElement2(), map);
    }

    /**
     * Maps each position of the chain to the index selected by the location.
     *
     * @param location     the location dims, may be null
     * @param columnRowMap current index of each position
     * @param colrows      chain of positions
     * @return one index per chain position, 0 where nothing is selected
     */
    private static int[] resolveIndexes(ColumnRowLocation location,
                                        Map columnRowMap, List colrows) {
        LocationDim[] locationDatas = location == null ? new LocationDim[0]
                : location.getDims();

        int[] result = new int[colrows.size()];

        int i = 0;
        for (int len = result.length; i < len; i++) {
            result[i] = 0;

            ColumnRow cr = (ColumnRow) colrows.get(i);
            LocationDim locationData = null;

            for (int j = 0; j < locationDatas.length; j++) {
                if (locationDatas[j].getColumnrow().equals(cr)) {
                    locationData = locationDatas[j];
                    break;
                }
            }

            // Current index of this chain position in the caller's context, or null when the
            // context has none.
            Integer index = (Integer) columnRowMap.get(cr);

            if (locationData == null) {
                if (index != null)
                    result[i] = index;
            } else {
                int base = index == null ? 0 : index;

                // Op 1 adds to the current index and op 2 subtracts; any other op treats index 0
                // as "current" and other values as absolute. With base 3, op 1 index 1 gives 4 and
                // op 2 index 3 gives 0.
                switch (locationData.getOp()) {
                    case 1:
                        result[i] = base + locationData.getIndex();
                        break;

                    case 2:
                        result[i] = base - locationData.getIndex();
                        break;

                    default:
                    {
                        if (locationData.getIndex() == 0)
                            result[i] = base;
                        else
                            result[i] = locationData.getIndex();
                    }
                }

                // A computed 0 would mean "no restriction" to filterGroups and to the per-group
                // pick, so it becomes Integer.MAX_VALUE, which matches nothing.
                if (result[i] == 0)
                    result[i] = Integer.MAX_VALUE;
            }
        }
        return result;
    }

    private CellGroup[] filterGroups(int[] indexes, CellGroup[] groups,
                                     boolean leftNeighbor) {
        // An index array of all zeros restricts nothing, and the same array is returned.
        boolean allZero = true;

        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] != 0) {
                allZero = false;
                break;
            }
        }
        if (allZero)
            return groups;

        List ss = new ArrayList();

        boolean matches = true;

        for (int i = 0; i < groups.length; i++) {
            ExpandedCell ec = leftNeighbor ? (ExpandedCell) groups[i].leftNeighbor
                    : (ExpandedCell) groups[i].upNeighbor;

            // Starts at the second-to-last index, since the last one is the referenced cell's own
            // pick, and walks outward through the neighbor chain one level per index.
            for (int j = indexes.length - 2; j >= 0; j--) {
                // Matches on the order or on its count-from-end form, order - boxes - 1. In a
                // group of 4 boxes, order 2 matches 2 or -3, and order 4 matches 4 or -1.
                if (indexes[j] != 0
                        && (ec == null
                        || (ec.getOrder() != indexes[j] && ec
                        .getOrder()
                        - ec.getBoxElement2().boxes.length
                        - 1 != indexes[j]))) {
                    matches = false;
                    break;
                }

                ec = leftNeighbor ? (ExpandedCell) ec
                        .getBoxElement2().leftNeighbor
                        : (ExpandedCell) ec.getBoxElement2().upNeighbor;
            }

            if (matches)
                ss.add(groups[i]);
            matches = true;
        }

        return (CellGroup[]) ss.toArray(new CellGroup[ss.size()]);
    }

    /**
     * All groups at a template position; an empty array when the position has no frame.
     */
    private CellGroup[] groupsAt(ColumnRow columnRow) {
        return groupAtRow(columnRow, false).getBoxArray();
    }

    /**
     * Top of the context stack, or null when it is empty.
     */
    private CellNode currentNode() {
        LinkedList list = (LinkedList) calculator
                .getAttribute(ATTRIBUTE_KEY);

        if (list.size() > 0) {
            return (CellNode) list.get(list.size() - 1);
        }
        return null;
    }

    /**
     * Nearest CellGroup on the stack, scanning from the top down.
     */
    private CellGroup currentGroup() {
        LinkedList list = (LinkedList) calculator
                .getAttribute(ATTRIBUTE_KEY);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) instanceof CellGroup)
                return (CellGroup) list.get(i);
        }
        return null;
    }

    /**
     * Expanded cell at the calculator's current position, or null when no position is set.
     */
    private ExpandedCell currentCell() {
        ColumnRow cr = calculator.getCurrentColumnRow();

        if (cr == null)
            return null;

        return cellCases.getCell(cr.row, cr.column);
    }

    /**
     * Returns the values of a table data column for the rows that belong to the current node.
     *
     * @param tableName  name of the table data
     * @param dataColumn column to read
     */
    private Object tableValue(String tableName, TableDataColumn dataColumn) {
        DataModel tm = getTableDataModel(tableName);

        try {
            if ((tm == null) || (tm.getColumnCount() == 0)
                    || (tm.getRowCount() == 0))
                return null;
        } catch (TableDataException e) {
            FRContext.getLogger().error(e.getMessage(), e);

            return null;
        }

        int row[];
        CellNode tn = currentNode();

        // Rows come from the calculator's current rows when they belong to this same data model;
        // otherwise from the rows that match the current cell or node.
        if (calculator.getCurrentRowsTableData() != null
                && tm == calculator.getCurrentRowsTableData()
                .getDataModel()) {
            row = calculator.getCurrentRowsTableData().getRows();
        }
        else if (tn instanceof ExpandedCell) {
            row = matchingRowsOfCell(
                    (ExpandedCell) tn, tm);
        } else {
            row = matchingRowsOfNode(
                    (CellGroup) tn, tm);
        }

        int col = dataColumn.getColumnIndex(tm, calculator);

        Object result[] = new Object[row.length];

        // A failed read is logged and leaves a null in that slot.
        for (int i = 0; i < row.length; i++) {
            try {
                result[i] = tm.getValueAt(row[i], col);
            } catch (TableDataException e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }

        // No rows gives null, one row gives the bare value, and more rows give an FArray.
        if (result.length == 0)
            return null;
        else if (result.length == 1) {
            return result[0];

        } else {
            return new FArray(result);
        }
    }

    /**
     * The index context is the given cell's ancestry; with no cell the map is empty.
     */
    private ExpandedCell[] cellsAt(ColumnRow columnRow, ExpandedCell expandedCell) {
        Map columnRowMap = new HashMap();

        // Add index Map
        if (expandedCell != null) {
            collectCellIndex(expandedCell, columnRowMap);
        }

        return findCellsAtCached(columnRow, columnRowMap);
    }

    /**
     * Depth first: the node itself, then its left neighbor chain, then its child region; null when
     * nothing matches or an argument is null.
     */
    private static ExpandedCell[] findCellsIn(CellNode expandedCell,
                                              ColumnRow columnRow) {
        if (expandedCell == null || columnRow == null)
            return null;

        if (columnRow.equals(expandedCell.getColumnRow()))
            return expandedCell.getCells();

        ExpandedCell[] r = findCellsIn(expandedCell.getLeftNeighbor(),
                columnRow);

        if (r == null)
            r = findCellsIn(expandedCell.getChildRegion(), columnRow);

        return r;

    }

    /**
     * Passes the boxes of every group that has the given cell as a neighbor to the callback.
     *
     * @param ec       ExpandedCell
     * @param callback ExpandCallback
     */
    private void forEachExpansion(ExpandedCell ec, ExpandCallback callback) {
        CellElement e = ec.getBoxElement2().getTemplateElement();

        // Children of this cell's template node are the positions that can expand beneath it; a
        // node with no children list yields no callbacks.
        List expansions = expandGrid[e.getRow()][e.getColumn()].children;
        int len = expansions == null ? 0 : expansions.size();

        for (int i = 0; i < len; i++) {
            ExpandNode scg = (ExpandNode) expansions
                    .get(i);
            CellGroup[] groups = groupAt(scg.cell.getColumn(),
                    scg.cell.getRow(), false).getBoxArray();

            for (int k = 0; k < groups.length; k++) {
                CellGroup groupBox = groups[k];

                // Neighbors are compared by identity, so only groups hanging off this exact cell
                // instance are reported, and groups without boxes are skipped.
                if (groupBox.leftNeighbor == ec
                        || groupBox.upNeighbor == ec) {
                    ExpandedCell cells[] = groupBox.boxes;

                    if (cells != null)
                        callback.onCells(cells);
                }
            }
        }
    }

    private BoxExpandBEB groupAtRow(ColumnRow cr, boolean altGroup) {
        return groupAt(cr.column, cr.row, altGroup);
    }

    /**
     * Returns the group frame at a template position.
     *
     * @param column   column
     * @param row      row
     * @param altGroup when true, null is returned for an empty position instead of an empty frame
     */
    private BoxExpandBEB groupAt(int column, int row, boolean altGroup) {
        BoxExpandBEB group = null;
        // Positions outside the grid are treated like empty positions.
        if ((row < rowCount) && (row >= 0) && (column < columnCount) && (column >= 0)) {
            group = boxArray[row][column];
        }

        if (group == null) {
            if (altGroup)
                return group;
            return new BoxExpandBEB(new CellGroup[0], null);
        }
        return group;
    }

    private final class ExpandResultCase extends AbstractResultElementCase implements
            WriteBlock, ShrinkFitable {
        private static final long serialVersionUID = 8353851335987088512L;

        /**
         * Returns the longest result among the candidate positions, keeping the earlier one on
         * ties and skipping null entries. The header cell supplies the index context only when its
         * position validates, and no candidates give an empty array.
         */
        private ExpandedCell[] bestCells(ColumnRow headerPos, ColumnRow[] restPos) {
            if (ArrayUtils.isEmpty(restPos))
                return new ExpandedCell[0];

            ExpandedCell expandedCell = null;

            if (ColumnRow.validate(headerPos)) {
                expandedCell = (ExpandedCell) getCellElement(
                        headerPos.column, headerPos.row);
            }

            // Keep the longest match among the candidate positions
            ExpandedCell[] result = new ExpandedCell[0];
            ExpandedCell[] tmp = null;

            for (int i = 0; i < restPos.length; i++) {
                ColumnRow cr = restPos[i];

                if (cr != null) {
                    tmp = cellsAt(cr, expandedCell);

                    if (tmp.length > result.length) {
                        result = tmp;
                    }
                }
            }
            return result;
        }
    }

}
