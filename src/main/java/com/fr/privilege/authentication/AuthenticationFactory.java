/*
 * Looks up the Authentication stored in the HTTP session under one fixed key.
 */
package com.fr.privilege.authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 从请求的会话中取出登录时放入的认证.
 */
public class AuthenticationFactory {

	public static final String AUTHENTICATION_KEY = "fr_authentication";

	private AuthenticationFactory() {
	}

	public static Authentication extractAuthentication(HttpServletRequest req) {
		// Passing false means no session is created here; a request without a session gives null.
		HttpSession session = req.getSession(false);
		return session == null ? null : (Authentication) session.getAttribute(AUTHENTICATION_KEY);
	}
}
