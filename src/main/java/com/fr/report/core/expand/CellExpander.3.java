/*
 * Turns template cells into expanded result cells and resolves references between them.
 * splitByLevel walks expandGrid and gives each expand node a level one above its left and up
 * parents. It also builds each node's area rectangle. emitCells then handles the levels in
 * ascending order. Within a level, nodes are split by expand direction, turned into CellSpans at
 * result positions through colLeadHelper and rowLeadHelper, and written into the CellGrid either
 * as single cells or merged blocks. Formula references resolve to expanded cells through
 * resolveReference and findRangeCells, and data rows are narrowed by intersecting the indexes of a
 * group's left and up parent cells.
 */
package com.fr.report.core.expand;

import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.core.ComparatorUtils;
import com.fr.base.core.list.IntList;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.data.condition.LiteConditionUtils;
import com.fr.report.CellElement;
import com.fr.report.ResultElementCase;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateElementCase;
import com.fr.report.cellElement.core.ConditionGroup;
import com.fr.report.cellElement.core.CustomGrouper;
import com.fr.report.cellElement.core.DSColumn;
import com.fr.report.highlight.AbstractHighlight;
import com.fr.report.highlight.Highlight;
import com.fr.report.highlight.HighlightGroup;
import com.fr.report.parameter.Parameter;
import com.fr.report.script.Primitive;
import com.fr.report.script.core.parser.Atom;
import com.fr.report.script.core.parser.ColumnRowLiteral;
import com.fr.report.script.core.parser.ColumnRowRange;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CellExpander extends ExpanderBase{
    /**
     * Read by findRangeCells to skip rectangle positions that hold no template cell.
     */
    private TemplateElementCase templateCase;
    private int columnCount;
    private int cellCount;
    /**
     * Scanned row by row by splitByLevel, where null slots are skipped, so only the non-null
     * entries become expand nodes.
     */
    private ExpandNode[][] expandGrid;
    private CellFactory cellFactory;
    private ExpandContext calculatorHolder;
    private static final Object CELL_KEY;

    /**
     * An expanded cell that carries row indexes into its group's data model; matchingRowsOfCell
     * returns them directly when that group reads the requested model.
     */
    private interface IndexedCell extends ExpandedCell {
    	public int[] getIndexes();
    	public void setIndexes(int[] indexes);
    }
    
    /**
     * getBoxElement2 gives the CellGroup that owns the cell, and findRangeCells uses getOrder() -
     * 1 as the cell's index into that group's boxes.
     */
    private interface ExpandedCell extends CellElement, CellNode {
        public void setExpandIndex(int expandIndex);
        public int getOrder();
        public CellGroup getBoxElement2();
        public void setContext(CellGroup group);
        public Object getCachedValue();
        public boolean isExpanded();
        public boolean isMerged();
    }

    public interface CellNode {
        public CellNode getLeftNeighbor();

        public CellNode getChildRegion();

        public ColumnRow getColumnRow();
        
        public ExpandedCell[] getCells();
    }
    /**
     * Rewires the group tree after base has been expanded. The map starts with base mapped to its
     * boxes, and expandChildren adds each descendant group mapped to an array of copies. Every
     * value is indexed from 0 to columnToExpand - 1, one slot per box of base.
     */
    private void linkNodes(CellGroup base, Map floor2Span) {
        Map map = new HashMap();
        map.put(base, base.boxes);
        int columnToExpand = base.boxes.length;
        base.expandChildren(map, columnToExpand, floor2Span);
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            CellGroup cellSpan = (CellGroup) entry.getKey();
            Object groups = entry.getValue();
            // A copied descendant: copy k takes the k-th copy of each original child. The loop
            // starts at 1, so copy 0 keeps the children array it already has.
            if (groups instanceof CellGroup[]) {
            	CellGroup[] expandedGroups = (CellGroup[]) groups;
            	int spanChildren = cellSpan.children == null ? 0 : cellSpan.children.length;
            	for (int j = 0; j < spanChildren; j++) {
                    CellGroup[] nodeChild = (CellGroup[]) map.get(cellSpan.children[j]);
                    // A child hangs either to the right of this span or below it, and only the
                    // back-pointer of that same kind is moved to the copy.
                    boolean isLeft = cellSpan.children[j].leftNeighbor == cellSpan;
                    for (int k = 1; k < columnToExpand; k++) {
                        expandedGroups[k].children[j] = nodeChild[k];
                        if (isLeft) {
                            nodeChild[k].leftNeighbor = expandedGroups[k];
                        } else {
                            nodeChild[k].upNeighbor = expandedGroups[k];
                        }
                    }
                }
                // A neighbor that is absent from the map was not copied in this pass, so it
                // replaces its one child with all the copies.
                CellNode leftNeighbor = cellSpan.leftNeighbor;
                if (leftNeighbor instanceof CellGroup
                        && !map.containsKey(leftNeighbor)) {
                    ((CellGroup) leftNeighbor).replaceChild(cellSpan, expandedGroups);
                }
                CellNode upNeighbor = cellSpan.upNeighbor;
                if (upNeighbor instanceof CellGroup
                        && !map.containsKey(upNeighbor)) {
                    ((CellGroup) upNeighbor).replaceChild(cellSpan, expandedGroups);
                }
            } else {
	            // The entry for base, whose value is its boxes. Children of all boxes are
	            // flattened copy-major; with 2 children and 3 boxes, child 1 of box 2 lands at
	            // index 2 * 2 + 1 = 5, and its parent pointer becomes boxes[2].
	            ExpandedCell[] boxes = (ExpandedCell[]) groups;
	            int spanChildren = cellSpan.children == null ? 0 : cellSpan.children.length;
	            CellGroup[] newChildren = new CellGroup[spanChildren * columnToExpand];
	            for (int j = 0; j < spanChildren; j++) {
	                CellGroup[] nodeChild = (CellGroup[]) map.get(cellSpan.children[j]);
	                boolean isLeft = cellSpan.children[j].leftNeighbor == cellSpan;
	                for (int k = 0; k < columnToExpand; k++) {
	                    newChildren[k * spanChildren + j] = nodeChild[k];
	                    if (isLeft) {
	                        nodeChild[k].leftNeighbor = boxes[k];
	                    } else {
	                        nodeChild[k].upNeighbor = boxes[k];
	                    }
	                }
	            }
	            cellSpan.children = newChildren;
            }
        }
    }
    /**
     * Levels are emitted from 0 upward, so every node is placed after its left and up parents,
     * which have lower levels.
     */
    private void emitCells(CellGrid grid) {
        HashMap expandNode2Area = new HashMap();
        // Also fills expandNode2Area with each node's area rectangle, which buildSpans reads.
        List[] nodes = splitByLevel(expandNode2Area);
        for (int i = 0; i < nodes.length; i++) {
            emitGroup(nodes[i], expandNode2Area, grid);
        }
    }
    /**
     * Direction 0 goes to rowLeadHelper and 1 to colLeadHelper, and any other value is placed by
     * emitSpans without a helper. The three batches run in that order for every level.
     */
    private void emitGroup(List nodes, Map floor2Span, CellGrid grid) {
        List v = new ArrayList(), h = new ArrayList(), c = new ArrayList();
        int size = nodes.size();
        for (int i = 0; i < size; i++) {
            ExpandNode node = (ExpandNode) nodes.get(i);
            switch (node.element.getCellExpandAttr()
                                .getDirection()) {
                case 0:
                    v.add(node);
                    break;
                case 1:
                    h.add(node);
                    break;
                default:
                    c.add(node);
            }
        }
        rowLeadHelper.expandGroups(buildSpans(v, floor2Span, grid), grid);
        colLeadHelper.expandGroups(buildSpans(h, floor2Span, grid), grid);
        emitSpans(buildSpans(c, floor2Span, grid), grid);
    }

    /**
     * For each node, every CellGroup in its layer becomes, or joins, a CellSpan keyed by the
     * result position that the helpers compute for that box. The spans are returned in the order
     * they were first created.
     */
    private List buildSpans(List group, Map floor2Span, CellGrid grid) {
        List result = new ArrayList();
        for (int i = 0; i < group.size(); i++) {
            ExpandNode node = (ExpandNode) group.get(i);
            CellGroup[] boxes = groupAt(node.element.getColumn(), node.element.getRow(), false).getBoxArray();
            Map map = new HashMap();
            ExpandRect area = (ExpandRect) floor2Span.get(node);
            for (int j = 0; j < boxes.length; j++) {
                CellGroup box = boxes[j];
                // The column helper gives the major index and the row helper the minor index, so
                // the key is ColumnRow.valueOf(column, row).
                int major = colLeadHelper.locateIndex(box, node.element.getColumn(), grid);
                int minor = rowLeadHelper.locateIndex(box, node.element.getRow(), grid);
                CellSpan span = (CellSpan) map.get(ColumnRow.valueOf(major, minor));
                if (span == null) {
                    // The remaining four arguments are the area's end column, end row, start
                    // column and start row, each located through the helpers for this box and
                    // passed in that order.
                    span = new CellSpan(major, minor,
                                        colLeadHelper.locateIndex(box, area.endColumn, grid),
                                        rowLeadHelper.locateIndex(box, area.endRow, grid),
                                        colLeadHelper.locateIndex(box, area.startColumn, grid),
                                        rowLeadHelper.locateIndex(box, area.startRow, grid));
                    map.put(ColumnRow.valueOf(major, minor), span);
                    result.add(span);
                } else {
                    // A second box at an already used position only prints a warning; its cells
                    // are still appended to the existing span below.
                    System.out.println("Warning: ex_cc_floor, duplecate location:" + ColumnRow.valueOf(major, minor));
                }
                span.addCells(box.boxes);
            }
        }
        return result;
    }
    /**
     * A block of expanded cells together with the result position that emitSpans writes them to.
     */
    private static final class CellSpan {
        ExpandedCell[] cells;
        int column;
        int row;
        int endRow;
        int endColumn;
        int depth;
        int count;

        CellSpan(int column, int row, int endRow, int endColumn, int depth, int count) {
            this.column = column;
            this.row = row;
            this.endRow = endRow;
            this.depth = depth;
            this.endColumn = endColumn;
            this.count = count;
        }

        /**
         * The first call keeps the given array itself rather than a copy. Later calls build a new
         * array; adding 3 cells to 2 gives 5, with the new cells at indexes 2 to 4.
         */
        private void addCells(ExpandedCell[] other) {
            if (cells == null) {
                cells = other;
                return;
            }
            ExpandedCell[] extra = cells;
            cells = new ExpandedCell[extra.length + other.length];
            System.arraycopy(extra, 0, cells, 0, extra.length);
            for (int i = 0; i < other.length; i++) {
                cells[i + extra.length] = other[i];
            }
        }

        public String toString() {
            return cells.length + "*" +
                    "[" + column + "," + row + "]" + "\u2605" +
                    "[" + endRow + "," + endColumn
                    + "," + depth + "," + count + "]";
        }
    }
    /**
     * Returns one list per level, where list i holds every node of level i. The shared map
     * memoizes levels, so a node reached through several parents is listed once.
     */
    private List[] splitByLevel(Map expandNode2Area) {
        List nodes = new ArrayList();
        HashMap map = new HashMap();
        for (int i = 0, length = expandGrid.length; i < length; i++) {
            ExpandNode[] nodeInRow = expandGrid[i];
            for (int j = 0; j < nodeInRow.length; j++) {
                ExpandNode floor = nodeInRow[j];
                if (floor == null) {
                    continue;
                }
                computeLevel(floor, map, nodes);
                buildArea(floor, expandNode2Area);
            }
        }
        return (List[]) nodes.toArray(new List[nodes.size()]);
    }

    /**
     * The end coordinates are inclusive: column 2 with column span 3 gives end column 4. Child
     * rectangles are built recursively and attached, and the result is memoized per node.
     */
    private ExpandRect buildArea(ExpandNode floor, Map expandNode2Area) {
        ExpandRect result = (ExpandRect) expandNode2Area.get(floor);
        if (result != null) {
            return result;
        }
        CellElement element = floor.element;
        result = new ExpandRect(
                element.getColumn(),
                element.getRow(),
                element.getColumn() + element.getColumnSpan() - 1,
                element.getRow() + element.getRowSpan() - 1);
        List v = floor.children;
        int size = v == null ? 0 : v.size();
        for (int i = 0; i < size; i++) {
            result.addChild(buildArea((ExpandNode) v.get(i), expandNode2Area));
        }
        expandNode2Area.put(floor, result);
        return result;
    }
    
    /**
     * The level of a node is one more than the highest level of its left and up parents.
     */
    private int computeLevel(ExpandNode floor, Map floor2Level, List nodes) {
        // The memo lookup also keeps a node from being added to nodes twice.
        Integer level = (Integer) floor2Level.get(floor);
        if (level != null) {
            return level.intValue();
        }
        // A node with no parents stays at 0. With a left parent at level 0 and an up parent at
        // level 2, the result is max(1, 3) = 3.
        int result = 0;
        if (floor.leftNode != null) {
            result = Math.max(result, computeLevel(floor.leftNode, floor2Level, nodes) + 1);
        }
        if (floor.upNode != null) {
            result = Math.max(result, computeLevel(floor.upNode, floor2Level, nodes) + 1);
        }
        floor2Level.put(floor, new Integer(result));
        // Grows the outer list so that index result exists before the node is appended.
        while (nodes.size() <= result) {
            nodes.add(new ArrayList());
        }
        ((List) nodes.get(result)).add(floor);
        return result;
    }

    /**
     * A one-cell span is set directly, while larger spans go through mergeCellsAt. Both calls take
     * the row before the column.
     */
    private void emitSpans(List spans, CellGrid grid) {
        for (Iterator i = spans.iterator(); i.hasNext();) {
            CellSpan span = (CellSpan) i.next();
            if (span.cells.length == 1) {
                grid.setCell(span.cells[0], span.row, span.column);
                continue;
            }
            grid.mergeCellsAt(span.cells, span.row, span.column);
        }
    }
    /**
     * Gathers into result the parameters used by the cell's highlight conditions and, for a
     * DSColumn value, by its filter condition and custom group conditions.
     */
    private void collectParameters(TemplateCellElement cell, List result) {
        collectHighlightParameters(cell.getHighlightGroup(), result);
        collectColumnParameters(cell.getValue(), result);
    }

    private void collectHighlightParameters(HighlightGroup group, List result) {
        if (group == null) {
            return;
        }
        for (int i = 0, length = group.size(); i < length; i++) {
            Highlight highlight = group.getHighlight(i);
            // Only AbstractHighlight instances expose a condition, so other highlights contribute
            // nothing.
            if (highlight instanceof AbstractHighlight) {
                LiteConditionUtils.getAllParameters(((AbstractHighlight) highlight)
                        .getCondition(), result);
            }
        }
    }

    private void collectColumnParameters(Object cellValue, List result) {
        if (cellValue instanceof DSColumn) {
            DSColumn column = (DSColumn) cellValue;
            LiteConditionUtils.getAllParameters(column.getCondition(), result);
            // The null check on result guards only the custom group conditions; the column's own
            // condition is passed result as it is.
            if (result != null
                    && column.getGrouper() instanceof CustomGrouper) {
                ConditionGroup[] conditionGroups = ((CustomGrouper) column
                        .getGrouper()).getConditionGroups();
                if (conditionGroups != null) {
                    for (int i = 0; i < conditionGroups.length; i++) {
                        LiteConditionUtils.getAllParameters(conditionGroups[i]
                                .getCondition(), result);
                    }
                }
            }
        }
    }

    /**
     * Looks up each parameter by name in parameterMap. A missing name or a null value leaves the
     * parameter's current value unchanged.
     */
    private void applyParameterValues(List parameters) {
        for (int i = 0, length = parameters.size(); i < length; i++) {
            Parameter parameter = (Parameter) parameters.get(i);
            Object value = parameterMap.get(parameter.getName());
            if (value != null) {
                parameter.setValue(value);
            }
        }
    }

    /**
     * Computes which rows of target fit this group, given its left and up parent cells. A null
     * from a side means that side sets no restriction.
     */
    private static int[] matchingRowsOfNode(CellGroup group, DataModel target) {
        if (target == null) {
            return new int[0];
        }
        int[] indexLeft = matchingRowsOfCell((ExpandedCell) group.leftNeighbor, target);
        int[] indexUp = matchingRowsOfCell((ExpandedCell) group.upNeighbor, target);
        if (indexLeft == null && indexUp == null) {
            // With neither side restricting, every row is taken from IntList.range over the row
            // count. A TableDataException is logged and yields no rows.
            try {
                return IntList.range(target.getRowCount());
            } catch (TableDataException e) {
                FRContext.getLogger().error(e.getMessage(), e);
                return new int[0];
            }
        }
        if (indexLeft == null) {
            return indexUp;
        }
        if (indexUp == null) {
            return indexLeft;
        }
        // Both sides restrict, so only the rows present in both are kept.
        return intersectIndexes(indexLeft, indexUp);
    }

    /**
     * Keeps the indexes of the longer array that also occur in the shorter one.
     */
    private static int[] intersectIndexes(int[] indexLeft, int[] indexUp) {
        // The shorter array is sorted in place, so the caller's array is reordered. The result
        // keeps the order of the longer array: left [5,1,3] with up [3,9] sorts [3,9] and returns
        // [3].
        int[] larger = indexLeft;
        int[] smaller = indexUp;
        if (indexLeft.length < indexUp.length) {
            smaller = indexLeft;
            larger = indexUp;
        }
        Arrays.sort(smaller);
        IntList result = new IntList();
        for (int i = 0; i < larger.length; i++) {
            int index = larger[i];
            if (Arrays.binarySearch(smaller, index) >= 0) {
                result.add(index);
            }
        }
        return result.toArray();
    }

    /**
     * Returns null when there is no cell or it carries no indexes. When its group reads the same
     * model object (compared with ==), the cell's own indexes are returned. Otherwise the search
     * climbs to the group's own parents through matchingRowsOfNode.
     */
    private static int[] matchingRowsOfCell(ExpandedCell cell, DataModel target) {
        if (cell == null || target == null) {
            return null;
        } else if (!(cell instanceof IndexedCell)) {
            return null;
        } else if (cell.getBoxElement2()
                .dataModel == target) {
            return ((IndexedCell) cell).getIndexes();
        } else {
            return matchingRowsOfNode(cell.getBoxElement2(), target);
        }
    }
    /**
     * Returns null when the name is not in the reference or the atom is not a range. Otherwise the
     * cells are found by this expander, by a nested expander, or by mapping the template area of
     * another case onto its result case.
     */
    private Object resolveReference(ExpandReference reference, Atom atom,
                                    String name) {
        if (reference == null) {
            return null;
        }
        int contextIndex = reference.indexOf(name);
        ExpandedCell[] rangeCells = null;
        if (contextIndex > -1) {
            if(!(atom instanceof ColumnRowRange)){
                return null;
            }
            if (contextIndex == reference.indexOfExpander(this)) {
                rangeCells = findRangeCells((ColumnRowRange) atom);
            } else if (reference.isNested(contextIndex)) {
                rangeCells = reference.nested(contextIndex)
                        .findRangeCells((ColumnRowRange) atom);
            } else {
                // The four bounds are passed as x1, y1, x2 and y2. A first bound of
                // Integer.MAX_VALUE makes the method return Primitive.NULL instead of cells.
                int[] bounds = RangeBounds.boundsOf((ColumnRowRange) atom);
                if(bounds[0]!=Integer.MAX_VALUE){
                    rangeCells = findCellsInBox(reference.templateCase(contextIndex),
                                                reference.resultCase(contextIndex),
                                                bounds[0],bounds[1],bounds[2],bounds[3]);
                }
                else{
                    return Primitive.NULL;
                }
            }
        }
        return rangeCells;
    }

    /**
     *  Return the result cells that were expanded from the template cells
     *  inside the given area.
     *
     * @param tec    the template case
     * @param rec    the result case expanded from the template case
     * @param x1     area boundary
     * @param y1     area boundary
     * @param x2     area boundary
     * @param y2     area boundary
     * @return the matching result cells
     */
    private ExpandedCell[] findCellsInBox(TemplateElementCase tec,ResultElementCase rec,int x1,int y1,int x2,int y2) {
        // For each template cell in the area, collects every result row whose mapping equals the
        // cell's row and every result column whose mapping equals its column, then checks every
        // row and column pair. If template row 3 maps to result rows 5, 6 and 7 and column 1 maps
        // to column 1, three positions are checked.
        Iterator iterator = tec.intersect(x1,y1,x2,y2);
        int[] rowIndexes=rec.getRowMappingArray();
        int[] columnIndexes=rec.getColumnMappingArray();
        List resultElement=new ArrayList();
        while(iterator.hasNext()){
            CellElement cellTemp=(CellElement) iterator.next();
            if(cellTemp!=null){
                int rowTemp=cellTemp.getRow();
                int columnTemp=cellTemp.getColumn();
                IntList rowArray=new IntList(128);
                IntList columnArray=new IntList(128);
                for(int i=0,len=rowIndexes.length;i<len;i++){
                    if(rowIndexes[i]==rowTemp){
                        rowArray.add(i);
                    }
                }
                CellElement resultTemp;
                for(int i=0,len=columnIndexes.length;i<len;i++) {
                    if(columnIndexes[i]==columnTemp){
                        columnArray.add(i);
                    }
                }
                for(int i=0,len=rowArray.size();i<len;i++){
                    for(int j=0,jlen=columnArray.size();j<jlen;j++){
                        // A result cell is kept only when the cell found there starts at exactly
                        // that row and column.
                        if(((resultTemp=rec.getCellElement(columnArray.get(j),rowArray.get(i)))!=null)
                            &&(resultTemp.getRow()==rowArray.get(i))&&(resultTemp.getColumn()==columnArray.get(j))){
                            resultElement.add(resultTemp);
                        }
                    }
                }

            }
        }
        // Every collected element must be an ExpandedCell, or the typed toArray throws
        // ArrayStoreException.
        return (ExpandedCell[]) resultElement.toArray(new ExpandedCell[resultElement.size()]);
    }
    /**
     * A lone literal resolves directly. When both ends name the same template cell, the method
     * walks that cell's group layer from the lowest to the highest group index matched by either
     * end. For example, cells1 in group 2 at order 3 and cells2 in group 4 at order 1 give
     * boxes[2] of group 2, all boxes of group 3, and boxes[0] of group 4.
     */
    private ExpandedCell[] findRangeCells(ColumnRowRange range) {
        ColumnRowLiteral from = range.getFrom(), to = range.getTo();
        if (to == null) {
            return findLiteralCells(from);
        }
        ColumnRow cr1 = from.getTargetColumnRow(), cr2 = to.getTargetColumnRow();
        ExpandedCell[] cells1 = findLiteralCells(from), cells2 = findLiteralCells(to);
        List v = new ArrayList();
        if (ComparatorUtils.equals(cr1, cr2)) {
            Map expanded = new HashMap();
            // If neither end matched any cell, min stays above max and the walk below adds
            // nothing.
            int min = Integer.MAX_VALUE, max = -1;
            for (int j = 0; j < cells1.length; j++) {
                CellGroup saw = cells1[j].getBoxElement2();
                min = Math.min(min, saw.indexInParent());
                max = Math.max(max, saw.indexInParent());
                if (expanded.containsKey(saw)) {
                    ((IntList) expanded.get(saw)).add(cells1[j].getOrder() - 1);
                } else {
                    expanded.put(saw, new IntList());
                    ((IntList) expanded.get(saw)).add(cells1[j].getOrder() - 1);
                }
            }
            for (int j = 0; j < cells2.length; j++) {
                CellGroup saw = cells2[j].getBoxElement2();
                min = Math.min(min, saw.indexInParent());
                max = Math.max(max, saw.indexInParent());
                if (expanded.containsKey(saw)) {
                    ((IntList) expanded.get(saw)).add(cells2[j].getOrder() - 1);
                } else {
                    expanded.put(saw, new IntList());
                    ((IntList) expanded.get(saw)).add(cells2[j].getOrder() - 1);
                }
            }
            // If groupAt finds no layer for the template cell, the range is empty.
            BoxExpandBEB floor = groupAt(cr1.getColumn(), cr1.getRow(), true);
            if (floor == null) {
                return new ExpandedCell[0];
            }
            CellGroup[] layer = floor.getBoxArray();
            for (int i = min; i <= max; i++) {
                CellGroup current = layer[i];
                if (expanded.containsKey(current)) {
                    IntList temp = (IntList) expanded.get(current);
                    int first = Integer.MAX_VALUE;
                    int last = -1;
                    for (int j = 0; j < temp.size(); j++) {
                        first = Math.min(first, temp.get(j));
                        last = Math.max(last, temp.get(j));
                    }
                    // In a group where an end matched, every box from the lowest to the highest
                    // matched position is included, not only the matched boxes.
                    for (int j = first; j <= last; j++) {
                        v.add(current.boxes[j]);
                    }
                } else {
                    v.addAll(Arrays.asList(current.boxes));
                }
            }
        } else {
            // Different ends: scans the rectangle column by column and skips empty template
            // positions. The two corner cells reuse the cells already resolved from the literals,
            // so any conditions on those literals still apply there.
            int minX = Math.min(cr1.column, cr2.column);
            int maxX = Math.max(cr1.column, cr2.column);
            int minY = Math.min(cr1.row, cr2.row);
            int maxY = Math.max(cr1.row, cr2.row);
            // One cell index map is shared across all lookups in the rectangle.
            Map cache = cellIndexMap();
            for (int column = minX; column <= maxX; column++) {
                for (int row = minY; row <= maxY; row++) {
                    if (templateCase.getCellElement(column, row) != null) {
                        if (column == cr1.getColumn() && row == cr1.getRow()) {
                            v.addAll(Arrays.asList(cells1));
                        } else if (column == cr2.getColumn() && row == cr2.getRow()) {
                            v.addAll(Arrays.asList(cells2));
                        } else {
                            ExpandedCell[] cells = findCellsAtCached(ColumnRow.valueOf(column, row), cache);
                            v.addAll(Arrays.asList(cells));
                        }
                    }
                }
            }
        }
        return (ExpandedCell[]) v.toArray(new ExpandedCell[v.size()]);
    }

    /**
     * A pure column-row reference is first looked up from the current node. If that gives null,
     * the full literal, including its left and up locations, condition, start and end, is
     * expanded.
     */
    private ExpandedCell[] findLiteralCells(ColumnRowLiteral literal) {
        if (literal.isPureColumnRow()) {
            ExpandedCell[] result = findCellsIn(currentNode(),
                                                literal.getTargetColumnRow());
            if (result != null) {
                return result;
            }
        }
        Map cache = cellIndexMap();
        return expandCells(literal.getTargetColumnRow(),
                           literal.getLeftLocation(),
                           literal.getUpLocation(), literal.getCondition(),
                           literal.getStart(), literal.getEnd(),
                           cache);
    }
    private ExpandedCell[] findCellsAt(ColumnRow cr) {
        return findCellsAtCached(cr, cellIndexMap());
    }

    private ExpandedCell[] findCellsAtCached(ColumnRow cr, Map cellIndexMap) {
        // A plain position lookup, with no locations, condition or bounds.
        return expandCells(cr, null, null, null, null, null, cellIndexMap);
    }
}
