/*
 * Builds an in-memory table from the Columns node and the R nodes, turns numeric cells into
 * numbers, and returns it as a ListDataModel that shares this row list.
 */
package com.fr.data.impl;

import com.fr.base.xml.XMLableReader;
import com.fr.data.DataModel;
import com.fr.data.TableData;
import com.fr.report.script.Calculator;

import java.util.ArrayList;
import java.util.List;

/**
 * 写在模板里的数据集: &lt;Columns&gt;a,b&lt;/Columns&gt; 与每行一个 &lt;R&gt;x,1&lt;/R&gt;;
 * 能读成数的值存为数.
 */
public class EmbeddedTableData implements TableData {

	private String[] columnNames = new String[0];
	private final List rows = new ArrayList();

	public DataModel createDataModel(Calculator calculator) {
		return new ListDataModel(columnNames, rows);
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			return;
		}
		// The -1 limit keeps trailing empty fields, so "x,1," gives three cells and the last one
		// is empty.
		String[] parts = reader.getElementValue().split(",", -1);
		if ("Columns".equals(reader.getTagName())) {
			for (int i = 0; i < parts.length; i++) {
				parts[i] = parts[i].trim();
			}
			columnNames = parts;
		} else if ("R".equals(reader.getTagName())) {
			Object[] row = new Object[parts.length];
			for (int i = 0; i < parts.length; i++) {
				String v = parts[i].trim();
				Double d = Calculator.toNumber(v);
				// Empty cells stay as "" even if toNumber accepts them; " 2 " becomes a number,
				// while "x" stays text.
				row[i] = d == null || v.length() == 0 ? v : Calculator.toResultNumber(d.doubleValue());
			}
			rows.add(row);
		}
	}
}
