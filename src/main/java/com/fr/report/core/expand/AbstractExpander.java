package com.fr.report.core.expand;

import com.fr.report.script.Calculator;

import java.util.HashMap;
import java.util.Map;

/**
 * 扩展器的共同部分: 执行时的参数 (名字到值) 与算公式的计算器.
 * 子类执行前往 parameterMap 里放参数, 往 calculator 里压入要用的名字空间.
 */
public abstract class AbstractExpander {

	protected Map parameterMap = new HashMap();
	protected Calculator calculator = Calculator.createCalculator();
}
