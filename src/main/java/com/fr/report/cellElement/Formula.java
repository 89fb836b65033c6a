package com.fr.report.cellElement;

/**
 * 单元格里的公式, content 带开头的 "=".
 */
public class Formula {

	private String content;

	public Formula(String content) {
		this.content = content.startsWith("=") ? content : "=" + content;
	}

	public String getContent() {
		return content;
	}

	public String toString() {
		return content;
	}
}
