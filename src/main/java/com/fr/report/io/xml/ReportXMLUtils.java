/*
 * Static helper that wraps an object's own XML output in a named tag that records its class.
 */
package com.fr.report.io.xml;

import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLable;

/**
 * 把报表里的对象写成XML.
 */
public class ReportXMLUtils {

	private ReportXMLUtils() {
	}

	/**
	 * 写一个 tagName 结点, class 属性记下对象的类 (读回时按它新建), 结点里是对象自己写的内容.
	 */
	public static void writeXMLable(XMLPrintWriter writer, XMLable xmlable, String tagName) {
		// A null object writes nothing at all, not even an empty tag.
		if (xmlable == null) {
			return;
		}
		// The class attribute must be written before the object's content, because attributes
		// belong to the open start tag.
		writer.startTAG(tagName).attr("class", xmlable.getClass().getName());
		xmlable.writeXML(writer);
		writer.end();
	}
}
