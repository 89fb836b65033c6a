/*
 * Runs a JDBC query read from the template, turning each ${name} into a ? bound to the
 * calculator's $name value, and returns all rows in memory unless GeneratorRegistry supplies a
 * model for a query with no parameters. getParameters and createDataModel scan the query with the
 * same PARAMETER pattern. getPageQuerySql builds the SQL that LayerPageQueryDBDataModel fills with
 * its paging values.
 */
package com.fr.data.impl;

import com.fr.base.xml.XMLableReader;
import com.fr.data.DataModel;
import com.fr.data.TableData;
import com.fr.data.TableDataException;
import com.fr.report.core.expand.GeneratorRegistry;
import com.fr.report.parameter.Parameter;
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
 * 用 JDBC 查询得到的数据集. 查询里的 ${name} 换成 ? 并以参数值传入. XML: &lt;Connection url=".."
 * user=".." password=".."/&gt;, &lt;Query&gt;查询&lt;/Query&gt;, 可选的分页查询 &lt;PageQuery&gt;
 * (见 getPageQuerySql).
 */
public class DBTableData implements TableData {

	/**
	 * Matches ${word} and captures the word; \w allows only letters, digits and underscore.
	 */
	private static final Pattern PARAMETER = Pattern.compile("\\$\\{(\\w+)\\}");

	private String url;
	private String user = "";
	private String password = "";
	private String query;
	private String pageQuery;

	public String getQuery() {
		return query;
	}

	/**
	 * 查询用的数据库连接.
	 */
	public com.fr.data.impl.Connection getDatabase() {
		// The return type is fully qualified because the imported java.sql.Connection hides this
		// package's Connection.
		return new JDBCDatabaseConnection(null, url, user, password);
	}

	/**
	 * 查询里的各个参数 (${name}, 重复的只算一次), 值取自 calculator (名字前加 $).
	 */
	public Parameter[] getParameters(Calculator calculator) {
		List names = new ArrayList();
		Matcher m = PARAMETER.matcher(query == null ? "" : query);
		while (m.find()) {
			// Duplicates are dropped here, so "a=${x} or b=${x}" yields a single parameter x.
			if (!names.contains(m.group(1))) {
				names.add(m.group(1));
			}
		}
		Parameter[] parameters = new Parameter[names.size()];
		for (int i = 0; i < parameters.length; i++) {
			String name = (String) names.get(i);
			// With no calculator, every parameter value is null.
			parameters[i] = new Parameter(name, calculator == null ? null : calculator.resolveVariable("$" + name));
		}
		return parameters;
	}

	/**
	 * 一页一页查的查询: 模板里写了 &lt;PageQuery&gt; 时用它, 否则把查询包成
	 * SELECT * FROM (查询) FR_PAGE_T OFFSET ${FR_PAGE_OFFSET} ROWS FETCH NEXT ${FR_PAGE_SIZE} ROWS ONLY.
	 */
	public String getPageQuerySql() {
		if (pageQuery != null && pageQuery.length() > 0) {
			return pageQuery;
		}
		// For the query "SELECT a FROM t" this gives "SELECT * FROM (SELECT a FROM t) FR_PAGE_T
		// OFFSET ${FR_PAGE_OFFSET} ROWS FETCH NEXT ${FR_PAGE_SIZE} ROWS ONLY".
		// LayerPageQueryDBDataModel fills the two placeholders for each page.
		return "SELECT * FROM (" + query + ") FR_PAGE_T OFFSET ${" + LayerPageQueryDBDataModel.PAGE_OFFSET
				+ "} ROWS FETCH NEXT ${" + LayerPageQueryDBDataModel.PAGE_SIZE + "} ROWS ONLY";
	}

	/**
	 * 正在分页计算报表的线程上, 不带参数的查询交给计算报表的 generator 建成边用边取的结果
	 * (见 GeneratorRegistry); 否则一次查出全部行.
	 */
	public DataModel createDataModel(Calculator calculator) throws TableDataException {
		// If the registry returns null, control falls through to the full query below.
		if (getParameters(calculator).length == 0) {
			DataModel model = GeneratorRegistry.createDataModel(this);
			if (model != null) {
				return model;
			}
		}
		List names = new ArrayList();
		Matcher m = PARAMETER.matcher(query);
		StringBuffer sql = new StringBuffer();
		while (m.find()) {
			// Unlike getParameters, this keeps every occurrence, so "a=${x} or b=${x}" becomes
			// "a=? or b=?" with x bound twice and each name lined up with its ? position.
			names.add(m.group(1));
			m.appendReplacement(sql, "?");
		}
		m.appendTail(sql);
		// The connection comes straight from DriverManager, so MemoryConnection does not record
		// it. try-with-resources closes the result set, the statement and the connection even when
		// reading fails.
		try (Connection conn = DriverManager.getConnection(url, user, password);
				PreparedStatement ps = conn.prepareStatement(sql.toString())) {
			for (int i = 0; i < names.size(); i++) {
				ps.setObject(i + 1, calculator == null ? null : calculator.resolveVariable("$" + names.get(i)));
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				String[] columns = new String[md.getColumnCount()];
				for (int i = 0; i < columns.length; i++) {
					// Column labels honour SQL aliases, so "a AS b" gives the column name b.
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
			// Any failure, whether an SQLException or another exception, reaches callers as a
			// TableDataException that carries the cause.
			throw new TableDataException("query failed: " + e.getMessage(), e);
		}
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			return;
		}
		if ("Connection".equals(reader.getTagName())) {
			url = reader.getAttr("url");
			// A missing user or password attribute becomes an empty string rather than null.
			user = reader.getAttr("user") == null ? "" : reader.getAttr("user");
			password = reader.getAttr("password") == null ? "" : reader.getAttr("password");
		} else if ("Query".equals(reader.getTagName())) {
			query = reader.getElementValue().trim();
		} else if ("PageQuery".equals(reader.getTagName())) {
			pageQuery = reader.getElementValue().trim();
		}
	}
}
