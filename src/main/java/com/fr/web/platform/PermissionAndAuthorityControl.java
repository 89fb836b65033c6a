/*
 * Control with ID 2 that inherits the logged-in check from PermissionControl and adds an ordered
 * list of role names, which may hold duplicates; access does not read that list.
 */
package com.fr.web.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录了才可以进入, 并记下可以进入的角色.
 */
public class PermissionAndAuthorityControl extends PermissionControl {

	public static final int ID = 2;

	private final List<String> authorityNames = new ArrayList<String>();

	public int getID() {
		return ID;
	}

	public void addAuthorityName(String name) {
		authorityNames.add(name);
	}

	public int getAuthoryryNameCount() {
		return authorityNames.size();
	}

	public String getAuthorityName(int i) {
		return authorityNames.get(i);
	}
}
