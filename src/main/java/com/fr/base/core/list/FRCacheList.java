/*
 * An ArrayList with a name fixed at construction; the name only labels the list and plays no part
 * in how the list behaves.
 */
package com.fr.base.core.list;

import java.util.ArrayList;

/**
 * 收集大量单元格值的列表; initialCapacity 是起始容量, name 标记用途 (日志中区分).
 */
public class FRCacheList extends ArrayList {

	private final String name;

	public FRCacheList(int initialCapacity, String name) {
		super(initialCapacity);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
