/*
 * Helpers for running scheduled tasks. The public method turns a task's parameters into every
 * combination of values the template should run with, and also reports which parameters were
 * multi-valued.
 */
package com.fr.schedule.util;

import com.fr.report.cellElement.Formula;
import com.fr.report.parameter.Parameter;
import com.fr.report.script.Calculator;
import com.fr.report.script.core.FArray;
import com.fr.report.script.core.parser.UtilEvalError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 定时任务用到的方法.
 */
public class ScheduleUtils {

	private ScheduleUtils() {
	}

	/**
	 * 算出各参数的值 (公式用 calculator 计算), 取多个值 (FArray, 数组) 的参数各值轮流搭配, 得到执行模板的各组参数.
	 * 返回 {各组参数 (List, 每个是 名字->值 的 Map), 取多个值的参数 (List, 按参数的次序)}; 没有参数时只有一组空的参数.
	 */
	public static Object[] createCartesianParameterMapList(Parameter[] parameters, Calculator calculator) throws UtilEvalError {
		List parameterMapList = new ArrayList();
		// Starts with one empty map, so single values are put into it and the first multi-valued
		// parameter multiplies it.
		parameterMapList.add(new LinkedHashMap());
		List fArrayParameters = new ArrayList();
		for (int i = 0; parameters != null && i < parameters.length; i++) {
			Parameter parameter = parameters[i];
			// Null parameters and unnamed ones are skipped.
			if (parameter == null || parameter.getName() == null) {
				continue;
			}
			Object value = parameter.getValue();
			if (value instanceof Formula) {
				// A formula is evaluated once here, before combining, so every combination shares
				// its result.
				value = calculator.evalWithCellUnwrapped(((Formula) value).getContent());
			}
			List values = new ArrayList();
			if (isMultiValue(value)) {
				// flatten collects the elements of a multi-valued result. An empty array gives no
				// values and is then stored as null below.
				Calculator.flatten(value, values);
			}
			if (values.isEmpty()) {
				for (int j = 0; j < parameterMapList.size(); j++) {
					((Map) parameterMapList.get(j)).put(parameter.getName(), isMultiValue(value) ? null : Calculator.unwrap(value));
				}
				continue;
			}
			fArrayParameters.add(parameter);
			List product = new ArrayList();
			// Each existing map is copied once per value, so the maps multiply. For example
			// a=[1,2] and b=[x,y,z] give 6 maps, ordered a=1,b=x; a=1,b=y; a=1,b=z; a=2,b=x and so
			// on.
			for (int j = 0; j < parameterMapList.size(); j++) {
				for (int k = 0; k < values.size(); k++) {
					Map map = new LinkedHashMap((Map) parameterMapList.get(j));
					map.put(parameter.getName(), values.get(k));
					product.add(map);
				}
			}
			parameterMapList = product;
		}
		return new Object[] {parameterMapList, fArrayParameters};
	}

	private static boolean isMultiValue(Object value) {
		// Unwrapping first lets a wrapped array count as multi-valued.
		value = Calculator.unwrap(value);
		return value instanceof FArray || value instanceof Object[] || value instanceof Collection;
	}
}
