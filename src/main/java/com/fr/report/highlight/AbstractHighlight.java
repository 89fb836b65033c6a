/*
 * Runs a subclass's action on a cell only when the condition accepts the cell's value, and with no
 * condition it always runs; the condition is the only state, and clone copies it as a shared
 * reference.
 */
package com.fr.report.highlight;

import com.fr.data.condition.Condition;
import com.fr.report.CellElement;
import com.fr.report.script.Calculator;

/**
 * 带条件的高亮: 格子的值满足条件时才做 (action). 没有条件时总是做.
 */
public abstract class AbstractHighlight implements Highlight {

	private Condition condition;

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void execute(CellElement cell, Calculator calculator) {
		// A null condition skips evaluation entirely, so the value is never read and the action
		// always runs.
		if (condition == null || condition.eval(cell.getValue(), calculator)) {
			action(cell, calculator);
		}
	}

	/**
	 * 条件满足时对格子做的事.
	 */
	protected abstract void action(CellElement cell, Calculator calculator);

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
