/*
 * Builds the result grid of an expanded report block and turns it into a result element case. The
 * grid keeps one cell array per result row, plus columnOrder and columnIndexes, which map each
 * result row and column back to a template row and column. expandRows, insertRows, expandColumns
 * and insertColumns grow these arrays together and rewrite the row or column held by each moved
 * cell. A cell spanning several slots is stored in every slot it covers, and only its anchor slot,
 * where the cell's own row and column equal the slot, is visited by the loops. createResultCase
 * picks the result case and sheet by style, then finishResultCase expands the anchor cells, places
 * floating elements, applies shrink-to-fit and presents, binds pending charts, optionally
 * paginates and attaches the row and column mapping arrays.
 */
package com.fr.report.core.expand;

import com.fr.analysis.core.AnalyBlock;
import com.fr.analysis.core.AnalysisRWorkSheet;
import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.unit.UNIT;
import com.fr.chart.ChartCollection;
import com.fr.report.AbstractElementCase;
import com.fr.report.AbstractReport;
import com.fr.report.AbstractResWorkSheet;
import com.fr.report.AbstractResultElementCase;
import com.fr.report.Cell;
import com.fr.report.CellCase;
import com.fr.report.CellElement;
import com.fr.report.DynamicAttrElem;
import com.fr.report.Elem;
import com.fr.report.ElementCase;
import com.fr.report.FloatElement;
import com.fr.report.FormBlock;
import com.fr.report.FormRWorkSheet;
import com.fr.report.PageBlock;
import com.fr.report.PageRWorkSheet;
import com.fr.report.PresentValueElem;
import com.fr.report.ResultElementCase;
import com.fr.report.SingleBlock;
import com.fr.report.TemplateElementCase;
import com.fr.report.WorkSheet;
import com.fr.report.WriteBlock;
import com.fr.report.WriteCellElement;
import com.fr.report.WriteReport;
import com.fr.report.cellElement.CellGUIAttr;
import com.fr.report.cellElement.Formula;
import com.fr.report.cellElement.FormulaPresent;
import com.fr.report.cellElement.Present;
import com.fr.report.core.ReportHelper;
import com.fr.report.core.ReportUtils;
import com.fr.report.js.ChartHyperlink;
import com.fr.report.poly.PolyPageBlock;
import com.fr.report.poly.ResultPolySheet;
import com.fr.report.script.NameSpace;
import com.fr.report.script.core.ExTool;
import com.fr.report.script.core.parser.UtilEvalError;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 
 * 扩展结果块。
 *
 */
public final class CellExpander extends ExpanderBase {

    /**
     * Template case passed in as the source of row heights and column widths when the result case
     * is finished.
     */
    private TemplateElementCase templateCase;
    private int cellCount;
    /**
     * Handed unchanged to the AnalyBlock built for style 3.
     */
    private BoxExpandBEB[][] boxArray;
    private CellFactory cellFactory;


    /**
     * Key under which the calculator holds a LinkedList of the cells being finished;
     * applyShrinkToFit adds each cell before finishing it and removes it afterward.
     */
    private static final Object ATTRIBUTE_KEY;



    private ExpandContext rowProvider = new ExpandContext();
    
 
    /**
     * 扩展格子。
     */
    private interface ExpandedCell extends CellElement, CellNode {
    	/**
    	 * getBoxElement2 leads to the template element whose Present is applied, and isMerged,
    	 * together with the write cell's delete flag, zeroes the heights of the rows the cell
    	 * spans.
    	 */
    	void setExpandIndex(int x);
    	int getOrder();
    	CellGroup getBoxElement2();
    	void setContext(CellGroup ng);
    	Object getCachedValue();
    	boolean isExpanded();
    	boolean isMerged();
    }
    
    /**
     * Cell case of the result: cells is indexed [row][column], columnOrder holds one template row
     * index per result row and columnIndexes one template column index per result column, so all
     * three are resized together.
     */
    private final class CellGrid implements CellCase {
    	int[] columnOrder;
    	int[] columnIndexes;
    	/**
    	 * Each row array is sized to columnIndexes.length; null means an empty slot.
    	 */
    	ExpandedCell cells[][];
    	
    	// pending chart bindings, stored as groups of four: cell, target, width, height
    	private List cellList = new ArrayList();
    	
    	/**
    	 * Walks one grid row and yields only anchor slots, skipping nulls and slots covered by a
    	 * span; an out-of-range row yields nothing.
    	 */
    	private class GridCellIterator implements Iterator {
    		private int row;
    		int column = -1;
    		int nextIndex = 0;
    		CellElement current;
    		
    		public GridCellIterator(int row){
    			this.row = row;
    			// Primes current so that hasNext is answered before the first call to next.
    			advance();
    		}
    		
    		/* (non-Javadoc)
    		 * @see java.util.Iterator#hasNext()
    		 */
    		public boolean hasNext() {
    			return current != null;
    		}
    		
    		/* (non-Javadoc)
    		 * @see java.util.Iterator#next()
    		 */
    		public Object next() {
    			if (!hasNext()) throw new NoSuchElementException("At last element");
    			CellElement result = current;
    			// Looks ahead now so that hasNext stays a plain null check.
    			advance();
    			return result;
    		}
    		
    		/* (non-Javadoc)
    		 * @see java.util.Iterator#remove()
    		 */
    		public void remove() {
    			CellGrid.this.removeCell(column, row);
    		}
    		
    		private void advance() {
    			if (row < 0 || row >= cells.length) {
					current = null;
    				return;
    			}
    			// column keeps the index of the last slot examined, with nextIndex one past it.
    			while (nextIndex < cells[row].length) {
    				ExpandedCell element = cells[row][nextIndex];
    				column = nextIndex++;
    				if (element != null
    						&& element.getColumn() == column 
    						&& element.getRow() == row) {
    					current = element;
    					return;
    				}
    			}
    			current = null;
    		}
    	}
    	
		// each entry: {insert position, first source index, last source index, repeat count}
		private void expandRows(List list) {
			// Entries must come in ascending insert position, because the old rows are copied
			// forward in one pass. Example: with five old rows, the entry {2, 0, 1, 2} adds four
			// rows. New rows 0 and 1 are old rows 0 and 1. Rows 2 to 5 are empty and map to the
			// template rows of old rows 0, 1, 0, 1. Old rows 2 to 4 land at 6 to 8.
			int[][] copyRows = new int[list.size()][];
			list.toArray(copyRows);
    		int length = 0;
			for (int i = 0; i < copyRows.length; i++) {
    			// Rows added by one entry: the length of the source range times the repeat count.
    			length += (copyRows[i][2] - copyRows[i][1] + 1) * copyRows[i][3];
    		}
			int[] old = columnOrder;
    		columnOrder = new int[old.length + length];
    		ExpandedCell oldCells[][] = cells;
    		cells = new ExpandedCell[oldCells.length + length][];
    		
    		int newIndex = 0, oldIndex = 0;
			for (int i = 0; i < copyRows.length; i++) {
				// Row mappings of the old rows before this insert point move across in bulk; the
				// loop below moves their cell arrays and renumbers the cells.
				System.arraycopy(old, oldIndex, columnOrder, newIndex, copyRows[i][0] - oldIndex);
				while (oldIndex < copyRows[i][0]) {
					cells[newIndex] = oldCells[oldIndex];
					for (int j = 0; j < cells[newIndex].length; j++){
						if(cells[newIndex][j] != null) {
							// Every non-null slot has its cell's row set to the new index.
							cells[newIndex][j].setRow(newIndex);
						}
					}
					oldIndex++; newIndex++;
				}
				for (int j = 0; j < copyRows[i][3]; j++) {
					for (int k = copyRows[i][1]; k <= copyRows[i][2]; k++) {
						columnOrder[newIndex] = old[k];
						// Copies get only the mapping; their cell arrays start empty, sized to the
						// current column count.
						cells[newIndex] = new ExpandedCell[columnIndexes.length];
						newIndex++;
					}
				}
			}
			
    		// Old rows after the last insert point move down by the total added length.
    		System.arraycopy(old, oldIndex, columnOrder, newIndex, old.length - oldIndex);
			while (oldIndex < old.length) {
				cells[newIndex] = oldCells[oldIndex];
				for (int j = 0; j < cells[newIndex].length; j++){
					if(cells[newIndex][j] != null) {
						cells[newIndex][j].setRow(newIndex);
					}				
				}
				oldIndex++; newIndex++;
			}
    	}

		/**
		 * Inserts count repeats of the template row indexes in rows at index, each with an empty
		 * cell array, renumbers the shifted cells and returns rows.length, the size of one repeat.
		 * Example: index 3, rows {1, 2} and count 2 add four rows mapped to 1, 2, 1, 2, so old row
		 * 3 becomes row 7.
		 */
		private int insertRows(int index, int[] rows, int count) {
			int length = rows.length * count;
			int[] old = columnOrder;
			
			columnOrder = new int[old.length + length];
    		System.arraycopy(old, 0, columnOrder, 0, index);
    		for (int i = 0; i < count; i++){
        		System.arraycopy(rows, 0, columnOrder, index + i * rows.length, rows.length);
    		}
    		System.arraycopy(old, index, columnOrder, index + length, old.length - index);
    		
    		ExpandedCell[][] oldCells = cells;
    		cells = new ExpandedCell[oldCells.length + length][];
    		System.arraycopy(oldCells, 0, cells, 0, index);
    		for (int i = index, ii = index + length; i < ii; i++) {
    			cells[i] = new ExpandedCell[columnIndexes.length];
    		}
    		System.arraycopy(oldCells, index, cells, index + length, oldCells.length - index);
    		// Holds row-spanning cells already moved; such a cell sits in several slots and must
    		// be shifted only once.
    		List pending = new ArrayList();
    		for (int j = index + length, size = columnOrder.length; j < size; j++){
    			for (int k = 0; k < cells[j].length; k++){
    				if(cells[j][k] != null){
						if(cells[j][k].getRowSpan() > 1) {
							// A spanning cell is moved only from its old anchor slot, row j -
							// length in its own column; spans whose row lies above index keep that
							// row.
							if(cells[j][k].getRow() >= index) {								
								if(!pending.contains(cells[j][k]) && 
										cells[j][k].getRow() == j - length
										&& cells[j][k].getColumn() == k) {
									cells[j][k].setRow(cells[j][k].getRow() + length);
									pending.add(cells[j][k]);
								}
							}
						} else {
						    // Single-row cells simply take the row of the slot they now occupy.
						    cells[j][k].setRow(j);
						}
    				}
    			}
    		}
			return rows.length;
		}
		
		// each entry: {insert position, first source index, last source index, repeat count}
		private void expandColumns(List list) {
			// Works like expandRows, but on columnIndexes and the column slots of each row, with
			// entries in ascending insert position. Example: four old columns and {1, 2, 3, 1}
			// give columnIndexes of old[0], old[2], old[3], old[1], old[2], old[3].
			int[][] copyCols = new int[list.size()][];
			list.toArray(copyCols);
    		int length = 0;
			for (int i = 0; i < copyCols.length; i++) {
    			length += (copyCols[i][2] - copyCols[i][1] + 1) * copyCols[i][3];
    		}
			int[] old = columnIndexes;
    		columnIndexes = new int[old.length + length];
    		
			int oldIndex = 0, newIndex = 0;
			for (int i = 0; i < copyCols.length; i++) {
				System.arraycopy(old, oldIndex, columnIndexes, newIndex, copyCols[i][0] - oldIndex);
				// The indexes are advanced here because the cell arrays are rebuilt in a separate
				// pass below.
				newIndex += copyCols[i][0] - oldIndex;
				oldIndex = copyCols[i][0];
				for (int j = 0; j < copyCols[i][3]; j++) {
					for (int k = copyCols[i][1]; k <= copyCols[i][2]; k++) {
						columnIndexes[newIndex++] = old[k];
					}
				}
			}
			System.arraycopy(old, oldIndex, columnIndexes, newIndex, old.length - oldIndex);
			
			for (int i = 0; i < cells.length; i++) {
				ExpandedCell[] row = cells[i];
				// Each row is reallocated to the new width, and inserted columns stay null.
				cells[i] = new ExpandedCell[old.length + length];
				int j = 0, k = 0;
				for (int m = 0; m < copyCols.length; m++) {
					while (k < copyCols[m][0]) {
						cells[i][j] = row[k];
						if(cells[i][j] != null) {
							cells[i][j].setColumn(j);
						}					
						j++; k++;
					}
					// Skips the slots of the inserted copies, leaving them empty.
					for (int p = 0, q = copyCols[m][3] * (copyCols[m][2] - copyCols[m][1] + 1); p < q; p++) {
						j++;
					}
				}
				
				// Columns after the last insert point move right by the added length and take
				// their new index.
				while (k < row.length) {
					cells[i][j] = row[k];
					if(cells[i][j] != null) {
						cells[i][j].setColumn(j);
					}				
					j++; k++;
				}
			}
		}

		/**
		 * Inserts the template column indexes in columns at index in every row, leaving the new
		 * slots empty, renumbers the shifted cells and returns the number of columns inserted.
		 */
		private int insertColumns(int index, int[] columns) {
    		int length = columns.length;
    		int[] old = columnIndexes;
    		columnIndexes = new int[old.length + length];
    		System.arraycopy(old, 0, columnIndexes, 0, index);
    		System.arraycopy(columns, 0, columnIndexes, index, length);
    		System.arraycopy(old, index, columnIndexes, index + length, old.length - index);
    		for (int i = 0; i < cells.length; i++) {
    			ExpandedCell row[] = cells[i];
    			cells[i] = new ExpandedCell[old.length + length];
    			System.arraycopy(row, 0, cells[i], 0, index);
    			System.arraycopy(row, index, cells[i], index + length, row.length - index);
    			// count is the position inside the current column span, so every slot of a span
    			// points the cell back to the span's first slot. Example: a cell spanning two
    			// columns in slots 5 and 6 gives count 1, then 2, both setting column 5, and count
    			// then resets to 0.
    			int count = 0;
    			for (int j = index + length, size = cells[i].length; j < size; j++){
    				if(cells[i][j] != null){
						if(cells[i][j].getColumnSpan() > 1) {
							count++;
							int columnSpan = cells[i][j].getColumnSpan();
							if(count <= columnSpan){
   								cells[i][j].setColumn(j + 1 - count);
							}
							if(count == columnSpan){
								count = 0;
							}
						} else {
						    cells[i][j].setColumn(j);
						}
    				}
    			}
    		}
    		return columns.length;
    	}

        /**
         * Builds the case and sheet for the style. Style 3 gives an AnalyBlock, 1 a write block
         * and 2 a form block. Any other style gives the block's page block, on a page sheet or,
         * when extScroll is set, on a poly sheet. The template report is cloned into the sheet
         * without its block, the block is converted into the case, and finishResultCase fills in
         * the cells.
         */
        private ResultElementCase createResultCase(SingleBlock block, int style, boolean published, boolean cacheValues, boolean extScroll, boolean firstRun) {
			AbstractResultElementCase ec = null;
			AbstractResWorkSheet rws = null;
			if (style == 3) {
				ec = new AnalyBlock(boxArray);
				rws = new AnalysisRWorkSheet((AnalyBlock)ec);
			} else if (style == 1) {	
				ec = new ExpandResultCase();
				rws = new WriteReport((WriteBlock)ec);
			} else if (style == 2) {	
				ec = new FormBlock();
				rws = new FormRWorkSheet((FormBlock)ec);
			} else {
				ec = block.createPageBlock();
				if(!extScroll) {
					rws = new PageRWorkSheet((PageBlock)ec);
				} else {
					rws = new ResultPolySheet((PolyPageBlock)ec);
				}
			}
			
			if(rws != null) {
				try {
					AbstractReport report = (AbstractReport)block.getTemplateReport();
					report.cloneWithOutBlock(rws);
				} catch (CloneNotSupportedException cne) {
					// Cloning failures are rethrown unchecked, so the method declares no checked
					// exception.
					throw new RuntimeException(cne);
				}
			}			
			
			try {
				block.convertWithoutCellCaseToResultElementCase(ec);
			} catch (CloneNotSupportedException cne) {
				throw new RuntimeException(cne);
			}
			ec = this.finishResultCase(ec, block, style, published, cacheValues, extScroll, firstRun);			
			// Every style but 1 caches its cell elements after finishing.
			if(style != 1){
                ec.cacheCellElement(800, 1, false);
			}			
			return ec;
		}
        
        /**
         * Queues one chart binding as four consecutive list entries, with cell null for floating
         * elements; flushPending reads them back in the same order.
         */
        private void addPending(ExpandedCell cell, Object toBind, int width, int height) {
        	 cellList.add(cell);
        	 cellList.add(toBind);
        	 cellList.add(new Integer(width));
        	 cellList.add(new Integer(height));
        }
        
        /**
         * A link names its target either by a column-row string, compared with an expanded cell's
         * position, or by a float name; a link with neither matches nothing.
         */
        private boolean matchesHyperlink(ChartHyperlink link, Object toBind) {
    		boolean match = false;
    		if(link.getColRow() != null && toBind instanceof ExpandedCell) {
    			match = ColumnRow.valueOf(link.getColRow()).equals(((ExpandedCell) toBind).getColumnRow());
    		} else if(link.getFloatName() != null && toBind instanceof FloatElement) {
    			match = link.getFloatName().equals(((FloatElement)toBind).getName());
    		}
    		return match;
        }
        
        /**
         * For each non-pop link, scans every pending entry; when an Elem entry matches, the link
         * takes that entry's chart and its pixel size. When several entries match, the last one
         * wins.
         */
        private void bindHyperlinks(ChartCollection cc) {
        	ChartHyperlink[] links = cc.getChartHyperlink();
			for (int i = 0; i < links.length; i++) {
				if (!links[i].isPop()) {
					// Steps by four, and the loop stops once fewer than four entries remain.
					for (int j = 0; cellList.size() - j >= 4; ) {
						ExpandedCell cell = (ExpandedCell) cellList.get(j++);
						Object toBind = cellList.get(j++);
						int r = ((Integer) cellList.get(j++)).intValue();
						int b = ((Integer) cellList.get(j++)).intValue();
	        			if(toBind instanceof Elem && matchesHyperlink(links[i], toBind)) {
	        				Elem elem = (Elem) toBind;
	        				links[i].setChartCollection((ChartCollection) elem.getValue());
	        				links[i].setWidth(r);
	        				links[i].setHeight(b);
	        			}
					}
				}
			}

        }
        
        /**
         * Runs two passes over the pending entries, then clears them so nothing carries into the
         * next result case.
         */
        private void flushPending() {        
        	// In the first pass, each chart's hyperlinks are bound while every entry's value is
        	// still its chart collection, which the second pass replaces.
        	for (int i = 0; cellList.size() - i >= 4; ) {
        		ExpandedCell cell = (ExpandedCell)cellList.get(i++);
        		Object toBind = cellList.get(i++);
        		int r = ((Integer) cellList.get(i++)).intValue();
        		int b = ((Integer) cellList.get(i++)).intValue();
        		if(toBind instanceof Elem) {
        			Elem elem = (Elem) toBind;
        			if(elem.getValue() instanceof ChartCollection) {
        				ChartCollection cc = (ChartCollection) elem.getValue();
        				bindHyperlinks(cc);
        			}
        		}
        	}
        	
        	// In the second pass, the chart values of cells and floats are replaced by painters
        	// built from the queued owner cell and its pixel width and height.
        	for (int i = 0; cellList.size() - i >= 4; ) {
        		ExpandedCell cell = (ExpandedCell)cellList.get(i++);
        		Object toBind = cellList.get(i++);
        		int r = ((Integer) cellList.get(i++)).intValue();
        		int b = ((Integer) cellList.get(i++)).intValue();
        		if(toBind instanceof ExpandedCell) {
        			ExpandedCell ec = (ExpandedCell) toBind;
        			if(ec.getValue() instanceof ChartCollection) {
    					ChartCollection cc = (ChartCollection) ec.getValue();    									
            			ec.setValue(buildChartPainter(cell, cc, r, b));							
        			}
        		} else if(toBind instanceof FloatElement) {
        			FloatElement fe = (FloatElement) toBind;
        			if(fe.getValue() instanceof ChartCollection) {
    					ChartCollection cc = (ChartCollection) fe.getValue();    			        	
            			fe.setValue(buildChartPainter(cell, cc, r, b));							
        			}
        		}
        	}
        	
        	cellList.clear();
        }
        
		/**
		 * Order matters: the cells are expanded and the name space is pushed before the calculator
		 * is pointed at the case. The cells are finished before the pending charts are flushed.
		 * The mapping arrays come last and are taken from the paginated case if pagination
		 * replaced it.
		 */
		private AbstractResultElementCase finishResultCase(AbstractResultElementCase rec, SingleBlock block, int style, boolean published, boolean cacheValues, boolean extScroll, boolean firstRun) {
			rec.setCellCase(this);
            
			NameSpace ns = prepareNameSpace(rec, templateCase, style);

            calculator.setCurrentElementCase(rec);
            calculator.setCurrentReport(rec.getReport());
            
            // Report headers are processed only on the first run.
            if (firstRun) {
                processReportHeaders(rec.getReport(), extScroll);
            }
            
            applyShrinkToFit(rec, cacheValues, published, style == 0);
            flushPending();
            
            CellFinisher.finishElementCase(rec, calculator);
            
            // Only page blocks from a WorkSheet whose direction attribute is not 2 are paginated,
            // and the returned case replaces rec.
            if (rec instanceof PageBlock && block.getTemplateReport() instanceof WorkSheet) {
                WorkSheet ws = (WorkSheet)block.getTemplateReport();
                if(ws.getWorkSheetAttr() != null && ws.getWorkSheetAttr().getDirection() != 2) {
                    rec = paginateBlock((PageBlock)rec,  ws.getWorkSheetAttr());
                }
            }
            
            rec.recalculateCellCase();
            int[][] map = this.computeMappingArrays(rec);
            
            // Removes the name space pushed in prepareNameSpace.
            calculator.removeNameSpace(ns);
            rec.setRowMappingArray(map[0]);
            rec.setColumnMappingArray(map[1]);
			return rec;
		}

		/**
		 * Registers the tool and pushes a new cell name space, which the caller must remove. It
		 * then expands every anchor cell, resolves the floats and copies row heights and column
		 * widths from the template through the mappings.
		 */
		private NameSpace prepareNameSpace(ResultElementCase rec, ElementCase raw, int style) {
			calculator.setAttribute(ExTool.TAG, exTool);
			
			CellNameSpace ns = new CellNameSpace();
			calculator.pushNameSpace(ns);
			
			for (int i = 0; i < cells.length; i++) {
				ExpandedCell row[] = cells[i];
				for (int j = 0; j < row.length; j++) {
					if (row[j] != null
						&& row[j].getRow() == i
						&& row[j].getColumn() == j) {
						expandCell(row[j], style);
					}
				}
			}

			Iterator it = rec.floatIterator();
            while (it.hasNext()) {
                FloatElement elem = (FloatElement)it.next();
                // Float positions are remapped through resolveColumnIndex and resolveRowIndex.
                elem.setColumn(resolveColumnIndex(elem.getColumn(), true));
                elem.setRow(resolveRowIndex(elem.getRow(), true));
                Object value = elem.getValue();
                if (value instanceof ChartCollection) {
                    ChartCollection cc = (ChartCollection)value;
                    cc.setLocationString(elem.getName());
					// Float charts are queued with no owner cell, their size converted to pixels
					// at a resolution of 96.
					addPending(null, elem, 
							elem.getWidth().toPixI(96), 
							elem.getHeight().toPixI(96));
                } else if (value instanceof Formula) {
                    Formula formula = (Formula)value;
                    try {
						// The first character of the content is dropped before evaluation; on
						// failure the error is logged and the float keeps its formula.
						Object cal = calculator.evalWithCellUnwrapped(formula.getContent().substring(1));
						elem.setValue(cal);
                    } catch (UtilEvalError ex) {
                    	FRContext.getLogger().error(ex.getMessage(), ex);
                    }
                }
            }

			// Row i takes the height of template row columnOrder[i]; for example, a row copied
			// from template row 4 gets row 4's height.
			for (int i = 0, ii = columnOrder.length; i < ii; i++) {
				rec.setRowHeight(i, raw.getRowHeight(columnOrder[i]));
			}
			for (int i = 0, ii = columnIndexes.length; i < ii; i++) {
				rec.setColumnWidth(i, raw.getColumnWidth(columnIndexes[i]));
			}

			return ns;
		}

		/**
		 * Makes three passes over the anchor cells: size adjustment, finishing through
		 * CellFinisher, and applying each template Present.
		 */
		private void applyShrinkToFit(ResultElementCase rec, boolean cacheValues, boolean published, boolean pageStyle) {
			int i;
			int shrinkToFitMode = ReportUtils.getReportSettings(rec.getReport()).getShrinkToFitMode();
			
			for (i = 0; i < cells.length; i++) {
				ExpandedCell[] row = cells[i];
				for (int j = 0; j < row.length; j++) {
					if (row[j] != null
					    && row[j].getRow() == i
					    && row[j].getColumn() == j) {
						  // Merged cells flagged as deleted have every row they span set to zero
						  // height.
						  if(row[j].isMerged() && ((WriteCellElement)row[j]).isDel()) {
                              //把被合并的单元格行高设置为0
						      for (int k = 0; k < row[j].getRowSpan(); k++) {
						          rec.setRowHeight(row[j].getRow() + k, UNIT.ZERO);
                              }
						  }
						  CellGUIAttr cellGUIAttr = row[j].getCellGUIAttr();
					      // Cells without GUI attributes follow the report mode alone: 1 adjusts
					      // row height, 2 column width.
					      if(cellGUIAttr == null) {
			                //模板中有些单元格没有之前设置过CellGUIAttr，在收缩时需单独处理
			                if(shrinkToFitMode == 1) { 
	                             ((AbstractElementCase)rec).shrinkTOFitRowHeightForCellElement(row[j]);
	                         } else if(shrinkToFitMode == 2) {
	                             ((AbstractElementCase)rec).shrinkTOFitColumnWidthForCellElement(row[j]);
	                         }
			            } else if(cellGUIAttr.isPreviewContent() && cellGUIAttr.isPrintContent()) {
							 // Cells with GUI attributes are adjusted only when both previewed and
							 // printed. Adjust mode 1 forces the row and mode 2 the column, while
							 // mode 3 defers to the report's mode.
							 if((shrinkToFitMode == 1 
							        && cellGUIAttr.getAdjustMode() == 3)
									|| cellGUIAttr.getAdjustMode() == 1) {
								((AbstractElementCase)rec).shrinkTOFitRowHeightForCellElement(row[j]);
							} else if((shrinkToFitMode == 2
							        && cellGUIAttr.getAdjustMode() == 3)
									|| cellGUIAttr.getAdjustMode() == 2) {
								((AbstractElementCase)rec).shrinkTOFitColumnWidthForCellElement(row[j]);
							}
						}
					}
				}
			}
			
			for (i = 0; i < cells.length; i++) {
				ExpandedCell[] row = cells[i];
				for (int j = 0; j < row.length; j++) {
					if (row[j] != null
						&& row[j].getRow() == i
						&& row[j].getColumn() == j) {
						ExpandedCell expanded = row[j];
						LinkedList linkedList = 
							(LinkedList)calculator.getAttribute(ATTRIBUTE_KEY);
						linkedList.add(expanded);
						addToChain(expanded);
						// The third argument is true unless the case is a style 0 page case.
						CellFinisher.finish(expanded, calculator, !pageStyle, published);
						linkedList.remove(expanded);
					}
				}
			}

			for (i = 0; i < cells.length; i++) {
				ExpandedCell[] row = cells[i];
				for (int j = 0; j < row.length; j++) {
					if (row[j] != null
						&& row[j].getRow() == i
						&& row[j].getColumn() == j) {
						ExpandedCell expanded = row[j];
						Present present = expanded.getBoxElement2().getTemplateElement().getPresent();
						if (present != null) {
							Object obj = present.present(expanded.getValue(), calculator);
							// When caching, the presented value replaces the raw one; otherwise
							// the raw value stays and the present and its result are kept beside
							// it.
							if (cacheValues) {
	                            expanded.setValue(obj);
							} else {
	                            ((DynamicAttrElem)expanded).setPresent(present);
	                            ((PresentValueElem)expanded).setPresentValue(obj);
							}
							if (present instanceof FormulaPresent) {
								String fc = ((FormulaPresent)present).getFormulaContent();
								while(fc.startsWith("=")) {
									fc = fc.substring(1);
								}
								present = 
									new FormulaPresent(
										calculator.exStatement(
											ColumnRow.valueOf(expanded.getColumn(), expanded.getRow()),
											fc)
										);
							}
						}
					}
				}
			}
		}



		/**
		 * Returns the row and column mapping arrays, lengthened so that floats reaching past the
		 * grid are covered, with extra entries continuing after the last template index. Example:
		 * rows mapped [0, 1, 1, 2] and a float ending in row 5 give height 6 and [0, 1, 1, 2, 3,
		 * 4].
		 */
		private int[][] computeMappingArrays(AbstractResultElementCase rec) {
			int[][] ret = new int[2][];
			int lastFloatColumn = 0, lastFloatRow = 0;
			Iterator it = rec.floatIterator();
			while (it.hasNext()) {
                Object[] ret1 = ReportHelper.calculateLastColumnAndRowOfFloatElement(rec, (FloatElement)it.next());
                // Both bounds come from the Point in the first result slot, stored as the last
                // index plus one.
                lastFloatColumn = Math.max(lastFloatColumn, ((Point)ret1[0]).x + 1);
                lastFloatRow = Math.max(lastFloatRow, ((Point)ret1[0]).y + 1);
			}
			final int width = Math.max(columnIndexes.length, lastFloatColumn);
			final int height = Math.max(columnOrder.length, lastFloatRow);
			
			if (columnOrder.length >= height) {
				ret[0] = columnOrder;
			} else {
				ret[0] = new int[height];
				System.arraycopy(columnOrder, 0, ret[0], 0, columnOrder.length);
				// With an empty mapping, the extra entries start at 0.
				int end = -1;
				if(columnOrder.length > 0) {
					end = columnOrder[columnOrder.length - 1];
				}
				for (int i = columnOrder.length; i < height; i++) {
					ret[0][i] = end + 1 + i - columnOrder.length;
				}
			}

			if (columnIndexes.length >= width) {
				ret[1] = columnIndexes;
			} else {
				ret[1] = new int[width];
				System.arraycopy(columnIndexes, 0, ret[1], 0, columnIndexes.length);
				int end = -1;
				if(columnIndexes.length > 0) {
					end = columnIndexes[columnIndexes.length - 1];
				}
				for (int i = columnIndexes.length; i < width; i++) {
					ret[1][i] = end + 1 + i - columnIndexes.length;
				}
			}

			return ret;
		}

	    /**
	     * Returns whatever occupies the slot: null when it is empty, or the spanning cell for a
	     * slot inside a span; out-of-range indexes throw.
	     */
	    public Cell get(int column, int row) {
			if (column < 0
			    || column >= columnIndexes.length
				|| row < 0
				|| row >= columnOrder.length) {
				throw new IndexOutOfBoundsException();
			}
			return cells[row][column];
		}
	    
		/**
		 * Stores the cell in every slot its span covers, starting at its own row and column; the
		 * span must fit inside the grid or the array access throws.
		 */
		private void fillSpan(ExpandedCell cevent) {
			for (int r = 0; r < cevent.getRowSpan(); r++) {
				for (int c = 0; c < cevent.getColumnSpan(); c++) {
					cells[cevent.getRow() + r][cevent.getColumn() + c] = cevent;
				}
			}
		}
	}
}
