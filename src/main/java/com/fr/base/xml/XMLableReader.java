package com.fr.base.xml;

import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * 读XML, 停在每个元素的开始处: 这时 isAttr() 为真, 可取它的属性.
 */
public class XMLableReader {

	private XMLStreamReader reader;

	public XMLableReader(Reader in) throws XMLStreamException {
		this.reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
	}

	/**
	 * 走到下一个元素的开始, 没有时返回false.
	 */
	public boolean next() throws XMLStreamException {
		while (reader.hasNext()) {
			if (reader.next() == XMLStreamConstants.START_ELEMENT) {
				return true;
			}
		}
		return false;
	}

	public boolean isAttr() {
		return reader.getEventType() == XMLStreamConstants.START_ELEMENT;
	}

	public String getAttrAsString(String name, String defaultValue) {
		String value = reader.getAttributeValue(null, name);
		return value == null ? defaultValue : value;
	}
}
