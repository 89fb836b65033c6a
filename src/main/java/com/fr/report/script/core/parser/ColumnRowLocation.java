/*
 * Holds one LocationDim for each parent cell. The ALL constant stands for taking every expanded
 * cell, and toString joins the dims with ';'.
 */
package com.fr.report.script.core.parser;

/**
 * 单元格引用的一组定位 (每个父格一个 LocationDim). ALL 表示不按父格限制, 取全部扩展出的格子
 * (如 A1[!0]).
 */
public class ColumnRowLocation {

	/**
	 * ALL has no dims; it is told apart by identity, not by its contents.
	 */
	public static final ColumnRowLocation ALL = new ColumnRowLocation(new LocationDim[0]);

	private final LocationDim[] dims;

	public ColumnRowLocation(LocationDim[] dims) {
		// A null array becomes an empty one, so getDims never returns null.
		this.dims = dims == null ? new LocationDim[0] : dims;
	}

	public LocationDim[] getDims() {
		return dims;
	}

	public String toString() {
		// Only this exact instance prints "!0"; another instance with no dims prints an empty
		// string.
		if (this == ALL) {
			return "!0";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dims.length; i++) {
			if (i > 0) {
				sb.append(';');
			}
			sb.append(dims[i]);
		}
		return sb.toString();
	}
}
