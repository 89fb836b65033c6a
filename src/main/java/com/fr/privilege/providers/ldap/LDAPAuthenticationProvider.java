/*
 * Authentication kind 2, holding eight plain string settings that are each null until set.
 * PrivilegeManager saves them under the short keys url, searchBase, suffix, sysUser, sysPassword,
 * authen, context and referral.
 */
package com.fr.privilege.providers.ldap;

import com.fr.privilege.providers.AuthenticationProvider;

/**
 * 由LDAP服务认证, 各项即 JNDI 连接LDAP的设置.
 */
public class LDAPAuthenticationProvider extends AuthenticationProvider {

	public static final int TYPE = 2;

	private String url;
	private String searchBase;
	private String principalSuffix;
	private String systemUsername;
	/**
	 * The system password is kept exactly as passed to the setter, and writeProvider puts that
	 * same string under sysPassword.
	 */
	private String systemPassword;
	/**
	 * authentication, contextFactory and referral are stored as given; the setters do not check
	 * their values.
	 */
	private String authentication;
	private String contextFactory;
	private String referral;

	public int uType() {
		return TYPE;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSearchBase() {
		return searchBase;
	}

	public void setSearchBase(String searchBase) {
		this.searchBase = searchBase;
	}

	public String getPrincipalSuffix() {
		return principalSuffix;
	}

	public void setPrincipalSuffix(String principalSuffix) {
		this.principalSuffix = principalSuffix;
	}

	public String getSystemUsername() {
		return systemUsername;
	}

	public void setSystemUsername(String systemUsername) {
		this.systemUsername = systemUsername;
	}

	public String getSystemPassword() {
		return systemPassword;
	}

	public void setSystemPassword(String systemPassword) {
		this.systemPassword = systemPassword;
	}

	public String getAuthentication() {
		return authentication;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public String getContextFactory() {
		return contextFactory;
	}

	public void setContextFactory(String contextFactory) {
		this.contextFactory = contextFactory;
	}

	public String getReferral() {
		return referral;
	}

	public void setReferral(String referral) {
		this.referral = referral;
	}
}
