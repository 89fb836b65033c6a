/*
 * Pairs a link name with its action; clone gives the copy its own action.
 */
package com.fr.report.js;

/**
 * 有名字的超链接: 名字与点击时执行的 JavaScript.
 */
public class NameJavaScript implements Cloneable {

	private String name;
	private JavaScript javaScript;

	public NameJavaScript(String name, JavaScript javaScript) {
		this.name = name;
		this.javaScript = javaScript;
	}

	public String getName() {
		return name;
	}

	public JavaScript getJavaScript() {
		return javaScript;
	}

	public Object clone() throws CloneNotSupportedException {
		NameJavaScript cloned = (NameJavaScript) super.clone();
		if (javaScript != null) {
			// The action is cloned too, so changing the copy's action leaves the original
			// untouched; a null action stays null.
			cloned.javaScript = (JavaScript) javaScript.clone();
		}
		return cloned;
	}
}
