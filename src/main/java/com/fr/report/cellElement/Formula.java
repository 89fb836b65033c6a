package com.fr.report.cellElement;

/**
 * 单元格里的公式, content 带开头的 "=".
 */
public class Formula {

	private String content;
	private Object result;

	public Formula(String content) {
		this.content = content.startsWith("=") ? content : "=" + content;
	}

	public String getContent() {
		return content;
	}

	/**
	 * 最近一次算出的结果, 还没算过时为 null.
	 */
	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public String toString() {
		return content;
	}
}
