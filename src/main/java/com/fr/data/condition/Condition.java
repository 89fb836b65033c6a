package com.fr.data.condition;

import com.fr.report.script.Calculator;

/**
 * 对一个值的判断条件, 如下拉树每层字典的过滤条件.
 */
public interface Condition {

	/**
	 * 值满足条件时为 true; 条件里的公式用 calculator 的名字空间计算.
	 */
	boolean eval(Object value, Calculator calculator);
}
