/*
 * Base for the platform entry controls. Each subclass reports a numeric ID and maps an
 * authentication to an Action, which the caller then runs against the request and response. The
 * two shared actions hold no state, and the controls shown here return them rather than creating
 * their own.
 */
package com.fr.web.platform;

import com.fr.privilege.authentication.Authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 平台入口的权限控制: 判断一个认证能否进入, 给出进入前要做的动作.
 */
public abstract class SimpleControl {

	/**
	 * 放行: 什么也不做.
	 */
	public static final Action PASS = new Action() {
		public void action(HttpServletRequest req, HttpServletResponse res) {
		}
	};

	/**
	 * 拒绝: 回答 401.
	 */
	public static final Action DENY = new Action() {
		public void action(HttpServletRequest req, HttpServletResponse res) throws Exception {
			// sendError commits the response, so nothing should be written to it after DENY runs.
			res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	};

	/**
	 * 控制的种类, 设置页面据此显示.
	 */
	public abstract int getID();

	/**
	 * Gets null for a caller who has not logged in; PermissionControl tells callers apart by that.
	 */
	public abstract Action access(Authentication authentication);

	/**
	 * 进入前的动作.
	 */
	public interface Action {
		void action(HttpServletRequest req, HttpServletResponse res) throws Exception;
	}
}
