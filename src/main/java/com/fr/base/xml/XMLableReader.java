/*
 * Parses a whole XML document into a DOM and then walks it with a single cursor element. DOCTYPE
 * declarations are rejected and entity references are not expanded. readXMLObject drives an
 * XMLReadable. It points the cursor at the node itself with childNode false, then at each child
 * element in turn with childNode true. Afterwards it restores both, so a nested read leaves the
 * parent's position intact.
 */
package com.fr.base.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 读 XML 的游标: 停在一个结点上, isChildNode 说它是不是正在读的对象的子结点.
 */
public class XMLableReader {

	private Element element;
	private boolean childNode;

	private XMLableReader(Element element) {
		this.element = element;
	}

	/**
	 * 读入整个文档, 停在根结点上.
	 */
	public static XMLableReader create(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return new XMLableReader(factory.newDocumentBuilder().parse(in).getDocumentElement());
	}

	public String getTagName() {
		return element.getTagName();
	}

	public boolean isChildNode() {
		return childNode;
	}

	public boolean isAttr() {
		return !childNode;
	}

	/**
	 * 没有这个属性时为 null.
	 */
	public String getAttr(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public String getAttrAsString(String name, String defaultValue) {
		String value = getAttr(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * A value with spaces, such as ' 12 ', gives 12. A missing or non-numeric value, such as
	 * 'abc', gives defaultValue.
	 */
	public int getAttrAsInt(String name, int defaultValue) {
		String value = getAttr(name);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public String getElementValue() {
		return element.getTextContent();
	}

	/**
	 * 让对象读当前结点: 先读结点本身 (属性), 再逐个读子结点; 读完游标回到当前结点.
	 */
	public void readXMLObject(XMLReadable readable) {
		Element self = element;
		boolean wasChild = childNode;
		childNode = false;
		readable.readXML(this);
		// Only element children are visited. Text, comments and other node kinds are skipped.
		for (Node n = self.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				element = (Element) n;
				childNode = true;
				readable.readXML(this);
			}
		}
		element = self;
		childNode = wasChild;
	}
}
