/*
 * Resolves formula names during expansion by finding the ElementCaseExecutor bound to the
 * calculator and asking it for the related cell; with no executor every name gives null.
 */
package com.fr.report.core.expand;

import com.fr.report.script.AbstractNameSpace;
import com.fr.report.script.Calculator;

/**
 * 扩展时公式里的单元格与数据集函数: 交给计算器所属的执行器 (ElementCaseExecutor), 按正在算的格子
 * 找相关的扩展格子. 计算器不属于执行器, 或执行器已算完时什么名字也不认.
 */
public class RelateNameSpace extends AbstractNameSpace {

	public Object getVariable(Object name, Calculator calculator) {
		ElementCaseExecutor executor = ElementCaseExecutor.executorOf(calculator);
		return executor == null ? null : executor.resolveRelated(name);
	}
}
