/*
 * Holds only the name of the comparing class, saved under pd_class; the name is null until set.
 */
package com.fr.privilege.providers.dao;

/**
 * 由给定类名的类比较密码.
 */
public class ClassPasswordValidator implements PasswordValidator {

	private String className;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
