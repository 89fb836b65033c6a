/*
 * Control with ID 1, meaning templates only require a login.
 */
package com.fr.privilege.authority;

/**
 * 模板只要求登录.
 */
public class PermissonControl extends Control {

	public static final int ID = 1;

	public int getID() {
		return ID;
	}
}
