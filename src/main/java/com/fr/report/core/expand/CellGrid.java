/*
 * Holds expanded cells laid out on a grid of rows by columns and turns them into a result sheet.
 * place rebuilds the grid at result size from cells whose positions and spans are already set.
 * cellIterator then yields each cell once, at its top-left. createResultCase builds the case and
 * sheet for the report type and finishes each cell through CellFinisher. It then copies sizes
 * through the lead directions or the mapping arrays, moves float elements, optionally grows row
 * heights and finishes the floats.
 */
package com.fr.report.core.expand;

import com.fr.analysis.core.AnalyBlock;
import com.fr.base.ColumnRow;
import com.fr.analysis.core.AnalysisRWorkSheet;
import com.fr.report.AbstractReport;
import com.fr.report.AbstractResWorkSheet;
import com.fr.report.AbstractResultElementCase;
import com.fr.report.CellCase;
import com.fr.report.DefaultCellCase;
import com.fr.report.FloatElement;
import com.fr.report.FormBlock;
import com.fr.report.FormRWorkSheet;
import com.fr.report.PageBlock;
import com.fr.report.PageRWorkSheet;
import com.fr.report.ResultElementCase;
import com.fr.report.SingleBlock;
import com.fr.report.TemplateElementCase;
import com.fr.report.WriteBlock;
import com.fr.report.WriteReport;
import com.fr.report.cellElement.Formula;
import com.fr.report.cellElement.ResultFormula;
import com.fr.report.script.Calculator;
import com.fr.report.script.core.ExTool;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * 扩展出的格子排好后的网格: cells[行][列], 一格跨几行几列时它占的每个位置上都是它.
 * rowMapping 与 columnMapping 的第 i 个是结果第 i 行 (列) 来自模板的哪一行 (列).
 * 建时是模板的大小, place 排好格子后换成结果的大小.
 */
public class CellGrid implements CellCase {

	ElementCaseExecutor.ExpandedCell[][] cells;
	int[] rowMapping;
	int[] columnMapping;

	BoxExpandBEB[][] boxArray;
	Calculator calculator;
	LeadDirection rowLead;
	LeadDirection columnLead;
	/**
	 * 留着的公式改写地址时是否顺便记下关联 (有一同计算的各张表时).
	 */
	boolean createRelation;

	/**
	 * Until place runs, both mappings are the identity, so result row i comes from template row i.
	 */
	public CellGrid(int rowCount, int columnCount) {
		cells = new ElementCaseExecutor.ExpandedCell[rowCount][columnCount];
		rowMapping = identity(rowCount);
		columnMapping = identity(columnCount);
	}

	private static int[] identity(int count) {
		int[] mapping = new int[count];
		for (int i = 0; i < count; i++) {
			mapping[i] = i;
		}
		return mapping;
	}

	/**
	 * 按映射换成结果的大小, 再把各格子 (已定好位置与跨度, 位置为 -1 的不放) 放进它占的各位置;
	 * 位置上已有格子时先放的留着.
	 */
	void place(java.util.List expandedCells, int[] rowMapping, int[] columnMapping) {
		this.rowMapping = rowMapping;
		this.columnMapping = columnMapping;
		cells = new ElementCaseExecutor.ExpandedCell[rowMapping.length][columnMapping.length];
		for (int i = 0, count = expandedCells.size(); i < count; i++) {
			ExpandCell cell = (ExpandCell) expandedCells.get(i);
			// A cell whose anchor lies past the last row or column is also dropped.
			if (cell.getRow() < 0 || cell.getColumn() < 0 || cell.getRow() >= cells.length
					|| cell.getColumn() >= columnMapping.length || cells[cell.getRow()][cell.getColumn()] != null) {
				continue;
			}
			// Spans are clipped at the grid edge and written back into the cell: a cell at row 8
			// with row span 4 in a 10-row grid ends up with span 2.
			int lastRow = Math.min(cells.length, cell.getRow() + cell.getRowSpan());
			int lastColumn = Math.min(columnMapping.length, cell.getColumn() + cell.getColumnSpan());
			cell.setRowSpan(lastRow - cell.getRow());
			cell.setColumnSpan(lastColumn - cell.getColumn());
			for (int r = cell.getRow(); r < lastRow; r++) {
				for (int c = cell.getColumn(); c < lastColumn; c++) {
					// Covered positions inside the span keep their earlier cell, while the later
					// cell still keeps its clipped span.
					if (cells[r][c] == null) {
						cells[r][c] = cell;
					}
				}
			}
		}
	}

	/**
	 * 盖住第 row 行第 column 列的格子, 越界或空着时为 null.
	 */
	public ElementCaseExecutor.ExpandedCell getCell(int row, int column) {
		if (row < 0 || row >= cells.length || column < 0 || column >= cells[row].length) {
			return null;
		}
		return cells[row][column];
	}

	public int[] getRowMapping() {
		return rowMapping;
	}

	public int[] getColumnMapping() {
		return columnMapping;
	}

	/**
	 * 各格子在左上角给出一次, 按行再按列.
	 */
	public Iterator cellIterator() {
		return new Iterator() {
			private int row = 0;
			private int column = -1;
			private ElementCaseExecutor.ExpandedCell next = advance();

			private ElementCaseExecutor.ExpandedCell advance() {
				for (; row < cells.length; row++, column = -1) {
					while (++column < cells[row].length) {
						ElementCaseExecutor.ExpandedCell cell = cells[row][column];
						// The anchor check skips positions that a spanning cell covers but does
						// not start at, so a 2x2 cell is yielded once.
						if (cell != null && cell.getRow() == row && cell.getColumn() == column) {
							return cell;
						}
					}
				}
				return null;
			}

			public boolean hasNext() {
				return next != null;
			}

			public Object next() {
				if (next == null) {
					throw new NoSuchElementException("At last element");
				}
				Object result = next;
				next = advance();
				return result;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public int getRowCount() {
		return rowMapping.length;
	}

	public int getColumnCount() {
		return columnMapping.length;
	}

	/**
	 * 按 reportType 建结果表格与结果表 (3 分析, 1 填报, 2 表单, 其它分页), 放进各格子.
	 * 填报与分析时公式格留着公式 (带结果, 重算时用), 其它时换成结果 (公式要求保留时除外);
	 * published (结果要发到网页) 时留着的公式结果为 null 的显示为空串. cacheValues 为 true 时建完把格子交给表格缓存. growByRow 为 true 时结果各行的行高取它来自的
	 * 模板行的行高, 否则为默认行高; 列宽总是照模板. mayGrow 为 true 时行高按格子内容撑高.
	 */
	public ResultElementCase createResultCase(SingleBlock block, int reportType, boolean published, boolean cacheValues,
			boolean growByRow, boolean mayGrow) {
		AbstractResultElementCase ec;
		AbstractResWorkSheet sheet;
		if (reportType == 3) {
			ec = new AnalyBlock(boxArray);
			sheet = new AnalysisRWorkSheet((AnalyBlock) ec);
		} else if (reportType == 1) {
			ec = new WriteResultCase();
			sheet = new WriteReport((WriteBlock) ec);
		} else if (reportType == 2) {
			ec = new FormBlock();
			sheet = new FormRWorkSheet((FormBlock) ec);
		} else {
			PageBlock pageBlock = block.createPageBlock();
			ec = pageBlock;
			sheet = new PageRWorkSheet(pageBlock);
		}
		try {
			if (block.getTemplateReport() instanceof AbstractReport) {
				((AbstractReport) block.getTemplateReport()).cloneWithOutBlock(sheet);
			}
			block.convertWithoutCellCaseToResultElementCase(ec);
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}

		// Types 1 and 3 keep formulas: each formula cell is finished with its result and then
		// wrapped as a ResultFormula. For other types transferFormula is never called.
		boolean keepFormula = reportType == 1 || reportType == 3;
		DefaultCellCase cellCase = new DefaultCellCase();
		for (Iterator it = cellIterator(); it.hasNext();) {
			ExpandCell cell = (ExpandCell) it.next();
			// Without a calculator, cells go into the case untouched and floats keep their
			// formulas.
			if (calculator != null) {
				CellFinisher.finish(cell, calculator, keepFormula, published);
				if (keepFormula) {
					transferFormula(cell);
				}
			}
			cellCase.add(cell, false);
		}
		ec.setCellCase(cellCase);

		TemplateElementCase templateCase = block instanceof TemplateElementCase ? (TemplateElementCase) block : null;
		// Sizes are copied from the template only for a template block that has a lead direction;
		// rows also need growByRow. Otherwise the case receives just the mapping array.
		if (templateCase != null && columnLead != null) {
			columnLead.copySizes(templateCase, ec, columnMapping);
		} else {
			ec.setColumnMappingArray(columnMapping);
		}
		if (templateCase != null && rowLead != null && growByRow) {
			rowLead.copySizes(templateCase, ec, rowMapping);
		} else {
			ec.setRowMappingArray(rowMapping);
		}
		// 悬浮元素移到它的模板行列扩展出的第一行 (列).
		for (Iterator it = ec.floatIterator(); it.hasNext();) {
			FloatElement element = (FloatElement) it.next();
			// Example: with rowMapping {0, 1, 1, 2}, a float on template row 2 moves to result row
			// 3.
			element.setColumn(firstIndexOf(columnMapping, element.getColumn()));
			element.setRow(firstIndexOf(rowMapping, element.getRow()));
		}
		// Growing runs after the cells are finished, so heights fit the final values.
		if (mayGrow) {
			for (Iterator it = cellIterator(); it.hasNext();) {
				ec.shrinkTOFitRowHeightForCellElement((ExpandCell) it.next());
			}
		}
		if (calculator != null) {
			CellFinisher.finishElementCase(ec, calculator);
		}
		if (cacheValues) {
			ec.cacheCellElement(800, 1, false);
		}
		return ec;
	}

	/**
	 * 留着的公式换成 ResultFormula, 带着按格子所在位置改写好地址的内容 (计算器的 ExTool 改写).
	 */
	private void transferFormula(ExpandCell cell) {
		Object value = cell.getValue();
		// A value that is already a ResultFormula is left alone, so calling this again does not
		// wrap it twice.
		if (!(value instanceof Formula) || value instanceof ResultFormula) {
			return;
		}
		Formula formula = (Formula) value;
		ResultFormula result = new ResultFormula(formula);
		Object tool = calculator.getAttribute(ExTool.TAG);
		ExTool exTool = tool instanceof ExTool ? (ExTool) tool : null;
		if (exTool != null) {
			// The relation flag is set on the shared ExTool only for this rewrite and is reset to
			// false in finally, even if exStatement throws.
			exTool.setCreateRelation(createRelation);
		}
		try {
			// substring(1) drops the formula's first character before the content is rewritten
			// relative to this cell.
			result.setTransferContent(calculator.exStatement(ColumnRow.valueOf(cell.getColumn(), cell.getRow()),
					formula.getContent().substring(1)));
		} finally {
			if (exTool != null) {
				exTool.setCreateRelation(false);
			}
		}
		cell.setValue(result);
	}

	/**
	 * 映射里第一个来自模板 index 的位置; 没有时 (模板行被扩展成0行或超出模板) 按比它小的最后一个往后算.
	 */
	private static int firstIndexOf(int[] mapping, int index) {
		int before = -1;
		for (int i = 0; i < mapping.length; i++) {
			if (mapping[i] == index) {
				return i;
			}
			if (mapping[i] < index) {
				before = i;
			}
		}
		// Example: with mapping {0, 0, 2, 2} and index 1 there is no match and before ends at 1,
		// so the result is 1+1+0=2. For index 5, before is 3 and the result is 3+1+(5-2-1)=6. An
		// empty mapping returns index unchanged.
		return before < 0 ? index : before + 1 + Math.max(0, index - mapping[before] - 1);
	}
}
