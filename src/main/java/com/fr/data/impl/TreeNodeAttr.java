/*
 * Holds the dictionary for one level of a dropdown tree. It reads the dictionary from a Dictionary
 * child node through DataXMLUtils and writes it back under the same tag through ReportXMLUtils.
 * Equality and hash depend on the dictionary alone.
 */
package com.fr.data.impl;

import com.fr.base.core.ComparatorUtils;
import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLable;
import com.fr.base.xml.XMLableReader;
import com.fr.data.Dictionary;
import com.fr.data.core.DataXMLUtils;
import com.fr.report.io.xml.ReportXMLUtils;

/**
 * 下拉树一层的属性: 这一层的值所取的数据字典. XML 里字典写在 Dictionary 子结点.
 */
public class TreeNodeAttr implements XMLable {

	private Dictionary dictionary;

	public TreeNodeAttr() {
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	public void readXML(XMLableReader reader) {
		// Other nodes are ignored, so without a Dictionary child the current dictionary stays.
		if (reader.isChildNode() && "Dictionary".equals(reader.getTagName())) {
			this.dictionary = DataXMLUtils.readXMLDictionary(reader);
		}
	}

	public void writeXML(XMLPrintWriter writer) {
		// With no dictionary, nothing is written.
		if (dictionary != null) {
			ReportXMLUtils.writeXMLable(writer, dictionary, "Dictionary");
		}
	}

	public boolean equals(Object obj) {
		return obj instanceof TreeNodeAttr
				&& ComparatorUtils.equals(this.dictionary, ((TreeNodeAttr) obj).dictionary);
	}

	public int hashCode() {
		return dictionary == null ? 0 : dictionary.hashCode();
	}
}
