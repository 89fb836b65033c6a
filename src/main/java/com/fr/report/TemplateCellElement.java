package com.fr.report;

import com.fr.base.xml.XMLReadable;
import com.fr.base.xml.XMLableReader;
import com.fr.report.cellElement.CellExpandAttr;
import com.fr.report.cellElement.Formula;
import com.fr.report.cellElement.core.DSColumn;

/**
 * 模板单元格. XML: &lt;C c="0" r="1" cs="1" rs="1"&gt; 内含值 &lt;O&gt;文字&lt;/O&gt;,
 * &lt;O t="Formula"&gt;=A1*2&lt;/O&gt; 或 &lt;O t="DSColumn" ds="ds1" column="name"/&gt;,
 * 以及扩展方向 &lt;Expand dir="0"/&gt; (0 向下, 1 向右, 2 不扩展).
 */
public class TemplateCellElement implements CellElement, XMLReadable {

	private int column;
	private int row;
	private int columnSpan = 1;
	private int rowSpan = 1;
	private Object value;
	private CellExpandAttr cellExpandAttr;

	public TemplateCellElement() {
	}

	public TemplateCellElement(int column, int row, Object value) {
		this.column = column;
		this.row = row;
		this.value = value;
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}

	public int getColumnSpan() {
		return columnSpan;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public CellExpandAttr getCellExpandAttr() {
		return cellExpandAttr;
	}

	public void setCellExpandAttr(CellExpandAttr cellExpandAttr) {
		this.cellExpandAttr = cellExpandAttr;
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			column = reader.getAttrAsInt("c", 0);
			row = reader.getAttrAsInt("r", 0);
			columnSpan = reader.getAttrAsInt("cs", 1);
			rowSpan = reader.getAttrAsInt("rs", 1);
		} else if ("O".equals(reader.getTagName())) {
			String type = reader.getAttr("t");
			if ("Formula".equals(type)) {
				value = new Formula(reader.getElementValue().trim());
			} else if ("DSColumn".equals(type)) {
				value = new DSColumn(reader.getAttr("ds"), reader.getAttr("column"));
				if (cellExpandAttr == null) {
					cellExpandAttr = new CellExpandAttr();
				}
			} else if ("Number".equals(type)) {
				value = Double.valueOf(reader.getElementValue().trim());
			} else {
				value = reader.getElementValue();
			}
		} else if ("Expand".equals(reader.getTagName())) {
			cellExpandAttr = new CellExpandAttr();
			cellExpandAttr.setDirection((byte) reader.getAttrAsInt("dir", 0));
		}
	}
}
