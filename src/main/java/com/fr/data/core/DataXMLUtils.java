/*
 * Builds objects from XML using the element's class attribute. The named class is loaded through
 * this class's loader without initialising it. It is instantiated with its no-argument constructor
 * only after it is shown to be both the requested type and XMLReadable. The new object then reads
 * the current node.
 */
package com.fr.data.core;

import com.fr.base.FRContext;
import com.fr.base.xml.XMLReadable;
import com.fr.base.xml.XMLableReader;
import com.fr.data.Dictionary;

/**
 * 从XML读数据对象: 结点的 class 属性给出类名 (写法见 ReportXMLUtils.writeXMLable).
 */
public class DataXMLUtils {

	private DataXMLUtils() {
	}

	/**
	 * 读当前结点上的数据字典; 没有类名或类不是字典时为 null.
	 */
	public static Dictionary readXMLDictionary(XMLableReader reader) {
		return (Dictionary) readXMLable(reader, Dictionary.class);
	}

	/**
	 * 按结点的 class 属性新建对象并让它读当前结点; 类必须是 type 的实现, 否则不建, 给 null.
	 */
	public static Object readXMLable(XMLableReader reader, Class type) {
		String className = reader.getAttr("class");
		if (className == null || className.trim().length() == 0) {
			return null;
		}
		try {
			// 先不初始化类, 确认类型后再建
			Class cls = Class.forName(className.trim(), false, DataXMLUtils.class.getClassLoader());
			if (!type.isAssignableFrom(cls) || !XMLReadable.class.isAssignableFrom(cls)) {
				FRContext.getLogger().error(className + " is not a " + type.getName());
				return null;
			}
			XMLReadable object = (XMLReadable) cls.getDeclaredConstructor().newInstance();
			reader.readXMLObject(object);
			return object;
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		}
	}
}
