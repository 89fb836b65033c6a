/*
 * Builds the tree of groups and cells that expands template cell elements into result cells. A
 * BoxExpandBEB wraps one TemplateCellElement and holds its CellGroup instances. Each group is
 * linked to a left and an upper CellNode, and fills its ExpandedCell array lazily in resolveBoxes,
 * which picks a method on the owning CellExpander by the template value's type. A CellFactory
 * subclass and the matching CellGroup subclass pick the concrete classes for one of four variants
 * (page, grid, analysis, form), and every cell keeps its position, span and order in a
 * BoxAttributes. Resolution shares state through Calculator attributes stored under the static
 * keys: the processor, a cycle-detection set, a LinkedList stack and an index map. Two comparators
 * order Integer positions, one by stored values and one by formula results evaluated per row.
 */
package com.fr.report.core.expand;

import com.fr.base.ColumnRow;
import com.fr.base.FCloneable;
import com.fr.base.FRContext;
import com.fr.base.core.ComparatorUtils;
import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLableReader;
import com.fr.data.DataModel;
import com.fr.report.AbstractFormCellElement;
import com.fr.report.AbstractPageCellElement;
import com.fr.report.AnalyCellElement;
import com.fr.report.CellElement;
import com.fr.report.TemplateCellElement;
import com.fr.report.cellElement.CellExpandAttr;
import com.fr.report.cellElement.core.DSColumn;
import com.fr.report.cellElement.core.SubReport;
import com.fr.report.core.DeathCycleException;
import com.fr.report.script.Calculator;
import com.fr.report.script.Primitive;
import com.fr.report.script.SingleRowNameSpace;
import com.fr.report.script.core.parser.ConditionalOrExpression;
import com.fr.report.script.core.parser.UtilEvalError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CellExpander extends ExpanderBase {

    private int columnCount;

    private int rowCount;

    private int resultIndex;

    private BoxExpandBEB[][] bebMatrix;

    /**
     * Static, so one flag is shared by every CellExpander instance in the JVM.
     */
    private static boolean expandEnabled;

    private static final String KEY_SEPARATOR = "_$_";

    private CellFactory cellFactory;

    private ExpandSettings settings;

    private ExpandSupport support;

    private Map attributeMap = new HashMap();

    /**
     * Calculator attribute key for the CellExpander that resolveBoxes calls to expand a group's
     * template value into cells.
     */
    private static final Object PROCESSOR_KEY;

    /**
     * Calculator attribute key for a LinkedList that resolveBoxes appends a group to when it
     * starts resolving and removes the last entry from when it ends, so it works as a stack of
     * groups in progress.
     */
    private static final Object ATTRIBUTE_KEY;

    /**
     * Calculator attribute key for the Set of groups currently inside resolveBoxes; finding a
     * group already in it means the resolution re-entered itself, and a DeathCycleException is
     * thrown.
     */
    private static final Object CELL_KEY;

    /**
     * Calculator attribute key for a Map whose entry for a group is removed once that group's
     * cells are resolved.
     */
    private static final Object INDEX_MAP_KEY;

    private RowRangeProvider rowProvider = new RowRangeProvider();

    /**
     * Grid-variant cell that also carries an index array; the array is transient, so a
     * deserialized copy has null indexes.
     */
    private static final class IndexedGridCell extends AbstractGridCell implements IndexedCell {
        private static final long serialVersionUID = 1L;
        transient int[] indexes;

        IndexedGridCell(int[] indexes, Object value, CellGroup beBox) {
            super(value, beBox);
            this.indexes = indexes;
        }

        public int[] getIndexes() {
            return indexes;
        }

        public void setIndexes(int[] indexes) {
            this.indexes = indexes;
        }
    }

    private static final class IndexedAnalysisCell extends AnalysisBoxElement implements IndexedCell {

        private static final long serialVersionUID = 1L;
        transient int[] indexes;

        IndexedAnalysisCell(int[] indexes, Object value, CellGroup beBox) {
            super(value, beBox);
            this.indexes = indexes;
        }

        public int[] getIndexes() {
            return indexes;
        }

        public void setIndexes(int[] indexes) {
            this.indexes = indexes;
        }
    }

    private static final class IndexedFormCell extends FormBoxElement implements IndexedCell {
        private static final long serialVersionUID = 1L;
        transient int[] indexes;

        IndexedFormCell(int[] indexes, Object value, CellGroup beBox) {
            super(value, beBox);
            this.indexes = indexes;
        }

        public int[] getIndexes() {
            return indexes;
        }

        public void setIndexes(int[] indexes) {
            this.indexes = indexes;
        }
    }

    private static final class IndexedPageCell extends CellElementImpl implements IndexedCell {
        private static final long serialVersionUID = 1L;
        transient int[] indexes;

        IndexedPageCell(int[] indexes, Object value, CellGroup beBox) {
            super(value, beBox);
            this.indexes = indexes;
        }

        public int[] getIndexes() {
            return indexes;
        }

        public void setIndexes(int[] indexes) {
            this.indexes = indexes;
        }
    }

    /**
     * Adds an int index array to an expanded cell; the four implementations match the four
     * variants and are made by CellFactory.newIndexedCell or CellGroup.createIndexedCell.
     */
    private interface IndexedCell extends ExpandedCell {

        int[] getIndexes();

        void setIndexes(int[] indexes);
    }

    /**
     * Analysis-variant cell that stores its value directly and keeps position, span and order in a
     * BoxAttributes bound to its group; neighbour, location and cached-value queries go through
     * that group, so they need it to be non-null.
     */
    private static class AnalysisBoxElement extends AbstractBoxElement implements ExpandedCell, NeighbourElement {

        private static final long serialVersionUID = 1L;
        private List sonBoxList = null;
        private BoxAttributes attributes;

        private AnalysisBoxElement(Object value, CellGroup beBox) {
            this.value = value;
            attributes = new BoxAttributes(beBox);
        }

        public CellGroup getCellGroup() {
            return attributes.getResultBox();
        }

        public void setContext(CellGroup beBox) {
            attributes.setResultBox(beBox);
        }

        public ChartCell getBoxElement() {
            return attributes.getResultBox();
        }

        public CellNode getLeftNeighbor() {
            return attributes.getLeftNeighbor();
        }

        public CellNode getChildRegion() {
            return attributes.getChildRegion();
        }

        public ColumnRow getColumnRow() {
            return attributes.getColumnRow();
        }

        /**
         * Returns an array holding only this cell, so a single cell answers CellNode.getCells the
         * way a group does.
         */
        public ExpandedCell[] getCells() {
            return new ExpandedCell[]{this};
        }

        public int getColumn() {
            return attributes.getColumn();
        }

        public void setColumn(int i) {
            attributes.setColumn(i);
        }

        public int getColumnSpan() {
            return attributes.getColumnSpan();
        }

        public void setColumnSpan(int i) {
            attributes.setColumnSpan(i);
        }

        public int getRow() {
            return attributes.getRow();
        }

        public void setRow(int i) {
            attributes.setRow(i);
        }

        public int getRowSpan() {
            return attributes.getRowSpan();
        }

        public void setRowSpan(int i) {
            attributes.setRowSpan(i);
        }

        /**
         * The expand index is stored as the attributes' resultType and read back by getOrder;
         * resolveBoxes and addBox set it to the cell's 1-based position in its group.
         */
        public void setExpandIndex(int i) {
            attributes.setResultType(i);
        }

        public int getOrder() {
            return attributes.getResultType();
        }

        public Object getCachedValue() {
            return attributes.getTemplateValue();
        }

        /**
         * A list never created counts as zero child cells.
         */
        public int getSonBoxCESize() {
            return (sonBoxList == null) ? 0 : sonBoxList.size();
        }

        public AnalyCellElement getSonBoxCE(int index) {
            return (AnalyCellElement) sonBoxList.get(index);
        }

        /**
         * The list is created on the first add, with an initial capacity of 4.
         */
        protected void addSonBoxCE(AbstractBoxElement sonBoxCE) {
            if (sonBoxList == null) {
                sonBoxList = new ArrayList(4);
            }
            sonBoxList.add(sonBoxCE);
        }

        /**
         * Casts the group's left neighbour, so a neighbour that is not a NeighbourElement gives a
         * ClassCastException.
         */
        public NeighbourElement getLeftNE() {
            return (NeighbourElement) getLeftNeighbor();
        }

        /**
         * Returns the group's upNeighbor, which CellGroup exposes through getChildRegion.
         */
        public NeighbourElement getUpNE() {
            return (NeighbourElement) getChildRegion();
        }

        /**
         * Analysis and form cells report true here, while the page cell CellElementImpl reports
         * false.
         */
        public boolean isExpanded() {
            return true;
        }

        public boolean isMerged() {
            return false;
        }

        public String toString() {
            return new StringBuffer().append("CE:").append(getColumnRow()).append("<").append(hashCode()).append(">").toString();
        }

        /**
         * Copies the attributes so setting row, column or span on the clone leaves the original
         * alone; the group reference inside is still shared, because BoxAttributes.clone is
         * shallow.
         */
        public Object clone() throws CloneNotSupportedException {
            AnalysisBoxElement result = (AnalysisBoxElement) super.clone();
            if (this.attributes != null) {
                result.attributes = (BoxAttributes) this.attributes.clone();
            }
            return result;
        }
    }

    /**
     * Form-variant cell with the same attribute delegation as the analysis cell but without child
     * cells or the NeighbourElement methods.
     */
    private static class FormBoxElement extends AbstractFormCellElement implements ExpandedCell {
        private static final long serialVersionUID = 1L;
        private BoxAttributes attributes;

        FormBoxElement(Object value, CellGroup beBox) {
            this.value = value;
            attributes = new BoxAttributes(beBox);
        }

        public CellGroup getCellGroup() {
            return attributes.getResultBox();
        }

        public void setContext(CellGroup beBox) {
            attributes.setResultBox(beBox);
        }

        public CellNode getLeftNeighbor() {
            return attributes.getLeftNeighbor();
        }

        public CellNode getChildRegion() {
            return attributes.getChildRegion();
        }

        public ColumnRow getColumnRow() {
            return attributes.getColumnRow();
        }

        public ExpandedCell[] getCells() {
            return new ExpandedCell[]{this};
        }

        public int getColumn() {
            return attributes.getColumn();
        }

        public void setColumn(int i) {
            attributes.setColumn(i);
        }

        public int getColumnSpan() {
            return attributes.getColumnSpan();
        }

        public void setColumnSpan(int i) {
            attributes.setColumnSpan(i);
        }

        public int getRow() {
            return attributes.getRow();
        }

        public void setRow(int i) {
            attributes.setRow(i);
        }

        public int getRowSpan() {
            return attributes.getRowSpan();
        }

        public void setRowSpan(int i) {
            attributes.setRowSpan(i);
        }

        public void setExpandIndex(int i) {
            attributes.setResultType(i);
        }

        public int getOrder() {
            return attributes.getResultType();
        }

        public Object getCachedValue() {
            return attributes.getTemplateValue();
        }

        public boolean isExpanded() {
            return true;
        }

        public boolean isMerged() {
            return false;
        }

        public String toString() {
            return new StringBuffer().append("CE:").append(getColumnRow()).append("<").append(hashCode()).append(">").toString();
        }

        public Object clone() throws CloneNotSupportedException {
            FormBoxElement result = (FormBoxElement) super.clone();
            if (this.attributes != null) {
                result.attributes = (BoxAttributes) this.attributes.clone();
            }
            return result;
        }
    }

    /**
     * Page-variant cell, and the only cell class here whose isExpanded returns false.
     */
    private static class CellElementImpl extends AbstractPageCellElement implements ExpandedCell {
        private static final long serialVersionUID = 1L;
        private BoxAttributes attributes;

        CellElementImpl(Object value, CellGroup beBox) {
            this.value = value;
            attributes = new BoxAttributes(beBox);
        }

        public CellGroup getCellGroup() {
            return attributes.getResultBox();
        }

        public void setContext(CellGroup beBox) {
            attributes.setResultBox(beBox);
        }

        public CellNode getLeftNeighbor() {
            return attributes.getLeftNeighbor();
        }

        public CellNode getChildRegion() {
            return attributes.getChildRegion();
        }

        public ColumnRow getColumnRow() {
            return attributes.getColumnRow();
        }

        public ExpandedCell[] getCells() {
            return new ExpandedCell[]{this};
        }

        public int getColumn() {
            return attributes.getColumn();
        }

        public void setColumn(int i) {
            attributes.setColumn(i);
        }

        public int getColumnSpan() {
            return attributes.getColumnSpan();
        }

        public void setColumnSpan(int i) {
            attributes.setColumnSpan(i);
        }

        public int getRow() {
            return attributes.getRow();
        }

        public void setRow(int i) {
            attributes.setRow(i);
        }

        public int getRowSpan() {
            return attributes.getRowSpan();
        }

        public void setRowSpan(int i) {
            attributes.setRowSpan(i);
        }

        public void setExpandIndex(int i) {
            attributes.setResultType(i);
        }

        public int getOrder() {
            return attributes.getResultType();
        }

        public Object getCachedValue() {
            return attributes.getTemplateValue();
        }

        public boolean isExpanded() {
            return false;
        }

        public boolean isMerged() {
            return false;
        }

        /**
         * With no group, getColumnRow would dereference null, so the raw column and row from the
         * attributes are printed instead.
         */
        public String toString() {
            if (getCellGroup() == null) {
                return new StringBuffer().append("CE:").append(getColumn()).append(",").append(getRow()).append("<").append(hashCode()).append(">").toString();
            }
            return new StringBuffer().append("CE:").append(getColumnRow()).append("<").append(hashCode()).append(">").toString();
        }

        public Object clone() throws CloneNotSupportedException {
            CellElementImpl result = (CellElementImpl) super.clone();
            if (this.attributes != null) {
                result.attributes = (BoxAttributes) this.attributes.clone();
            }
            return result;
        }
    }

    /**
     * Position, span, expand order and owning group of one expanded cell; column and row stay -1
     * until placed, and both spans start at 1.
     */
    private static class BoxAttributes implements FCloneable {
        private static final long serialVersionUID = 1L;
        protected int column = -1;
        protected int row = -1;
        protected int columnSpan = 1;
        protected int rowSpan = 1;
        /**
         * Transient, so a serialized copy loses its group and every method that delegates to it
         * then needs the group set again through setResultBox.
         */
        transient CellGroup resultBox;
        int resultType;

        BoxAttributes(CellGroup beBox) {
            resultBox = beBox;
        }

        public CellGroup getResultBox() {
            return resultBox;
        }

        public void setResultBox(CellGroup resultBox) {
            this.resultBox = resultBox;
        }

        /**
         * The next three getters delegate to the group and need a non-null resultBox.
         */
        public CellNode getLeftNeighbor() {
            return resultBox.getLeftNeighbor();
        }

        public CellNode getChildRegion() {
            return resultBox.getChildRegion();
        }

        public ColumnRow getColumnRow() {
            return resultBox.getColumnRow();
        }

        public int getColumn() {
            return column;
        }

        public void setColumn(int column) {
            this.column = column;
        }

        public int getColumnSpan() {
            return columnSpan;
        }

        public void setColumnSpan(int columnSpan) {
            this.columnSpan = columnSpan;
        }

        public int getRow() {
            return row;
        }

        public void setRow(int row) {
            this.row = row;
        }

        public int getRowSpan() {
            return rowSpan;
        }

        public void setRowSpan(int rowSpan) {
            this.rowSpan = rowSpan;
        }

        public void setResultType(int resultType) {
            this.resultType = resultType;
        }

        public int getResultType() {
            return resultType;
        }

        /**
         * Reads the value through group, BoxExpandBEB and template element, so it returns the
         * template's value, not the value stored in the cell.
         */
        public Object getTemplateValue() {
            return resultBox.getTemplateElement().getValue();
        }

        /**
         * Object.clone copies fields, so the clone keeps the same resultBox reference and copies
         * of the int fields.
         */
        public Object clone() throws CloneNotSupportedException {
            BoxAttributes result = (BoxAttributes) super.clone();
            return result;
        }
    }

    /**
     * Common view of expanded cells: a CellElement that is also a CellNode, with an order, an
     * owning group and the template's cached value.
     */
    private interface ExpandedCell extends CellElement, CellNode {

        void setExpandIndex(int index);

        int getOrder();

        CellGroup getCellGroup();

        void setContext(CellGroup beBox);

        Object getCachedValue();

        boolean isExpanded();

        boolean isMerged();
    }

    /**
     * Grid variant: GridCellGroup groups, AbstractGridCell cells and IndexedGridCell indexed
     * cells.
     */
    private static class FirstModeBoxFactory extends CellFactory {
        private FirstModeBoxFactory() {
        }

        public CellGroup newGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            return new GridCellGroup(leftNeighbor, upNeighbor);
        }

        public ExpandedCell newCell(Object value, CellGroup beBox) {
            return new AbstractGridCell(value, beBox);
        }

        public IndexedCell newIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedGridCell(indexes, value, beBox);
        }
    }

    /**
     * Analysis variant: AnalysisResultBox groups, AnalysisBoxElement cells and IndexedAnalysisCell
     * indexed cells.
     */
    private static class ThirdModeBoxFactory extends CellFactory {
        private ThirdModeBoxFactory() {
        }

        public CellGroup newGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            return new AnalysisResultBox(leftNeighbor, upNeighbor);
        }

        public ExpandedCell newCell(Object value, CellGroup beBox) {
            return new AnalysisBoxElement(value, beBox);
        }

        public IndexedCell newIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedAnalysisCell(indexes, value, beBox);
        }
    }

    /**
     * Form variant: FormCellGroup groups, FormBoxElement cells and IndexedFormCell indexed cells.
     */
    private static class FormCellFactory extends CellFactory {
        private FormCellFactory() {
        }

        public CellGroup newGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            return new FormCellGroup(leftNeighbor, upNeighbor);
        }

        public ExpandedCell newCell(Object value, CellGroup beBox) {
            return new FormBoxElement(value, beBox);
        }

        public IndexedCell newIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedFormCell(indexes, value, beBox);
        }
    }

    /**
     * Page variant and base class; each subclass overrides all three methods, so one factory
     * object makes groups and cells of one consistent variant.
     */
    private static class CellFactory {
        public CellGroup newGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            return new CellGroup(leftNeighbor, upNeighbor);
        }

        public ExpandedCell newCell(Object value, CellGroup beBox) {
            return new CellElementImpl(value, beBox);
        }

        public IndexedCell newIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedPageCell(indexes, value, beBox);
        }
    }

    /**
     * One expansion instance of a template cell: boxes holds its resolved cells, children holds
     * dependent groups, and beb is the back reference that BoxExpandBEB sets when the group is
     * added to it.
     */
    private static class CellGroup extends ChartCell implements CellNode {
        CellNode leftNeighbor;
        CellNode upNeighbor;
        BoxExpandBEB beb;
        String formulaKey;
        DataModel dataModel;
        ExpandedCell[] boxes;
        CellGroup[] children;

        CellGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            this.leftNeighbor = leftNeighbor;
            this.upNeighbor = upNeighbor;
        }

        public CellNode getLeftNeighbor() {
            return leftNeighbor;
        }

        /**
         * Returns the upper neighbour passed to the constructor.
         */
        public CellNode getChildRegion() {
            return upNeighbor;
        }

        /**
         * Location comes from the template element, so all groups under one BoxExpandBEB report
         * the same ColumnRow; beb must be set first.
         */
        public ColumnRow getColumnRow() {
            return beb.getLocation();
        }

        public ExpandedCell[] getCells() {
            return boxes;
        }

        /**
         * Splices newBox in place of the first child identical to oldBox; e.g. children [A,B,C]
         * with B replaced by [X,Y] becomes [A,X,Y,C] of length 3+2-1=4, and an empty newBox
         * removes B. Needs children to be non-null.
         */
        private void replaceChild(CellGroup oldBox, CellGroup[] newBox) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] == oldBox) {
                    if (newBox.length == 1) {
                        children[i] = newBox[0];
                    } else {
                        CellGroup[] temp = children;
                        children = new CellGroup[temp.length + newBox.length - 1];
                        System.arraycopy(temp, 0, children, 0, i);
                        System.arraycopy(newBox, 0, children, i, newBox.length);
                        System.arraycopy(temp, i + 1, children, i + newBox.length, temp.length - i - 1);
                    }
                    break;
                }
            }
        }

        /**
         * Makes length copies of each child subtree: slot 0 reuses the child itself and slots 1 to
         * length-1 are clones; cacheMap maps each child to its array, and map gathers every copy
         * per template element.
         */
        private void expandChildren(Map cacheMap, int length, Map map) {
            if (this.children == null) {
                return;
            }
            for (int i = 0; i < this.children.length; i++) {
                // A child already in cacheMap was copied earlier, for example when reached again,
                // so it is not copied twice.
                if (!cacheMap.containsKey(this.children[i])) {
                    CellGroup[] newBoxes = new CellGroup[length];
                    if (length > 0) {
                        newBoxes[0] = this.children[i];
                    }
                    for (int k = 1; k < length; k++) {
                        try {
                            // A cloned group gets a fresh children array of the same size with
                            // null slots, so the recursion below only walks the original child's
                            // children.
                            newBoxes[k] = (CellGroup) children[i].clone();
                        } catch (CloneNotSupportedException e) {
                            // On a clone failure the error is logged and the original child fills
                            // the slot, so the array can hold the same group more than once.
                            FRContext.getLogger().error(e.getMessage(), e);
                            newBoxes[k] = this.children[i];
                        }
                    }

                    cacheMap.put(children[i], newBoxes);
                    TemplateCellElement element = this.children[i].getTemplateElement();
                    // Copies are appended to the list for their template element, so groups from
                    // several parents end up in one list for that element.
                    List temp = (List) map.get(element);
                    if (temp == null) {
                        temp = new ArrayList();
                        map.put(element, temp);
                    }
                    temp.addAll(Arrays.asList(newBoxes));

                    // 接着递归算.
                    this.children[i].expandChildren(cacheMap, length, map);
                }
            }
        }

        /**
         * Finds this group by identity among its BoxExpandBEB's groups; returns -1 if it is not
         * there.
         */
        private int indexInParent() {
            int length = this.beb.resultBoxes.length;
            for (int i = 0; i < length; i++) {
                if (this.beb.resultBoxes[i] == this) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Computes boxes once and caches them; later calls return the same array. Needs the four
         * Calculator attributes to be set up before the first call.
         */
        protected ExpandedCell[] resolveBoxes(Calculator calculator) {
            if (boxes == null) {

                // The set holds groups whose resolution is in progress; meeting this group again
                // means its expansion depends on itself.
                Set set = (Set) calculator.getAttribute(CELL_KEY);
                if (set.contains(this)) {
                    throw new DeathCycleException("Death cycle exists at calculating " + getTemplateElement());
                }
                set.add(this);
                LinkedList counter = (LinkedList) calculator.getAttribute(ATTRIBUTE_KEY);
                counter.add(this);
                Map idxMap = (Map) calculator.getAttribute(INDEX_MAP_KEY);

                Object value = getTemplateElement().getValue();

                CellExpander processor = (CellExpander) calculator.getAttribute(PROCESSOR_KEY);

                // A DSColumn value is expanded as a data column, a SubReport value as a
                // sub-report, and any other value goes to createCells.
                if (value instanceof DSColumn) {
                    boxes = processor.expandColumn(this, (DSColumn) value);
                } else if (value instanceof SubReport) {
                    boxes = processor.expandSubReport(this, (SubReport) value);
                } else {
                    boxes = processor.createCells(this, value);
                }

                // With a multiple number m other than -1, NULL indexed cells are added until the
                // count is a multiple of m; e.g. 5 cells with m=3 gives 5%3=2, one cell is added,
                // 6 in all, while 6 cells give remainder 0 and the loop breaks at once.
                int m = getTemplateElement().getCellExpandAttr().getMultipleNumber();
                if (m != -1) {
                    List ce = new ArrayList(boxes.length);
                    for (int i = 0; i < boxes.length; i++) {
                        ce.add(boxes[i]);
                    }
                    for (int i = boxes.length % m; i < m; i++) {
                        if (i <= 0) {
                            break;
                        }
                        ce.add(createIndexedCell(new int[0], Primitive.NULL, this));
                    }
                    boxes = (ExpandedCell[]) ce.toArray(new ExpandedCell[ce.size()]);
                }

                // Expand indexes are 1-based positions in the final array, padding included.
                for (int i = 0; i < boxes.length; i++) {
                    boxes[i].setExpandIndex(i + 1);
                }
                // Undoes the bookkeeping from the start of the method so that a later, separate
                // resolution of this group is not taken as a cycle.
                set.remove(this);
                counter.removeLast();
                idxMap.remove(this);
            }

            return boxes;
        }

        /**
         * Page-variant default; each subclass overrides it to return the indexed cell of its own
         * variant.
         */
        protected IndexedCell createIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedPageCell(indexes, value, beBox);
        }

        /**
         * Appends one cell and gives it the new count as its index; e.g. with 2 cells the array
         * grows to 3, the cell goes in the last slot and gets index 3. Null is ignored.
         */
        protected void addBox(ExpandedCell cellElement) {
            if (cellElement == null) {
                return;
            }
            if (boxes == null) {
                boxes = new ExpandedCell[]{cellElement};
            } else {
                ExpandedCell[] temp = boxes;
                boxes = new ExpandedCell[boxes.length + 1];
                System.arraycopy(temp, 0, boxes, 0, temp.length);
                boxes[this.boxes.length - 1] = cellElement;
            }
            cellElement.setExpandIndex(this.boxes.length);
        }

        protected TemplateCellElement getTemplateElement() {
            return beb.element;
        }

        /**
         * The children array is new and empty, so a clone shares no child slots with the original;
         * other fields are copied by the superclass clone.
         */
        public Object clone() throws CloneNotSupportedException {
            CellGroup result = (CellGroup) super.clone();
            if (children != null) {
                result.children = new CellGroup[children.length];
            }
            return result;
        }

        public String toString() {
            return new StringBuffer().append("BE:").append(beb.getLocation()).append("<").append(hashCode()).append(">").toString();
        }

        public AnalysisBox getBEB() {
            return beb;
        }

        /**
         * The base group has no analysis index or neighbour API; only AnalysisResultBox overrides
         * these four methods.
         */
        protected int getBEIndex() {
            throw new UnsupportedOperationException();
        }

        public NeighbourElement getLeftNE() {
            throw new UnsupportedOperationException();
        }

        public Iterator getResultBoxIterator() {
            throw new UnsupportedOperationException();
        }

        public int getResultBoxSize() {
            throw new UnsupportedOperationException();
        }

        public NeighbourElement getUpNE() {
            throw new UnsupportedOperationException();
        }
    }

    private static class GridCellGroup extends CellGroup {

        GridCellGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            super(leftNeighbor, upNeighbor);
        }

        protected IndexedCell createIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedGridCell(indexes, value, beBox);
        }
    }

    /**
     * Analysis-variant group that exposes its BoxExpandBEB's analysis and sort types, its
     * neighbours as NeighbourElements and its cells as result boxes.
     */
    private static class AnalysisResultBox extends CellGroup {

        public int getAnalysisType() {
            return getBEB().getAnalysisType();
        }

        public int getSortType() {
            return getBEB().getSortType();
        }

        AnalysisResultBox(CellNode leftNeighbor, CellNode upNeighbor) {
            super(leftNeighbor, upNeighbor);
        }

        /**
         * Reading does nothing; the neighbour tags that writeXML writes are not read back here.
         */
        public void readXML(XMLableReader reader) {
        }

        /**
         * Writes an LN tag with the left neighbour's column and row and a UN tag for the upper
         * neighbour, each only if that neighbour is non-null; both must be AnalyCellElement
         * instances.
         */
        public void writeXML(XMLPrintWriter writer) {
            AnalyCellElement ce = (AnalyCellElement) getLeftNE();
            if (ce != null) {
                writer.startTAG("LN")
                        .attr("col", ce.getColumn())
                        .attr("row", ce.getRow()).end();
            }
            ce = (AnalyCellElement) getUpNE();
            if (ce != null) {
                writer.startTAG("UN")
                        .attr("col", ce.getColumn())
                        .attr("row", ce.getRow()).end();
            }
        }

        /**
         * Starts at -1 and is returned by getBEIndex; nothing in this class assigns it.
         */
        protected int beIndex = -1;

        //没有进行解析.
        public Iterator getResultBoxIterator() {
            // Iterates the cells as they stand, without resolving them, and gives an empty
            // iterator while boxes is still null.
            ExpandedCell[] ces = getCells();
            return Arrays.asList((ces != null) ? ces : new Object[0]).iterator();
        }

        /**
         * Zero until the cells have been resolved or added.
         */
        public int getResultBoxSize() {
            ExpandedCell[] ces = getCells();
            return (ces != null) ? ces.length : 0;
        }

        public Object clone() throws CloneNotSupportedException {
            AnalysisResultBox ret = (AnalysisResultBox) super.clone();
            return ret;
        }

        protected IndexedCell createIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedAnalysisCell(indexes, value, beBox);
        }

        public NeighbourElement getLeftNE() {
            return (NeighbourElement) getLeftNeighbor();
        }

        public NeighbourElement getUpNE() {
            return (NeighbourElement) getChildRegion();
        }

        protected int getBEIndex() {
            return this.beIndex;
        }
    }

    private static class FormCellGroup extends CellGroup {

        FormCellGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            super(leftNeighbor, upNeighbor);
        }

        protected IndexedCell createIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedFormCell(indexes, value, beBox);
        }
    }

    /**
     * Node in the neighbour tree: groups and single cells both answer left neighbour, upper node,
     * location and cells.
     */
    public interface CellNode {

        public CellNode getLeftNeighbor();

        public CellNode getChildRegion();

        public ColumnRow getColumnRow();

        public ExpandedCell[] getCells();
    }

    /**
     * Per-template-cell holder of all CellGroup instances made for one TemplateCellElement, which
     * also serves as the AnalysisBox those groups return from getBEB.
     */
    private static class BoxExpandBEB extends AnalysisBox {
        CellGroup[] resultBoxes;
        TemplateCellElement element;

        /**
         * Sets each group's back reference before storing the array, so the array must be non-null
         * and the caller's array is kept as is, not copied.
         */
        BoxExpandBEB(CellGroup[] resultBoxes, TemplateCellElement beb) {
            for (int i = 0; i < resultBoxes.length; i++) {
                resultBoxes[i].beb = this;
            }

            setBoxArray(resultBoxes);
            element = beb;
        }

        /**
         * Grows the group array by one, puts the new group last and sets its back reference; null
         * is ignored and a missing array is created with one slot.
         */
        private void appendBox(CellGroup resultBoxE) {
            if (resultBoxE == null) {
                return;
            }
            if (resultBoxes == null) {
                resultBoxes = new CellGroup[1];
            } else {
                CellGroup[] temp = resultBoxes;
                resultBoxes = new CellGroup[resultBoxes.length + 1];
                System.arraycopy(temp, 0, resultBoxes, 0, temp.length);
            }
            resultBoxes[resultBoxes.length - 1] = resultBoxE;
            resultBoxE.beb = this;
        }

        private ColumnRow getLocation() {
            return ColumnRow.valueOf(element.getColumn(),
                    element.getRow());
        }

        private CellGroup[] getBoxArray() {
            return resultBoxes;
        }

        private void setBoxArray(CellGroup[] resultBoxes) {
            this.resultBoxes = resultBoxes;
        }

        public String toString() {
            return new StringBuffer().append("BEB[").append(getLocation()).append(":").append((resultBoxes == null) ? 0 : resultBoxes.length).append("]").toString();
        }

        public ChartCell[] getSonBoxElement() {
            return resultBoxes;
        }

        public int getColumnIndex() {
            return element.getColumn();
        }

        public int getRowIndex() {
            return element.getRow();
        }

        /**
         * Returns the template's expand direction, or 2 when the template element has no expand
         * attributes.
         */
        protected int getExpandDirection() {
            CellExpandAttr attr = element.getCellExpandAttr();
            if (attr == null) {
                return 2;
            }
            return attr.getDirection();
        }
    }

    /**
     * Orders Integer positions by the values stored at those positions, negated when ascending is
     * false; e.g. values {"b","a"} sort positions [0,1] ascending to [1,0].
     */
    private static final class ReverseObjectComparator implements Comparator {
        private Object[] values;
        private boolean ascending;

        ReverseObjectComparator(Object[] values, boolean ascending) {
            this.values = values;
            this.ascending = ascending;
        }

        public int compare(Object a, Object b) {
            int aa = ((Integer) a).intValue();
            int bb = ((Integer) b).intValue();
            int c = ComparatorUtils.compare(values[aa], values[bb]);
            return ascending ? c : -c;
        }
    }

    /**
     * Orders Integer positions into rowIndexes by several formula keys in turn, each with its own
     * ascending flag, evaluating each formula at most once per position and key.
     */
    private final static class FormulaRowComparator implements Comparator {
        private ConditionalOrExpression[] expressions;
        private boolean[] ascending;
        private int[] rowIndexes;
        private Calculator calculator;
        private SingleRowNameSpace nameSpace;
        private Object[][] cache;

        FormulaRowComparator(ConditionalOrExpression[] expressions, boolean[] ascending,
                             int[] rowIndexes, Calculator calculator, SingleRowNameSpace nameSpace) {
            this.expressions = expressions;
            this.ascending = ascending;
            this.rowIndexes = rowIndexes;
            this.calculator = calculator;
            this.nameSpace = nameSpace;

            // One slot per expression and per position, so positions passed to compare must lie in
            // 0 to rowIndexes.length-1, not be raw row numbers.
            this.cache = new Object[expressions.length][rowIndexes.length];
        }

        /**
         * The first key that differs decides and only that key's direction is applied; positions
         * equal on every key compare as 0.
         */
        public int compare(Object a, Object b) {
            int aa = ((Integer) a).intValue();
            int bb = ((Integer) b).intValue();

            int result = 0;
            for (int i = 0; i < cache.length; i++) {
                result = ComparatorUtils.compare(evaluateAt(i, aa), evaluateAt(i, bb));
                if (result != 0) {
                    result = ascending[i] ? result : -result;
                    break;
                }
            }

            return result;
        }

        /**
         * Points the shared name space at the data row for this position, then evaluates the
         * formula; the name space keeps that row afterwards, and a null result leaves the slot
         * empty, so it is evaluated again on the next call.
         */
        private Object evaluateAt(int loc, int row) {
            Object result = cache[loc][row];
            if (result == null) {
                int r = rowIndexes[row];

                nameSpace.setRowIndex(r);

                try {
                    result = calculator.evalWithCellUnwrapped(expressions[loc]);
                } catch (UtilEvalError e) {
                    String expression = "error happens at calculate formula" + "\nformula expression is "
                            + expressions[loc] + "\nerror message is " + e.getMessage();
                    FRContext.getLogger().error(expression, e);
                    result = Primitive.NULL;
                }

                cache[loc][row] = result;
            }

            return result;
        }
    }

}
