/*
 * Gives a result sheet its result workbook and lets it paginate a computed block by copying the
 * block into a PageBlock inside a temporary PageRWorkSheet.
 */
package com.fr.report;

/**
 * 结果表的一般实现: 属于哪个结果工作簿.
 */
public abstract class AbstractResWorkSheet extends AbstractReport implements ResultReport {

	private ResultWorkBook resultWorkBook;

	public ResultWorkBook getResultWorkBook() {
		return resultWorkBook;
	}

	public void setResultWorkBook(ResultWorkBook resultWorkBook) {
		this.resultWorkBook = resultWorkBook;
	}

	/**
	 * 把一块结果表格按分页预览的办法分页: 列宽, 行高, 格子与悬浮元素放进一块 PageBlock,
	 * 连同这张表的页面设置与页眉页脚交给 PageRWorkSheet 分页.
	 */
	protected PageSet generatePageSetOf(AbstractElementCase block, PaperSetting paperSetting) {
		PageBlock pageBlock = new PageBlock();
		for (int i = 0, count = block.getColumnCount(); i < count; i++) {
			pageBlock.setColumnWidth(i, block.getColumnWidth(i));
		}
		for (int i = 0, count = block.getRowCount(); i < count; i++) {
			pageBlock.setRowHeight(i, block.getRowHeight(i));
		}
		for (java.util.Iterator it = block.cellIterator(); it.hasNext();) {
			// Cells and floating elements go in as the same objects, not copies, and cells are
			// added with override set to false.
			pageBlock.addCellElement((CellElement) it.next(), false);
		}
		for (java.util.Iterator it = block.floatIterator(); it.hasNext();) {
			pageBlock.addFloatElement((FloatElement) it.next());
		}
		// The temporary sheet gets this sheet's settings, copies of its headers and footers, and
		// its workbook before generateReportPageSet is called.
		PageRWorkSheet sheet = new PageRWorkSheet(pageBlock);
		copyWithReadOnlyAttr(sheet);
		sheet.setResultWorkBook(getResultWorkBook());
		return sheet.generateReportPageSet(paperSetting);
	}
}
