/*
 * Expands report cells into a row-by-column grid of expanded cells, evaluates header and footer
 * formulas, and repaginates a page block into repeated sections. The inner grid keeps two index
 * arrays: each entry maps an expanded row or column back to its original index. The outer counters
 * rowCount, columnCount, currentRow and cellCount are read when original indexes given in
 * WorkSheetAttr are resolved to expanded positions. Header and footer formulas use either the
 * expander's shared calculator or a fresh one bound to parameterMap. paginateBlock reads a block's
 * cells, writes repositioned copies into a new cell case, and installs that case on the same
 * block.
 */
package com.fr.report.core.expand;
import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.core.list.IntList;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.report.Cell;
import com.fr.report.CellCase;
import com.fr.report.CellElement;
import com.fr.report.DefaultCellCase;
import com.fr.report.DefaultPageCellElement;
import com.fr.report.PageBlock;
import com.fr.report.Report;
import com.fr.report.ReportHF;
import com.fr.report.ResultCellElement;
import com.fr.report.WorkSheetAttr;
import com.fr.report.core.DynamicUnitList;
import com.fr.report.core.ReportHelper;
import com.fr.report.core.headerfooter.FormulaHFElement;
import com.fr.report.core.headerfooter.HFElement;
import com.fr.report.core.headerfooter.ImageHFElement;
import com.fr.report.script.Calculator;
import com.fr.report.script.ParameterMapNameSpace;
import com.fr.report.script.core.parser.UtilEvalError;

import java.awt.Image;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Final expander whose state is these four counters plus whatever AbstractExpander supplies, such
 * as parameterMap and calculator.
 */
public final class ReportExpander extends AbstractExpander {
    /**
     * Passed to mapIndex as the row threshold: original row indexes at or above it are resolved
     * past the end of rowIndexes.
     */
    private int rowCount;
    /**
     * Column counterpart of rowCount, passed to mapIndex when resolving column indexes against
     * columnIndexes.
     */
    private int columnCount;
    /**
     * Passed to mapIndex as the supposed total row length; it bounds how many rows past the
     * threshold are searched. It is separate from the currentRow field that CellIterator reads
     * through its base class.
     */
    private int currentRow;
    /**
     * Column counterpart of currentRow: the supposed total column length used in
     * resolveColumnIndex.
     */
    private int cellCount;
    private static final Object CELL_KEY = new Object();

    /**
     * Cell case backed by a dense matrix indexed cells[row][column]. A cell can sit in several
     * slots. Each iterator reports a slot only when the cell's own row and column equal that slot,
     * so a spanning cell is returned once, at its top-left slot.
     */
    private final class CellGrid implements CellCase {
        /**
         * One entry per expanded row, holding the original row index it came from. Its length is
         * the row count, and resolveRowIndex searches it.
         */
        int[] rowIndexes;
        /**
         * One entry per expanded column, holding the original column index. Its length is the
         * column count, and resolveColumnIndex searches it.
         */
        int[] columnIndexes;
        /**
         * Matrix of expanded cells by row, then column. Empty slots are null.
         */
        ExpandedCell[][] cells;

        /**
         * Only ExpandedCell instances are accepted; any other Cell type throws. A null cell is
         * ignored without error.
         */
        public void add(Cell cell, boolean removeOverlapped) {
            if (cell != null) {
                if (!(cell instanceof ExpandedCell)) {
                    throw new UnsupportedOperationException();
                } else {
                    ExpandedCell expandedCell = (ExpandedCell) cell;
                    int row = expandedCell.getRow();
                    int rowSpan = expandedCell.getRowSpan();
                    int column = expandedCell.getColumn();
                    int columnSpan = expandedCell.getColumnSpan();
                    // A negative anchor or a zero or negative span is dropped without error, so
                    // nothing is written outside the matrix bounds for such cells.
                    if (row >= 0 && rowSpan > 0 && column >= 0 && columnSpan > 0) {
                        // When requested, every slot the new cell will cover is emptied first. Any
                        // cell that overlaps even one of those slots is then unlinked from all of
                        // its own slots.
                        if (removeOverlapped) {
                            for (int i = 0; i < rowSpan; ++i) {
                                for (int j = 0; j < columnSpan; ++j) {
                                    this.removeCell(column + j, row + i);
                                }
                            }
                        }

                        fillSpan(expandedCell);
                    }
                }
            }
        }

        /**
         * Returns the cell found at the given position and removes it from every slot it covers,
         * or returns null when that position is empty.
         */
        public Cell removeCell(int column, int row) {
            ExpandedCell cell = getCell(row, column);
            if (cell == null) {
                return null;
            } else {
                this.unlinkCell(cell);
                return cell;
            }
        }

        /**
         * Clears only the slots inside c's span that still hold c itself. Slots already taken over
         * by another cell are left untouched.
         */
        private void unlinkCell(ExpandedCell c) {
            int rowEnd = c.getRow() + c.getRowSpan();
            int columnEnd = c.getColumn() + c.getColumnSpan();

            for (int row = c.getRow(); row < rowEnd; ++row) {
                for (int column = c.getColumn(); column < columnEnd; ++column) {
                    if (this.cells[row][column] == c) {
                        this.cells[row][column] = null;
                    }
                }
            }

        }

        /**
         * The cell in slot [row][column], or null for an empty slot or a position outside the
         * matrix.
         */
        private ExpandedCell getCell(int row, int column) {
            if (row < 0 || row >= this.cells.length || this.cells[row] == null
                    || column < 0 || column >= this.cells[row].length) {
                return null;
            }
            return this.cells[row][column];
        }

        /**
         * Links c into every slot of its span. The part of the span outside the matrix is left
         * out.
         */
        private void fillSpan(ExpandedCell c) {
            int rowEnd = Math.min(c.getRow() + c.getRowSpan(), this.cells.length);
            for (int row = c.getRow(); row < rowEnd; ++row) {
                int columnEnd = Math.min(c.getColumn() + c.getColumnSpan(), this.cells[row].length);
                for (int column = c.getColumn(); column < columnEnd; ++column) {
                    this.cells[row][column] = c;
                }
            }
        }

        /**
         * The structural edits below are not supported on this grid, so callers must not try to
         * insert or remove rows or columns here.
         */
        public void clear() {
            throw new UnsupportedOperationException();
        }

        public void insertRow(int row) {
            throw new UnsupportedOperationException();
        }

        public int removeRow(int row) {
            throw new UnsupportedOperationException();
        }

        public void insertColumn(int column) {
            throw new UnsupportedOperationException();
        }

        public int removeColumn(int column) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator cellIterator() {
            return new CellIterator();
        }

        @Override
        public Iterator intersect(int row1, int col1, int row2, int col2) {
            return new RectangleIterator(row1, col1, row2, col2);
        }

        @Override
        public Iterator getColumn(int column) {
            return new CellGrid.ColumnCellIterator(column);
        }

        @Override
        public Iterator getRow(int row) {
            return new CellGrid.GridCellIterator(row);
        }

        /**
         * Width is the length of the column index array, not the widest row in cells.
         */
        @Override
        public int getColumnCount() {
            return this.columnIndexes.length;
        }

        /**
         * Height is the length of the row order array, one entry per expanded row.
         */
        @Override
        public int getRowCount() {
            return this.rowIndexes.length;
        }

        // 返回该行最后一个非空单元格之后的列号
        private int usedExtent(int row) {
            // A row with no array at all counts as having no used columns.
            if (this.cells[row] == null) {
                return 0;
            } else {
                for (int column = this.cells[row].length - 1; column >= 0; --column) {
                    if (this.cells[row][column] != null) {
                        return column + 1;
                    }
                }

                return 0;
            }
        }

        @Override
        public void recalculate() {
            // Scans from the bottom for the last row that has any non-null slot; lastRow ends as
            // the number of rows up to and including it, and stays 0 when every row is empty.
            int lastRow = 0;
            for (int row = this.cells.length - 1; row >= 0; --row) {
                if (this.usedExtent(row) != 0) {
                    lastRow = row + 1;
                    break;
                }
            }

            if (lastRow < this.rowIndexes.length) {
                this.rowIndexes = Arrays.copyOf(this.rowIndexes, lastRow);
                this.cells = Arrays.copyOf(this.cells, lastRow);
            }

            // maxColumn ends as the largest usedExtent over all rows. For example, rows used up to
            // columns 3, 0 and 5 give 5.
            int maxColumn = 0;
            int length = this.cells.length;

            for (int row = 0; row < length; ++row) {
                maxColumn = Math.max(maxColumn, this.usedExtent(row));
            }

            if (maxColumn < this.columnIndexes.length) {
                this.columnIndexes = Arrays.copyOf(this.columnIndexes, maxColumn);

                for (int row = 0; row < this.cells.length; ++row) {
                    this.cells[row] = Arrays.copyOf(this.cells[row], maxColumn);
                }
            }

        }

        /**
         * super.clone copies the fields shallowly, so the clone shares rowIndexes and
         * columnIndexes with this grid; only the cell matrix is rebuilt.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            CellGrid grid = (CellGrid) super.clone();
            // The new matrix is sized from the two index arrays, so both arrays must match the
            // dimensions of cells here.
            grid.cells = new ExpandedCell[this.rowIndexes.length][this.columnIndexes.length];

            for (int row = 0; row < grid.cells.length; ++row) {
                for (int column = 0; column < grid.cells[row].length; ++column) {
                    // Each occupied slot is cloned separately, so a cell referenced from several
                    // slots becomes several distinct copies.
                    if (this.cells[row][column] != null) {
                        grid.cells[row][column] = (ExpandedCell) this.cells[row][column].clone();
                    }
                }
            }

            return grid;
        }

        /**
         * Header and footer slots 0 through 4 are both visited. For each slot the header is
         * handled first, then the footer, and a null report does nothing.
         */
        private void processReportHeaders(Report report, boolean withParameters) {
            if (report != null) {
                for (int i = ReportHF.DEFAULT_PAGE; i <= ReportHF.EVEN_PAGE; ++i) {
                    ReportHF hf = report.getHeader(i);
                    this.processHeaderFooter(hf, withParameters);
                    hf = report.getFooter(i);
                    this.processHeaderFooter(hf, withParameters);
                }

            }
        }

        /**
         * Each of the left, center and right lists is rewritten in place. Only FormulaHFElement
         * entries are replaced, by the result of evaluating them; every other element stays where
         * it is.
         */
        private void processHeaderFooter(ReportHF hf, boolean withParameters) {
            if (hf != null) {
                int i;
                for (i = 0; i < hf.getLeftList().size(); ++i) {
                    HFElement element = (HFElement) hf.getLeftList().get(i);
                    if (element instanceof FormulaHFElement) {
                        hf.getLeftList().set(i, this.evaluateFormulaElement((FormulaHFElement) element, withParameters));
                    }
                }

                for (i = 0; i < hf.getCenterList().size(); ++i) {
                    HFElement element = (HFElement) hf.getCenterList().get(i);
                    if (element instanceof FormulaHFElement) {
                        hf.getCenterList().set(i, this.evaluateFormulaElement((FormulaHFElement) element, withParameters));
                    }
                }

                for (i = 0; i < hf.getRightList().size(); ++i) {
                    HFElement element = (HFElement) hf.getRightList().get(i);
                    if (element instanceof FormulaHFElement) {
                        hf.getRightList().set(i, this.evaluateFormulaElement((FormulaHFElement) element, withParameters));
                    }
                }

            }
        }

        /**
         * Evaluates the element's formula and returns either a new image element or the same
         * element with its text set to the result.
         */
        private HFElement evaluateFormulaElement(FormulaHFElement element, boolean withParameters) {
            if (element == null) {
                return null;
            } else {
                String formulaContent = element.getFormulaContent();
                // A leading "=" is stripped before evaluation, so "=SUM(1,2)" and "SUM(1,2)"
                // evaluate the same.
                if (formulaContent.startsWith("=")) {
                    formulaContent = formulaContent.substring(1);
                }

                // With parameters, a fresh calculator is created whose only pushed namespace is
                // parameterMap. Otherwise the expander's shared calculator is used, with whatever
                // namespaces it already holds.
                Calculator calculator = null;
                if (withParameters) {
                    calculator = Calculator.createCalculator();
                    calculator.pushNameSpace(ParameterMapNameSpace.create(ReportExpander.this.parameterMap));
                } else {
                    calculator = ReportExpander.this.calculator;
                }

                Object value;
                try {
                    value = calculator.evalWithCellUnwrapped(formulaContent);
                } catch (UtilEvalError e) {
                    // On an evaluation error the result becomes an empty string and the error is
                    // logged with the formula, so header processing continues with blank text.
                    value = "";
                    String message = String
                            .format("error happens at calculating Report Header\nformula expression is %s\nerror message is %s", new Object[]{formulaContent, e.getMessage()});
                    FRContext.getLogger().error(message, e);
                }

                // An Image result swaps the formula element for an image element in the list. Any
                // other result is converted to text on the original element.
                if (value instanceof Image) {
                    return new ImageHFElement((Image) value);
                } else {
                    element.setText(value.toString());
                    return element;
                }
            }
        }

        /**
         * 统一处理页面工作表，这里需要特别注意固定行或列。对每个块进行扩展。
         */
        private PageBlock paginateBlock(PageBlock block, WorkSheetAttr attr) {
            // startIdx and endIdx are the expanded bounds of the repeated range, and paperNum is
            // the number of rows (or columns) per section. indexList collects expanded indexes of
            // the rows (or columns) outside the range that must be repeated for every section.
            int startIdx = -1, endIdx = -1;
            IntList indexList = new IntList();
            int paperNum = -1;
            // Direction 0 cuts rows startIdx..endIdx into sections of paperNum rows and lays the
            // sections side by side. Section k is shifted right by k times the original column
            // count.
            if (attr.getDirection() == 0) {
                // indexsToCopy is a comma-separated list of 1-based original rows. Each is matched
                // to every expanded row whose rowIndexes entry equals it minus one, searching
                // from that position onward. For example, "2" with rowIndexes [0,1,1,2] adds
                // expanded rows 1 and 2.
                if (attr.getIndexsToCopy().length() > 0) {
                    IntList list = IntList.toIntListDecimal(attr.getIndexsToCopy(), ',');
                    for (int index = 0; index < list.size(); index++) {//找到扩展后对应的行
                        if (list.get(index) > 0) {
                            for (int i = list.get(index) - 1, len = this.rowIndexes.length; i < len;
                                 i++) {
                                if (rowIndexes[i] == list.get(index) - 1) {
                                    indexList.add(i);
                                }
                            }
                        }
                    }
                }
                // Original start and end rows are resolved to expanded rows. The start takes the
                // first matching expanded row and the end takes the last. A negative setting means
                // the range starts at row 0 or ends at the block's last row.
                if (attr.getStartIndex() > -1) {
                    startIdx = this.resolveRowIndex(attr.getStartIndex(), true);
                } else {
                    startIdx = 0;
                }
                if (attr.getEndIndex() > -1) {
                    endIdx = this.resolveRowIndex(attr.getEndIndex(), false);
                } else {
                    endIdx = block.getRowCount() - 1;
                }
                int colCnt = block.getColumnCount();
                // maxCount fixes the rows per section directly. Otherwise count divides the range:
                // rows 2..11 with count 3 give (11-2)/3+1 = 4 rows per section. With neither set,
                // paperNum stays -1 and the block is returned unchanged.
                if (attr.getMaxCount() > 0) {
                    paperNum = attr.getMaxCount();
                } else if (attr.getCount() > 0) {
                    paperNum = (endIdx - startIdx) / attr.getCount() + 1;
                }
                // Number of sections, by the same rounding. Rows 2..11 with paperNum 4 give
                // (11-2)/4+1 = 3 sections.
                int blockNum = (endIdx - startIdx) / paperNum + 1;

                if (paperNum > 0) {
                    DefaultCellCase newCellCase = new DefaultCellCase();
                    DynamicUnitList colWidthList = null;
                    try {
                        // Widths and heights are cloned before the loops below write into the
                        // block. Later lookups then still see the original values even after a
                        // target index has been overwritten.
                        colWidthList = (DynamicUnitList) ReportHelper.getColumnWidthList(block).clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    DynamicUnitList rowHeightList = null;
                    try {
                        rowHeightList = (DynamicUnitList) ReportHelper.getRowHeightList(block).clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }

                    // Sections after the first get copies of the original column widths, so column
                    // j of section i sits at j + i*colCnt.
                    for (int i = 1; i < blockNum; i++) {
                        for (int j = 0; j < colCnt; j++) {
                            block.setColumnWidth(j + i * colCnt, colWidthList.get(j));
                        }
                    }

                    // The block's old cell case is iterated, while every repositioned cell goes
                    // into newCellCase. Original positions are therefore read consistently until
                    // the new case replaces the old one at the end.
                    Iterator iterator = block.cellIterator();
                    while (iterator.hasNext()) {
                        CellElement theElement = (CellElement) iterator.next();

                        // Rows before the range stay where they are. Rows listed in indexList are
                        // repeated once per section at the same row, shifted by each section's
                        // column offset.
                        if (theElement.getRow() < startIdx) {

                            if (indexList.contain(theElement.getRow())) {
                                for (int j = 0; j < blockNum; j++) {
                                    newCellCase.add((ResultCellElement) theElement.deriveCellElement(
                                            theElement.getColumn() + j * colCnt, theElement.getRow()), true);
                                }
                            } else {
                                newCellCase.add((ResultCellElement) theElement, true);
                            }
                        }
                        // Rows inside the range move into their section. Row 7 with startIdx 2 and
                        // paperNum 4 is in section (7-2)/4 = 1, lands on row 2 + 5%4 = 3, and
                        // shifts right by colCnt.
                        if (theElement.getRow() >= startIdx && theElement.getRow() <= endIdx) {
                            //新的起始块管理
                            int firstSection = (theElement.getRow() - startIdx) / paperNum;
                            int endSection = (theElement.getRow() + theElement.getRowSpan() - 1 - startIdx) / paperNum;
                            // A cell whose span stays within one section is moved whole and keeps
                            // its own span.
                            if (firstSection >= endSection) {
                                newCellCase.add(((ResultCellElement) theElement.deriveCellElement(
                                        theElement.getColumn() + firstSection * colCnt, startIdx + (theElement.getRow() - startIdx) % paperNum)), true);
                            } else {
                                // A cell spanning a section boundary is cut into one piece per
                                // section. Take row 5 with rowSpan 3 (startIdx 2, paperNum 4): one
                                // row goes to row 5 of section 0, and two rows go to row 2 of
                                // section 1.
                                int newRow = theElement.getRow();
                                for (int j = firstSection; j <= endSection; j++) {
                                    // The cell continues past the end of section j, so this piece
                                    // runs from newRow to the section's last row, and newRow moves
                                    // to the next section's first row.
                                    if (theElement.getRow() + theElement.getRowSpan() > startIdx + (j + 1) * paperNum) {

                                        int newRowSpan = paperNum - (newRow - startIdx) % paperNum;
                                        newCellCase.add(((ResultCellElement) theElement.deriveCellElement(
                                                theElement.getColumn() + j * colCnt, startIdx + (newRow - startIdx) % paperNum,
                                                theElement.getColumnSpan(), newRowSpan)), true);
                                        newRow = startIdx + (j + 1) * paperNum;
                                    } else {
                                        // Final piece: it covers whatever remains of the original
                                        // span from newRow onward.
                                        int newRowSpan = theElement.getRow() + theElement.getRowSpan() - newRow;
                                        newCellCase.add(((ResultCellElement) theElement.deriveCellElement(
                                                theElement.getColumn() + j * colCnt, startIdx + (newRow - startIdx) % paperNum,
                                                theElement.getColumnSpan(), newRowSpan)), true);
                                    }
                                }
                            }
                        }

                        // Rows after the range move up to follow the first section. With endIdx
                        // 11, startIdx 2 and paperNum 4, row 12 becomes 12-11-1+2+4 = 6, and it
                        // takes the original row's height.
                        if (theElement.getRow() > endIdx) {
                            block.setRowHeight(theElement.getRow() - endIdx - 1 + startIdx + paperNum, rowHeightList.get(theElement.getRow()));
                            // Trailing rows in indexList are repeated across every section at the
                            // shifted row. Other trailing rows are kept only in the first
                            // section's columns.
                            if (indexList.contain(theElement.getRow())) {
                                for (int j = 0; j < blockNum; j++) {
                                    newCellCase.add((ResultCellElement) theElement.deriveCellElement(
                                            theElement.getColumn() + j * colCnt, theElement.getRow() - endIdx -
                                                    1 + startIdx + paperNum), true);
                                }
                            } else {
                                newCellCase.add((ResultCellElement) theElement.deriveCellElement(
                                        theElement.getColumn(), theElement.getRow() - endIdx - 1 + startIdx +
                                                paperNum), true);

                            }
                        }
                    }
                    //需要将界面填满

                    if ((endIdx - startIdx + 1) % paperNum != 0 && attr.isShowBlank()) {
                        // When showBlank is set and the last section is short, each column with a
                        // cell on the range's last row gets emptied copies of that cell for the
                        // missing rows. Rows 2..11 with paperNum 4 fill rows 4 and 5 of section 2.
                        for (int j = 0; j < colCnt; j++) {
                            CellElement te;
                            try {
                                if (block.getCellElement(j, endIdx) != null) {
                                    te = (CellElement) block.getCellElement(j, endIdx).clone();
                                    te.setValue(null);
                                } else {
                                    continue;
                                }
                            } catch (CloneNotSupportedException e) {
                                te = new DefaultPageCellElement();
                                FRContext.getLogger().error(e.getMessage(), e);
                            }
                            // A failed clone falls back to a plain DefaultPageCellElement, so the
                            // blank rows are still filled.
                            for (int i = (endIdx - startIdx + 1) % paperNum; i < paperNum; i++) {
                                newCellCase.add((ResultCellElement) te.deriveCellElement(
                                        j + (blockNum - 1) * colCnt, i + startIdx), true);

                            }
                        }

                    }
                    // The block keeps its identity, but its cells are replaced by the repositioned
                    // set. Cells that newCellCase.add overlapped are already gone.
                    block.setCellCase(newCellCase);
                }
            }
            else if (attr.getDirection() == 1) {
                // Direction 1 mirrors the row case: columns startIdx..endIdx are cut into sections
                // of paperNum columns. The sections are stacked downward, each offset by the
                // block's original row count.
                if (attr.getIndexsToCopy().length() > 0) {
                    IntList list = IntList.toIntListDecimal(attr.getIndexsToCopy(), ',');
                    for (int index = 0; index < list.size(); index++) {
                        if (list.get(index) > 0) {
                            for (int n = list.get(index) - 1, len = this.columnIndexes.length; n < len;
                                 n++) {
                                if (columnIndexes[n] == list.get(index) - 1) {
                                    indexList.add(n);
                                }
                            }
                        }
                    }
                }
                // Column bounds are resolved through columnIndexes. The start takes the first
                // matching expanded column and the end takes the last.
                if (attr.getStartIndex() > -1) {
                    startIdx = this.resolveColumnIndex(attr.getStartIndex(), true);
                } else {
                    startIdx = 0;
                }
                if (attr.getEndIndex() > -1) {
                    endIdx = this.resolveColumnIndex(attr.getEndIndex(), false);
                } else {
                    endIdx = block.getColumnCount() - 1;
                }
                // rowCnt is the vertical step between stacked sections, and it is read before any
                // row heights are written.
                int rowCnt = block.getRowCount();

                // Same rules as the row direction: maxCount wins, then count. With neither,
                // paperNum stays -1 and nothing changes.
                if (attr.getMaxCount() > 0) {
                    paperNum = attr.getMaxCount();
                } else if (attr.getCount() > 0) {
                    paperNum = (endIdx - startIdx) / attr.getCount() + 1;
                }
                int blockNum = (endIdx - startIdx) / paperNum + 1;

                if (paperNum > 0) {
                    DefaultCellCase newCellCase = new DefaultCellCase();
                    DynamicUnitList colWidthList = null;
                    try {
                        colWidthList = (DynamicUnitList) ReportHelper.getColumnWidthList(block).clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    DynamicUnitList rowHeightList = null;
                    try {
                        rowHeightList = (DynamicUnitList) ReportHelper.getRowHeightList(block).clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }


                    // Every stacked section after the first repeats the original row heights at j
                    // + i*rowCnt.
                    for (int i = 1; i < blockNum; i++) {
                        for (int j = 0; j < rowCnt; j++) {
                            block.setRowHeight(j + i * rowCnt, rowHeightList.get(j));
                        }
                    }

                    Iterator iterator = block.cellIterator();
                    while (iterator.hasNext()) {
                        CellElement theElement = (CellElement) iterator.next();

                        // Columns before the range stay put. Columns in indexList are repeated
                        // down every section at the matching row offset.
                        if (theElement.getColumn() < startIdx) {

                            if (indexList.contain(theElement.getColumn())) {
                                for (int j = 0; j < blockNum; j++) {
                                    newCellCase.add((ResultCellElement) theElement.deriveCellElement(
                                            theElement.getColumn(), theElement.getRow() + j * rowCnt), true);
                                }
                            } else {
                                newCellCase.add((ResultCellElement) theElement, true);
                            }
                        }
                        // Columns inside the range map to column startIdx +
                        // (column-startIdx)%paperNum. They drop by rowCnt rows per section; for
                        // example, column 6 with startIdx 1 and paperNum 3 is in section 1 at
                        // column 3.
                        if (theElement.getColumn() >= startIdx && theElement.getColumn() <= endIdx) {
                            //新的起始块管理
                            int firstSection = (theElement.getColumn() - startIdx) / paperNum;
                            int endSection = (theElement.getColumn() + theElement.getColumnSpan() - 1 - startIdx) / paperNum;
                            if (firstSection >= endSection) {
                                newCellCase.add(((ResultCellElement) theElement.deriveCellElement(
                                        startIdx + (theElement.getColumn() - startIdx) % paperNum, theElement.getRow() + firstSection * rowCnt)), true);
                            } else {
                                int newColumn = theElement.getColumn();
                                for (int j = firstSection; j <= endSection; j++) {
                                    // A cell crossing the section's right edge keeps only the
                                    // columns up to that edge. The rest of it continues at the
                                    // first column of the next section.
                                    if (theElement.getColumn() + theElement.getColumnSpan() > startIdx + (j + 1) * paperNum) {
                                        int newColumnSpan = paperNum - (newColumn - startIdx) % paperNum;
                                        newCellCase.add(((ResultCellElement) theElement.deriveCellElement(
                                                startIdx + (newColumn - startIdx) % paperNum, theElement.getRow() + j * rowCnt,
                                                newColumnSpan, theElement.getRowSpan())), true);
                                        newColumn = startIdx + (j + 1) * paperNum;
                                    } else {
                                        int newColumnSpan = theElement.getColumn() +
                                                theElement.getColumnSpan() - newColumn;
                                        newCellCase.add(((ResultCellElement) theElement.deriveCellElement(
                                                startIdx + (newColumn - startIdx) % paperNum, theElement.getRow() + j * rowCnt,
                                                newColumnSpan, theElement.getRowSpan())), true);
                                    }
                                }
                            }
                        }

                        // Columns after the range shift left to follow the first section and take
                        // the original widths. For example, with endIdx 9, startIdx 1 and paperNum
                        // 3, column 10 becomes 10-9+1-1+3 = 4.
                        if (theElement.getColumn() > endIdx) {
                            block.setColumnWidth(theElement.getColumn() - endIdx + startIdx - 1 + paperNum,
                                    colWidthList.get(theElement.getColumn()));
                            if (indexList.contain(theElement.getColumn())) {
                                for (int n = 0; n < blockNum; n++) {
                                    newCellCase.add((ResultCellElement) theElement.deriveCellElement(
                                            theElement.getColumn() - endIdx + startIdx - 1 +
                                                    paperNum, theElement.getRow() + n * rowCnt), true);
                                }
                            } else {
                                newCellCase.add((ResultCellElement) theElement.deriveCellElement(
                                        theElement.getColumn() - endIdx + startIdx - 1 +
                                                paperNum, theElement.getRow()), true);

                            }
                        }
                    }

                    //需要将界面填满
                    if ((endIdx - startIdx + 1) % paperNum != 0 && attr.isShowBlank()) {
                        // Column counterpart of the blank fill. Each row holding a cell in the
                        // range's last column gets emptied copies for the missing columns of the
                        // last section.
                        for (int j = 0; j < rowCnt; j++) {
                            CellElement te;
                            try {
                                if (block.getCellElement(endIdx, j) != null) {
                                    te = (CellElement) block.getCellElement(endIdx, j).clone();
                                    te.setValue(null);
                                } else {
                                    continue;
                                }
                            } catch (CloneNotSupportedException e) {
                                te = new DefaultPageCellElement();
                                FRContext.getLogger().error(e.getMessage(), e);
                            }
                            for (int i = (endIdx - startIdx + 1) % paperNum; i < paperNum; i++) {
                                newCellCase.add((ResultCellElement) te.deriveCellElement(
                                        i + startIdx, j + (blockNum - 1) * rowCnt), true);
                            }
                        }
                    }
                    // The new cell case replaces the old one, as in the row direction.
                    block.setCellCase(newCellCase);
                }
            }

            // The same block is returned. When the direction is neither 0 nor 1, or paperNum is
            // not positive, it returns unchanged.
            return block;
        }

        /**
         * 将原始行列号映射为扩展后的序号
         */
        private int mapIndex(int originalIndex, boolean isStart, int[] originalIndexes, int threshold, int supposedLen) {
            //负数不处理
            if (originalIndex < 0) {
                return originalIndex;
            }


            // Without a match, the original index is returned as it is.
            int returnIdx = originalIndex;
            // The search starts at originalIndex, since the matching expanded position is looked for only
            // at or after the original index. A start index stops at the first match, while an end
            // index keeps the last. With originalIndexes [0,1,1,1,2], originalIndex 1 gives 1 for a start and 3
            // for an end.
            for (int i = originalIndex, len = originalIndexes.length; i < len; i++) {
                if (originalIndexes[i] == originalIndex) {
                    returnIdx = i;
                    if (isStart) {
                        break;
                    }
                }
            }
            // Indexes at or beyond the threshold are treated as lying past the mapped area,
            // one-to-one after its last original value. With originalIndexes [0,1,1,1,2], threshold 3,
            // supposed length 5 and originalIndex 4, the loop matches at i=1 and returns 5+1 = 6.
            if (originalIndexes.length > 0 && originalIndex >= threshold) {
                int tmp = originalIndexes[originalIndexes.length - 1];
                for (int i = 0; i < supposedLen - threshold; i++) {
                    if (++tmp == originalIndex) {
                        returnIdx = originalIndexes.length + i;
                        if (isStart) {
                            break;
                        }
                    }
                }
            }
            return returnIdx;
        }

        /**
         * Rows resolve against rowIndexes, using rowCount as the threshold and currentRow as the
         * supposed length.
         */
        private int resolveRowIndex(int rowidx, boolean isStart) {
            return this.mapIndex(rowidx, isStart, this.rowIndexes, ReportExpander.this.rowCount, ReportExpander.this.currentRow);
        }

        /**
         * Columns resolve against columnIndexes, using columnCount as the threshold and cellCount
         * as the supposed length.
         */
        private int resolveColumnIndex(int colidx, boolean isStart) {
            return this.mapIndex(colidx, isStart, this.columnIndexes, ReportExpander.this.columnCount, ReportExpander.this.cellCount);
        }

        /**
         * Walks one column of the matrix top to bottom and yields each cell anchored there.
         * current stays one element ahead, so hasNext only tests it for null.
         */
        private class ColumnCellIterator implements Iterator {
            private int column;
            private int row;
            private int lastRow = -1;
            private int nextRow = 0;
            private CellElement current;

            ColumnCellIterator(int column) {
                this.row = -1;
                this.column = column;
                // The first element is fetched in the constructor, so an empty column gives
                // hasNext false at once.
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
                    this.lastRow = this.row;
                    this.advance();
                    return element;
                }
            }

            public void remove() {
                CellGrid.this.removeCell(this.column, this.lastRow);
            }

            private void advance() {
                while (this.nextRow < CellGrid.this.cells.length) {
                    ExpandedCell cell = CellGrid.this.cells[this.nextRow][this.column];
                    this.row = this.nextRow++;
                    // Slots covered by a cell anchored elsewhere are skipped.
                    if (cell != null && cell.getColumn() == this.column && cell.getRow() == this.row) {
                        this.current = cell;
                        return;
                    }
                }

                this.current = null;
            }
        }

        /**
         * Row-major walk over the whole matrix, resuming from the position held in the base class
         * fields.
         */
        private class CellIterator extends CellIteratorBase {
            public CellIterator() {
                super();

                // The first cell is found in the constructor, so hasNext is correct before the
                // first call to next.
                this.advance();
            }

            protected void advance() {
                // The search resumes just right of the last cell returned. Each later row then
                // starts again from column 0.
                int column = this.currentColumn + 1;

                for (int row = this.currentRow; row < CellGrid.this.cells.length; ++row) {
                    while (column < CellGrid.this.cells[row].length) {
                        ExpandedCell cell = CellGrid.this.cells[row][column];
                        if (cell != null && cell.getColumn() == column && cell.getRow() == row) {
                            this.currentRow = row;
                            this.currentColumn = column;
                            this.current = cell;
                            return;
                        }

                        ++column;
                    }

                    column = 0;
                }

                this.current = null;
            }
        }

        /**
         * Row-major walk over the area of columnCount columns and rowCount rows from (column,
         * row). Each cell overlapping the area is yielded once, at the top-left slot of its
         * overlap with the area.
         */
        private class RectangleIterator extends CellIteratorBase {
            private int column;
            private int row;
            private int columnEnd;
            private int rowEnd;

            RectangleIterator(int column, int row, int columnCount, int rowCount) {
                super();
                this.column = Math.max(0, column);
                this.row = Math.max(0, row);
                this.columnEnd = column + columnCount;
                this.rowEnd = Math.min(row + rowCount, CellGrid.this.cells.length);
                this.currentRow = this.row;
                this.currentColumn = this.column - 1;
                this.advance();
            }

            protected void advance() {
                int c = this.currentColumn + 1;
                for (int r = this.currentRow; r < this.rowEnd; ++r) {
                    int end = Math.min(this.columnEnd, CellGrid.this.cells[r].length);
                    while (c < end) {
                        ExpandedCell cell = CellGrid.this.cells[r][c];
                        if (cell != null && Math.max(cell.getColumn(), this.column) == c
                                && Math.max(cell.getRow(), this.row) == r) {
                            this.currentRow = r;
                            this.currentColumn = c;
                            this.current = cell;
                            return;
                        }
                        ++c;
                    }
                    c = this.column;
                }
                this.current = null;
            }
        }

        /**
         * Walks one row left to right and yields only the cells anchored in that row.
         */
        private class GridCellIterator implements Iterator {
            private int row;
            int column = -1;
            int lastColumn = -1;
            int nextIndex = 0;
            CellElement current;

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
                    this.lastColumn = this.column;
                    this.advance();
                    return element;
                }
            }

            public void remove() {
                CellGrid.this.removeCell(this.lastColumn, this.row);
            }

            private void advance() {
                // A row outside the matrix yields an empty iteration and does not throw.
                if (this.row >= 0 && this.row < CellGrid.this.cells.length) {
                    while (this.nextIndex < CellGrid.this.cells[this.row].length) {
                        ExpandedCell cell = CellGrid.this.cells[this.row][this.nextIndex];
                        this.column = this.nextIndex++;
                        if (cell != null && cell.getColumn() == this.column && cell.getRow() == this.row) {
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

    private static class RowRangeProvider {
        /**
         * Yields every row index of the data model from IntList.range of its row count. If reading
         * the count fails, it logs and returns an empty array, so that model contributes no rows.
         */
        public int[] getRowIndexes(DataModel dataModel) {
            try {
                return IntList.range(dataModel.getRowCount());
            } catch (TableDataException e) {
                FRContext.getLogger().error(e.getMessage(), e);
                return new int[0];
            }
        }
    }

    /**
     * Cell type stored in CellGrid. It is also a CellNode, and add accepts only this type.
     */
    private interface ExpandedCell extends CellElement, CellNode {
        void setExpandIndex(int index);

        int getOrder();

        CellGroup getCellGroup();

        void setContext(CellGroup cellGroup);

        Object getCachedValue();

        boolean isExpanded();

        boolean isMerged();
    }

    /**
     * Neighbor, child and position view of a cell, along with the expanded cells it holds.
     */
    public interface CellNode {
        CellNode getLeftNeighbor();

        CellNode getUpNeighbor();

        ColumnRow getColumnRow();

        ExpandedCell[] getCells();
    }
}
