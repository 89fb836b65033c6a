/*
 * Reads report settings: one method collects each sheet's paper setting from a template workbook
 * in sheet order, and the other returns a report's own settings, or a new default ReportSettings
 * when the report or its settings are null.
 */
package com.fr.report.core;

import com.fr.report.Report;
import com.fr.report.ReportSettings;
import com.fr.report.TemplateWorkBook;

import java.util.ArrayList;
import java.util.List;

/**
 * 报表的工具方法.
 */
public class ReportUtils {

	private ReportUtils() {
	}

	/**
	 * 工作簿各表的纸张设置, 与表的顺序一致.
	 */
	public static List getPaperSettingListFromWorkBook(TemplateWorkBook workBook) {
		List list = new ArrayList();
		for (int i = 0; i < workBook.getReportCount(); i++) {
			list.add(workBook.getTemplateReport(i).getReportSettings().getPaperSetting());
		}
		return list;
	}

	/**
	 * 报表自己的页面设置, 没有时用默认的设置.
	 */
	public static ReportSettings getReportSettings(Report report) {
		ReportSettings reportSettings = report == null ? null : report.getReportSettings();
		return reportSettings == null ? new ReportSettings() : reportSettings;
	}
}
