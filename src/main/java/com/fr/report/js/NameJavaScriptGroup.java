/*
 * Keeps the links in order and hands them out by index. A null array becomes an empty one, and
 * clone copies the whole structure deeply.
 */
package com.fr.report.js;

/**
 * 一个单元格或悬浮元素上的一组超链接, 按顺序.
 */
public class NameJavaScriptGroup implements Cloneable {

	private NameJavaScript[] nameHyperlinks;

	public NameJavaScriptGroup(NameJavaScript[] nameHyperlinks) {
		this.nameHyperlinks = nameHyperlinks == null ? new NameJavaScript[0] : nameHyperlinks;
	}

	public int size() {
		return nameHyperlinks.length;
	}

	/**
	 * 第 index 个 (从0起), 越界时为 null.
	 */
	public NameJavaScript getNameHyperlink(int index) {
		return index < 0 || index >= nameHyperlinks.length ? null : nameHyperlinks[index];
	}

	/**
	 * 连同各个超链接一起复制, 改复制出的不影响原来的.
	 */
	public Object clone() throws CloneNotSupportedException {
		NameJavaScriptGroup cloned = (NameJavaScriptGroup) super.clone();
		// The clone needs a fresh array; the super.clone() copy would still share the original
		// one.
		cloned.nameHyperlinks = new NameJavaScript[nameHyperlinks.length];
		for (int i = 0; i < nameHyperlinks.length; i++) {
			// Each link is cloned on its own; null slots stay null instead of failing.
			cloned.nameHyperlinks[i] = nameHyperlinks[i] == null ? null : (NameJavaScript) nameHyperlinks[i].clone();
		}
		return cloned;
	}
}
