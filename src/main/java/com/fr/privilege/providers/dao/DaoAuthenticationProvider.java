/*
 * Authentication kind 1, configured by two mutable structs, one for the user table and one for the
 * role table. It also holds a password validator that starts as a ClassPasswordValidator.
 */
package com.fr.privilege.providers.dao;

import com.fr.privilege.providers.AuthenticationProvider;

/**
 * 由数据集认证: 用户表给出用户名和密码, 用户权限表给出用户的角色.
 */
public class DaoAuthenticationProvider extends AuthenticationProvider {

	public static final int TYPE = 1;

	/**
	 * The config objects are final and returned directly, so callers such as readProvider fill in
	 * their public fields in place. An unset field stays null.
	 */
	private final UserConfig userConfig = new UserConfig();
	private final RoleConfig roleConfig = new RoleConfig();
	private PasswordValidator passwordValidator = new ClassPasswordValidator();

	public int uType() {
		return TYPE;
	}

	public UserConfig getUserConfig() {
		return userConfig;
	}

	public RoleConfig getRoleConfig() {
		return roleConfig;
	}

	public PasswordValidator getPasswordValidator() {
		return passwordValidator;
	}

	/**
	 * 用户表: 数据集名和用户名、密码所在的列.
	 */
	public static class UserConfig {
		public String tableDataName;
		public String usernameField;
		public String passwordField;
	}

	/**
	 * 用户权限表: 数据集名和用户名、角色所在的列.
	 */
	public static class RoleConfig {
		public String tableDataName;
		public String usernameField;
		public String roleField;
	}
}
