/*
 * Serves the admin console's HTTP requests for mail, cache, server configuration, data
 * connections, login board and statistics pages, keyed by an "op" string that starts with
 * "fr_server". The handle method dispatches each op to one private method: "get" ops read settings
 * from the shared FRContext managers and print them as JSON, "attrset" and save ops copy request
 * parameters into those managers and persist them with writeResource, and the page ops render
 * embedded report or form templates. A static version stamp guards the four attrset saves: every
 * "get" op reads it, and a save whose echoed stamp no longer matches is refused with -1, so two
 * consoles cannot silently overwrite each other.
 */
package com.fr.web.core.admin;

import com.fr.base.FRContext;
import com.fr.base.StringUtils;
import com.fr.base.cache.config.CacheConfiguration;
import com.fr.base.cache.store.MemoryStoreEvictionPolicy;
import com.fr.base.core.BaseCoreUtils;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.base.print.PrintUtils;
import com.fr.data.impl.Connection;
import com.fr.data.impl.JDBCDatabaseConnection;
import com.fr.data.pool.MemoryConnection;
import com.fr.report.ReportWebAttr;
import com.fr.report.web.EmailManager;
import com.fr.report.web.Printer;
import com.fr.schedule.output.EmailNotification;
import com.fr.web.cache.WebletFactory;
import com.fr.web.core.ServerConstants;
import com.fr.web.core.ShowWorkBookPolicy;
import com.fr.web.core.WebUtils;

import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 运行环境管理控制台信息管理，包括邮件管理、缓存管理、配置管理、连接管理
 */
public class ServerConsoleHandler extends BaseWebHandler {
	/**
	 * Eagerly created single instance; with the private constructor, getInstance is the only way
	 * to obtain the handler.
	 */
	private static ServerConsoleHandler instance = new ServerConsoleHandler();
	// 平台版本号
	private static long platformVersion = -1;
	
	private ServerConsoleHandler() {
	}

	/**
	 * 获取实例
	 * @return 实例
	 */
	public static ServerConsoleHandler getInstance() {
		return instance;
	}
	
	/**
	 * 是否接收
	 * @param url 地址
	 * @return 是否接收
	 */
	public boolean accept(String url) {
		// Claims every URL beginning with "fr_server", which covers every op string dispatched in
		// handle.
		return url.startsWith("fr_server");
	}
	
	/**
	 * 操作处理
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @param op 操作
	 * @exception Exception 异常
	 */
	public void handle(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
	 
		// Without an op there is nothing to dispatch, and the writer is not created, so the
		// response body stays empty.
		if (op == null) { 
			return;
		}
		// Only the mail, cache, config and connection "get" methods print this object, so the
		// version stamp added below reaches the client only through them; the connection pool op
		// builds its own object and does not carry it.
		JSONObject resData = new JSONObject();    // 请求返回数据用json对象
		PrintWriter out = WebUtils.createPrintWriter(res);
        // Obtaining the session creates one if the request has none, as the servlet API specifies.
        req.getSession();
		if (op.startsWith("fr_server_get")) {
			// The value -1 marks "never issued"; the first "get" op after startup sets the stamp
			// to the current time in milliseconds, and it is static, so all requests and sessions
			// share it.
			if (platformVersion == -1) {
				platformVersion = new Date().getTime();
			}
			resData.put("fr_platform_version", platformVersion);
		}
		// Matches the four save ops emailattrset, cacheattrset, configattrset and
		// connectionattrset. For example, a console reads stamp 1000, another console saves and
		// the stamp becomes 2000, and the first console then sends 1000 and receives -1 instead of
		// saving. A missing or non-numeric parameter makes Long.parseLong throw, and that
		// exception leaves handle.
		if (op.endsWith("attrset")) {
			long newPlatformVer = Long.parseLong(WebUtils.getHTTPRequestParameter(req, "fr_platform_version"));
			if (platformVersion != newPlatformVer) {
				out.print(-1);
				out.flush();
				out.close();
				return;
			}
			// The stamp is renewed here, before the save method runs, so the new value stands
			// whether or not the save below succeeds, and every other console must fetch it again
			// before its next save.
			platformVersion = new Date().getTime();
		}
		// Each branch writes its own reply; an op that matches none still passes the checks above
		// and ends with an empty, closed response.
		if ("fr_server_testmail".equals(op)) {
			sendTestMail(req, res, out);
		} else if ("fr_server_emailattrset".equals(op)) {
			saveEmailSettings(req, res, out);
		} else if ("fr_server_getmailinfo".equals(op)) {
			getMailInfo(req, res, resData, out);
		} else if ("fr_server_getcacheinfo".equals(op)) {
			getCacheInfo(req, res, resData, out);
		} else if ("fr_server_importemailcontacts".equals(op)) {
			importEmailContacts(req, res);
		} else if ("fr_server_saveemailcontacts".equals(op)) {
			saveEmailContacts(req, res);
		} else if ("fr_server_cacheattrset".equals(op)) {
			saveCacheSettings(req, res, out);
		} else if ("fr_server_getconfiginfo".equals(op)) {
			getConfigInfo(req, res, resData, out);
		} else if ("fr_server_configattrset".equals(op)) {
			saveConfigSettings(req, res, out);
		} else if ("fr_server_getconpoolinfo".equals(op)) {
			getConnectionPoolInfo(req, res);
		} else if ("fr_server_getconnectioninfo".equals(op)) {
			getConnectionInfo(req, res, resData, out);
		} else if ("fr_server_connectionattrset".equals(op)) {
			saveConnectionSettings(req, res, out);
		} else if ("fr_server_loginboardsetting".equals(op)) {
			writeLoginBoardSetting(req, res);
		} else if ("fr_server_loginboardpreview".equals(op)) {
			writeLoginBoardPreview(req, res);
		} else if ("fr_server_loginboardreset".equals(op)) {
			resetLoginBoard(req, res);
		} else if ("fr_server_functionlisthtml".equals(op)) {
			writeFunctionListPage(req, res);
		} else if ("fr_server_visitstatehtml".equals(op)) {
			writeVisitStatePage(req, res);
		} else if ("fr_server_reportopdetailhtml".equals(op)) {
			writeReportOpDetailPage(req, res);
		} else if ("fr_server_reportopstatisticshtml".equals(op)) {
			writeReportOpStatisticsPage(req, res);
		} else if ("fr_server_reportoptimemaphtml".equals(op)) {
			writeReportOpTimeMapPage(req, res);
		} else if ("fr_server_errorlogdetailhtml".equals(op)) {
			writeErrorLogDetailPage(req, res);
		}
		//添加各种判断，将请求分发

		out.flush();
		// Flushing and closing here ends the response for all branches, including the render
		// branches that write through the renderer rather than this writer.
		out.close();
	}
	
	/**
	 * 输出功能列表页面
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @exception Exception 异常
	 */
	private static void writeFunctionListPage(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Renders a fixed built-in template with no parameters.
		ReportletRenderer.render(req, res,
				WebletFactory.createEmbeddedReportlet("/com/fr/web/platform/cpt/server/functionlist.cpt", new ShowWorkBookPolicy.Policy4Page()));
 
	}
	
	/**
	 * 输出访问状态页面
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @exception Exception 异常
	 */
	private static void writeVisitStatePage(HttpServletRequest req, HttpServletResponse res) throws Exception {
		ReportletRenderer.render(req, res,
				WebletFactory.createEmbeddedReportlet("/com/fr/web/platform/cpt/server/visitstate.cpt", new ShowWorkBookPolicy.Policy4Page()));
		 
	}

	/**
	 * 输出访问明细页面
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @exception Exception 异常
	 */
	private static void writeReportOpDetailPage(HttpServletRequest req, HttpServletResponse res) throws Exception {

		String startTime$, endTime$;
		Map<String, String> parameterMap = new HashMap<String, String>();
		// START_TIME and END_TIME are copied unchanged from the request into the template
		// parameters; a missing parameter is put into the map as whatever getHTTPRequestParameter
		// returns for it.
		startTime$ = WebUtils.getHTTPRequestParameter(req, "START_TIME");
		endTime$ = WebUtils.getHTTPRequestParameter(req, "END_TIME");
		parameterMap.put("START_TIME", startTime$);
		parameterMap.put("END_TIME", endTime$);

		// Uses the Policy4Page policy, whereas the statistics and error log pages below pass the
		// same two time parameters with Policy4View.
		ReportletRenderer.render(req, res,
				WebletFactory.createEmbeddedReportlet("/com/fr/web/platform/cpt/server/reportopdetail.cpt", new ShowWorkBookPolicy.Policy4Page(), parameterMap));
		 
	}
	
	/**
	 * 输出访问统计页面
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @exception Exception 异常
	 */
	private static void writeReportOpStatisticsPage(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String startTime$, endTime$;
		Map<String, String> parameterMap = new HashMap<String, String>();
		startTime$ = WebUtils.getHTTPRequestParameter(req, "START_TIME");
		endTime$ = WebUtils.getHTTPRequestParameter(req, "END_TIME");
		parameterMap.put("START_TIME", startTime$);
		parameterMap.put("END_TIME", endTime$);

		// Same time-range parameters as the detail page, but rendered with Policy4View.
		ReportletRenderer.render(req, res,
				WebletFactory.createEmbeddedReportlet("/com/fr/web/platform/cpt/server/reportopstatistics.cpt", new ShowWorkBookPolicy.Policy4View(), parameterMap));
		 
	}

	/**
	 * 输出访问时间图页面
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @exception Exception 异常
	 */
	private static void writeReportOpTimeMapPage(HttpServletRequest req, HttpServletResponse res) throws Exception {
		ReportletRenderer.render(req, res,
				WebletFactory.createEmbeddedReportlet("/com/fr/web/platform/cpt/server/reportoptimemap.cpt", new ShowWorkBookPolicy.Policy4Page()));
		 
	}
	
	/**
	 * 输出错误日志明细页面
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @exception Exception 异常
	 */
	private static void writeErrorLogDetailPage(HttpServletRequest req, HttpServletResponse res) throws Exception {

		String startTime$, endTime$;
		Map<String, String> parameterMap = new HashMap<String, String>();
		startTime$ = WebUtils.getHTTPRequestParameter(req, "START_TIME");
		endTime$ = WebUtils.getHTTPRequestParameter(req, "END_TIME");
		parameterMap.put("START_TIME", startTime$);
		parameterMap.put("END_TIME", endTime$);
		 
		// Renders the error log template for the requested time range with Policy4View.
		ReportletRenderer.render(req, res,
				WebletFactory.createEmbeddedReportlet("/com/fr/web/platform/cpt/server/errlogdetail.cpt", new ShowWorkBookPolicy.Policy4View(), parameterMap));
		 
	}
	
	/**
	 * 发送测试邮件
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @param out 打印输出流
	 * @exception Exception 异常
	 */
	private static void sendTestMail(HttpServletRequest req, HttpServletResponse res, PrintWriter out) throws Exception {
		// The reply starts as success and is switched to failure only inside the catch block, so
		// the client always receives one JSON object with a "status" key.
		JSONObject resultJSON = new JSONObject();
		resultJSON.put("status", "success");
		
		try{
			// A fresh EmailManager is built from the form fields, so a test uses the values typed
			// in the page and leaves the saved mail settings untouched.
			EmailManager em = new EmailManager();
			em.setMailHost(WebUtils.getHTTPRequestParameter(req, "serverName"));
			em.setUser(WebUtils.getHTTPRequestParameter(req, "userName"));
			em.setPassword(WebUtils.getHTTPRequestParameter(req, "passWord"));
			em.setFromEmailAddress(WebUtils.getHTTPRequestParameter(req, "fromAddress"));
			String toAddress = WebUtils.getHTTPRequestParameter(req, "toAddress");
			em.sendTestMail(toAddress);
		} catch(Exception e){
			// Any exception from configuring or sending is caught; its class name and message go
			// to the client so the page can show why the mail failed.
			FRContext.getLogger().error(e.getMessage(), e);
			resultJSON.put("status", "failure");
			resultJSON.put("classname", e.getClass().getName());
			resultJSON.put("message", e.getMessage());
		}
		
		// Unlike the save methods, which write a plain text result, this reply is always JSON.
		out.write(resultJSON.toString());
	}

	/**
	 * 保存邮件设置
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @param out 打印输出流
	 * @exception Exception 异常
	 */
	private static void saveEmailSettings(HttpServletRequest req, HttpServletResponse res, PrintWriter out) throws Exception {
		JSONObject resultJSON = new JSONObject();
		// The reply is the plain word "success", or the exception message when a JSONException is
		// caught; other exceptions are not caught and leave the method.
		String result = "success";
		try{
			// Changes are applied to the manager returned by EmailNotification and then persisted
			// through the config manager resource below.
			EmailManager pem = EmailNotification.getEmailManager();
			pem.setMailHost(WebUtils.getHTTPRequestParameter(req, "serverName"));
			pem.setFromEmailAddress(WebUtils.getHTTPRequestParameter(req, "fromAddress"));
			pem.setUser(WebUtils.getHTTPRequestParameter(req, "userName"));
			// the password is not sent to the page, so an empty one keeps the saved password
			String passWord = WebUtils.getHTTPRequestParameter(req, "passWord");
			if (StringUtils.isNotEmpty(passWord)) {
				pem.setPassword(passWord);
			}
			
			// Persists the whole config manager, so changes to other settings made since the last
			// write are saved too.
			FRContext.getCurrentEnv().writeResource(FRContext.getConfigManager());
		} catch (JSONException e){
			FRContext.getLogger().error(e.getMessage(), e);
			result = e.getMessage();
		}
		out.write(result);
	}

	/**
	 * 获取邮件信息
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @param resData 响应数据
	 * @param out 打印输出流
	 * @exception Exception 异常
	 */
	private static void getMailInfo(HttpServletRequest req, HttpServletResponse res, JSONObject resData, PrintWriter out) throws Exception {
		// The password is left out of the reply; only host, user and sender address are returned.
		String serverName = EmailNotification.getEmailManager().getMailHost();
		String userName = EmailNotification.getEmailManager().getUser();
		String fromAddress = EmailNotification.getEmailManager().getFromEmailAddress();
		resData.put("serverName", serverName);
		resData.put("userName", userName);
		resData.put("fromAddress", fromAddress);
		// The reply also holds the fr_platform_version stamp that handle put into resData for this
		// "get" op.
		out.print(resData);
	}
	
	/**
	 * 导入邮件通讯录
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @exception Exception 异常
	 */
	private static void importEmailContacts(HttpServletRequest req, HttpServletResponse res) throws Exception {
		Map<String, String> parameterMap = new HashMap<String, String>();
		// The three contact-source settings are passed to the import template as parameters, so
		// the form opens with the current table data name and column names already filled in.
		EmailManager pem = FRContext.getConfigManager().getEmailManager();
		parameterMap.put("tabledata", pem.getContactsTableDataName());
		parameterMap.put("name_col", pem.getContactsNameCol());
		parameterMap.put("address_col", pem.getContactsAddressCol());
		 
		ReportletRenderer.render(req, res,
				WebletFactory.createEmbeddedReportlet("/com/fr/web/platform/cpt/email_contacts_import.cpt", 
				new ShowWorkBookPolicy.Policy4Form(), parameterMap));
		
	}
	
	/**
	 * 保存邮件通讯录
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @exception Exception 异常
	 */
	private static void saveEmailContacts(HttpServletRequest req, HttpServletResponse res) throws Exception {
		PrintWriter out = WebUtils.createPrintWriter(res);
		String result = "success";
		
		// Each setting is overwritten with the request value even when the form left that field
		// empty.
		EmailManager pem = FRContext.getConfigManager().getEmailManager();
		pem.setContactsTableDataName(WebUtils.getHTTPRequestParameter(req, "tabledata"));
		pem.setContactsNameCol(WebUtils.getHTTPRequestParameter(req, "name_col"));
		pem.setContactsAddressCol(WebUtils.getHTTPRequestParameter(req, "address_col"));
		
		// Persists the config manager so the contact settings survive a restart; this op does not
		// take part in the version stamp check.
		FRContext.getCurrentEnv().writeResource(FRContext.getConfigManager());
		
		out.write(result);
		out.flush();
		out.close();
	}
	
	/**
	 * 获取缓存信息
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @param resData 响应数据
	 * @param out 打印输出流
	 * @exception Exception 异常
	 */
	private static void getCacheInfo(HttpServletRequest req, HttpServletResponse res, JSONObject resData, PrintWriter out) throws Exception {
		// The four eviction values come from the cache manager's DB cache configuration, while
		// alwaysReloadTpl below belongs to the cache manager itself; saveCacheSettings writes both
		// back.
		int maxElementsInMemory = FRContext.getCacheManager().getDbConfig().getMaxElementsInMemory();
		MemoryStoreEvictionPolicy memoryStoreEvictionPolicy = FRContext.getCacheManager().getDbConfig().getMemoryStoreEvictionPolicy();
		long timeToIdleSeconds = FRContext.getCacheManager().getDbConfig().getTimeToIdleSeconds();
		long timeToLiveSeconds = FRContext.getCacheManager().getDbConfig().getTimeToLiveSeconds();
		// These five keys match the request parameter names that saveCacheSettings reads, so the
		// page can send the same fields back unchanged.
		boolean alwaysReloadTpl = FRContext.getCacheManager().isAlwaysReloadTpl();		
		resData.put("maxElementsInMemory", maxElementsInMemory);
		resData.put("memoryStoreEvictionPolicy", memoryStoreEvictionPolicy);
		resData.put("timeToIdleSeconds", timeToIdleSeconds);
		resData.put("timeToLiveSeconds", timeToLiveSeconds);
		resData.put("alwaysReloadTpl", alwaysReloadTpl);
		out.print(resData);
	}

	/**
	 * 保存缓存设置
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @param out 打印输出流
	 * @exception Exception 异常
	 */
	private static void saveCacheSettings(HttpServletRequest req, HttpServletResponse res, PrintWriter out) throws Exception {
		String result = "success";
		JSONObject resultJSON = new JSONObject();
		
		try{
			CacheConfiguration con = FRContext.getCacheManager().getDbConfig();
			// A blank or non-numeric value makes Integer.parseInt or Long.parseLong throw
			// NumberFormatException, which the JSONException catch does not handle, so it leaves
			// the method after the earlier setters have already run.
			con.setMaxElementsInMemory(Integer.parseInt(WebUtils.getHTTPRequestParameter(req, "maxElementsInMemory")));
			con.setMemoryStoreEvictionPolicy(WebUtils.getHTTPRequestParameter(req, "memoryStoreEvictionPolicy"));
			con.setTimeToIdleSeconds(Long.parseLong(WebUtils.getHTTPRequestParameter(req, "timeToIdleSeconds")));
			con.setTimeToLiveSeconds(Long.parseLong(WebUtils.getHTTPRequestParameter(req, "timeToLiveSeconds")));
			// Boolean.valueOf yields true only for "true" in any letter case; any other text, or
			// null, turns reloading off.
			FRContext.getCacheManager().setAlwaysReloadTpl(Boolean.valueOf(WebUtils.getHTTPRequestParameter(req, "alwaysReloadTpl")));
			
			// The cache settings are a separate resource from the config manager, so they are
			// persisted on their own.
			FRContext.getCurrentEnv().writeResource(FRContext.getCacheManager());
		}catch(JSONException e){
			FRContext.getLogger().error(e.getMessage(), e);
			result = e.getMessage();
		}
		
		out.write(result);
	}

	/**
	 * 获取配置信息
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @param resData 响应数据
	 * @param out 打印输出流
	 * @exception Exception 异常
	 */
	private static void getConfigInfo(HttpServletRequest req, HttpServletResponse res, JSONObject resData, PrintWriter out) throws Exception {
		// The two directory names are fixed literals sent for display; saveConfigSettings does not
		// read them back.
		String reportletsName = "reportlets";
		String resourcesName = "resources";
		String charSet = FRContext.getConfigManager().getServerCharset();
		String[] encodingArray = ServerConstants.ENCODING_ARRAY;
		String serverletMapping = FRContext.getConfigManager().getServletMapping();
		boolean isSupportGzip = FRContext.getConfigManager().isSupportGzip();
		boolean isLicUseLock = FRContext.getConfigManager().isLicUseLock();
		boolean isPopupFlashPrintSetting = FRContext.getConfigManager().isPopupFlashPrintSetting();
		boolean isPopupPdfPrintSetting = FRContext.getConfigManager().isPopupPdfPrintSetting();
		boolean isPopupAppletPrintSetting = FRContext.getConfigManager().isPopupAppletPrintSetting();
		// The page offers only these three levels, although saveConfigSettings accepts any name or
		// number that Level.parse understands.
		Level[] LOG_LEVELS = new Level[]{Level.SEVERE, Level.WARNING, Level.INFO};
		Level logLevel = FRContext.getConfigManager().getServerLogLevel();
		String[] printerList = PrintUtils.getSystemPrinterNameArray();
		Printer p = FRContext.getConfigManager().getReportWebAttr().getPrinter();
		// With no Printer configured the active list is sent as an empty array, so the page always
		// receives an array.
		String[] serverActivePrinterList = p != null ? p.getPrinters() : new String[0];

		resData.put("reportletsName", reportletsName);
		resData.put("resourcesName", resourcesName);
		resData.put("serverCharSet", charSet);
		resData.put("encodingArray", encodingArray);
		resData.put("serverletMapping", serverletMapping);
		resData.put("isSupportGzip", isSupportGzip);
		resData.put("isLicUseLock", isLicUseLock);
		resData.put("isPopupFlashPrintSetting", isPopupFlashPrintSetting);
		resData.put("isPopupPdfPrintSetting", isPopupPdfPrintSetting);
		resData.put("isPopupAppletPrintSetting", isPopupAppletPrintSetting);
		resData.put("LOG_LEVELS", LOG_LEVELS);
		resData.put("serverLogLevel", logLevel);
		resData.put("serverPrinterList", printerList);
		resData.put("serverActivePrinterList", serverActivePrinterList);
		
		out.print(resData);
	}
	
	/**
	 * 保存配置设置
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @param out 打印输出流
	 * @exception Exception 异常
	 */
	private static void saveConfigSettings(HttpServletRequest req, HttpServletResponse res, PrintWriter out) throws Exception {
		String result = "success";
		
		try{
			// Charset and servlet mapping are stored as sent, with no check against
			// ENCODING_ARRAY.
			FRContext.getConfigManager().setServerCharset(WebUtils.getHTTPRequestParameter(req, "serverCharSet"));
			FRContext.getConfigManager().setServletMapping(WebUtils.getHTTPRequestParameter(req, "serverletMapping"));
			// Each flag is true only when its parameter is "true" in any letter case; an absent
			// parameter switches the flag off.
			FRContext.getConfigManager().setSupportGzip(Boolean.valueOf(WebUtils.getHTTPRequestParameter(req, "isSupportGzip")));
			FRContext.getConfigManager().setLicUseLock(Boolean.valueOf(WebUtils.getHTTPRequestParameter(req, "isLicUseLock")));
			FRContext.getConfigManager().setPopupFlashPrintSetting(Boolean.valueOf(WebUtils.getHTTPRequestParameter(req, "isPopupFlashPrintSetting")));
			FRContext.getConfigManager().setPopupPdfPrintSetting(Boolean.valueOf(WebUtils.getHTTPRequestParameter(req, "isPopupPdfPrintSetting")));
			FRContext.getConfigManager().setPopupAppletPrintSetting(Boolean.valueOf(WebUtils.getHTTPRequestParameter(req, "isPopupAppletPrintSetting")));
			// Level.parse accepts a level name such as "INFO" or an integer value; unknown text
			// throws IllegalArgumentException, which the JSONException catch does not handle.
			Level logLevel = Level.parse(WebUtils.getHTTPRequestParameter(req, "serverLogLevel"));
			FRContext.getConfigManager().setServerLogLevel(logLevel);
			// The level is both stored in the config and applied to the running logger at once, so
			// it takes effect without waiting for a restart.
			FRContext.getLogger().setLogLevel(logLevel);

			// 打印机列表以逗号结尾，去掉最后一个逗号后再拆分
			String s = WebUtils.getHTTPRequestParameter(req, "serverActivePrinterList");
			String[] serverActivePrinterList = new String[0];
			if (!s.equals("")) {
				// For example, "P1,P2," becomes "P1,P2" and then the array of P1 and P2; an empty
				// string keeps the empty array, which clears the active list.
				serverActivePrinterList = s.substring(0, s.length() - 1).split(",");
			}
			ReportWebAttr rwa = FRContext.getConfigManager().getReportWebAttr();
			// A new Printer replaces the old one every time, so the saved list is exactly what the
			// page sent, never merged with earlier entries.
			Printer p = new Printer();
			rwa.setPrinter(p);
			p.setPrinters(serverActivePrinterList);
  
			// Persists every change above in one write of the config manager resource.
			FRContext.getCurrentEnv().writeResource(FRContext.getConfigManager());
        
		}catch(JSONException e){
			FRContext.getLogger().error(e.getMessage(), e);
			result = e.getMessage();
		}
		
		out.write(result);
	}
	
	/**
	 * 获取连接池信息
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @exception Exception 异常
	 */
	private static void getConnectionPoolInfo(HttpServletRequest req, HttpServletResponse res) throws Exception{
		PrintWriter out = WebUtils.createPrintWriter(res);
		JSONObject resData = new JSONObject();
		// Each pool's description becomes one line of an HTML fragment, joined with "<br>" so the
		// page can insert it directly.
		String allConnectionInfo = BaseCoreUtils.join(MemoryConnection.allConnectionInfo(), "<br>");
		resData.put("poolInfo", allConnectionInfo);
		out.print(resData);
		out.flush();
		out.close();
	}

	/**
	 * 获取连接信息
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @param resData 响应数据
	 * @param out 打印输出流
	 * @exception Exception 异常
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void getConnectionInfo(HttpServletRequest req, HttpServletResponse res, 
			JSONObject resData, PrintWriter out) throws Exception {
		WebUtils.createPrintWriter(res);
		// Only JDBC connections are listed; a connection of any other type is skipped, and
		// passwords are never included in the reply.
		Iterator conItr = FRContext.getDatasourceManager().getConnectionNameIterator();
		JSONArray allCon = new JSONArray();
		while (conItr.hasNext()) {
			String conName = (String) conItr.next();
			Connection con = FRContext.getDatasourceManager().getConnection(conName);
			if (con instanceof JDBCDatabaseConnection) {
			    JSONObject conInfo = new JSONObject();
				conInfo.put("name", conName);
				conInfo.put("driver", ((JDBCDatabaseConnection) con).getDriver());
				conInfo.put("url", ((JDBCDatabaseConnection) con).getURL());
				conInfo.put("user", ((JDBCDatabaseConnection) con).getUser());
				allCon.put(conInfo);
			}
		}
		resData.put("connection", allCon);
		out.print(resData);
	}

	/**
	 * 保存连接设置
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @param out 打印输出流
	 * @exception Exception 异常
	 */
	private void saveConnectionSettings(HttpServletRequest req, HttpServletResponse res, PrintWriter out) throws Exception {
		
		JSONArray changedConName = new JSONArray();
		String result = "success";
		
		try{
			// "changedConName" is a JSON array of connection names, and each name is itself a
			// request parameter whose value is a JSON object with the changed fields.
			changedConName = new JSONArray(WebUtils.getHTTPRequestParameter(req, "changedConName"));
			
			for (int i = 0; i < changedConName.length(); i++) {
				String conName = changedConName.getString(i);
				// For example, changedConName ["db1"] with db1 set to {"user":"sa"} changes only
				// the user of db1; driver, URL and password keep their stored values.
				JSONObject conInfo = new JSONObject(WebUtils.getHTTPRequestParameter(req, conName));
				// The cast assumes the named connection is a JDBC one; a name bound to another
				// connection type throws ClassCastException, which is not caught here.
				JDBCDatabaseConnection jdbcCon = (JDBCDatabaseConnection) FRContext.getDatasourceManager().getConnection(conName);
				// An unknown name creates and registers a new JDBC connection before its fields
				// are set, so a save can add connections as well as edit them.
				if (jdbcCon == null) {
					jdbcCon = new JDBCDatabaseConnection();
					FRContext.getDatasourceManager().putConnection(conName, jdbcCon);
				}
				// Fields are set only when their key is present, so a partial object leaves the
				// other settings as they were; a present password replaces the stored one.
				if (conInfo.has("driver")) {
					jdbcCon.setDriver(conInfo.getString("driver"));
				}
				if (conInfo.has("url")) {
					jdbcCon.setURL(conInfo.getString("url"));
				}
				if (conInfo.has("user")) {
					jdbcCon.setUser(conInfo.getString("user"));
				}
				if (conInfo.has("password")) {
					jdbcCon.setPassword(conInfo.getString("password"));
				}
			}
			
			// All edited or added connections are persisted in one write of the datasource
			// manager, after the whole array has been processed.
			FRContext.getCurrentEnv().writeResource(FRContext.getDatasourceManager());
		}catch(JSONException e){
			FRContext.getLogger().error(e.getMessage(), e);
			result = e.getMessage();
		}
		
		out.write(result);			
	}
	
	/**
	 * 输出登录面板设置页面
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @exception Exception 异常
	 */
	private void writeLoginBoardSetting(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Renders the built-in login board settings form through the formlet renderer that the
		// base handler provides.
		formletRender.render(req, res, WebletFactory.createEmbeddedFormlet("/com/fr/web/platform/form/loginboardsetting.form"));
	}

	/**
	 * 输出登录面板预览页面
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @exception Exception 异常
	 */
	private void writeLoginBoardPreview(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Renders the privilege login form so the page can preview the current login board.
		formletRender.render(req, res, WebletFactory.createEmbeddedFormlet("/com/fr/privilege/ui/登录.form"));
	}
	
	/**
	 * 重置登录面板
	 * @param req HTTP请求
	 * @param res HTTP响应
	 * @exception Exception 异常
	 */
	private void resetLoginBoard(HttpServletRequest req, HttpServletResponse res) throws Exception {
		PrintWriter out = WebUtils.createPrintWriter(res);

		String result = "success";			
		// The reset runs before the write so the default login board, not the old one, is what
		// gets persisted; the reply is always "success" unless one of these calls throws.
		FRContext.getLoginboardManager().resetLoginboard();	
		FRContext.getCurrentEnv().writeResource(FRContext.getLoginboardManager());
		
		out.write(result);
		out.flush();
		out.close();
	}
}
