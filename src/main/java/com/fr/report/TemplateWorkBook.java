/*
 * Holds a template workbook's named data sets and sheets, read from XML, and runs it. execute
 * hands each sheet, the parameters and this workbook (as data source) to ElementCaseExecutor. It
 * collects the result sheets into a ResultWorkBook in sheet order.
 */
package com.fr.report;

import com.fr.base.xml.XMLReadable;
import com.fr.base.xml.XMLableReader;
import com.fr.data.TableData;
import com.fr.data.impl.DBTableData;
import com.fr.data.impl.EmbeddedTableData;
import com.fr.report.core.expand.ElementCaseExecutor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 模板工作簿: 数据集 (按名字) 与各张表. XML 根为 &lt;WorkBook&gt;, 数据集写作
 * &lt;TableData name="ds1" class="Embedded|DB"&gt;, 表写作 &lt;Report&gt;.
 */
public class TemplateWorkBook implements TableDataSource, XMLReadable {

	/**
	 * Keeps data sets in reading order; a repeated name replaces the earlier entry.
	 */
	private final Map tableDataMap = new LinkedHashMap();
	private final List reports = new ArrayList();

	public TableData getTableData(String name) {
		return (TableData) tableDataMap.get(name);
	}

	public void putTableData(String name, TableData tableData) {
		tableDataMap.put(name, tableData);
	}

	public int getReportCount() {
		return reports.size();
	}

	public TemplateElementCase getTemplateReport(int index) {
		return (TemplateElementCase) reports.get(index);
	}

	public Report getReport(int index) {
		return (Report) reports.get(index);
	}

	/**
	 * 用参数执行各表得到结果: 各表由 ElementCaseExecutor 展开成分页的结果表.
	 */
	public ResultWorkBook execute(Map parameterMap) {
		// Uses result kind 0.
		return execute(parameterMap, 0);
	}

	/**
	 * reportType 为结果的种类: 0 分页, 2 表单 (格子带着控件), 见 ElementCaseExecutor.execute.
	 */
	public ResultWorkBook execute(Map parameterMap, int reportType) {
		ResultWorkBook result = new ResultWorkBook();
		for (int i = 0; i < reports.size(); i++) {
			result.addReport(new ElementCaseExecutor(getTemplateReport(i), parameterMap, this).execute(reportType).getReport());
		}
		return result;
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			return;
		}
		if ("TableData".equals(reader.getTagName())) {
			// Any class other than DB, including none, yields an embedded data set.
			TableData tableData = "DB".equals(reader.getAttr("class")) ? (TableData) new DBTableData() : new EmbeddedTableData();
			// The name comes from the TableData element itself, not from its children.
			String name = reader.getAttr("name");
			reader.readXMLObject(tableData);
			tableDataMap.put(name, tableData);
		} else if ("Report".equals(reader.getTagName())) {
			TemplateElementCase report = new TemplateElementCase();
			reader.readXMLObject(report);
			// Links the sheet back to this workbook after it is read, so getTemplateWorkBook on it
			// is not null.
			report.setTemplateWorkBook(this);
			reports.add(report);
		}
	}
}
