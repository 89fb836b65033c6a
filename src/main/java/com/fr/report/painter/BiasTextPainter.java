/*
 * Holds the raw text of a diagonal header and splits it into its segments on "|".
 */
package com.fr.report.painter;

/**
 * 斜线表头: 单元格里用斜线分开的几段文字. text 里各段以 "|" 分开, 从左下到右上依次排列;
 * 文字可以是带 ${公式} 的模板, 扩展时算好.
 */
public class BiasTextPainter implements Cloneable {

	public static final String SEPARATOR = "|";

	private String text;

	public BiasTextPainter(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * 各段文字.
	 */
	public String[] getTexts() {
		// The limit -1 keeps trailing empty segments: "a||" gives ["a", "", ""], "" gives one
		// empty segment, and null gives none.
		return text == null ? new String[0] : text.split("\\|", -1);
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		return text;
	}
}
