/*
 * Template area of an expand node, with a child list that is created lazily. The bounds come from
 * CellArea and adding children never changes them.
 */
package com.fr.report.core.expand;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个扩展结点占的模板区域 (起止列行都含在内), 连同它各子结点的区域.
 */
public class ExpandRect extends CellArea {

	private List children;

	public ExpandRect(int startColumn, int startRow, int endColumn, int endRow) {
		super(startColumn, startRow, endColumn, endRow);
	}

	/**
	 * 加上一个子结点的区域; 区域本身不因此变大.
	 */
	public void addChild(ExpandRect child) {
		if (child == null) {
			return;
		}
		if (children == null) {
			children = new ArrayList();
		}
		children.add(child);
	}

	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	public ExpandRect getChild(int index) {
		// Only valid for index below getChildCount; the list stays null until the first child is
		// added.
		return (ExpandRect) children.get(index);
	}
}
