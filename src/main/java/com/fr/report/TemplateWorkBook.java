package com.fr.report;

import com.fr.base.xml.XMLReadable;
import com.fr.base.xml.XMLableReader;
import com.fr.data.TableData;
import com.fr.data.impl.DBTableData;
import com.fr.data.impl.EmbeddedTableData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 模板工作簿: 数据集 (按名字) 与各张表. XML 根为 &lt;WorkBook&gt;, 数据集写作
 * &lt;TableData name="ds1" class="Embedded|DB"&gt;, 表写作 &lt;Report&gt;.
 */
public class TemplateWorkBook implements TableDataSource, XMLReadable {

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
	 * 用参数执行各表得到结果. 执行各表的引擎 (com.fr.report.core.expand) 还没有编进来, 在那之前拒绝执行.
	 */
	public ResultWorkBook execute(Map parameterMap) {
		throw new UnsupportedOperationException("the report engine is not built in yet");
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			return;
		}
		if ("TableData".equals(reader.getTagName())) {
			TableData tableData = "DB".equals(reader.getAttr("class")) ? (TableData) new DBTableData() : new EmbeddedTableData();
			String name = reader.getAttr("name");
			reader.readXMLObject(tableData);
			tableDataMap.put(name, tableData);
		} else if ("Report".equals(reader.getTagName())) {
			TemplateElementCase report = new TemplateElementCase();
			reader.readXMLObject(report);
			report.setTemplateWorkBook(this);
			reports.add(report);
		}
	}
}
