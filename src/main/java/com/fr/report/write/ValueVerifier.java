/*
 * One write-time check made of a formula and a message, plus per-cell results held in type and
 * columnRows. Instances are read from XML attributes and cloned for each checked cell; clone
 * copies the formula and the cell list so that copies do not share them.
 */
package com.fr.report.write;

import com.fr.base.xml.XMLReadable;
import com.fr.base.xml.XMLableReader;
import com.fr.report.cellElement.Formula;

/**
 * 填报的一条校验: 公式 (结果为 TRUE 才通过) 与不通过时的提示. 校验每个扩展出的格子时复制一份,
 * 记下校验的结果 type (0 通过, 1 不通过, 2 公式结果不是布尔值, 无法判断) 与公式涉及的格子.
 * XML (在 &lt;ReportWriteAttr&gt; 里): &lt;Verifier formula="=A2&gt;0" message="..."/&gt;.
 */
public class ValueVerifier implements XMLReadable, Cloneable {

	public static final int TYPE_PASS = 0;
	public static final int TYPE_FAIL = 1;
	public static final int TYPE_UNKNOWN = 2;

	private Formula formula;
	private String message;
	/**
	 * Starts as TYPE_PASS until a result is set.
	 */
	private int type = TYPE_PASS;
	/**
	 * Never null, because setColumnRows turns null into an empty array, which clone relies on.
	 */
	private String[] columnRows = new String[0];

	public ValueVerifier() {
	}

	public ValueVerifier(Formula formula, String message) {
		this.formula = formula;
		this.message = message;
	}

	public Formula getFormula() {
		return formula;
	}

	public void setFormula(Formula formula) {
		this.formula = formula;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 公式涉及的结果格的名字, 如 "B3".
	 */
	public String[] getColumnRows() {
		return columnRows;
	}

	public void setColumnRows(String[] columnRows) {
		this.columnRows = columnRows == null ? new String[0] : columnRows;
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			String f = reader.getAttr("formula");
			// A blank formula attribute leaves formula unchanged, and a set one is trimmed;
			// message becomes null when its attribute is absent.
			if (f != null && f.trim().length() > 0) {
				formula = new Formula(f.trim());
			}
			message = reader.getAttr("message");
		}
	}

	public Object clone() throws CloneNotSupportedException {
		ValueVerifier cloned = (ValueVerifier) super.clone();
		if (formula != null) {
			cloned.formula = (Formula) formula.clone();
		}
		cloned.columnRows = columnRows.clone();
		return cloned;
	}

	public String toString() {
		// A null formula or message prints as "null".
		return formula + ": " + message;
	}
}
