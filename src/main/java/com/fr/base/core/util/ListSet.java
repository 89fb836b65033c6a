/*
 * An ArrayList that refuses duplicates. seen mirrors the added elements, so add can reject a
 * repeat and contains can answer from the hash set.
 */
package com.fr.base.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 不含重复元素的列表: 保持首次加入的顺序, 可按位置取.
 */
public class ListSet extends ArrayList {

	private final Set seen = new HashSet();

	public boolean add(Object o) {
		if (!seen.add(o)) {
			return false;
		}
		return super.add(o);
	}

	public boolean addAll(Collection c) {
		boolean changed = false;
		for (Iterator it = c.iterator(); it.hasNext();) {
			// Duplicates within c are dropped too; changed is true if any element was added.
			changed |= add(it.next());
		}
		return changed;
	}

	public boolean contains(Object o) {
		return seen.contains(o);
	}

	public boolean remove(Object o) {
		seen.remove(o);
		return super.remove(o);
	}
}
