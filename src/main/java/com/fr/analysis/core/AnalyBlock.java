/*
 * Holds the result grid of an analysis preview and re-evaluates the formula cells in it. Per-index
 * filter counts make getRowHeight and getColumnWidth report zero for any row or column whose count
 * is above zero; the stored size stays readable through the getReal methods. recalculate builds
 * one Calculator with the parameters and a visible-cell name space, then walks boxArray in
 * template row order and, inside each box, its groups' result cells. When there is no boxArray, it
 * walks every cell instead. A formula that refers to a template cell is answered by the inner name
 * space, which maps template positions to result indexes through the row and column mapping
 * arrays.
 */
package com.fr.analysis.core;

import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.core.list.IntList;
import com.fr.base.unit.UNIT;
import com.fr.report.AbstractResultElementCase;
import com.fr.report.AnalyCellElement;
import com.fr.report.CellElement;
import com.fr.report.cellElement.Formula;
import com.fr.report.core.expand.AnalysisBox;
import com.fr.report.core.expand.ChartCell;
import com.fr.report.script.AbstractNameSpace;
import com.fr.report.script.Calculator;
import com.fr.report.script.ParameterMapNameSpace;
import com.fr.report.script.Primitive;
import com.fr.report.script.core.parser.ColumnRowRange;
import com.fr.report.script.core.parser.UtilEvalError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 分析预览的结果表格. 格子是 AnalyCellElement, 按模板格分在各个分析块 (AnalysisBox) 里;
 * 可以排序 (搬动格子并改行列映射) 与筛选. 筛选标记 (getRowFilterMarks) 的第 i 个是第 i 行被几个筛选
 * 筛掉, 大于0的行高 (getRowHeight) 为0, 原来的行高由 getRealRowHeight 给出; 列同样.
 */
public class AnalyBlock extends AbstractResultElementCase {

	/**
	 * [模板行][模板列] 上那一格的分析块, 没有格子的位置为 null.
	 */
	private AnalysisBox[][] boxArray;

	/**
	 * A null array, or one shorter than the row count, leaves the rows it does not cover
	 * unfiltered (see isFiltered).
	 */
	private int[] rowFilterMarks;
	/**
	 * Same rule for columns; recalculate4Filter reads these only while rowFilterMarks is null.
	 */
	private int[] columnFilterMarks;

	/**
	 * 各分析块 (以模板格的位置为键) 上的筛选.
	 */
	private Map filterInfoMap = new HashMap();

	/**
	 * The array is kept as given; it may be null, and recalculate then falls back to iterating all
	 * cells.
	 */
	public AnalyBlock(AnalysisBox[][] boxArray) {
		this.boxArray = boxArray;
	}

	/**
	 * 左上角在 (column, row) 的分析格子, 没有时为 null.
	 */
	public AnalyCellElement getAnalyCellElement(int column, int row) {
		CellElement cell = getCellElement(column, row);
		return cell instanceof AnalyCellElement ? (AnalyCellElement) cell : null;
	}

	/**
	 * 盖住结果表格上 (column, row) 的那一格所在的分析块, 没有时为 null.
	 */
	public AnalysisBox getBEB(int column, int row) {
		AnalyCellElement cell = getAnalyCellElement(column, row);
		// Either a missing cell or a cell without a box element gives null.
		if (cell == null || cell.getBoxElement() == null) {
			return null;
		}
		return cell.getBoxElement().getBEB();
	}

	/**
	 * 去掉 cell 这一格; 它的位置上已是别的格子时不动.
	 */
	public void removeCellElement(AnalyCellElement cell) {
		// Compares by reference, so if another cell now occupies this top-left position, that
		// other cell is not removed.
		if (getCellElement(cell.getColumn(), cell.getRow()) == cell) {
			removeCellElement(cell.getColumn(), cell.getRow());
		}
	}

	/**
	 * 被筛掉的行高为0.
	 */
	public UNIT getRowHeight(int row) {
		// With rowFilterMarks {0, 2}, row 1 reports UNIT.ZERO, while row 0 and row 5 (past the
		// array) report the stored height.
		return isFiltered(rowFilterMarks, row) ? UNIT.ZERO : super.getRowHeight(row);
	}

	/**
	 * Columns follow the same rule through columnFilterMarks.
	 */
	public UNIT getColumnWidth(int column) {
		return isFiltered(columnFilterMarks, column) ? UNIT.ZERO : super.getColumnWidth(column);
	}

	/**
	 * 设定的行高, 不管是否被筛掉.
	 */
	public UNIT getRealRowHeight(int row) {
		// Calls the superclass directly to bypass the zero-height override above.
		return super.getRowHeight(row);
	}

	public UNIT getRealColumnWidth(int column) {
		return super.getColumnWidth(column);
	}

	/**
	 * Null marks, negative indexes and indexes past the end all count as not filtered.
	 */
	private static boolean isFiltered(int[] marks, int index) {
		return marks != null && index >= 0 && index < marks.length && marks[index] > 0;
	}

	/**
	 * Returns the array itself, so changing its entries changes the filtering without another set
	 * call.
	 */
	public int[] getRowFilterMarks() {
		return rowFilterMarks;
	}

	public void setRowFilterMarks(int[] rowFilterMarks) {
		this.rowFilterMarks = rowFilterMarks;
	}

	public int[] getColumnFilterMarks() {
		return columnFilterMarks;
	}

	public void setColumnFilterMarks(int[] columnFilterMarks) {
		this.columnFilterMarks = columnFilterMarks;
	}

	/**
	 * 模板格 columnRow 的分析块上的筛选, 没有时为 null.
	 */
	public FilterInfo getFilterInfo(ColumnRow columnRow) {
		// Lookup relies on ColumnRow.equals and hashCode, so a new ColumnRow with the same column
		// and row finds the entry.
		return (FilterInfo) filterInfoMap.get(columnRow);
	}

	public void addFilterInfo(ColumnRow columnRow, FilterInfo filterInfo) {
		// A second call with an equal position replaces the earlier filter.
		filterInfoMap.put(columnRow, filterInfo);
	}

	/**
	 * 重算全部公式格, 按模板格的先后 (先行后列) 一块块算. 公式里引用的单元格只取没被筛掉的格子.
	 */
	public void recalculate(Map parameterMap) {
		// One calculator serves all cells, so a formula evaluated later sees the results already
		// stored on earlier formula cells.
		Calculator calculator = createCalculator(parameterMap);
		// Without boxes there is no template order; cells come in whatever order cellIterator
		// yields.
		if (boxArray == null) {
			for (Iterator it = cellIterator(); it.hasNext();) {
				Object cell = it.next();
				if (cell instanceof AnalyCellElement) {
					recalculateCell((AnalyCellElement) cell, calculator);
				}
			}
			return;
		}
		for (int i = 0; i < boxArray.length; i++) {
			// Null rows of boxArray are skipped by the loop condition.
			for (int j = 0; boxArray[i] != null && j < boxArray[i].length; j++) {
				AnalysisBox box = boxArray[i][j];
				if (box == null) {
					continue;
				}
				ChartCell[] groups = box.getSonBoxElement();
				// A null groups array and null entries in it are both skipped.
				for (int k = 0; groups != null && k < groups.length; k++) {
					if (groups[k] == null) {
						continue;
					}
					for (Iterator it = groups[k].getResultBoxIterator(); it.hasNext();) {
						Object cell = it.next();
						if (cell instanceof AnalyCellElement) {
							recalculateCell((AnalyCellElement) cell, calculator);
						}
					}
				}
			}
		}
	}

	/**
	 * 筛选后重算全部公式格, 返回被筛掉的行号 (有行的筛选时), 否则被筛掉的列号, 从小到大.
	 */
	public IntList recalculate4Filter(Map parameterMap) {
		// Formulas are re-evaluated first and the current marks are read afterwards; the marks are
		// not changed here.
		recalculate(parameterMap);
		IntList result = new IntList();
		// Row marks win when both are set. For example, marks {0, 1, 0, 3} give the list 1, 3.
		int[] marks = rowFilterMarks != null ? rowFilterMarks : columnFilterMarks;
		for (int i = 0; marks != null && i < marks.length; i++) {
			if (marks[i] > 0) {
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * 只重算 cells 逐个给出的那些格子 (AnalyCellElement) 里的公式.
	 */
	public void recalculateSpecialCells(Map parameterMap, Iterator cells) {
		// A new calculator is built for each call; cells not passed in keep their earlier results.
		Calculator calculator = createCalculator(parameterMap);
		while (cells.hasNext()) {
			Object cell = cells.next();
			if (cell instanceof AnalyCellElement) {
				recalculateCell((AnalyCellElement) cell, calculator);
			}
		}
	}

	private Calculator createCalculator(Map parameterMap) {
		Calculator calculator = Calculator.createCalculator();
		calculator.setCurrentElementCase(this);
		calculator.setCurrentReport(getReport());
		// A null parameter map is replaced by an empty one; the visible-cell name space is pushed
		// after the parameters.
		calculator.pushNameSpace(ParameterMapNameSpace.create(parameterMap == null ? new HashMap() : parameterMap));
		calculator.pushNameSpace(new VisibleCellNameSpace());
		return calculator;
	}

	private void recalculateCell(AnalyCellElement cell, Calculator calculator) {
		// Only Formula values are evaluated; other values are left as they are.
		if (!(cell.getValue() instanceof Formula)) {
			return;
		}
		Formula formula = (Formula) cell.getValue();
		// The calculator is shared across cells, so the position must be reset for each cell
		// before evaluating.
		calculator.setCurrentColumnRow(ColumnRow.valueOf(cell.getColumn(), cell.getRow()));
		try {
			formula.setResult(calculator.evalWithCellUnwrapped(formula.getContent()));
		} catch (UtilEvalError e) {
			FRContext.getLogger().error(e.getMessage(), e);
			formula.setResult(null);
		}
	}

	/**
	 * 结果里来自模板第 [from, to] 行 (或列) 的那些行号; 没有映射时行号就是模板的.
	 */
	private static int[] mappedIndexes(int[] mapping, int from, int to, int count) {
		// Example: mapping {0, 0, 1, 2} with from = to = 0 gives 0 and 1; with no mapping, from
		// -1, to 3 and count 2 also give 0 and 1.
		IntList list = new IntList();
		if (mapping == null) {
			for (int i = Math.max(0, from); i <= to && i < count; i++) {
				list.add(i);
			}
		} else {
			// Every result index is scanned, so the output is always in ascending result order.
			for (int i = 0; i < mapping.length; i++) {
				if (mapping[i] >= from && mapping[i] <= to) {
					list.add(i);
				}
			}
		}
		return list.toArray();
	}

	/**
	 * 公式里的单元格 (模板上的位置) 取它扩展出的没被筛掉的格子的值; 一格时为值本身, 多格时为数组,
	 * 一格也没有时为 Primitive.NULL. 公式格取它最近算出的结果.
	 */
	private class VisibleCellNameSpace extends AbstractNameSpace {

		/**
		 * Only single positions and ranges are handled; any other name returns null.
		 */
		public Object getVariable(Object name, Calculator calculator) {
			ColumnRow from;
			ColumnRow to;
			if (name instanceof ColumnRow) {
				from = (ColumnRow) name;
				to = from;
			} else if (name instanceof ColumnRowRange) {
				ColumnRowRange range = (ColumnRowRange) name;
				from = range.getFrom().getTargetColumnRow();
				// A range without an end is treated as a single cell.
				to = range.getTo() == null ? from : range.getTo().getTargetColumnRow();
			} else {
				return null;
			}
			// min and max make a range written as C5:A1 cover the same rows and columns as A1:C5.
			int[] rows = mappedIndexes(getRowMappingArray(), Math.min(from.row, to.row), Math.max(from.row, to.row), getRowCount());
			int[] columns = mappedIndexes(getColumnMappingArray(), Math.min(from.column, to.column), Math.max(from.column, to.column), getColumnCount());
			List values = new ArrayList();
			for (int r = 0; r < rows.length; r++) {
				for (int c = 0; c < columns.length; c++) {
					CellElement cell = getCellElement(columns[c], rows[r]);
					// Skips empty spots and positions covered by a cell anchored elsewhere, so a
					// merged cell is counted once.
					if (cell == null || cell.getColumn() != columns[c] || cell.getRow() != rows[r]) {
						continue;
					}
					// Cells whose getFlState() is above zero are left out of the values.
					if (cell instanceof AnalyCellElement && ((AnalyCellElement) cell).getFlState() > 0) {
						continue;
					}
					Object value = cell.getValue();
					// A formula cell gives its last computed result, which depends on evaluation
					// order; other values go through Calculator.unwrap.
					values.add(value instanceof Formula ? ((Formula) value).getResult() : Calculator.unwrap(value));
				}
			}
			if (values.isEmpty()) {
				return Primitive.NULL;
			}
			// A single reference with one value gives the plain value. A range gives an FArray
			// even with one value left, e.g. A1:A3 with only A2 counted.
			if (values.size() == 1 && from.equals(to)) {
				return values.get(0);
			}
			return new com.fr.report.script.core.FArray(values);
		}
	}
}
