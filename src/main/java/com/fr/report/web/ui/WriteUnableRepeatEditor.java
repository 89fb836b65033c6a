/*
 * Adds a removeRepeat flag to a field editor, saved in XML as an empty RemoveRepeat node only when
 * the flag is set.
 */
package com.fr.report.web.ui;

import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLableReader;

/**
 * 不能输入、只能从给出的值里选的控件, 可以去掉重复的值. XML 只在去重时记一个空的 RemoveRepeat 结点.
 */
public abstract class WriteUnableRepeatEditor extends FieldEditor {

	private boolean removeRepeat = false;

	/**
	 * 是否去掉重复的值.
	 */
	public boolean isRemoveRepeat() {
		return removeRepeat;
	}

	public void setRemoveRepeat(boolean removeRepeat) {
		this.removeRepeat = removeRepeat;
	}

	public void readXML(XMLableReader reader) {
		super.readXML(reader);

		// This only turns the flag on; when the node is absent, a fresh object's false stands.
		if (reader.isChildNode() && "RemoveRepeat".equals(reader.getTagName())) {
			setRemoveRepeat(true);
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		super.writeXML(writer);
		if (isRemoveRepeat()) {
			writer.startTAG("RemoveRepeat").end();
		}
	}

	public boolean equals(Object obj) {
		// Two editors are equal only when they are of the same class and have the same flag.
		return obj instanceof WriteUnableRepeatEditor
				&& super.equals(obj)
				&& this.removeRepeat == ((WriteUnableRepeatEditor) obj).removeRepeat;
	}
}
