/*
 * A floating element keeps its own anchor cell, offsets inside that cell, size, value and
 * hyperlink group, apart from the cell grid. The constructor turns null offsets and sizes into
 * UNIT.ZERO, so toTag can convert width and height without null checks. clone gives the copy its
 * own hyperlink group and shares everything else.
 */
package com.fr.report;

import com.fr.base.core.html.Tag;
import com.fr.base.unit.UNIT;
import com.fr.report.js.NameJavaScriptGroup;
import com.fr.web.Repository;
import com.fr.web.core.HTMLWriterUtils;

/**
 * 悬浮在表格上的元素: 左上角在 (column, row) 这一格里, 离格的左边 leftDistance, 离上边
 * topDistance, 有自己的宽与高, 值 (文字, 图片等) 和超链接.
 */
public class FloatElement implements Elem, Cloneable {

	private String name;
	private int column;
	private int row;
	private UNIT leftDistance;
	private UNIT topDistance;
	private UNIT width;
	private UNIT height;
	private Object value;
	private NameJavaScriptGroup nameHyperlinkGroup;

	public FloatElement(String name, int column, int row, UNIT leftDistance, UNIT topDistance,
			UNIT width, UNIT height, Object value) {
		this.name = name;
		this.column = column;
		this.row = row;
		// Null distances and sizes become UNIT.ZERO, while the value is kept as given, null
		// included.
		this.leftDistance = leftDistance == null ? UNIT.ZERO : leftDistance;
		this.topDistance = topDistance == null ? UNIT.ZERO : topDistance;
		this.width = width == null ? UNIT.ZERO : width;
		this.height = height == null ? UNIT.ZERO : height;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public UNIT getLeftDistance() {
		return leftDistance;
	}

	public UNIT getTopDistance() {
		return topDistance;
	}

	public UNIT getWidth() {
		return width;
	}

	public UNIT getHeight() {
		return height;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public NameJavaScriptGroup getNameHyperlinkGroup() {
		return nameHyperlinkGroup;
	}

	public void setNameHyperlinkGroup(NameJavaScriptGroup nameHyperlinkGroup) {
		this.nameHyperlinkGroup = nameHyperlinkGroup;
	}

	/**
	 * 值写成网页标签, 大小按 repo 的分辨率换成像素.
	 */
	public Tag toTag(Repository repo) {
		// Width and height both go through toPixI at the repository's resolution, so the same
		// element gets different pixel sizes at different resolutions.
		return HTMLWriterUtils.createValueTag(value, width.toPixI(repo.getResolution()),
				height.toPixI(repo.getResolution()), repo);
	}

	public Object clone() throws CloneNotSupportedException {
		// super.clone copies field references, so the UNIT fields and the value stay shared; only
		// the hyperlink group is cloned below, and a null group stays null.
		FloatElement cloned = (FloatElement) super.clone();
		if (nameHyperlinkGroup != null) {
			cloned.nameHyperlinkGroup = (NameJavaScriptGroup) nameHyperlinkGroup.clone();
		}
		return cloned;
	}
}
