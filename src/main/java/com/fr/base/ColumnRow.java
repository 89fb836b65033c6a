/*
 * Immutable cell position with value equality; it converts between zero-based indexes and A1-style
 * text.
 */
package com.fr.base;

/**
 * 单元格位置: 列与行都从0起, 文字形式如 A1 (列字母, 行号从1起).
 */
public final class ColumnRow {

	public final int column;
	public final int row;

	private ColumnRow(int column, int row) {
		this.column = column;
		this.row = row;
	}

	public static ColumnRow valueOf(int column, int row) {
		return new ColumnRow(column, row);
	}

	/**
	 * "B3" 得到列1行2; 不是这种形式时得到 null.
	 */
	public static ColumnRow valueOf(String text) {
		if (text == null) {
			return null;
		}
		text = text.trim().toUpperCase();
		int i = 0, column = 0;
		while (i < text.length() && text.charAt(i) >= 'A' && text.charAt(i) <= 'Z') {
			// Letters are read in bijective base 26: "AB" gives 1*26 + 2 = 28, and subtracting one
			// gives column 27.
			column = column * 26 + (text.charAt(i) - 'A' + 1);
			i++;
		}
		// Text with no letters, or with no digits after them, gives null; both "12" and "AB" fail.
		if (i == 0 || i == text.length()) {
			return null;
		}
		try {
			// Row 0 in the text, as in "A0", yields row -1, which validate rejects.
			return new ColumnRow(column - 1, Integer.parseInt(text.substring(i)) - 1);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * 不为 null 且列与行都不小于0.
	 */
	public static boolean validate(ColumnRow columnRow) {
		return columnRow != null && columnRow.column >= 0 && columnRow.row >= 0;
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}

	public static String columnName(int column) {
		StringBuffer sb = new StringBuffer();
		// Inverse of the parse: column 27 starts with c = 28, giving 'B', then c = 1, giving 'A',
		// so the name is AB.
		for (int c = column + 1; c > 0; c = (c - 1) / 26) {
			sb.insert(0, (char) ('A' + (c - 1) % 26));
		}
		return sb.toString();
	}

	public boolean equals(Object o) {
		return o instanceof ColumnRow && ((ColumnRow) o).column == column && ((ColumnRow) o).row == row;
	}

	public int hashCode() {
		// Consistent with equals, which compares both fields.
		return column * 31 + row;
	}

	public String toString() {
		return columnName(column) + (row + 1);
	}
}
