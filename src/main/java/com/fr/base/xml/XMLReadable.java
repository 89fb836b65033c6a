package com.fr.base.xml;

/**
 * 能从 XML 读回自己的对象: readXML 先在自己的结点上被调一次, 再在每个子结点上各调一次.
 */
public interface XMLReadable {

	void readXML(XMLableReader reader);
}
