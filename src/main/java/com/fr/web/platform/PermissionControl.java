/*
 * Control with ID 1: a null authentication gets DENY, which answers 401, and any other gets PASS.
 */
package com.fr.web.platform;

import com.fr.privilege.authentication.Authentication;

/**
 * 登录了才可以进入.
 */
public class PermissionControl extends SimpleControl {

	public static final int ID = 1;

	public int getID() {
		return ID;
	}

	public Action access(Authentication authentication) {
		return authentication == null ? DENY : PASS;
	}
}
