/*
 * Builds an HTML element in memory and prints it. Attributes and styles keep their insertion
 * order, and children are nested Tags or escaped text. toString renders the whole tree
 * recursively. The setters return this, so calls can be chained.
 */
package com.fr.base.core.html;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个 HTML 标签: 属性, class, 样式与子标签; toString 写出 HTML.
 */
public class Tag {

	private final String name;
	/**
	 * Attributes print in the order first set; setting a key again replaces its value in place.
	 */
	private final Map attrs = new LinkedHashMap();
	private final Map styles = new LinkedHashMap();
	/**
	 * Holds Tag objects and already escaped strings; both print through their toString.
	 */
	private final List subs = new ArrayList();

	public Tag(String name) {
		this.name = name;
	}

	public Tag attr(String key, String value) {
		attrs.put(key, value);
		return this;
	}

	public Tag cls(String cls) {
		String old = (String) attrs.get("class");
		// Appends to any existing class, so cls("a") then cls("b") gives class="a b".
		return attr("class", old == null ? cls : old + " " + cls);
	}

	public Tag css(String key, String value) {
		styles.put(key, value);
		return this;
	}

	public Tag sub(Tag tag) {
		if (tag != null) {
			subs.add(tag);
		}
		return this;
	}

	/**
	 * 加一段文字 (转义后) 作子结点.
	 */
	public Tag text(String text) {
		if (text != null) {
			// Text also escapes '>', so "a<b>" becomes "a&lt;b&gt;".
			subs.add(escape(text).replace(">", "&gt;"));
		}
		return this;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// A null value prints as the text null.
			sb.append(' ').append(e.getKey()).append("=\"").append(escape(String.valueOf(e.getValue()))).append('"');
		}
		if (!styles.isEmpty()) {
			sb.append(" style=\"");
			for (Iterator it = styles.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				sb.append(e.getKey()).append(':').append(escape(String.valueOf(e.getValue()))).append(';');
			}
			sb.append('"');
		}
		sb.append('>');
		for (int i = 0; i < subs.size(); i++) {
			sb.append(subs.get(i));
		}
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String s) {
		// & is replaced first so the entities added after it are not escaped again.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
