/*
 * Control with ID 0 whose access returns PASS for every caller, whether authenticated or not.
 */
package com.fr.web.platform;

import com.fr.privilege.authentication.Authentication;

/**
 * 不做控制, 谁都可以进入.
 */
public class NoControl extends SimpleControl {

	public static final int ID = 0;

	public int getID() {
		return ID;
	}

	public Action access(Authentication authentication) {
		return PASS;
	}
}
