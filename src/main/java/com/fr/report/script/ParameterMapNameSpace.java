/*
 * Looks up parameter values from a map, first by exact key and then by case-insensitive key. A
 * single leading "$" is stripped from the name first.
 */
package com.fr.report.script;

import java.util.Iterator;
import java.util.Map;

/**
 * 把参数表当名字空间: 公式里的 $name 与 name 都找键 name (不分大小写).
 */
public class ParameterMapNameSpace extends AbstractNameSpace {

	private final Map parameterMap;

	private ParameterMapNameSpace(Map parameterMap) {
		this.parameterMap = parameterMap;
	}

	public static ParameterMapNameSpace create(Map parameterMap) {
		return new ParameterMapNameSpace(parameterMap);
	}

	public Object getVariable(Object name, Calculator calculator) {
		if (!(name instanceof String) || parameterMap == null) {
			return null;
		}
		// Only one "$" is removed: "$$a" looks up "$a".
		String key = ((String) name).startsWith("$") ? ((String) name).substring(1) : (String) name;
		if (parameterMap.containsKey(key)) {
			// An exact hit wins even when its value is null, and a null value tells the calculator
			// the name is unknown.
			return parameterMap.get(key);
		}
		// A linear scan; with keys "Area" and "AREA" whichever the map iterates first wins, and it
		// does not have to be the exact-case one.
		for (Iterator it = parameterMap.keySet().iterator(); it.hasNext();) {
			Object k = it.next();
			if (k != null && key.equalsIgnoreCase(k.toString())) {
				return parameterMap.get(k);
			}
		}
		return null;
	}
}
