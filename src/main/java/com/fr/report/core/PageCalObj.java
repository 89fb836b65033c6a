package com.fr.report.core;

/**
 * 要到分页时才能算出的公式 (如用到页码的). 扩展时公式的结果记为 MARK; 放进结果格时换成一个
 * PageCalObj, 包着按那一格改写好的公式 (getValue), 分页时再算.
 */
public class PageCalObj {

	public static final PageCalObj MARK = new PageCalObj(null);

	private final Object value;

	public PageCalObj(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return this == MARK ? "" : String.valueOf(value);
	}
}
