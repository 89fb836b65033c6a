/*
 * Saves an HTTP authentication URL and a two-role template permission list through the privilege
 * operations, then reads them back three ways: the role list, the role tree, and a new
 * PrivilegeManager loaded from the Properties the live one writes. It also checks that saving
 * platform permission control makes PermissionControl the platform control, and that a role with
 * no file entries is left out of the role list.
 */
package com.fr.web.core.admin;

import static com.fr.web.TestServer.get;
import static com.fr.web.TestServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fr.base.FRContext;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONObject;
import com.fr.privilege.manager.PrivilegeManager;
import com.fr.privilege.providers.HttpAuthenticationProvider;
import com.fr.web.platform.PermissionControl;

import java.net.URLEncoder;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PrivilegeHandlerTest {

	/**
	 * The two roles differ only in "write" on path "demo": 1 for manager and 0 for clerk, which is
	 * what the tree assertions tell apart.
	 */
	private static final String ROLES = "[{\"text\":\"manager\",\"value\":[{\"path\":\"demo\",\"view\":1,\"write\":1,\"design\":0,\"form\":0}]},"
			+ "{\"text\":\"clerk\",\"value\":[{\"path\":\"demo\",\"view\":1,\"write\":0,\"design\":0,\"form\":0}]}]";

	@Test
	void savedAuthenticationAndRolesAreReadBack() throws Exception {
		assertEquals("success", post("op=fr_privilege_au_http_save", "url=http%3A%2F%2Flocalhost%2Fauth"));
		assertEquals("success", post("op=fr_privilege_tpl_role_setting_save", "auth_role=" + URLEncoder.encode(ROLES, "UTF-8")));

		JSONArray roles = new JSONArray(get("op=fr_privilege_roles_refresh", 200));
		assertEquals("manager", roles.getJSONObject(0).getString("text"));
		assertEquals("clerk", roles.getJSONObject(1).getString("text"));
		JSONObject tree = new JSONObject(get("op=fr_privilege_get_roles", 200));
		// The tree maps each role name to a value whose string form parses as an array; the path
		// saved as "demo" is expected back as "/demo/".
		JSONObject demo = new JSONArray(tree.get("manager").toString()).getJSONObject(0);
		assertEquals("/demo/", demo.getString("path"));
		assertEquals(1, demo.getInt("write"));
		assertEquals(0, new JSONArray(tree.get("clerk").toString()).getJSONObject(0).getInt("write"));
		assertTrue(get("op=fr_privilege_au_http", 200).contains("http://localhost/auth"));

		// 保存到环境目录的设置, 换一个权限管理读回
		Properties saved = new Properties();
		// Writing into empty Properties and reading them into a new manager stands in for a
		// restart.
		FRContext.getPrivilegeManager().writeProperties(saved);
		PrivilegeManager restarted = new PrivilegeManager();
		restarted.readProperties(saved);
		assertEquals("http://localhost/auth", ((HttpAuthenticationProvider) restarted.getAuthenticationProvider()).getUrl());
		assertEquals(2, restarted.getControl().getID());

		assertEquals("success", post("op=fr_privilege_pf_permission_control_save", ""));
		assertEquals(PermissionControl.ID, FRContext.getPrivilegeManager().getPlatformControl().getID());
	}

	@Test
	void rolesWithoutFilesAreSkipped() throws Exception {
		// The only role has an empty value array, so the list is expected to be the bare "[]".
		post("op=fr_privilege_tpl_role_setting_save", "auth_role=" + URLEncoder.encode("[{\"text\":\"empty\",\"value\":[]}]", "UTF-8"));
		assertEquals("[]", get("op=fr_privilege_roles_refresh", 200));
	}
}
