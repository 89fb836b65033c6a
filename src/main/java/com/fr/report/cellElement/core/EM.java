/*
 * Keeps a cell's optional attributes in a LinkedHashMap, so keyIterator returns keys in the order
 * they were first put; putting an existing key again keeps its position.
 */
package com.fr.report.cellElement.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 单元格的可选属性: 键 (CellElementAttribute) 到属性值. 值为 null 的不记. EMPTY_ATTR 是没有属性时共用的
 * 空表, 不能往里放. light*Clone 给出只带那种结果要的键的新表, 值与原来的共用 (要单独改的值由调用者复制).
 */
public class EM implements Cloneable {

	/**
	 * Only put is overridden, so reads still work on the shared empty instance, while put throws
	 * even for a null value.
	 */
	public static final EM EMPTY_ATTR = new EM() {
		public void put(CellElementAttribute key, Object value) {
			throw new UnsupportedOperationException("EMPTY_ATTR is read only");
		}
	};

	private Map map = new LinkedHashMap();

	public Object get(CellElementAttribute key) {
		return map.get(key);
	}

	/**
	 * 放进一个属性; value 为 null 时去掉这个键.
	 */
	public void put(CellElementAttribute key, Object value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Iterator keyIterator() {
		return map.keySet().iterator();
	}

	public EM lightPageClone() throws CloneNotSupportedException {
		return lightClone(PageCellElementAttribute.KEYS);
	}

	public EM lightWriteClone() throws CloneNotSupportedException {
		return lightClone(WriteCellElementAttribute.KEYS);
	}

	public EM lightFormClone() throws CloneNotSupportedException {
		return lightClone(FormCellElementAttribute.KEYS);
	}

	public EM lightAnalyClone() throws CloneNotSupportedException {
		return lightClone(AnalyCellElementAttribute.KEYS);
	}

	/**
	 * Always builds a new plain EM, so copies taken from EMPTY_ATTR accept puts. Entries follow
	 * the order of keys rather than the source order, and absent keys are left out.
	 */
	private EM lightClone(CellElementAttribute[] keys) {
		EM em = new EM();
		for (int i = 0; i < keys.length; i++) {
			Object value = map.get(keys[i]);
			if (value != null) {
				em.map.put(keys[i], value);
			}
		}
		return em;
	}

	/**
	 * 复制出的表与原来的共用各值; 空表复制出的是可以放属性的新表.
	 */
	public Object clone() throws CloneNotSupportedException {
		EM cloned = (EM) super.clone();
		// A new map holds the same value objects, so adding or removing keys on the copy leaves
		// the source map alone.
		cloned.map = new LinkedHashMap(map);
		return cloned;
	}

	public String toString() {
		return "EM" + map;
	}
}
