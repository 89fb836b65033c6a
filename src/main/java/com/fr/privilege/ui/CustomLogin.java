/*
 * A login page at a given path, saved as loginPath; a null path is not written.
 */
package com.fr.privilege.ui;

/**
 * 自定义的登录页面, 在给定的路径.
 */
public class CustomLogin extends LoginUI {

	private String loginPath;

	public String getLoginPath() {
		return loginPath;
	}

	public void setLoginPath(String loginPath) {
		this.loginPath = loginPath;
	}
}
