/*
 * Adds two flags to a field editor, editable and removeRepeat, and stores them in XML as empty
 * marker nodes only when they differ from the defaults.
 */
package com.fr.report.web.ui;

import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLableReader;

/**
 * 既能输入又能从给出的值里选的控件, 可以去掉重复的值. 默认可输入、不去重; XML 只记与默认
 * 不同的情况: 空的 NotEditable 结点与空的 RemoveRepeat 结点.
 */
public abstract class WriteAbleRepeatEditor extends FieldEditor {

	private boolean editable = true;
	private boolean removeRepeat = false;

	/**
	 * 是否可以输入不在给出的值里的值.
	 */
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * 是否去掉重复的值.
	 */
	public boolean isRemoveRepeat() {
		return removeRepeat;
	}

	public void setRemoveRepeat(boolean removeRepeat) {
		this.removeRepeat = removeRepeat;
	}

	/**
	 * Called once per node; each marker only moves its flag away from the default, so reading
	 * relies on a fresh object having editable true and removeRepeat false.
	 */
	public void readXML(XMLableReader reader) {
		super.readXML(reader);

		if (reader.isChildNode()) {
			String tagName = reader.getTagName();
			if ("NotEditable".equals(tagName)) {
				setEditable(false);
			} else if ("RemoveRepeat".equals(tagName)) {
				setRemoveRepeat(true);
			}
		}
	}

	/**
	 * Because only non-default values are written, a default editor writes no nodes, and reading
	 * them back restores the same flags.
	 */
	public void writeXML(XMLPrintWriter writer) {
		super.writeXML(writer);
		if (!isEditable()) {
			writer.startTAG("NotEditable").end();
		}
		if (isRemoveRepeat()) {
			writer.startTAG("RemoveRepeat").end();
		}
	}

	/**
	 * super.equals already demands the same class; the inherited class-based hashCode still agrees
	 * with this equality.
	 */
	public boolean equals(Object obj) {
		return obj instanceof WriteAbleRepeatEditor
				&& super.equals(obj)
				&& this.editable == ((WriteAbleRepeatEditor) obj).editable
				&& this.removeRepeat == ((WriteAbleRepeatEditor) obj).removeRepeat;
	}
}
