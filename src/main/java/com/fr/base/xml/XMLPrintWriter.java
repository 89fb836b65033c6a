/*
 * Streams XML elements to a Writer and keeps a stack of open tag names, so end always closes the
 * most recent element. After startTAG the start tag is left unfinished so that attr calls can add
 * to it. The next startTAG or end finishes it, with either '>' or a self-closing '/>'.
 */
package com.fr.base.xml;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * 写XML: startTAG 开始一个元素, attr 加属性(值为null时不写), end 结束最近开始的元素.
 */
public class XMLPrintWriter {

	private PrintWriter writer;
	private java.util.LinkedList tags = new java.util.LinkedList();
	/**
	 * True while the last start tag still lacks its closing '>', which means attributes can still
	 * be added.
	 */
	private boolean open = false;

	public XMLPrintWriter(Writer writer) {
		this.writer = new PrintWriter(writer);
	}

	public XMLPrintWriter startTAG(String tag) {
		closeStart();
		writer.print("<" + tag);
		tags.push(tag);
		open = true;
		return this;
	}

	public XMLPrintWriter attr(String name, String value) {
		if (value != null) {
			writer.print(" " + name + "=\"" + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"");
		}
		return this;
	}

	public XMLPrintWriter attr(String name, int value) {
		return attr(name, String.valueOf(value));
	}

	public XMLPrintWriter end() {
		String tag = (String) tags.pop();
		// An element with nothing written after its start tag closes as <tag/>. Otherwise an
		// explicit </tag> is written.
		writer.print(open ? "/>" : "</" + tag + ">");
		open = false;
		writer.flush();
		return this;
	}

	private void closeStart() {
		if (open) {
			writer.print(">");
			open = false;
		}
	}
}
