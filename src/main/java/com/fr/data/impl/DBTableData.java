package com.fr.data.impl;

import com.fr.base.xml.XMLableReader;
import com.fr.data.DataModel;
import com.fr.data.TableData;
import com.fr.data.TableDataException;
import com.fr.report.script.Calculator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用 JDBC 查询得到的数据集. 查询里的 ${name} 换成 ? 并以参数值传入.
 */
public class DBTableData implements TableData {

	private static final Pattern PARAMETER = Pattern.compile("\\$\\{(\\w+)\\}");

	private String url;
	private String user = "";
	private String password = "";
	private String query;

	public String getQuery() {
		return query;
	}

	public DataModel createDataModel(Calculator calculator) throws TableDataException {
		List names = new ArrayList();
		Matcher m = PARAMETER.matcher(query);
		StringBuffer sql = new StringBuffer();
		while (m.find()) {
			names.add(m.group(1));
			m.appendReplacement(sql, "?");
		}
		m.appendTail(sql);
		try (Connection conn = DriverManager.getConnection(url, user, password);
				PreparedStatement ps = conn.prepareStatement(sql.toString())) {
			for (int i = 0; i < names.size(); i++) {
				ps.setObject(i + 1, calculator == null ? null : calculator.resolveVariable("$" + names.get(i)));
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				String[] columns = new String[md.getColumnCount()];
				for (int i = 0; i < columns.length; i++) {
					columns[i] = md.getColumnLabel(i + 1);
				}
				List rows = new ArrayList();
				while (rs.next()) {
					Object[] row = new Object[columns.length];
					for (int i = 0; i < columns.length; i++) {
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
				return new ListDataModel(columns, rows);
			}
		} catch (Exception e) {
			throw new TableDataException("query failed: " + e.getMessage(), e);
		}
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			return;
		}
		if ("Connection".equals(reader.getTagName())) {
			url = reader.getAttr("url");
			user = reader.getAttr("user") == null ? "" : reader.getAttr("user");
			password = reader.getAttr("password") == null ? "" : reader.getAttr("password");
		} else if ("Query".equals(reader.getTagName())) {
			query = reader.getElementValue().trim();
		}
	}
}
