/*
 * Role-based template control that keeps one allocation per role name, in insertion order. getID
 * returns 2, which lets saved settings tell this control apart from the others.
 */
package com.fr.privilege.authority;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按角色分配模板的权限控制, 按角色名保存每个角色的分配.
 */
public class AuthorityControl extends Control {

	public static final int ID = 2;

	private final Map<String, AuthorityAllocation> allocations = new LinkedHashMap<String, AuthorityAllocation>();

	public int getID() {
		return ID;
	}

	public void clearAuthorityAllocation() {
		allocations.clear();
	}

	public void addAuthorityAllocation(AuthorityAllocation allocation) {
		// A second allocation with the same role name replaces the first but keeps its original
		// place in the iteration order. The authority must not be null.
		allocations.put(allocation.getAuthority().getName(), allocation);
	}

	public AuthorityAllocation getAuthorityAllocation(String name) {
		return allocations.get(name);
	}

	/**
	 * 按加入的次序, 每项是 角色名 到 AuthorityAllocation 的 Map.Entry.
	 */
	public Iterator authorityAllocationIterator() {
		return allocations.entrySet().iterator();
	}
}
