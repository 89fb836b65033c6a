/*
 * Holds the privilege settings: the authentication provider, the template control, the file-system
 * and platform controls, the forward URL and the login page. It saves them to privilege.properties
 * and loads them back, storing each structured setting as one JSON string. writeProperties and
 * readProperties mirror each other through private write/read pairs keyed by the numeric type or
 * ID each object reports. The defaults are no authentication, no control and the embedded login
 * page. readProperties leaves any setting whose key is absent unchanged.
 */
package com.fr.privilege.manager;

import com.fr.base.EnvResource;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONObject;
import com.fr.privilege.allocation.Allocation;
import com.fr.privilege.allocation.FileFrag;
import com.fr.privilege.authority.Authority;
import com.fr.privilege.authority.AuthorityAllocation;
import com.fr.privilege.authority.AuthorityControl;
import com.fr.privilege.authority.Control;
import com.fr.privilege.authority.NoAuthorityControl;
import com.fr.privilege.authority.PermissonControl;
import com.fr.privilege.providers.AuthenticationProvider;
import com.fr.privilege.providers.HttpAuthenticationProvider;
import com.fr.privilege.providers.NoAuthenticationProvider;
import com.fr.privilege.providers.dao.ClassPasswordValidator;
import com.fr.privilege.providers.dao.DaoAuthenticationProvider;
import com.fr.privilege.providers.ldap.LDAPAuthenticationProvider;
import com.fr.privilege.ui.CustomLogin;
import com.fr.privilege.ui.EmbeddedLogin;
import com.fr.privilege.ui.LoginUI;
import com.fr.web.platform.NoControl;
import com.fr.web.platform.PermissionAndAuthorityControl;
import com.fr.web.platform.PermissionControl;
import com.fr.web.platform.SimpleControl;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * 权限的设置: 认证方式, 模板的权限控制, 文件系统入口与平台的控制, 登录页面.
 */
public class PrivilegeManager implements EnvResource {

	/**
	 * The file-system entry control and the platform control share one JSON shape and the same
	 * readFSControl/writeFSControl pair.
	 */
	private SimpleControl fsControl = new NoControl();
	private SimpleControl platformControl = new NoControl();

	public String fileName() {
		return "privilege.properties";
	}

	public SimpleControl getFSControl() {
		return fsControl;
	}

	public void setFSControl(SimpleControl fsControl) {
		this.fsControl = fsControl;
	}

	public SimpleControl getPlatformControl() {
		return platformControl;
	}

	public void setPlatformControl(SimpleControl platformControl) {
		this.platformControl = platformControl;
	}

	public void readProperties(Properties properties) {
		if (properties.getProperty("authentication") != null) {
			// Keys are applied one after another, so if parsing one of them throws, the settings
			// applied before it stay changed.
			authenticationProvider = readProvider(new JSONObject(properties.getProperty("authentication")));
		}
		if (properties.getProperty("control") != null) {
			control = readControl(new JSONObject(properties.getProperty("control")));
		}
		if (properties.getProperty("fsControl") != null) {
			fsControl = readFSControl(new JSONObject(properties.getProperty("fsControl")));
		}
		if (properties.getProperty("platformControl") != null) {
			platformControl = readFSControl(new JSONObject(properties.getProperty("platformControl")));
		}
		// A missing forwardUrl keeps the current value instead of clearing it.
		forwardUrl = properties.getProperty("forwardUrl", forwardUrl);
		// A loginPath switches the page to a CustomLogin. Without it the current page is kept, so
		// readProperties never switches back to the embedded page.
		if (properties.getProperty("loginPath") != null) {
			CustomLogin cl = new CustomLogin();
			cl.setLoginPath(properties.getProperty("loginPath"));
			ui = cl;
		}
	}

	public void writeProperties(Properties properties) {
		// The four JSON settings are written every time. forwardUrl and loginPath are written only
		// when set, matching the optional reads above.
		properties.setProperty("authentication", writeProvider(authenticationProvider).toString());
		properties.setProperty("control", writeControl(control).toString());
		properties.setProperty("fsControl", writeFSControl(fsControl).toString());
		properties.setProperty("platformControl", writeFSControl(platformControl).toString());
		if (forwardUrl != null) {
			properties.setProperty("forwardUrl", forwardUrl);
		}
		// Only a CustomLogin with a path is saved. An EmbeddedLogin leaves no key, so a fresh
		// manager reading the file keeps its default EmbeddedLogin.
		if (ui instanceof CustomLogin && ((CustomLogin) ui).getLoginPath() != null) {
			properties.setProperty("loginPath", ((CustomLogin) ui).getLoginPath());
		}
	}

	private AuthenticationProvider authenticationProvider = new NoAuthenticationProvider();
	private Control control = new NoAuthorityControl();
	private String forwardUrl;
	private LoginUI ui = new EmbeddedLogin();

	public AuthenticationProvider getAuthenticationProvider() {
		return authenticationProvider;
	}

	public void setAuthenticationProvider(AuthenticationProvider authenticationProvider) {
		this.authenticationProvider = authenticationProvider;
	}

	public Control getControl() {
		return control;
	}

	public void setControl(Control control) {
		this.control = control;
	}

	public String getForwardUrl() {
		return forwardUrl;
	}

	public void setForwardUrl(String forwardUrl) {
		this.forwardUrl = forwardUrl;
	}

	public LoginUI getUi() {
		return ui;
	}

	public void setUi(LoginUI ui) {
		this.ui = ui;
	}

	/**
	 * Writes the uType number under "type", plus the fields of the three known provider classes.
	 * Any other provider, such as NoAuthenticationProvider, is written as the type alone. For a
	 * DAO provider, the user-table keys start with up_ and the role-table keys with ur_.
	 */
	private static JSONObject writeProvider(AuthenticationProvider p) {
		JSONObject jo = new JSONObject().put("type", p.uType());
		if (p instanceof DaoAuthenticationProvider) {
			DaoAuthenticationProvider dao = (DaoAuthenticationProvider) p;
			jo.put("up_tabledata", dao.getUserConfig().tableDataName).put("up_user", dao.getUserConfig().usernameField)
					.put("up_password", dao.getUserConfig().passwordField).put("ur_tabledata", dao.getRoleConfig().tableDataName)
					.put("ur_user", dao.getRoleConfig().usernameField).put("ur_role", dao.getRoleConfig().roleField);
			// pd_class is written only when the validator is a ClassPasswordValidator, which is
			// the kind a new DaoAuthenticationProvider holds.
			if (dao.getPasswordValidator() instanceof ClassPasswordValidator) {
				jo.put("pd_class", ((ClassPasswordValidator) dao.getPasswordValidator()).getClassName());
			}
		} else if (p instanceof LDAPAuthenticationProvider) {
			LDAPAuthenticationProvider ldap = (LDAPAuthenticationProvider) p;
			jo.put("url", ldap.getUrl()).put("searchBase", ldap.getSearchBase()).put("suffix", ldap.getPrincipalSuffix())
					.put("sysUser", ldap.getSystemUsername()).put("sysPassword", ldap.getSystemPassword())
					.put("authen", ldap.getAuthentication()).put("context", ldap.getContextFactory()).put("referral", ldap.getReferral());
		} else if (p instanceof HttpAuthenticationProvider) {
			jo.put("url", ((HttpAuthenticationProvider) p).getUrl());
		}
		return jo;
	}

	private static AuthenticationProvider readProvider(JSONObject jo) {
		// Unknown type numbers, including NoAuthenticationProvider.TYPE (0), reach the default and
		// give a NoAuthenticationProvider. Absent fields are read as null through optString.
		switch (jo.getInt("type")) {
		case DaoAuthenticationProvider.TYPE:
			DaoAuthenticationProvider dao = new DaoAuthenticationProvider();
			dao.getUserConfig().tableDataName = jo.optString("up_tabledata", null);
			dao.getUserConfig().usernameField = jo.optString("up_user", null);
			dao.getUserConfig().passwordField = jo.optString("up_password", null);
			dao.getRoleConfig().tableDataName = jo.optString("ur_tabledata", null);
			dao.getRoleConfig().usernameField = jo.optString("ur_user", null);
			dao.getRoleConfig().roleField = jo.optString("ur_role", null);
			((ClassPasswordValidator) dao.getPasswordValidator()).setClassName(jo.optString("pd_class", null));
			return dao;
		case LDAPAuthenticationProvider.TYPE:
			LDAPAuthenticationProvider ldap = new LDAPAuthenticationProvider();
			ldap.setUrl(jo.optString("url", null));
			ldap.setSearchBase(jo.optString("searchBase", null));
			ldap.setPrincipalSuffix(jo.optString("suffix", null));
			ldap.setSystemUsername(jo.optString("sysUser", null));
			ldap.setSystemPassword(jo.optString("sysPassword", null));
			ldap.setAuthentication(jo.optString("authen", null));
			ldap.setContextFactory(jo.optString("context", null));
			ldap.setReferral(jo.optString("referral", null));
			return ldap;
		case HttpAuthenticationProvider.TYPE:
			HttpAuthenticationProvider http = new HttpAuthenticationProvider();
			http.setUrl(jo.optString("url", null));
			return http;
		default:
			return new NoAuthenticationProvider();
		}
	}

	/**
	 * The order of the kinds matches the index k used in writeControl and readControl: 0 view, 1
	 * write, 2 design, 3 form. Reordering the array changes which Allocation list each JSON key
	 * fills.
	 */
	private static final String[] KINDS = {"view", "write", "design", "form"};

	private static JSONObject writeControl(Control c) {
		// Only an AuthorityControl gets a roles array; IDs 0 and 1 are written as the id alone.
		// For example, one role "sales" with view path a.cpt gives
		// {"id":2,"roles":[{"name":"sales","view":["a.cpt"],"write":[],"design":[],"form":[]}]}.
		JSONObject jo = new JSONObject().put("id", c.getID());
		if (c instanceof AuthorityControl) {
			JSONArray roles = new JSONArray();
			for (Iterator it = ((AuthorityControl) c).authorityAllocationIterator(); it.hasNext();) {
				AuthorityAllocation aa = (AuthorityAllocation) ((Map.Entry) it.next()).getValue();
				Allocation a = aa.getAllocation();
				JSONObject role = new JSONObject().put("name", aa.getAuthority().getName());
				// counts[k] and the getter chosen inside the loop use the same k, so each path
				// array matches its key in KINDS.
				int[] counts = {a.getViewCount(), a.getWriteCount(), a.getDesignCount(), a.getFormCount()};
				for (int k = 0; k < KINDS.length; k++) {
					JSONArray paths = new JSONArray();
					for (int i = 0; i < counts[k]; i++) {
						FileFrag f = k == 0 ? a.getView(i) : k == 1 ? a.getWrite(i) : k == 2 ? a.getDesign(i) : a.getForm(i);
						// Only the path is saved, not the folder flag, and readControl rebuilds
						// every fragment with folder set to false.
						paths.put(f.getPath());
					}
					role.put(KINDS[k], paths);
				}
				roles.put(role);
			}
			jo.put("roles", roles);
		}
		return jo;
	}

	private static Control readControl(JSONObject jo) {
		switch (jo.getInt("id")) {
		case AuthorityControl.ID:
			AuthorityControl ac = new AuthorityControl();
			// Roles and their four kind arrays are read with getJSONArray and getString, not with
			// the opt methods readProvider uses, so each role entry is expected to carry a name
			// and all four arrays.
			JSONArray roles = jo.getJSONArray("roles");
			for (int i = 0; i < roles.length(); i++) {
				JSONObject role = roles.getJSONObject(i);
				Allocation a = new Allocation();
				for (int k = 0; k < KINDS.length; k++) {
					JSONArray paths = role.getJSONArray(KINDS[k]);
					for (int j = 0; j < paths.length(); j++) {
						FileFrag f = new FileFrag(paths.getString(j), false);
						if (k == 0) {
							a.addView(f);
						} else if (k == 1) {
							a.addWrite(f);
						} else if (k == 2) {
							a.addDesign(f);
						} else {
							a.addForm(f);
						}
					}
				}
				// Roles go in through addAuthorityAllocation, so when two roles in the file share
				// a name, only the later allocation remains.
				ac.addAuthorityAllocation(new AuthorityAllocation(new Authority(role.getString("name")), a));
			}
			return ac;
		case PermissonControl.ID:
			return new PermissonControl();
		// Any other id, including 0, gives a NoAuthorityControl.
		default:
			return new NoAuthorityControl();
		}
	}

	/**
	 * Has the same shape as writeControl: the id, plus a roles array that holds role names only,
	 * and only for a PermissionAndAuthorityControl.
	 */
	private static JSONObject writeFSControl(SimpleControl c) {
		JSONObject jo = new JSONObject().put("id", c.getID());
		if (c instanceof PermissionAndAuthorityControl) {
			PermissionAndAuthorityControl pc = (PermissionAndAuthorityControl) c;
			JSONArray names = new JSONArray();
			for (int i = 0; i < pc.getAuthoryryNameCount(); i++) {
				names.put(pc.getAuthorityName(i));
			}
			jo.put("roles", names);
		}
		return jo;
	}

	private static SimpleControl readFSControl(JSONObject jo) {
		switch (jo.getInt("id")) {
		// Role names are added in file order; ids other than the two listed fall back to
		// NoControl.
		case PermissionAndAuthorityControl.ID:
			PermissionAndAuthorityControl pc = new PermissionAndAuthorityControl();
			JSONArray names = jo.getJSONArray("roles");
			for (int i = 0; i < names.length(); i++) {
				pc.addAuthorityName(names.getString(i));
			}
			return pc;
		case PermissionControl.ID:
			return new PermissionControl();
		default:
			return new NoControl();
		}
	}
}
