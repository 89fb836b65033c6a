/*
 * The read side of a logged-in user's authentication, which exposes only the principal.
 */
package com.fr.privilege.authentication;

/**
 * 一个登录用户的认证: 用户(principal)及其角色.
 */
public interface Authentication {

	Object getPrincipal();
}
