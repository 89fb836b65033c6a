/*
 * Immutable cell style: all fields are final and set once, a null font or foreground is replaced
 * by a default, and a null background stays null. valueOf builds a style from XML attribute
 * values. It fills in the default font name and size, and uses a fallback color when the color
 * text is missing or unreadable.
 */
package com.fr.base;

import java.awt.Color;
import java.awt.Font;

/**
 * 单元格的样式: 字体, 前景色 (文字), 背景色 (null 为透明) 与水平对齐. 样式不可改, 各单元格可共用.
 * XML (在 &lt;C&gt; 里): &lt;Style font="SimSun" size="12" bold="true" color="#000000"
 * background="#FFFF00" align="0"/&gt;, align 为 0 居左, 1 居中, 2 居右.
 */
public final class Style {

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	/**
	 * Passes a non-null font because DEFAULT_STYLE itself is still null while this constructor
	 * runs.
	 */
	public static final Style DEFAULT_STYLE = new Style(new Font("SansSerif", Font.PLAIN, 12), Color.black, null, ALIGN_LEFT);

	private final Font font;
	private final Color foreground;
	private final Color background;
	private final int horizontalAlignment;

	public Style(Font font, Color foreground, Color background, int horizontalAlignment) {
		this.font = font == null ? DEFAULT_STYLE.font : font;
		this.foreground = foreground == null ? Color.black : foreground;
		this.background = background;
		// Alignment is stored as given, without a range check; only 0, 1 and 2 have constants.
		this.horizontalAlignment = horizontalAlignment;
	}

	public Font getFont() {
		return font;
	}

	public Color getForeground() {
		return foreground;
	}

	public Color getBackground() {
		return background;
	}

	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	/**
	 * 按 &lt;Style&gt; 的属性建样式, 没写的属性取默认样式的.
	 */
	public static Style valueOf(String fontName, int size, boolean bold, String color, String background, int align) {
		Font font = new Font(fontName == null ? DEFAULT_STYLE.font.getName() : fontName,
				bold ? Font.BOLD : Font.PLAIN, size > 0 ? size : DEFAULT_STYLE.font.getSize());
		return new Style(font, parseColor(color, Color.black), parseColor(background, null), align);
	}

	private static Color parseColor(String text, Color defaultColor) {
		if (text == null || text.trim().length() == 0) {
			return defaultColor;
		}
		try {
			// Color.decode accepts forms such as "#FFFF00" or "0xFFFF00"; text it cannot parse
			// gives the default.
			return Color.decode(text.trim());
		} catch (NumberFormatException e) {
			return defaultColor;
		}
	}
}
