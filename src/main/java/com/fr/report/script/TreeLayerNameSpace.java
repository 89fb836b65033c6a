/*
 * Looks up the current value of a tree layer from a map keyed by layer number.
 */
package com.fr.report.script;

import java.util.Map;

/**
 * 下拉树各层当前的值作名字空间: 层号 (从 1 起, 根层为 1) 到该层的值; 公式里 $1 是根层的值, $2 是第二层的值.
 */
public class TreeLayerNameSpace extends AbstractNameSpace {

	private final Map layerMap;

	public TreeLayerNameSpace(Map layerMap) {
		this.layerMap = layerMap;
	}

	public Object getVariable(Object name, Calculator calculator) {
		if (!(name instanceof String) || layerMap == null) {
			return null;
		}
		String key = ((String) name).startsWith("$") ? ((String) name).substring(1) : (String) name;
		// The lookup uses the String key, so "$2" finds a value only if the map stores it under
		// the string "2", not under an Integer.
		return layerMap.get(key);
	}
}
