/*
 * Holds the expanded result of one report sheet as a grid of cells and answers the formula
 * calculator's name lookups against that grid. Each ExpandableCell is stored in a CellGrid by row
 * and column and belongs to a CellGroup, which records its template cell, its sibling boxes and
 * its left and up neighbours. Three name spaces serve the calculator: CellRefNameSpace resolves
 * $A1 names against a given map, CellNameSpace resolves $$son_range_indexlist, and RelateNameSpace
 * resolves typed references such as ranges, addresses, dataset functions, sheets and blocks.
 * ExpandResultCase is the write-mode view of the grid: it rejects layout edits, but it can insert
 * copies of template cells, flag cells deleted or restored, and rewrite copied formulas for their
 * new positions. The inherited calculator and cellMap, and the cellCases grid, are shared by all
 * of these inner classes.
 */
package com.fr.report.core.expand;

import com.fr.ShrinkFitable;
import com.fr.base.ArrayUtils;
import com.fr.base.ColumnRow;
import com.fr.base.Constants;
import com.fr.base.FCloneable;
import com.fr.base.FRContext;
import com.fr.base.Inter;
import com.fr.base.core.BaseCoreUtils;
import com.fr.base.core.list.IntList;
import com.fr.base.core.util.support.feature.FeatureSupport;
import com.fr.base.unit.UNIT;
import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLableReader;
import com.fr.report.AbstractResultElementCase;
import com.fr.report.CellCase;
import com.fr.report.CellElement;
import com.fr.report.FloatElement;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateElementCase;
import com.fr.report.WriteBlock;
import com.fr.report.WriteCellElement;
import com.fr.report.cellElement.CellExpandAttr;
import com.fr.report.cellElement.CellInsertPolicyAttr;
import com.fr.report.cellElement.Formula;
import com.fr.report.cellElement.ResultFormula;
import com.fr.report.cellElement.core.DSColumn;
import com.fr.report.core.AnDSColumn;
import com.fr.report.core.FormException;
import com.fr.report.core.ScriptUtils;
import com.fr.report.script.AbstractNameSpace;
import com.fr.report.script.Calculator;
import com.fr.report.script.core.parser.Atom;
import com.fr.report.script.core.parser.BlockIntervalLiteral;
import com.fr.report.script.core.parser.CRAddress;
import com.fr.report.script.core.parser.ColumnRowRange;
import com.fr.report.script.core.parser.DatasetFunctionCall;
import com.fr.report.script.core.parser.SheetIntervalLiteral;
import com.fr.report.web.ui.FieldEditor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Extends BaseExpander, whose calculator and cellMap the inner classes below read through
 * CellExpander.this.
 */
public final class CellExpander extends BaseExpander {
    /**
     * 模板单元格
     */
    private TemplateElementCase templateCase;
    private int currentRow;
    private int cellCount;
    /**
     * Result cells stored by row and column.
     */
    private CellGrid cellCases;
    /**
     * Built lazily on the first dataset function call that RelateNameSpace meets, then reused for
     * every later one.
     */
    private DataFunctionResolver cursor = null;
    private static final String NAME_SEPARATOR = "_$_";
    /**
     * Creates the merged cell in CellGrid.mergeCellsAt and the extra groups made in linkCellChain.
     */
    private CellFactory cellFactory;
    /**
     * Gives sheet indexes for this expander and for sheet names, and is passed along when a
     * formula refers to another sheet.
     */
    private ExpandContext calculatorHolder;
    private ExpandConfig blockContainer;
    /**
     * Handed out as is by getRelationMap, so callers share this one map with the expander.
     */
    private Map attributeMap = new HashMap();
    private static final Object SENTINEL;
    private static final Object PLACEHOLDER;
    private RowRangeProvider rowProvider = new RowRangeProvider();


    /**
     * A result cell tied to the CellGroup it was expanded into; getBoxElement2 and setBoxElement
     * read and replace that link, and the BlockContainer side gives its row and column parents.
     */
    private interface ExpandableCell extends CellElement, BlockContainer {
        void setExpandIndex(int fExpandIndex);

        int getOrder();

        CellGroup getBoxElement2();

        void setBoxElement(CellGroup element);

        Object getCachedValue();

        boolean isExpanded();

        boolean isMerged();
    }

    /**
     * A cell inserted while filling a written row.
     */
    private static final class InsertCell extends AbstractGridCell {
        private static final long serialVersionUID = 1L;

        /**
         * fillRowCells passes a null group here and assigns the real one later in linkCellChain;
         * the new-insert flag marks the cell as added while writing.
         */
        InsertCell(Object value, CellGroup group) {
            super(value, group);
            setNewInsert(true);
        }

        public Object getCachedValue() {
            // Needs the group assigned by linkCellChain, so this should only run after the cell
            // has been linked.
            TemplateCellElement element = boxElement.templateBox.getTemplateElement();
            // With the default-value insert policy the cell returns the default that was placed in
            // it at insertion; with any other policy, or with none, it reports the template cell's
            // own value.
            if (element.getCellInsertPolicyAttr() != null
                    && CellInsertPolicyAttr.INSERT_POLICY_DEFAULT.equals(element.getCellInsertPolicyAttr()
                    .getInsertPolicy())) {
                return getValue();
            }
            return element.getValue();
        }
    }

    /**
     * Callback that receives a whole array of cells; CellVisitor is the form this class hands to
     * forEachExpansion.
     */
    protected abstract static class CellVisitorBase {
        public abstract void accept(ExpandableCell[] array);
    }


    /**
     * Links a node to its parent in the row direction and in the column direction, and exposes
     * getFixCell2 and the cells below it.
     */
    public interface BlockContainer {
        BlockContainer getRowParent();

        BlockContainer getColumnParent();


        ColumnRow getFixCell2();

        ExpandableCell[] getChildCells();
    }

    protected abstract static class CellVisitor extends CellVisitorBase {

        /**
         * Visits the cells in array order with one visit call each; an empty array visits nothing.
         */
        public void accept(ExpandableCell[] cells) {

            for (int i = 0; i < cells.length; ++i) {  //遍历下面的每一个格子

                this.visit(cells[i]);
            }

        }

        /**
         * Called once per cell; the anonymous subclasses in this class use it to repeat their own
         * operation on each cell.
         */
        protected abstract void visit(ExpandableCell cell);
    }

    /**
     * Resolves $A1 style names against the given map.
     */
    private class CellRefNameSpace extends AbstractNameSpace {
        private Map columnRowMap;

        CellRefNameSpace(Map columnRowMap) {
            this.columnRowMap = columnRowMap;
        }

        public Object getVariable(Object name, Calculator calculator) {
            String cellName = null;
            if (name instanceof String) {
                cellName = (String) name;
                // The pattern needs a dollar sign, then one or more word characters that are not
                // digits, then digits. $B12 matches and is looked up as B12 once the dollar sign
                // is cut off, while $12, $B and B12 do not match and fall through to null.
                if (cellName.matches("\\$[\\w&&\\D]+\\d+")) {
                    ExpandableCell[] cells
                            = findCellsAtCached(ColumnRow.valueOf(cellName.substring(1)), columnRowMap);
                    return Calculator.cv_of_ce_array(cells, false);
                }
            }
            return null;
        }
    }


    /**
     * Result grid indexed as cells[row][column]; a slot counts as a cell's home only when the
     * cell's stored row and column equal that slot, which GridCellIterator checks before yielding
     * the cell.
     */
    private final class CellGrid implements CellCase {
        private static final long serialVersionUID = 1L;
        int[] columnOrder;
        int[] columnIndexes;
        ExpandableCell[][] cells;

        private List cellList = new ArrayList();

        /**
         * Both index arrays start as identities, e.g. rows = 3 gives columnOrder {0, 1, 2}; every
         * row gets an array of columns slots, all of them null.
         */
        CellGrid(int rows, int columns) {
            this.columnOrder = new int[rows];

            int i;
            for (i = 0; i < rows; ++i) {
                this.columnOrder[i] = i;
            }

            this.columnIndexes = new int[columns];

            for (i = 0; i < columns; ++i) {
                this.columnIndexes[i] = i;
            }

            this.cells = new ExpandableCell[rows][columns];
        }

        /**
         * Out-of-range positions, including negatives and a column past the end of a shorter row,
         * give null instead of throwing, so callers only need a null check.
         */
        private ExpandableCell getCell(int row, int column) {

            return row >= 0 && row < this.cells.length
                    && column >= 0 && column < this.cells[row].length
                    ? this.cells[row][column] : null;
        }

        /**
         * Stores the position in the cell before filing it, so the cell's own row and column match
         * this slot, and replaces whatever was there. There is no range check here: a position
         * outside the arrays throws ArrayIndexOutOfBoundsException.
         */
        private ExpandableCell setCell(ExpandableCell cell, int row, int column) {

            cell.setColumn(column);
            cell.setRow(row);

            this.cells[row][column] = cell;

            return cell;
        }

        /**
         * @param merged 要合并的单元格
         */
        private ExpandableCell mergeCellsAt(ExpandableCell[] merged, int row, int column) {
            // merged must hold at least one cell: the new cell takes the group of merged[0] and a
            // value combined from the values of every merged cell.
            ExpandableCell cell = CellExpander.this.cellFactory.newCell(
                    Calculator.cv_of_ce_array(merged, true), merged[0].getBoxElement2());

            // The group's box list is replaced by the merged cell alone, so the old member cells
            // no longer belong to it.
            cell.getBoxElement2().boxes = new ExpandableCell[]{cell};
            cell.setColumn(column);
            cell.setRow(row);

            // neighbours that pointed at a cell of this group now point at the merged cell
            if (cell.getBoxElement2().children != null) {

                for (int i = 0; i < cell.getBoxElement2().children.length; ++i) {
                    CellGroup child = cell.getBoxElement2().children[i];
                    if (child.leftNeighbor instanceof ExpandableCell
                            && ((ExpandableCell) child.leftNeighbor).getBoxElement2() == cell.getBoxElement2()) {
                        child.leftNeighbor = cell;
                    }

                    if (child.upNeighbor instanceof ExpandableCell
                            && ((ExpandableCell) child.upNeighbor).getBoxElement2() == cell.getBoxElement2()) {
                        child.upNeighbor = cell;
                    }

                }


            }

            // Only the given slot is written; any other slots the old cells occupied keep their
            // references.
            this.cells[row][column] = cell;

            return cell;
        }

        /**
         * Walks one row from column 0 rightwards and yields each cell only in its home slot, as
         * recorded by setCell or mergeCellsAt.
         */
        private class GridCellIterator implements Iterator {
            private int row;
            int column = -1;
            int nextIndex = 0;
            CellElement current;

            /**
             * Fetches the first cell up front, so hasNext is correct before the first call to
             * next.
             */
            public GridCellIterator(int row) {
                this.row = row;
                this.advance();
            }

            public boolean hasNext() {
                return this.current != null;
            }

            public Object next() {
                if (!this.hasNext()) {
                    throw new NoSuchElementException("At last element");
                } else {
                    CellElement element = this.current;
                    this.advance();
                    return element;
                }
            }

            public void remove() {
                CellGrid.this.removeCell(this.column, this.row);
            }

            /**
             * Resumes scanning at nextIndex and skips slots that are empty or that hold a cell
             * whose stored position differs. A row index outside the grid ends the iteration at
             * once.
             */
            private void advance() {
                if (this.row >= 0 && this.row < CellGrid.this.cells.length) {
                    while (this.nextIndex < CellGrid.this.cells[this.row].length) {
                        ExpandableCell cell = CellGrid.this.cells[this.row][this.nextIndex];
                        this.column = this.nextIndex++;
                        if (cell != null && cell.getColumn() == this.column
                                && cell.getRow() == this.row) {
                            this.current = cell;
                            return;
                        }
                    }

                    this.current = null;
                } else {
                    this.current = null;
                }

            }
        }
    }

    /**
     * Write-mode view over the expanded grid. Methods that would change the layout, the XML or the
     * float elements throw UnsupportedOperationException, so cell contents change only through row
     * inserts, delete flags and formula rewrites.
     */
    private final class ExpandResultCase extends AbstractResultElementCase implements WriteBlock, ShrinkFitable {

        public void addCellElement(CellElement element) {
            throw new UnsupportedOperationException();
        }

        public void addCellElement(CellElement element, boolean replace) {
            throw new UnsupportedOperationException();
        }

        public void removeAllCellElements() {
            throw new UnsupportedOperationException();
        }

        public void addFloatElement(FloatElement element) {
            throw new UnsupportedOperationException();
        }

        public void bringFloatElementForward(FloatElement element) {
            throw new UnsupportedOperationException();
        }

        public void bringFloatElementToFront(FloatElement element) {
            throw new UnsupportedOperationException();
        }

        public void insertColumn(int column) {
            throw new UnsupportedOperationException();
        }

        public void insertRow(int row) {
            throw new UnsupportedOperationException();
        }

        public void merge(int row1, int row2, int column1, int column2) {
            throw new UnsupportedOperationException();
        }

        public void readXML(XMLableReader reader) {
            throw new UnsupportedOperationException();
        }

        public void removeAllFloatElements() {
            throw new UnsupportedOperationException();
        }

        public boolean removeCellElement(CellElement element) {
            throw new UnsupportedOperationException();
        }

        public CellElement removeCellElement(int column, int row) {
            throw new UnsupportedOperationException();
        }

        public void removeColumn(int column) {
            throw new UnsupportedOperationException();
        }

        public FloatElement removeFloatElement(String name) {
            throw new UnsupportedOperationException();
        }

        public boolean removeFloatElement(FloatElement element) {
            throw new UnsupportedOperationException();
        }

        public void removeRow(int row) {
            throw new UnsupportedOperationException();
        }

        public void sendFloatElementBackward(FloatElement element) {
            throw new UnsupportedOperationException();
        }

        public void sendFloatElementToBack(FloatElement element) {
            throw new UnsupportedOperationException();
        }

        public void writeXML(XMLPrintWriter writer) {
            throw new UnsupportedOperationException();
        }

        public void addCellElement(WriteCellElement element) {
            throw new UnsupportedOperationException();
        }

        public void addCellElement(WriteCellElement element, boolean replace) {
            throw new UnsupportedOperationException();
        }

        /**
         * The element at that position is cast, so a cell there that is not a WriteCellElement
         * throws ClassCastException.
         */
        public WriteCellElement getWriteCellElement(int column, int row) {
            return (WriteCellElement) super.getCellElement(column, row);
        }

        public boolean removeCellElement(WriteCellElement element) {
            throw new UnsupportedOperationException();
        }

        public WriteCellElement removeWriteCellElement(int column, int row) {
            throw new UnsupportedOperationException();
        }

        protected CellElement createDefaultCellElementCase() {
            throw new UnsupportedOperationException();
        }

        /**
         * Inserts new cells for the given template cells and returns the first position
         * that got a cell with a FieldEditor widget.
         */
        private ColumnRow fillRowCells(List sourceAreas, List targetAreas, List cells, ExpandItem item) {
            // sourceAreas, targetAreas and cells are parallel lists: entry i of each describes the
            // same template cell, so their sizes must agree. Both bounding boxes start from
            // extreme values and then take in every listed area.
            CellArea sourceBounds = new CellArea(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
            int sourceCount = sourceAreas.size();

            for (int i = 0; i < sourceCount; ++i) {
                sourceBounds.union((CellArea) sourceAreas.get(i));
            }

            CellArea targetBounds = new CellArea(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
            int targetCount = targetAreas.size();

            for (int i = 0; i < targetCount; ++i) {
                targetBounds.union((CellArea) targetAreas.get(i));
            }

            // The combined bounds go to the item once, before any per-cell expansionCells call
            // below.
            item.applyIndexes(targetBounds, sourceBounds);
            // Target positions whose inserted value is still a Formula; these are rewritten after
            // all cells are linked.
            Map formulaCells = new HashMap();
            ColumnRow editorRow = null;
            // Entry j holds two parallel lists: the source cells and their j-th inserted copies.
            List chains = new ArrayList();
            int count = cells.size();

            for (int i = 0; i < count; ++i) {
                ExpandableCell cell = (ExpandableCell) cells.get(i);
                // Null entries are skipped, but they still use up their index in the area lists.
                if (cell != null) {
                    Object insertValue = null;
                    TemplateCellElement element = cell.getBoxElement2().getTemplateElement();
                    // Without an insert policy the value stays null. The copy policy clones the
                    // template value, except for DSColumn values and for formulas not kept on
                    // write or analysis, which leave it null; the default policy takes the
                    // configured default.
                    if (element.getCellInsertPolicyAttr() != null) {
                        if (CellInsertPolicyAttr.INSERT_POLICY_COPY
                                .equals(element.getCellInsertPolicyAttr().getInsertPolicy())) {
                            Object value = element.getValue();
                            if (!(value instanceof DSColumn)
                                    && (!(value instanceof Formula) || ((Formula) value).isReserveOnWriteOrAnaly())) {
                                try {
                                    insertValue = BaseCoreUtils.cloneObject(value);
                                } catch (CloneNotSupportedException e) {
                                    // A failed clone is logged and the value stays null.
                                    FRContext.getLogger().error(e.getMessage(), e);
                                }
                            }
                        } else if (CellInsertPolicyAttr.INSERT_POLICY_DEFAULT
                                .equals(element.getCellInsertPolicyAttr().getInsertPolicy())) {
                            insertValue = element.getCellInsertPolicyAttr().getDefaultInsertValue();
                            // The default is cloned once per template cell, so all copies inserted
                            // for that cell share one clone; a default that is not FCloneable is
                            // used as the configured object itself.
                            if (insertValue instanceof FCloneable) {
                                try {
                                    insertValue = ((FCloneable) insertValue).clone();

                                    // A cloned default formula is evaluated at once, so
                                    // formulaCells below only collects values that are still a
                                    // Formula afterwards, such as copied formulas kept on write.
                                    if (insertValue instanceof Formula) {
                                        insertValue = ScriptUtils.executeNormalFormula(
                                                CellExpander.this.calculator, (Formula) insertValue);
                                    }
                                } catch (CloneNotSupportedException e) {
                                    // If cloning fails, the configured default object itself stays
                                    // as the insert value.
                                    FRContext.getLogger().error(e.getMessage(), e);
                                }
                            }
                        } else {
                            insertValue = null;
                        }
                    }

                    CellArea sourceArea = (CellArea) sourceAreas.get(i);
                    // Asks the item where copies of this cell go, given the cell's own areas and
                    // the combined bounds.
                    ColumnRow[] rows = item.expansionCells(
                            (CellArea) targetAreas.get(i), sourceArea, targetBounds, sourceBounds);
                    // Records only one position: the first target of the earliest cell in list
                    // order that has a FieldEditor widget and at least one target.
                    if (editorRow == null
                            && element.getWidget() instanceof FieldEditor && rows.length > 0) {
                        editorRow = rows[0];
                    }

                    // Copies are grouped by round: if cells A and B each get three targets, chains
                    // ends with three entries, each pairing [A, B] with that round's two inserted
                    // cells.
                    for (int j = 0; j < rows.length; ++j) {
                        List sourceCells;
                        List insertedCells;
                        if (chains.size() > j) {
                            List[] chain = (List[]) chains.get(j);
                            sourceCells = chain[0];
                            insertedCells = chain[1];
                        } else {
                            sourceCells = new ArrayList();
                            insertedCells = new ArrayList();
                            chains.add(new List[]{sourceCells, insertedCells});
                        }

                        ColumnRow target = rows[j];
                        // Created with no group; linkCellChain assigns one once every copy exists.
                        InsertCell inserted = new InsertCell(insertValue, (CellGroup) null);
                        CellExpander.this.cellCases.setCell(inserted, target.row, target.column);
                        sourceCells.add(cell);
                        insertedCells.add(inserted);
                        if (insertValue instanceof Formula) {
                            formulaCells.put(target, inserted);
                        }
                    }
                }
            }

            // Linking waits until every copy exists, because a copy's neighbour may be another
            // copy that is made later in the loop.
            for (int i = 0; i < chains.size(); ++i) {
                List[] chain = (List[]) chains.get(i);
                List sourceCells = chain[0];
                List insertedCells = chain[1];
                this.linkCellChain((ExpandableCell[]) sourceCells.toArray(
                        new ExpandableCell[sourceCells.size()]),
                        (ExpandableCell[]) insertedCells.toArray(
                                new ExpandableCell[sourceCells.size()]));
            }

            // inserted formulas are rewritten for the position they were copied to
            Iterator iterator = formulaCells.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ColumnRow position = (ColumnRow) entry.getKey();
                CellElement formulaCell = (CellElement) entry.getValue();
                Formula formula = (Formula) formulaCell.getValue();
                ResultFormula result = new ResultFormula(formula);
                // The formula text without its first character is handed, together with the target
                // position, to the calculator's exStatement, and the result becomes the transfer
                // content; the original Formula stays inside the ResultFormula.
                result.setTransferContent(CellExpander.this.calculator.exStatement(
                        position,
                        formula.getContent().substring(1)));
                formulaCell.setValue(result);
            }

            // Null when no inserted cell had a FieldEditor widget.
            return editorRow;
        }

        /**
         * Sets the calculator's current position first, so the range is resolved as seen from row;
         * that position stays set after the call.
         */
        public Object resolveColumnRowRange(ColumnRowRange range, ColumnRow row) {
            CellExpander.this.calculator.setCurrentColumnRow(row);
            return CellExpander.this.calculator.resolveVariable(range);
        }

        /**
         * For each pair, if neither the left nor the up neighbour of the source's group is in
         * sourceCells, the copy joins the source's own group. Otherwise it gets a new group in the
         * same beb, whose neighbours point to the matching copy when the neighbour was copied and
         * to the original neighbour when it was not. Example: in chain [A, B] where B's left
         * neighbour is A, A' joins A's group and B' gets a new group with leftNeighbor A'.
         */
        private void linkCellChain(ExpandableCell[] sourceCells, ExpandableCell[] insertedCells) {
            for (int i = 0; i < sourceCells.length; ++i) {

                ExpandableCell source = sourceCells[i];
                ExpandableCell inserted = insertedCells[i];
                // Neighbours are cast to ExpandableCell, so a group whose neighbour is another
                // kind of object throws ClassCastException here.
                ExpandableCell left = (ExpandableCell) source.getBoxElement2().leftNeighbor;
                ExpandableCell up = (ExpandableCell) source.getBoxElement2().upNeighbor;
                // indexOf compares with equals over the whole chain; -1 means the neighbour was
                // not copied in this round.
                int leftIndex = left == null ? -1 : Arrays.asList(sourceCells).indexOf(left);
                int upIndex = up == null ? -1 : Arrays.asList(sourceCells).indexOf(up);
                CellGroup group;
                if (leftIndex == -1 && upIndex == -1) {
                    group = source.getBoxElement2();
                } else {
                    group = CellExpander.this.cellFactory.newGroup((BlockContainer) null, (BlockContainer) null);
                    // The new group is added to the source group's beb and also records that beb
                    // as its own.
                    source.getBoxElement2().beb.addGroup(group);
                    group.beb = source.getBoxElement2().beb;

                    if (leftIndex == -1) {
                        group.leftNeighbor = left;
                    } else {
                        group.leftNeighbor = insertedCells[leftIndex];
                    }

                    if (upIndex == -1) {
                        group.upNeighbor = up;
                    } else {
                        group.upNeighbor = insertedCells[upIndex];
                    }
                }

                inserted.setBoxElement(group);
                group.addBox(inserted);
            }

        }

        /**
         * The requested position is first mapped through locateColumnRow. When that gives null
         * nothing happens, and an empty slot at the mapped position raises a FormException
         * carrying the localized not-exist text.
         */
        public void deleteData(ColumnRow row) throws FormException {
            ColumnRow cellRow = locateColumnRow(row);
            if (cellRow == null) {
                return;
            }

            int column = cellRow.column;
            int rowIndex = cellRow.row;
            ExpandableCell cell = CellExpander.this.cellCases.getCell(rowIndex, column);
            if (cell == null) {
                throw new FormException(cellRow + Inter.getLocText("Not_Exsit"));
            } else {
                this.setCellDeleted(cell, true);
            }
        }

        /**
         * Delegates to the grid's applyShrinkToFit, passing this case and all three flags false.
         */
        public void shrinkTOFit() {
            CellExpander.this.cellCases.applyShrinkToFit(this, false, false, false);
        }

        /**
         * Like deleteData, but uses the position as given; a null position is ignored.
         */
        public void simpleDeleteData(ColumnRow row) throws FormException {
            if (row == null) {
                return;
            }

            int column = row.column;
            int rowIndex = row.row;
            ExpandableCell cell = CellExpander.this.cellCases.getCell(rowIndex, column);
            if (cell == null) {
                throw new FormException(row + Inter.getLocText("Not_Exsit"));
            } else {
                this.setCellDeleted(cell, true);
            }
        }



        /**
         * There is no null check here, so a null position throws NullPointerException. A cell that
         * is not currently deleted is left untouched, so undeleting it twice changes nothing.
         */
        public void unDeleteData(ColumnRow row) throws FormException {
            int column = row.column;
            int rowIndex = row.row;
            ExpandableCell cell = CellExpander.this.cellCases.getCell(rowIndex, column);
            if (cell == null) {
                throw new FormException(row + Inter.getLocText("Not_Exsit"));
            } else {
                if (((WriteCellElement) cell).isDel()) {
                    this.setCellDeleted(cell, false);
                }

            }
        }

        /**
         * Flags the cell, then sets every row it spans: height zero on delete, or the template
         * case's height at the same row index on restore. Example: deleting a cell at row 4 with
         * row span 2 zeroes rows 4 and 5. The same flag is then applied, recursively, to every
         * cell that forEachExpansion yields for this one. The cell must be a WriteCellElement.
         */
        private void setCellDeleted(final ExpandableCell cell, final boolean fDelete) {

            ((WriteCellElement) cell).setDel(fDelete);

            for (int i = 0; i < cell.getRowSpan(); i++) {
                if (fDelete) {
                    setRowHeight(cell.getRow() + i, UNIT.ZERO);
                } else {
                    setRowHeight(cell.getRow() + i, templateCase.getRowHeight(cell.getRow() + i));
                }
            }

            forEachExpansion(cell, new CellVisitor() {
                public void visit(ExpandableCell m) {
                    setCellDeleted(m, fDelete);
                }
            });
        }

        public Map getRelationMap() {
            return attributeMap;
        }


        /**
         * Position of this expander among the reports that calculatorHolder knows about.
         */
        public int getCurrentSheetIndex() {
            return calculatorHolder.indexOfReport(CellExpander.this);
        }

        public int getReportIndexBySheetName(String sheetName) {
            return calculatorHolder.indexOfSheetName(sheetName);
        }

        /**
         * Returns the map inherited from BaseExpander directly.
         */
        public Map getCellMap() {
            return CellExpander.this.cellMap;
        }

        /**
         * Keeps the original value the first time the cell is recalculated.
         */
        public void dealWithValue4Recal(CellElement ce) {
            WriteCellElement wce = (WriteCellElement) ce;
            // INIT_NULL is compared by identity and marks an original value that was never saved,
            // so only the first recalculation stores it and later ones leave it alone.
            if (wce.getOriValue() == Constants.INIT_NULL)
                wce.setOriValue(wce.getValue());
        }


    }

    /**
     * Resolves $$son_range_indexlist for the current cell.
     */
    private final class CellNameSpace extends AbstractNameSpace {
        /**
         * Answers only $$son_range_indexlist, with indexes computed for the calculator's current
         * position. With no position, or when nothing can be computed, it returns an empty
         * ArrayList instead of null; every other name gives null.
         */
        public Object getVariable(Object name, Calculator calculator) {
            if ("$$son_range_indexlist".equals(name)) {//获取子单元格索引
                ColumnRow current = calculator.getCurrentColumnRow();
                IntList indexes = null;
                if (current != null) {
                    indexes = this.computeExpandRows(current);//计算扩展行
                }

                return indexes != null ? indexes : new ArrayList();
            } else {
                return null;
            }
        }

        /**
         * Returns null when no cell sits at the position, when the template has no expand
         * attribute, or when the direction and extendable pair is outside the two cases accepted
         * below.
         */
        private IntList computeExpandRows(ColumnRow row) {
            IntList marks = new IntList(CellExpander.this.cellCases.getRowCount());
            ExpandableCell cell = CellExpander.this.cellCases.getCell(row.getRow(), row.getColumn());
            if (cell == null) {
                return null;
            } else {
                CellExpandAttr expandAttr = cell.getBoxElement2().getTemplateElement().getCellExpandAttr();
                // Direction 2 gives nothing. Direction 0 takes the row path when extendable is 0
                // or 1, and direction 1 takes the column path when extendable is 0 or 2.
                if (expandAttr == null || expandAttr.getDirection() == 2) {
                    return null;
                } else {
                    IntList result = new IntList();
                    if (expandAttr.getDirection() == 0
                            && (expandAttr.getExtendable() == 0 || expandAttr.getExtendable() == 1)) {
                        // Marks the rows of the cell and of every cell reached from it, then
                        // clears the cell's own rows so only the others remain; the result list
                        // starts with -1.
                        this.markExpandRows(cell, marks, true);

                        for (int i = 0; i < cell.getRowSpan(); ++i) {
                            marks.set(cell.getRow() + i, 0);
                        }

                        result.add(-1);
                    } else {
                        if (expandAttr.getDirection() != 1
                                || expandAttr.getExtendable() != 0 && expandAttr.getExtendable() != 2) {
                            return null;
                        }

                        // Same on columns; here the result list starts with the grid's row count
                        // instead of -1.
                        this.markExpandRows(cell, marks, false);

                        for (int i = 0; i < cell.getColumnSpan(); ++i) {
                            marks.set(cell.getColumn() + i, 0);
                        }

                        result.add(CellExpander.this.cellCases.getRowCount());
                    }

                    // The 0/1 list is sorted before scanning, and each index whose sorted entry is
                    // 1 is added after the leading marker; e.g. [0, 1, 1, 0] sorts to [0, 0, 1, 1]
                    // and adds 2 and 3.
                    marks.sort();

                    for (int i = 0; i < marks.size(); ++i) {
                        if (marks.get(i) == 1) {
                            result.add(i);
                        }
                    }

                    return result;
                }
            }
        }

        /**
         * Sets entry 1 for every row (fVertical) or column the cell spans, first padding the list
         * with zeros up to that index, then does the same for each cell that forEachExpansion
         * yields. Example: a cell at row 3 with row span 2, on an empty list, gives [0, 0, 0, 1,
         * 1].
         */
        private void markExpandRows(final ExpandableCell cell, final IntList fRowIndexList, final boolean fVertical) {
            int i;
            if (fVertical) {
                for (i = 0; i < cell.getRowSpan(); ++i) {
                    while (fRowIndexList.size() <= cell.getRow() + i) {
                        fRowIndexList.add(0);
                    }

                    fRowIndexList.set(cell.getRow() + i, 1);
                }
            } else {
                for (i = 0; i < cell.getColumnSpan(); ++i) {
                    while (fRowIndexList.size() <= cell.getColumn() + i) {
                        fRowIndexList.add(0);
                    }

                    fRowIndexList.set(cell.getColumn() + i, 1);
                }
            }

            CellExpander.this.forEachExpansion(cell, new CellExpander.CellVisitor() {
                public void visit(CellExpander.ExpandableCell child) {
                    CellExpander.CellNameSpace.this.markExpandRows(child, fRowIndexList, fVertical);
                }
            });
        }

    }

    /**
     * Name space for references the formula parser has already typed, falling back to $A1 style
     * names.
     */
    private class RelateNameSpace extends AbstractNameSpace {
        RelateNameSpace() {
        }

        /**
         * Unwraps the answer of findCellsAt: null when it is empty, the cell itself when there is
         * one, and the array when there are several.
         */
        public Object getRelateCellElements(ColumnRow columnRow, Calculator calculator) {
            Object result = null;
            ExpandableCell[] cells = CellExpander.this.findCellsAt(columnRow);
            if (ArrayUtils.isEmpty(cells)) {
                return null;
            } else if (cells.length == 1) {
                return cells[0];
            } else {
                return cells;
            }
        }

        /**
         * Checks the reference type in a fixed order, and the first matching type decides the
         * lookup; AnDSColumn is tried only when that feature is supported. If the lookup gives
         * null, or no type matches, only String names get a second try as $A1 names, so a typed
         * reference that finds nothing yields null.
         */
        public Object getVariable(Object obj, Calculator calculator) {
            Object value = null;
            if ((obj instanceof ColumnRowRange)) {
                value = CellExpander.this.findRangeCells((ColumnRowRange) obj);
            } else if ((obj instanceof DatasetFunctionCall)) {
                if (CellExpander.this.cursor == null) {
                    CellExpander.this.cursor = new DataFunctionResolver();
                }
                value = CellExpander.this.cursor.resolveDatasetFunction((DatasetFunctionCall) obj);
            } else if ((obj instanceof CRAddress)) {
                value = CellExpander.this.addressValue((CRAddress) obj);
            } else if ((obj instanceof ColumnRow)) {
                value = CellExpander.this.findCellsAt((ColumnRow) obj);
            } else if ((FeatureSupport.isAnDSColumnSupported()) && (obj instanceof AnDSColumn)) {
                value = CellExpander.this.tableValue(((AnDSColumn) obj).getDsName(),
                        ((AnDSColumn) obj).getColumn());

            } else if (obj instanceof SheetIntervalLiteral) {
                SheetIntervalLiteral sheetIntervalLiteral = (SheetIntervalLiteral) obj;
                Atom atom = sheetIntervalLiteral.getSheetAtom();
                String rightSheetName = sheetIntervalLiteral.getSheetName();
                value = CellExpander.this.resolveSheetReference(CellExpander.this.calculatorHolder, atom, rightSheetName);
            } else if (obj instanceof BlockIntervalLiteral) {
                BlockIntervalLiteral blockIntervalLiteral = (BlockIntervalLiteral) obj;
                Atom rightAtom = blockIntervalLiteral.getBlockAtom();
                String rightBlockName = blockIntervalLiteral.getBlockName();
                value = CellExpander.this.resolveBlockReference(CellExpander.this.blockContainer, rightAtom, rightBlockName);
            }

            if (value != null) {
                return value;
            }

            String name = obj instanceof String ? (String) obj : null;
            return this.resolveVariableName(name, calculator);
        }

        /**
         * Example: "$C7" is looked up as C7 through cellValue; a null result, a name not matching
         * the pattern, or a null name all give null.
         */
        private Object resolveVariableName(String name, Calculator calculator) {
            if (name == null) {
                return null;
            } else {
                if (name.matches("\\$[\\w&&\\D]+\\d+")) {
                    Object value = CellExpander.this.cellValue(ColumnRow.valueOf(name.substring(1)), calculator);
                    if (value != null) {
                        return value;
                    }
                }

                return null;
            }
        }
    }

    /**
     * Placement strategy for fillRowCells: applyIndexes receives the combined target and source
     * bounds once, then expansionCells gives each cell's target positions.
     */
    private interface ExpandItem {
        void applyIndexes(CellArea targetBounds, CellArea sourceBounds);

        ColumnRow[] expansionCells(CellArea targetArea, CellArea sourceArea, CellArea targetBounds, CellArea sourceBounds);

        int expansionStart(CellArea targetArea, CellArea sourceArea, CellArea targetBounds, CellArea sourceBounds);

        int expansionEnd(CellArea targetArea, CellArea sourceArea, CellArea targetBounds, CellArea sourceBounds);
    }


}
