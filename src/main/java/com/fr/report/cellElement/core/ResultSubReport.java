/*
 * Immutable holder that pairs a sub report template path with its computed workbook.
 * SubReport.execute builds it and leaves the workbook null when the sub report fails.
 */
package com.fr.report.cellElement.core;

import com.fr.report.ResultWorkBook;

/**
 * 子报表算出的结果, 放在扩展出的格子里: 模板的路径与算出的报表 (算不出时为 null).
 */
public class ResultSubReport {

	private final String packagePath;
	private final ResultWorkBook resultWorkBook;

	public ResultSubReport(String packagePath, ResultWorkBook resultWorkBook) {
		this.packagePath = packagePath;
		this.resultWorkBook = resultWorkBook;
	}

	public String getPackagePath() {
		return packagePath;
	}

	public ResultWorkBook getResultWorkBook() {
		return resultWorkBook;
	}

	public String toString() {
		return "ResultSubReport[" + packagePath + "]";
	}
}
