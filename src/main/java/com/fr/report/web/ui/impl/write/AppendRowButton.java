package com.fr.report.web.ui.impl.write;

import com.fr.base.ColumnRow;
import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLableReader;
import com.fr.report.web.ui.Widget;

/**
 * 插入行按钮: 在固定格 (fixCell) 所在的扩展组后面插入一组新行 (填报). fixCell 为模板上的格子, 没设时按钮不起作用.
 * XML: 结点里写 fixCell="B2".
 */
public class AppendRowButton extends Widget {

	private ColumnRow fixCell;

	public AppendRowButton() {
	}

	public AppendRowButton(ColumnRow fixCell) {
		this.fixCell = fixCell;
	}

	public String getXType() {
		return "appendrow";
	}

	public ColumnRow getFixCell() {
		return fixCell;
	}

	public void setFixCell(ColumnRow fixCell) {
		this.fixCell = fixCell;
	}

	public void readXML(XMLableReader reader) {
		super.readXML(reader);
		if (!reader.isChildNode()) {
			String cr = reader.getAttr("fixCell");
			if (cr != null && cr.trim().length() > 0) {
				fixCell = ColumnRow.valueOf(cr.trim());
			}
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		super.writeXML(writer);
		if (fixCell != null) {
			writer.attr("fixCell", fixCell.toString());
		}
	}

	public boolean equals(Object obj) {
		return super.equals(obj) && com.fr.base.core.ComparatorUtils.equals(fixCell, ((AppendRowButton) obj).fixCell);
	}

	public int hashCode() {
		return super.hashCode() ^ (fixCell == null ? 0 : fixCell.hashCode());
	}
}
