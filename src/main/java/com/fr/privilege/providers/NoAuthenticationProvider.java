/*
 * Authentication kind 0; readProvider also falls back to it for any unknown type number.
 */
package com.fr.privilege.providers;

/**
 * 不认证.
 */
public class NoAuthenticationProvider extends AuthenticationProvider {

	public static final int TYPE = 0;

	public int uType() {
		return TYPE;
	}
}
