/*
 * Holds an ordered array of highlights and runs each one on the same cell and calculator. A null
 * array becomes an empty group, so size and execute still work on it.
 */
package com.fr.report.highlight;

import com.fr.report.CellElement;
import com.fr.report.script.Calculator;

/**
 * 一格上按顺序的几条条件属性.
 */
public class HighlightGroup implements Cloneable {

	private Highlight[] highlights;

	public HighlightGroup(Highlight[] highlights) {
		// A null array becomes an empty one, so size() returns 0 and execute does nothing.
		this.highlights = highlights == null ? new Highlight[0] : highlights;
	}

	public int size() {
		return highlights.length;
	}

	/**
	 * 第 index 条 (从0起), 越界时为 null.
	 */
	public Highlight getHighlight(int index) {
		return index < 0 || index >= highlights.length ? null : highlights[index];
	}

	/**
	 * 依次对 cell 执行各条, 后面的可改写前面的结果.
	 */
	public void execute(CellElement cell, Calculator calculator) {
		for (int i = 0; i < highlights.length; i++) {
			// Null slots are skipped rather than failing the whole group.
			if (highlights[i] != null) {
				highlights[i].execute(cell, calculator);
			}
		}
	}

	public Object clone() throws CloneNotSupportedException {
		HighlightGroup cloned = (HighlightGroup) super.clone();
		// Only the array is copied: the clone can reorder or replace its slots, but both groups
		// still share the same Highlight objects.
		cloned.highlights = highlights.clone();
		return cloned;
	}
}
