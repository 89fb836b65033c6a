/*
 * Writes an XMLable as a UTF-8 XML document under a root element named after the object's class.
 */
package com.fr.base.xml;

import com.fr.base.FRContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * 把对象写成 XML 文件.
 */
public class BaseXMLUtils {

	private BaseXMLUtils() {
	}

	/**
	 * 写 UTF-8 的 XML 文件: 根结点名为对象的类名 (不带包), 结点里是对象自己写的内容
	 * (用 XMLableReader.create(in).readXMLObject 读回). 写完关闭 out.
	 */
	public static void writeXMLFile(OutputStream out, XMLable xmlable) {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		try {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			XMLPrintWriter xmlWriter = new XMLPrintWriter(writer);
			// The root name is the simple class name, so an object of class a.b.Report gets the
			// root Report.
			xmlWriter.startTAG(xmlable.getClass().getSimpleName());
			xmlable.writeXML(xmlWriter);
			xmlWriter.end();
			writer.flush();
		} catch (IOException e) {
			// Write errors are logged and not passed on to the caller.
			FRContext.getLogger().error(e.getMessage(), e);
		} finally {
			try {
				// Closing the writer also closes out, on success and on failure alike.
				writer.close();
			} catch (IOException e) {
				FRContext.getLogger().error(e.getMessage(), e);
			}
		}
	}
}
