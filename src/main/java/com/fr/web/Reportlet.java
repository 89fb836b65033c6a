package com.fr.web;

import com.fr.report.TemplateWorkBook;

/**
 * 给出要执行的模板工作簿: 可以是环境里的模板文件, 也可以是用户写的类.
 */
public interface Reportlet {

	/**
	 * 造出模板; req 给出请求里的参数, 可为 null (不看参数).
	 */
	TemplateWorkBook createReport(ReportletRequest req) throws ReportletException;
}
