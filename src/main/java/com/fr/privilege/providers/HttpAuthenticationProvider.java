/*
 * Authentication kind 3, holding only the URL of the HTTP service, which is saved under "url".
 */
package com.fr.privilege.providers;

/**
 * 由给定地址的HTTP服务认证.
 */
public class HttpAuthenticationProvider extends AuthenticationProvider {

	public static final int TYPE = 3;

	private String url;

	public int uType() {
		return TYPE;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
