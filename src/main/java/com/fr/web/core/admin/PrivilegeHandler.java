/*
 * Handles admin web requests whose op starts with "fr_privilege". It shows configuration pages
 * built from embedded .cpt reportlets, stores authentication, template, platform and file-entry
 * control settings in the shared PrivilegeManager from FRContext, and writes role lists and
 * file-tree JSON. handle first scans the ACTIONS table in order and matches "fr_privilege_" +
 * action name as a prefix of op. For a matching action, an op ending in "_save" applies the action
 * and persists the whole manager; any other op renders the page named after the action. Ops
 * matching no action fall through to fixed string comparisons. Role trees are built by walking the
 * reportlets directory, and AuthorityStateQuery marks each path with the view, write, design and
 * form rights a role holds in the current AuthorityControl.
 */
package com.fr.web.core.admin;

import com.fr.base.FRContext;
import com.fr.base.StringUtils;
import com.fr.base.core.ComparatorUtils;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.base.dav.FileNode;
import com.fr.privilege.allocation.Allocation;
import com.fr.privilege.allocation.FileFrag;
import com.fr.privilege.authority.Authority;
import com.fr.privilege.authority.AuthorityAllocation;
import com.fr.privilege.authority.AuthorityControl;
import com.fr.privilege.authority.Control;
import com.fr.privilege.authority.NoAuthorityControl;
import com.fr.privilege.authority.PermissonControl;
import com.fr.privilege.manager.PrivilegeManager;
import com.fr.privilege.providers.AuthenticationProvider;
import com.fr.privilege.providers.HttpAuthenticationProvider;
import com.fr.privilege.providers.NoAuthenticationProvider;
import com.fr.privilege.providers.dao.ClassPasswordValidator;
import com.fr.privilege.providers.dao.DaoAuthenticationProvider;
import com.fr.privilege.providers.dao.PasswordValidator;
import com.fr.privilege.providers.ldap.LDAPAuthenticationProvider;
import com.fr.privilege.ui.CustomLogin;
import com.fr.privilege.ui.EmbeddedLogin;
import com.fr.privilege.ui.LoginUI;
import com.fr.web.cache.WebletFactory;
import com.fr.web.core.ShowWorkBookPolicy;
import com.fr.web.core.WebUtils;
import com.fr.web.platform.NoControl;
import com.fr.web.platform.PermissionAndAuthorityControl;
import com.fr.web.platform.PermissionControl;
import com.fr.web.platform.PlatformConstants;
import com.fr.web.platform.SimpleControl;
import com.fr.web.platform.core.TTNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 完成权限的设置
 *
 */
public class PrivilegeHandler extends BaseWebHandler {

	/**
	 * Single shared handler returned by getInstance; the private constructor keeps other code from
	 * creating more.
	 */
	private static PrivilegeHandler INSTANCE = new PrivilegeHandler();

	/**
	 * Dispatch table scanned in array order by handle, where the first name whose "fr_privilege_"
	 * + name is a prefix of op wins. For example, "fr_privilege_au_ldap_save" saves LDAP settings
	 * and "fr_privilege_au_ldap" renders au_ldap.cpt. A new name must not be a prefix of an
	 * existing name or of a fixed op handled in handle, or it would capture those requests.
	 */
	private static PrivilegeAction[] ACTIONS = {
			/**************************************************************
			 * 处理认证设置的request
			 **************************************************************/

			// 数据库认证设置
			new AuthenticationAction("au_tabledata") {

				// Builds a database provider from request fields: user table with its user and
				// password columns, role table with its user and role columns, and the password
				// validator class name. The validator returned by the fresh provider is cast to
				// ClassPasswordValidator. Any exception in the block is logged, and the provider
				// is still returned with whatever was set before the failure.
				protected AuthenticationProvider createProvider(HttpServletRequest req, HttpServletResponse res) {

					DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
					try {
						// 用户表
						DaoAuthenticationProvider.UserConfig userConfig = provider.getUserConfig();
						userConfig.tableDataName = WebUtils.getHTTPRequestParameter(req, "up_tabledata");
						userConfig.usernameField = WebUtils.getHTTPRequestParameter(req, "up_user");
						userConfig.passwordField = WebUtils.getHTTPRequestParameter(req, "up_password");

						// 用户权限表
						DaoAuthenticationProvider.RoleConfig roleConfig = provider.getRoleConfig();
						roleConfig.tableDataName = WebUtils.getHTTPRequestParameter(req, "ur_tabledata");
						roleConfig.usernameField = WebUtils.getHTTPRequestParameter(req, "ur_user");
						roleConfig.roleField = WebUtils.getHTTPRequestParameter(req, "ur_role");

						// 密码设置
						ClassPasswordValidator passwordValidator = (ClassPasswordValidator) provider.getPasswordValidator();
						passwordValidator.setClassName(WebUtils.getHTTPRequestParameter(req, "pd_class"));

					} catch (Exception e) {
						FRContext.getLogger().error(e.getMessage(), e);
					}

					return provider;
				}

				// Reports the active database settings under the same keys createProvider reads,
				// so the page can show them and post them back unchanged. The map stays empty when
				// the active provider is not database-backed, and pd_class is added only for a
				// ClassPasswordValidator.
				protected Map getPageParams(HttpServletRequest req, HttpServletResponse res) {
					Map map = new HashMap();
					// 得到认证设置
					AuthenticationProvider provider = FRContext.getPrivilegeManager().getAuthenticationProvider();
					if (provider instanceof DaoAuthenticationProvider) {
						// 用户表
						DaoAuthenticationProvider dao = (DaoAuthenticationProvider) provider;
						DaoAuthenticationProvider.UserConfig userConfig = dao.getUserConfig();

						map.put("up_tabledata", userConfig.tableDataName);
						map.put("up_user", userConfig.usernameField);
						map.put("up_password", userConfig.passwordField);

						// 用户权限表
						DaoAuthenticationProvider.RoleConfig roleConfig = dao.getRoleConfig();
						map.put("ur_tabledata", roleConfig.tableDataName);
						map.put("ur_user", roleConfig.usernameField);
						map.put("ur_role", roleConfig.roleField);

						// 用户的密码设置
						PasswordValidator passwordValidator = dao.getPasswordValidator();
						if (passwordValidator instanceof ClassPasswordValidator) {
							ClassPasswordValidator clsPwdValidator = (ClassPasswordValidator) passwordValidator;
							map.put("pd_class", clsPwdValidator.getClassName());
						}

					}

					return map;
				}
			},
			// LDAP认证设置
			new AuthenticationAction("au_ldap") {
				// Copies the LDAP connection, search, system-account and JNDI-style options from
				// the request. A failure is logged and the provider is returned as configured up
				// to that point.
				protected AuthenticationProvider createProvider(HttpServletRequest req, HttpServletResponse res) {
					LDAPAuthenticationProvider provider = new LDAPAuthenticationProvider();
					try {
						provider.setUrl(WebUtils.getHTTPRequestParameter(req, "url"));
						provider.setSearchBase(WebUtils.getHTTPRequestParameter(req, "searchBase"));
						provider.setPrincipalSuffix(WebUtils.getHTTPRequestParameter(req, "suffix"));

						provider.setSystemUsername(WebUtils.getHTTPRequestParameter(req, "sysUser"));
						provider.setSystemPassword(WebUtils.getHTTPRequestParameter(req, "sysPassword"));

						provider.setAuthentication(WebUtils.getHTTPRequestParameter(req, "authen"));
						provider.setContextFactory(WebUtils.getHTTPRequestParameter(req, "context"));
						provider.setReferral(WebUtils.getHTTPRequestParameter(req, "referral"));
					} catch (Exception e) {
						FRContext.getLogger().error(e.getMessage(), e);
					}

					return provider;
				}

				// Uses the same keys as createProvider above, so the form round-trips; the map is
				// empty when another provider type is active.
				protected Map getPageParams(HttpServletRequest req, HttpServletResponse res) {
					Map map = new HashMap();
					AuthenticationProvider provider = FRContext.getPrivilegeManager().getAuthenticationProvider();
					if (provider instanceof LDAPAuthenticationProvider) {
						LDAPAuthenticationProvider ldap = (LDAPAuthenticationProvider) provider;
						map.put("url", ldap.getUrl());
						map.put("searchBase", ldap.getSearchBase());
						map.put("suffix", ldap.getPrincipalSuffix());

						map.put("sysUser", ldap.getSystemUsername());
						map.put("sysPassword", ldap.getSystemPassword());

						map.put("authen", ldap.getAuthentication());
						map.put("context", ldap.getContextFactory());
						map.put("referral", ldap.getReferral());
					}

					return map;
				}
			},
			// HTTP认证的配置
			new AuthenticationAction("au_http") {
				// HTTP authentication needs only the URL parameter; a read failure is logged and
				// an unconfigured provider is returned.
				protected AuthenticationProvider createProvider(HttpServletRequest req, HttpServletResponse res) {
					HttpAuthenticationProvider provider = new HttpAuthenticationProvider();
					try {
						provider.setUrl(WebUtils.getHTTPRequestParameter(req, "url"));
					} catch (Exception e) {
						FRContext.getLogger().error(e.getMessage(), e);
					}

					return provider;
				}

				protected Map getPageParams(HttpServletRequest req, HttpServletResponse res) {
					Map map = new HashMap();
					AuthenticationProvider provider = FRContext.getPrivilegeManager().getAuthenticationProvider();
					// Only an active HTTP provider fills the map; otherwise the page receives no
					// url value.
					if (provider instanceof HttpAuthenticationProvider) {
						HttpAuthenticationProvider http = (HttpAuthenticationProvider) provider;
						map.put("url", http.getUrl());
					}

					return map;
				}
			}, new AuthenticationAction("au_no") {
				// Choosing no authentication reads nothing from the request.
				protected AuthenticationProvider createProvider(HttpServletRequest req, HttpServletResponse res) {
					return new NoAuthenticationProvider();
				}

				protected Map getPageParams(HttpServletRequest req, HttpServletResponse res) {
					// Shared immutable empty map, so the page is rendered without parameters.
					return Collections.EMPTY_MAP;
				}
			},

			/**************************************************************
			 * 处理模板权限的request
			 **************************************************************/

			// 权限的配置
			new ControlAction("tpl_role_setting") {
				// Reuses the manager's current AuthorityControl if there is one, otherwise starts
				// a new one, and clears every allocation before rebuilding from auth_role. Roles
				// missing from the request therefore lose their allocations. The reused object is
				// changed in place even before apply hands it to setControl.
				public Control createControl(HttpServletRequest req, HttpServletResponse res) {
					Control authorCtrl = FRContext.getPrivilegeManager().getControl();
					if (!(authorCtrl instanceof AuthorityControl)) {
						authorCtrl = new AuthorityControl();
					}

					AuthorityControl ac = (AuthorityControl) authorCtrl;
					ac.clearAuthorityAllocation();
					String roleJSONString = "";
					try {
						// 组织成JSONArray
						roleJSONString = WebUtils.getHTTPRequestParameter(req, "auth_role");
						// auth_role is expected as a JSON array such as
						// [{"text":"sales","value":[{"path":"/a.cpt","view":1,"write":0,"design":0,"form":1}]}],
						// one object per role.
						JSONArray roleArray = new JSONArray(roleJSONString);
						AuthorityAllocation allocation;
						Allocation fineAll;

						for (int i = 0; i < roleArray.length(); i++) {

							allocation = new AuthorityAllocation();

							JSONObject roleObj = roleArray.getJSONObject(i);

							Authority role = new Authority(roleObj.getString("text"));

							fineAll = new Allocation();

							Object value = roleObj.get("value");
							// A value that is not a JSON array is treated as an empty fragment
							// list.
							JSONArray frags = value instanceof JSONArray ? (JSONArray) value : new JSONArray();

							// A role with no fragments is skipped, so it gets no allocation at all
							// rather than an empty one.
							if (frags.length() == 0) {
								continue;
							}
							int fragSize = frags.length();
							for (int j = 0; j < fragSize; j++) {
								JSONObject frag = frags.getJSONObject(j);
								// Each flag must equal exactly 1, and one path can join several
								// lists. Example: view 1, write 0, design 0, form 1 adds the path
								// to the view and form lists only.
								if (frag.getInt("view") == 1) {
									fineAll.addView(new FileFrag(frag.getString("path"), false));
								}
								if (frag.getInt("write") == 1) {
									fineAll.addWrite(new FileFrag(frag.getString("path"), false));
								}
								if (frag.getInt("design") == 1) {
									fineAll.addDesign(new FileFrag(frag.getString("path"), false));
								}
								if (frag.getInt("form") == 1) {
									fineAll.addForm(new FileFrag(frag.getString("path"), false));
								}
							}

							allocation.setAllocation(fineAll);
							allocation.setAuthority(role);

							// Allocations are added in the order the roles appear in the array.
							ac.addAuthorityAllocation(allocation);
						}
					} catch (Exception e) {
						// A parse error ends the loop: roles handled before it keep their
						// allocations, later ones are dropped, and the partly rebuilt control is
						// still returned and saved.
						FRContext.getLogger().error(e.getMessage(), e);
					}

					return ac;
				}
			},
			// 权限的配置
			new ControlAction("tpl_permission_control") {
				public Control createControl(HttpServletRequest req, HttpServletResponse res) {
					// Permission-based template control is created fresh and reads no request
					// fields.
					return new PermissonControl();
				}
			}, new ControlAction("tpl_no_control") {
				public Control createControl(HttpServletRequest req, HttpServletResponse res) {
					// Turning template control off needs no request fields either.
					return new NoAuthorityControl();
				}
			},

			/**************************************************************
			 * 以下是平台部分权限控制
			 **************************************************************/

			/**
			 * 平台-角色控制
			 */
			new PlatformControlAction("pf_role_setting") {
				public SimpleControl createControl(HttpServletRequest req, HttpServletResponse res) {
					// Platform role control keeps only the role names posted in auth_role.
					return PrivilegeHandler.buildPermissionControl(req);
				}
			},
			/**
			 * 基于权限编辑平台
			 */
			new PlatformControlAction("pf_permission_control") {
				public SimpleControl createControl(HttpServletRequest req, HttpServletResponse res) {
					// Each save stores a new instance; nothing is carried over from the previous
					// platform control.
					return new PermissionControl();
				}
			},
			/**
			 * 不管权限
			 */
			new PlatformControlAction("pf_no_control") {
				public SimpleControl createControl(HttpServletRequest req, HttpServletResponse res) {
					return new NoControl();
				}
			},

			/**************************************************************
			 * 以下是文件浏览入口上的权限控制
			 **************************************************************/

			/**
			 * 文件入口-角色控制
			 */
			new FSControlAction("fs_role_setting") {
				public SimpleControl createControl(HttpServletRequest req, HttpServletResponse res) {
					// Same role-name builder as the platform entry, but apply stores the result as
					// the file-entry control.
					return PrivilegeHandler.buildPermissionControl(req);
				}
			},
			/**
			 * 基于权限
			 */
			new FSControlAction("fs_permission_control") {
				public SimpleControl createControl(HttpServletRequest req, HttpServletResponse res) {
					return new PermissionControl();
				}
			},
			/**
			 * 不管权限
			 */
			new FSControlAction("fs_no_control") {
				public SimpleControl createControl(HttpServletRequest req, HttpServletResponse res) {
					return new NoControl();
				}
			}

	};

	/**
	 * Private so that INSTANCE stays the only handler.
	 */
	private PrivilegeHandler() {

	}

	/**
	 * get instance
	 */
	public static PrivilegeHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Controller分发抽象方法
	 */
	public boolean accept(String op) {
		// Every privilege op shares this prefix; handle then chooses the exact target.
		return op.startsWith("fr_privilege");
	}

	/**
	 * 处理
	 */
	public void handle(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
		// Actions are tried before the fixed ops, so their prefix match takes precedence over the
		// comparisons below.
		for (int i = 0; i < ACTIONS.length; i++) {
			PrivilegeAction action = ACTIONS[i];
			if (op.startsWith("fr_privilege_" + action.getName())) {
				action.handle(op, req, res);
				return;
			}
		}

		// An op matching neither an action nor one of these names produces no output.
		if ("fr_privilege".equals(op)) {
			PrivilegeHandler.showPrivilegeMain(req, res);
		} else if ("fr_privilege_au_verify_main".equals(op)) {
			PrivilegeHandler.showAuthVerifyMain(req, res);
		} else if ("fr_privilege_tpl_main".equals(op)) {
			PrivilegeHandler.showTplControlMain(req, res);
		} else if ("fr_privilege_pf_main".equals(op)) {
			PrivilegeHandler.showPlatformControlMain(req, res);
		} else if ("fr_privilege_fs_main".equals(op)) {
			PrivilegeHandler.showFsControlMain(req, res);
		} else if ("fr_privilege_login_option_main".equals(op)) {
			PrivilegeHandler.showLoginOptionMain(req, res);
		} else if ("fr_privilege_login_option_save".equals(op)) {
			PrivilegeHandler.saveLoginOption(req, res);
		} else if ("fr_privilege_pf_list_roles".equals(op)) {
			PrivilegeHandler.writePfListRoles(req, res);
		} else if ("fr_privilege_fs_list_roles".equals(op)) {
			PrivilegeHandler.writeFsListRoles(req, res);
		} else if ("fr_privilege_roles_refresh".equals(op)) {
			PrivilegeHandler.refreshRoles(req, res);
		} else if ("fr_privilege_get_roles".equals(op)) {
			PrivilegeHandler.getRoles(req, res);
		} else if ("fr_privilege_roles_tree".equals(op)) {
			PrivilegeHandler.writeRolesTree(req, res);
		}
	}

	private static void writePfListRoles(HttpServletRequest req, HttpServletResponse res) throws Exception {
		PrintWriter writer = WebUtils.createPrintWriter(res);
		PrivilegeManager pm = FRContext.getPrivilegeManager();
		JSONObject jo = new JSONObject();

		writer.print(jo);
		writer.flush();
		writer.close();
	}

	/**
	 * Writes the file-entry control's role names as a JSON object mapping each name to itself,
	 * e.g. {"sales":"sales"}. It writes {} when that control is not role-based.
	 */
	private static void writeFsListRoles(HttpServletRequest req, HttpServletResponse res) throws Exception {
		PrintWriter writer = WebUtils.createPrintWriter(res);
		PrivilegeManager fsm = FRContext.getPrivilegeManager();
		SimpleControl sc = fsm.getFSControl();
		JSONObject jo = new JSONObject();
		if (sc instanceof PermissionAndAuthorityControl) {
			PermissionAndAuthorityControl pc = (PermissionAndAuthorityControl) sc;
			int count = pc.getAuthoryryNameCount();
			for (int i = 0; i < count; i++) {
				String an = pc.getAuthorityName(i);
				jo.put(an, an);
			}
		}

		writer.print(jo);
		writer.flush();
		writer.close();
	}

	/**
	 * 显示权限配置页面
	 */
	private static void showPrivilegeMain(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Renders the embedded main page with the form policy and no parameters.
		ReportletRenderer.render(req, res, WebletFactory.createEmbeddedReportlet(
				"/com/fr/web/platform/cpt/main.cpt", new ShowWorkBookPolicy.Policy4Form()));
	}

	/**
	 * 验证方法导航
	 */
	private static void showAuthVerifyMain(HttpServletRequest req, HttpServletResponse res) throws Exception {
		Map parameters = new HashMap();
		AuthenticationProvider ap = FRContext.getPrivilegeManager().getAuthenticationProvider();
		// Passes the active provider's type as a string so the page can preselect the matching
		// authentication option.
		parameters.put("uType", String.valueOf(ap.uType()));

		ReportletRenderer.render(req, res, WebletFactory.createEmbeddedReportlet(
				"/com/fr/web/platform/cpt/au_verify_main.cpt",
				new ShowWorkBookPolicy.Policy4Form(), parameters));
	}

	/**
	 * 模板权限控制导航
	 */
	private static void showTplControlMain(HttpServletRequest req, HttpServletResponse res) throws Exception {
		Map parameters = new HashMap();
		Control c = FRContext.getPrivilegeManager().getControl();
		// rType carries the active template control's ID so the page can select the current mode.
		parameters.put("rType", String.valueOf(c.getID()));

		ReportletRenderer.render(req, res, WebletFactory
				.createEmbeddedReportlet("/com/fr/web/platform/cpt/tpl_control_main.cpt",
						new ShowWorkBookPolicy.Policy4Form(), parameters));
	}

	/**
	 * 文件入口控制导航
	 */
	private static void showFsControlMain(HttpServletRequest req, HttpServletResponse res) throws Exception {
		Map parameters = new HashMap();
		SimpleControl c = FRContext.getPrivilegeManager().getFSControl();
		// Same as the template page, but reads the file-entry control's ID.
		parameters.put("rType", String.valueOf(c.getID()));

		ReportletRenderer.render(req, res, WebletFactory.createEmbeddedReportlet(
				"/com/fr/web/platform/cpt/fs_control_main.cpt",
				new ShowWorkBookPolicy.Policy4Form(), parameters));
	}

	/**
	 * 平台控制导航
	 */
	private static void showPlatformControlMain(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// The platform page gets an empty parameter map; the active platform control is not passed
		// to it.
		Map parameters = new HashMap();

		ReportletRenderer.render(req, res, WebletFactory.createEmbeddedReportlet(
				"/com/fr/web/platform/cpt/platform_control_main.cpt",
				new ShowWorkBookPolicy.Policy4Form(), parameters));
	}

	/**
	 * 展示登录设置页面
	 */
	private static void showLoginOptionMain(HttpServletRequest req, HttpServletResponse res) throws Exception {
		Map parameters = new HashMap();
		PrivilegeManager pm = FRContext.getPrivilegeManager();
		parameters.put("forwardUrl", pm.getForwardUrl());
		LoginUI ui = pm.getUi();
		// useEmb is true only for embedded login, and customUrl is filled only for a CustomLogin,
		// otherwise it is an empty string.
		parameters.put("useEmb", ui instanceof EmbeddedLogin);
		parameters.put("customUrl", ui instanceof CustomLogin ? ((CustomLogin) ui).getLoginPath() : "");
		ReportletRenderer.render(req, res, WebletFactory.createEmbeddedReportlet(
				"/com/fr/web/platform/cpt/login_option_main.cpt", new ShowWorkBookPolicy.Policy4Form(),
				parameters));
	}

	/**
	 * 保存登录设置
	 */
	private static void saveLoginOption(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String forwardUrl = WebUtils.getHTTPRequestParameter(req, "forwardUrl");

		// Boolean.valueOf gives true only for "true" in any letter case; any other text, including
		// null, gives false.
		boolean useEmb = Boolean.valueOf(WebUtils.getHTTPRequestParameter(req, "useEmb")).booleanValue();
		String customUrl = WebUtils.getHTTPRequestParameter(req, "customUrl");

		PrivilegeManager pm = FRContext.getPrivilegeManager();
		pm.setForwardUrl(forwardUrl);
		// Embedded login is stored when it is requested or when the custom URL is blank, so a
		// custom login without a path is never saved. Example: useEmb "false" with customUrl "  "
		// still stores EmbeddedLogin.
		if (useEmb || StringUtils.isBlank(customUrl)) {
			pm.setUi(new EmbeddedLogin());
		} else {
			CustomLogin cl = new CustomLogin();
			cl.setLoginPath(customUrl);
			pm.setUi(cl);
		}
		// Persists the updated manager before the success message is written.
		FRContext.getCurrentEnv().writeResource(pm);
		PrintWriter writer = WebUtils.createPrintWriter(res);
		writer.print(PlatformConstants.Success.DATA_SAVE_INFO);
		writer.flush();
		writer.close();
	}

	/**
	 * 强制角色数据更新
	 */
	private static void refreshRoles(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Lists roles live from the authentication provider rather than from saved allocations,
		// and writes them as [{"text":"sales"}], the same shape that the role-setting saves read
		// from auth_role. Exceptions from listing reach the caller.
		Authority[] roles = FRContext.getPrivilegeManager().getAuthenticationProvider().listAuthorities();

		PrintWriter writer = WebUtils.createPrintWriter(res);
		JSONArray valueArray = new JSONArray();

		for (int i = 0, len = roles.length; i < len; i++) {
			JSONObject jo = new JSONObject();
			jo.put("text", roles[i].getName());
			valueArray.put(jo);
		}

		writer.print(valueArray);
		writer.flush();
		writer.close();
	}

	/**
	 * 页面显示权限树
	 */
	private static void getRoles(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Writes one filtered file tree per role, keyed by role name, where each tree holds only
		// nodes on which that role has some right.
		PrintWriter writer = WebUtils.createPrintWriter(res);
		JSONObject jo = new JSONObject();
		PrivilegeManager pm = FRContext.getPrivilegeManager();
		AuthenticationProvider ap = pm.getAuthenticationProvider();
		try {
			Authority[] as = ap.listAuthorities();
			for (Authority a : as) {
				String name = a.getName();
				// Each AuthorityStateQuery lookup can register an empty allocation for this role
				// in the active AuthorityControl, so the in-memory control gains entries for roles
				// listed here.
				jo.put(name, PrivilegeHandler.buildRolesTree(new AuthorityStateQuery(name), false));
			}
		} catch (Exception e) {
			// 取不到角色时使用已保存的权限分配
		}

		// Fallback: builds the trees from the role names found in the saved AuthorityControl
		// allocations.
		if (jo.length() == 0) {
			Control c = pm.getControl();
			if (c instanceof AuthorityControl) {
				AuthorityControl ac = (AuthorityControl) c;
				Iterator it = ac.authorityAllocationIterator();
				while (it.hasNext()) {
					// The iterator yields map entries whose values are AuthorityAllocation
					// objects.
					Map.Entry entry = (Map.Entry) it.next();
					AuthorityAllocation aa = (AuthorityAllocation) entry.getValue();
					String name = aa.getAuthority().getName();
					jo.put(name, PrivilegeHandler.buildRolesTree(new AuthorityStateQuery(name), false));
				}
			}
		}

		writer.print(jo.toString());

		writer.flush();
		writer.close();
	}

	/**
	 * 加载整个树的
	 */
	private static void writeRolesTree(HttpServletRequest req, HttpServletResponse res)
			throws Exception {

		// A query with no role name gives 0 for every state, and ignoreFile true keeps every node,
		// so this is the complete reportlets tree.
		JSONArray node = PrivilegeHandler.buildRolesTree(new AuthorityStateQuery(), true);

		PrintWriter writer = WebUtils.createPrintWriter(res);
		writer.print(node.toString());

		writer.flush();
		writer.close();
	}

	/**
	 * 从reportlets目录构造文件权限树
	 */
	private static JSONArray buildRolesTree(AuthorityStateQuery query, boolean ignoreFile) throws Exception {
		List list = new ArrayList();
		// Collects a flat node list; the hierarchy is carried by ids such as "2-1", and
		// TTNode.toJSONArray turns the list into the output.
		PrivilegeHandler.collectFileNodes("reportlets", query, "", list, ignoreFile);
		return TTNode.toJSONArray(list);
	}

	/**
	 * 按着节点递归构造树
	 */
	private static JSONArray collectFileNodes(String path, AuthorityStateQuery asQuery, String parentId, List list,
			boolean ignoreFile) throws Exception {
		JSONArray com = new JSONArray();
		FileNode[] nodes = null;

		try {
			// A listing failure is logged and treated like an empty directory.
			nodes = FRContext.getCurrentEnv().listFile(path);
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}

		if (nodes == null || nodes.length == 0) {
			return com;
		}
		// Ids are numbered from 1 at each level and counted only for kept entries. Example: at the
		// top level the nodes are "1" and "2"; the first kept child of "2" is "2-1", and an entry
		// skipped before it takes no number.
		int startNodeId = 1; // 本层第一个节点的起始id
		for (int i = 0; i < nodes.length; i++) {
			FileNode child = nodes[i];
			// remove svn file

			if (ComparatorUtils.equals(child.getName(), ".svn")) {
				continue;
			}

			// Files with no dot are kept. Files whose last extension is anything other than ".cpt"
			// are skipped, so "a.xls" is dropped and "README" is kept.
			if (!child.isDirectory()) { // 只保留cpt文件和无扩展名的文件
				int index = child.getName().lastIndexOf(".");
				if (index >= 0 && !ComparatorUtils.equals(child.getName().substring(index), ".cpt")) {
					continue;
				}
			}

			// Removes the "reportlets" prefix and its separator, e.g. "reportlets/sales/a.cpt"
			// becomes "sales/a.cpt". This relies on every env path under the walked root starting
			// that way.
			String envPath = child.getEnvPath().substring("reportlets".length() + 1);
			TTNode ttNode = new TTNode();
			// The stored path gets a leading slash ("/sales/a.cpt"), while the state lookups below
			// receive envPath without it.
			ttNode.setPath(StringUtils.perfectStart(envPath, "/"));
			ttNode.setText(child.getName());
			ttNode.setViewState(asQuery.getViewState(envPath));
			ttNode.setDesignState(asQuery.getDesignState(envPath));
			ttNode.setWriteState(asQuery.getWriteState(envPath));
			ttNode.setFormState(asQuery.getFormState(envPath));

			// Top-level ids are plain numbers, and deeper ids append "-n" to the parent id.
			String currentNodeId = StringUtils.isEmpty(parentId) ? (startNodeId + "") : (parentId + "-" + startNodeId);

			startNodeId++;
			ttNode.setId(currentNodeId);
			if (ignoreFile) {
				list.add(ttNode);
			} else {
				// In filtered mode a node is kept only if the role holds at least one right on it.
				// Directories are still walked below, so granted files inside them are found.
				if (ttNode.getViewState() != 0 || ttNode.getWriteState() != 0 || ttNode.getDesignState() != 0
						|| ttNode.getFormState() != 0) {
					list.add(ttNode);
				}
			}
			if (child.isDirectory()) {
				// Directories also get a trailing slash, e.g. "/sales/". The node may already be
				// in the list, and since it is the same object, the listed entry shows the updated
				// path.
				ttNode.setPath(StringUtils.perfectEnd(StringUtils.perfectStart(envPath, "/"), "/"));
				ttNode.setHasChildren(true);

				// Recurses with the full env path, and this node's id becomes the prefix for its
				// children's ids.
				PrivilegeHandler.collectFileNodes(child.getEnvPath(), asQuery, currentNodeId, list, ignoreFile);
			}

		}
		return com;
	}

	/**
	 * 构造针对平台级的权限控制，这里权限控制的是所控制的角色
	 */
	private static SimpleControl buildPermissionControl(HttpServletRequest req) {
		// Only each role object's "text" is read; any "value" rights are ignored. A parse error is
		// logged, and the names read before it are kept in the returned control.
		PermissionAndAuthorityControl pc = new PermissionAndAuthorityControl();
		String roleJSONString = "";
		try {
			// 组织成JSONArray
			roleJSONString = WebUtils.getHTTPRequestParameter(req, "auth_role");
			JSONArray roleArray = new JSONArray(roleJSONString);
			for (int i = 0, count = roleArray.length(); i < count; i++) {
				JSONObject jo = roleArray.getJSONObject(i);
				pc.addAuthorityName(jo.getString("text"));
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
		return pc;
	}

	/**************************************************************
	 * 权限Action
	 **************************************************************/
	private static abstract class PrivilegeAction {
		private String name;

		PrivilegeAction(String name) {
			this.name = name;
		}

		protected String getName() {
			return name;
		}

		/**
		 * An op ending in "_save" applies the settings, persists the whole PrivilegeManager, and
		 * writes the success text. Any other op renders "/com/fr/web/platform/cpt/<name>.cpt" with
		 * the subclass's page parameters.
		 */
		public void handle(String op, HttpServletRequest req, HttpServletResponse res) throws Exception {
			if (op.endsWith("_save")) {
				apply(req, res);
				FRContext.getCurrentEnv().writeResource(FRContext.getPrivilegeManager());
				PrintWriter writer = WebUtils.createPrintWriter(res);
				writer.print(PlatformConstants.Success.DATA_SAVE_INFO);
				writer.flush();
				writer.close();
			} else {
				Map parameters = getPageParams(req, res);
				ReportletRenderer.render(req, res, WebletFactory.createEmbeddedReportlet(
						"/com/fr/web/platform/cpt/" + getName() + ".cpt", new ShowWorkBookPolicy.Policy4Form(),
						parameters));
			}
		}

		/**
		 * 得到需要显示到页面上的参数
		 */
		protected abstract Map getPageParams(HttpServletRequest req, HttpServletResponse res);

		/**
		 * 根据参数进行设置
		 */
		protected abstract void apply(HttpServletRequest req, HttpServletResponse res);

	}

	/**************************************************************
	 * 认证Action
	 **************************************************************/

	private static abstract class AuthenticationAction extends PrivilegeAction {
		AuthenticationAction(String name) {
			super(name);
		}

		/**
		 * 根据参数apply
		 */
		public void apply(HttpServletRequest req, HttpServletResponse res) {
			// Only swaps the provider in the shared manager; handle writes it to storage
			// afterwards.
			AuthenticationProvider provider = createProvider(req, res);
			FRContext.getPrivilegeManager().setAuthenticationProvider(provider);
		}

		/**
		 * 根据参数创建认证
		 */
		protected abstract AuthenticationProvider createProvider(HttpServletRequest req, HttpServletResponse res);

	}

	/**************************************************************
	 * 控制Action
	 **************************************************************/

	private static abstract class ControlAction extends PrivilegeAction {

		ControlAction(String name) {
			super(name);
		}

		/**
		 * Replaces the template control in the shared manager; persisting is left to handle.
		 */
		protected void apply(HttpServletRequest req, HttpServletResponse res) {
			Control control = createControl(req, res);
			FRContext.getPrivilegeManager().setControl(control);
		}

		protected abstract Control createControl(HttpServletRequest req, HttpServletResponse res);

		public Map getPageParams(HttpServletRequest req, HttpServletResponse res) {
			// Control pages are rendered without parameters.
			return Collections.EMPTY_MAP;
		}

	}

	/**************************************************************
	 * 针对平台设置的权限控制Action
	 **************************************************************/

	private static abstract class PlatformControlAction extends PrivilegeAction {
		PlatformControlAction(String name) {
			super(name);
		}

		protected void apply(HttpServletRequest req, HttpServletResponse res) {
			SimpleControl control = createControl(req, res);
			PrivilegeManager pm = FRContext.getPrivilegeManager();
			// Stores the result as the platform control, separate from the template control set by
			// ControlAction.
			pm.setPlatformControl(control);
		}

		protected abstract SimpleControl createControl(HttpServletRequest req, HttpServletResponse res);

		public Map getPageParams(HttpServletRequest req, HttpServletResponse res) {
			return Collections.EMPTY_MAP;
		}

	}

	/**************************************************************
	 * 针对文件浏览窗口入口的权限Action
	 **************************************************************/

	private static abstract class FSControlAction extends PrivilegeAction {
		FSControlAction(String name) {
			super(name);
		}

		protected void apply(HttpServletRequest req, HttpServletResponse res) {
			SimpleControl control = createControl(req, res);
			// Stores the result as the file-entry control, which writeFsListRoles and
			// showFsControlMain read back.
			FRContext.getPrivilegeManager().setFSControl(control);
		}

		/**
		 * 构造权限控制，这里权限控制的是所控制的角色
		 */
		protected abstract SimpleControl createControl(HttpServletRequest req, HttpServletResponse res);

		public Map getPageParams(HttpServletRequest req, HttpServletResponse res) {
			return Collections.EMPTY_MAP;
		}

	}

	/**
	 * Answers whether one role holds a right on a path. Built without a name, it reports 0 for
	 * every path.
	 */
	private static class AuthorityStateQuery {
		private String name;

		public AuthorityStateQuery() {
		}

		public AuthorityStateQuery(String name) {
			this.name = name;
		}

		/**
		 * Re-reads the manager's control on every call. With no name, or when the control is not
		 * an AuthorityControl, it returns a new empty Allocation. For a named role that has no
		 * allocation yet, it first registers an empty one, so later calls find it.
		 */
		private Allocation getAllocation() {
			Control control = FRContext.getPrivilegeManager().getControl();
			if (name == null || !(control instanceof AuthorityControl)) {
				return new Allocation();
			}
			AuthorityControl ac = (AuthorityControl) control;
			if (ac.getAuthorityAllocation(name) == null) {
				ac.addAuthorityAllocation(new AuthorityAllocation(new Authority(name), new Allocation()));
			}
			return ac.getAuthorityAllocation(name).getAllocation();
		}

		/**
		 * Returns 1 if any view entry matches the path through StringUtils.equalsIgnore with "/",
		 * otherwise 0. The scan is linear over the role's view list.
		 */
		public int getViewState(String path) throws JSONException {
			Allocation ac = getAllocation();
			int count = ac.getViewCount();
			for (int i = 0; i < count; i++) {
				if (StringUtils.equalsIgnore(ac.getView(i).getPath(), path, "/")) {
					return 1;
				}
			}
			return 0;
		}

		/**
		 * Same scan as getViewState, over the write list.
		 */
		public int getWriteState(String path) throws JSONException {
			Allocation ac = getAllocation();
			int count = ac.getWriteCount();
			for (int i = 0; i < count; i++) {
				if (StringUtils.equalsIgnore(ac.getWrite(i).getPath(), path, "/")) {
					return 1;
				}
			}
			return 0;
		}

		/**
		 * Same scan, over the design list.
		 */
		public int getDesignState(String path) throws JSONException {
			Allocation ac = getAllocation();
			int count = ac.getDesignCount();
			for (int i = 0; i < count; i++) {
				if (StringUtils.equalsIgnore(ac.getDesign(i).getPath(), path, "/")) {
					return 1;
				}
			}
			return 0;
		}

		/**
		 * Same scan, over the form list.
		 */
		public int getFormState(String path) throws JSONException {
			Allocation ac = getAllocation();
			int count = ac.getFormCount();
			for (int i = 0; i < count; i++) {
				if (StringUtils.equalsIgnore(ac.getForm(i).getPath(), path, "/")) {
					return 1;
				}
			}
			return 0;
		}

	}
}
