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

	/**
	 * 条件里用到的参数 (计算前由参数值填上), 没有时为空数组.
	 */
	default com.fr.report.parameter.Parameter[] getParameters() {
		return new com.fr.report.parameter.Parameter[0];
	}
}
