/*
 * Helpers that collect a condition's parameters into a list without repeating names.
 */
package com.fr.data.condition;

import com.fr.report.parameter.Parameter;

import java.util.List;

/**
 * 条件的常用方法.
 */
public class LiteConditionUtils {

	private LiteConditionUtils() {
	}

	/**
	 * 把条件用到的参数加进 result, 已有同名 (不分大小写) 参数的不再加. condition 或 result 为 null 时什么也不做.
	 */
	public static void getAllParameters(Condition condition, List result) {
		if (condition == null || result == null) {
			return;
		}
		Parameter[] parameters = condition.getParameters();
		// A null parameter array from the condition adds nothing, and null entries are skipped.
		for (int i = 0; parameters != null && i < parameters.length; i++) {
			if (parameters[i] != null && !containsName(result, parameters[i].getName())) {
				result.add(parameters[i]);
			}
		}
	}

	private static boolean containsName(List parameters, String name) {
		for (int i = 0; i < parameters.size(); i++) {
			Object o = parameters.get(i);
			// Entries that are not Parameter objects are ignored. A parameter with a null name
			// never matches, so it is always added.
			if (o instanceof Parameter && name != null && name.equalsIgnoreCase(((Parameter) o).getName())) {
				return true;
			}
		}
		return false;
	}
}
