/*
 * Control with ID 0, meaning templates are not checked.
 */
package com.fr.privilege.authority;

/**
 * 模板不做权限控制.
 */
public class NoAuthorityControl extends Control {

	public static final int ID = 0;

	public int getID() {
		return ID;
	}
}
