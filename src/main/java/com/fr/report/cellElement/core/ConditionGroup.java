/*
 * Pairs a display name with a Condition. CustomGrouper puts a row here when the condition accepts
 * its value and uses the display name as the group value; clone is shallow and shares the
 * condition.
 */
package com.fr.report.cellElement.core;

import com.fr.data.condition.Condition;

/**
 * 自定义分组的一组: 显示的名字与值要满足的条件.
 */
public class ConditionGroup implements Cloneable {

	private String display;
	private Condition condition;

	public ConditionGroup() {
	}

	public ConditionGroup(String display, Condition condition) {
		this.display = display;
		this.condition = condition;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
