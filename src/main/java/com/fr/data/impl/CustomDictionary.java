/*
 * Keeps an ordered list of MV pairs read from Dict child nodes, hands out copies of it as the
 * entry list, and writes each pair back as a Dict node after the superclass's own XML.
 */
package com.fr.data.impl;

import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLableReader;
import com.fr.data.Dictionary;
import com.fr.report.script.Calculator;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板里写明的字典: XML 里每个 &lt;Dict key="实际值" value="显示值"/&gt; 一对, 按顺序.
 */
public class CustomDictionary extends Dictionary {

	private List entries = new ArrayList();

	protected List createEntryList(Calculator calculator) {
		// Returns a copy, so a caller that changes the returned list leaves the stored entries
		// intact.
		return new ArrayList(entries);
	}

	public void readXML(XMLableReader reader) {
		super.readXML(reader);
		if (reader.isChildNode() && "Dict".equals(reader.getTagName())) {
			entries.add(new MV(reader.getAttr("key"), reader.getAttr("value")));
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		super.writeXML(writer);
		for (int i = 0; i < entries.size(); i++) {
			MV mv = (MV) entries.get(i);
			// String.valueOf turns a null key or value into the text "null".
			writer.startTAG("Dict").attr("key", String.valueOf(mv.getModel())).attr("value", String.valueOf(mv.getView())).end();
		}
	}

	public Object clone() throws CloneNotSupportedException {
		CustomDictionary cloned = (CustomDictionary) super.clone();
		// The clone gets its own list, but the MV objects inside it are shared.
		cloned.entries = new ArrayList(entries);
		return cloned;
	}
}
