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
}
