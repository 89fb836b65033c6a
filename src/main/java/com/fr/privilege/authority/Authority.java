/*
 * An immutable role, identified only by its name.
 */
package com.fr.privilege.authority;

/**
 * 一个角色.
 */
public class Authority {

	private final String name;

	public Authority(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
