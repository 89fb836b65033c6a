/*
 * Base for row buttons tied to one template cell, fixCell, which is read from and written as an
 * attribute of the widget's own node.
 */
package com.fr.report.web.ui.impl.write;

import com.fr.base.ColumnRow;
import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLableReader;
import com.fr.report.web.ui.Widget;

/**
 * 填报时对固定格 (fixCell) 所在那组扩展出的行起作用的按钮. fixCell 为模板上的格子, 没设时按钮不起作用.
 * XML: 结点里写 fixCell="B2".
 */
public abstract class AbstractRowButton extends Widget {

	private ColumnRow fixCell;

	protected AbstractRowButton(ColumnRow fixCell) {
		this.fixCell = fixCell;
	}

	public ColumnRow getFixCell() {
		return fixCell;
	}

	public void setFixCell(ColumnRow fixCell) {
		this.fixCell = fixCell;
	}

	public void readXML(XMLableReader reader) {
		super.readXML(reader);
		// Only the widget's own node carries the attribute; a missing or blank value leaves
		// fixCell as it was.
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
			// An unset cell writes nothing, which reads back as null on a fresh button.
			writer.attr("fixCell", fixCell.toString());
		}
	}

	public boolean equals(Object obj) {
		// The cast is safe because super.equals has already checked that the classes match.
		return super.equals(obj) && com.fr.base.core.ComparatorUtils.equals(fixCell, ((AbstractRowButton) obj).fixCell);
	}

	public int hashCode() {
		// Folds the cell into the class hash, so buttons that are equal by fixCell hash alike.
		return super.hashCode() ^ (fixCell == null ? 0 : fixCell.hashCode());
	}
}
