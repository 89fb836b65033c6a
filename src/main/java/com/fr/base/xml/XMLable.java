package com.fr.base.xml;

/**
 * 能写成 XML 又能从 XML 读回的对象: writeXML 写出自己结点里的内容 (属性与子结点), 自己的结点由调用者写.
 */
public interface XMLable extends XMLReadable {

	void writeXML(XMLPrintWriter writer);
}
