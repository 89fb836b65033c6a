package com.fr.report;

import java.util.List;

/**
 * 能分页的结果工作簿 (供导出, 打印).
 */
public interface PageWorkBook {

	int getReportCount();

	ResultReport getResultReport(int index);

	/**
	 * 各表按各自的纸张设置 (paperSettings 与表一一对应) 分页, 依次接成一个页集.
	 */
	PageSet generateReportPageSet(List paperSettings);
}
