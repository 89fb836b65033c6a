/*
 * Gives the name "$$$" a settable value, so one instance can be reused while the value changes
 * between evaluations.
 */
package com.fr.report.script;

/**
 * 给公式里的 $$$ (当前的值, 如排序或显示公式正在处理的那个值) 一个值.
 */
public class CurrentValueNameSpace extends AbstractNameSpace {

	public static final String CURRENT_VALUE = "$$$";

	private Object currentValue;

	public CurrentValueNameSpace(Object currentValue) {
		this.currentValue = currentValue;
	}

	public Object getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(Object currentValue) {
		this.currentValue = currentValue;
	}

	/**
	 * 值为 null 时也不认这个名字, 计算器再问别的名字空间.
	 */
	public Object getVariable(Object name, Calculator calculator) {
		// Only the exact string "$$$" matches; "$$" or a non-string name gives null.
		return CURRENT_VALUE.equals(name) ? currentValue : null;
	}
}
