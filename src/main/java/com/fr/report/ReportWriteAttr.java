/*
 * Write-back settings for a result report: readXML collects Submit entries and value verifiers,
 * and submit runs each Submit in read order. A Submit reads each mapped cell's value, picks a SQL
 * type from the value's Java class, and updates or inserts one row over its named connection.
 */
package com.fr.report;

import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.xml.XMLReadable;
import com.fr.base.xml.XMLableReader;
import com.fr.data.core.db.dml.Insert;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.dml.Update;
import com.fr.data.core.db.dml.Where;
import com.fr.data.impl.Connection;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 表的填报设置: 把结果表里单元格的值写进数据库的表. XML (在 &lt;Report&gt; 里):
 * &lt;ReportWriteAttr&gt;&lt;Submit dsName="数据连接" table="表"&gt;&lt;Column name="列" cell="A2" key="true"/&gt;..&lt;/Submit&gt;..&lt;/ReportWriteAttr&gt;.
 * 有主键列 (key) 时先按主键更新, 没有更新到记录时插入. 校验写成 &lt;Verifier formula=".." message=".."/&gt;.
 */
public class ReportWriteAttr implements XMLReadable {

	private final List submits = new ArrayList();
	private final List valueVerifiers = new ArrayList();

	public int getValueVerifierCount() {
		return valueVerifiers.size();
	}

	public com.fr.report.write.ValueVerifier getValueVerifier(int index) {
		return (com.fr.report.write.ValueVerifier) valueVerifiers.get(index);
	}

	public void addValueVerifier(com.fr.report.write.ValueVerifier valueVerifier) {
		// Null verifiers are dropped, so getValueVerifier returns a non-null verifier for any
		// index in range.
		if (valueVerifier != null) {
			valueVerifiers.add(valueVerifier);
		}
	}

	/**
	 * 把结果表的值按各个提交写进数据库.
	 */
	public void submit(ResultReport resultReport, TemplateWorkBook templateWorkBook, Map parameterMap) throws Exception {
		// Submits run one after another; an exception from one stops the rest, and earlier writes
		// are not undone here.
		for (int i = 0; i < submits.size(); i++) {
			((Submit) submits.get(i)).submit(resultReport);
		}
	}

	public void readXML(XMLableReader reader) {
		if (reader.isChildNode() && "Submit".equals(reader.getTagName())) {
			Submit submit = new Submit();
			reader.readXMLObject(submit);
			submits.add(submit);
		} else if (reader.isChildNode() && "Verifier".equals(reader.getTagName())) {
			com.fr.report.write.ValueVerifier verifier = new com.fr.report.write.ValueVerifier();
			reader.readXMLObject(verifier);
			addValueVerifier(verifier);
		}
	}

	/**
	 * 写一张数据库表: 列名与取值的单元格.
	 */
	private static class Submit implements XMLReadable {
		private String dsName;
		private String table;
		private final List columns = new ArrayList();
		private final List cells = new ArrayList();
		private final List keys = new ArrayList();

		public void readXML(XMLableReader reader) {
			if (!reader.isChildNode()) {
				dsName = reader.getAttr("dsName");
				table = reader.getAttr("table");
			} else if ("Column".equals(reader.getTagName())) {
				ColumnRow cell = ColumnRow.valueOf(reader.getAttr("cell"));
				// A Column without a name, or with a cell that ColumnRow.validate rejects, is
				// dropped whole, so columns, cells and keys stay the same length; key counts only
				// when it equals "true", ignoring case.
				if (reader.getAttr("name") != null && ColumnRow.validate(cell)) {
					columns.add(reader.getAttr("name"));
					cells.add(cell);
					keys.add(Boolean.valueOf("true".equalsIgnoreCase(reader.getAttr("key"))));
				}
			}
		}

		void submit(ResultReport resultReport) throws Exception {
			// A Submit without a table or columns writes nothing and opens no connection.
			if (table == null || columns.isEmpty()) {
				return;
			}
			Connection connection = FRContext.getDatasourceManager().getConnection(dsName);
			if (connection == null) {
				// An unknown dsName stops with IllegalStateException before any cell value is
				// read.
				throw new IllegalStateException("No connection named " + dsName + ".");
			}
			Object[] values = new Object[columns.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = cellValue(resultReport, (ColumnRow) cells.get(i));
			}
			java.sql.Connection conn = connection.createConnection();
			try {
				// An update is tried only when there are both key and non-key columns: keys go
				// into the WHERE and the rest are set. If no row is updated, or the columns are
				// all keys or all non-keys, every column is inserted.
				if (keys.contains(Boolean.TRUE) && keys.contains(Boolean.FALSE)) {
					Update update = new Update(new Table(table));
					Where where = new Where();
					for (int i = 0; i < values.length; i++) {
						if (((Boolean) keys.get(i)).booleanValue()) {
							where.addColumn((String) columns.get(i), sqlType(values[i]), 0, values[i]);
						} else {
							update.addColumn((String) columns.get(i), sqlType(values[i]), values[i]);
						}
					}
					update.setWhere(where);
					if (update.execute(conn) > 0) {
						return;
					}
				}
				Insert insert = new Insert(new Table(table));
				for (int i = 0; i < values.length; i++) {
					insert.addColumn((String) columns.get(i), sqlType(values[i]), values[i]);
				}
				insert.execute(conn);
			} finally {
				// The JDBC connection is closed in finally, on success, early return and failure
				// alike.
				conn.close();
			}
		}

		private static Object cellValue(ResultReport resultReport, ColumnRow columnRow) {
			// Only a result report that is itself an ElementCase can supply values; otherwise, or
			// when no cell starts at exactly that column and row, the value is null.
			if (!(resultReport instanceof ElementCase)) {
				return null;
			}
			for (Iterator it = ((ElementCase) resultReport).cellIterator(); it.hasNext();) {
				CellElement cell = (CellElement) it.next();
				if (cell.getColumn() == columnRow.column && cell.getRow() == columnRow.row) {
					return cell.getValue();
				}
			}
			return null;
		}

		private static int sqlType(Object value) {
			// Any other Number, such as a BigDecimal, is sent as DOUBLE, and a String or null
			// value as VARCHAR.
			if (value instanceof Integer || value instanceof Long) {
				return Types.BIGINT;
			}
			if (value instanceof Number) {
				return Types.DOUBLE;
			}
			if (value instanceof java.util.Date) {
				return Types.TIMESTAMP;
			}
			if (value instanceof Boolean) {
				return Types.BOOLEAN;
			}
			return Types.VARCHAR;
		}
	}
}
