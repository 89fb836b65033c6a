/*
 * Serves the file-system portal: its main HTML page, the JSON list of entries visible to the
 * current user, and downloads of files under the reportlets folder. handle first passes each
 * accepted request through the privilege manager's FS control for the request's authentication,
 * then dispatches on the op name. The page and the entry list both come from
 * EntryManager.getFSEntrys for the same authentication, so they show the same entries.
 */
package com.fr.web.core.admin;

import com.fr.base.FRContext;
import com.fr.base.Inter;
import com.fr.base.StringUtils;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONObject;
import com.fr.base.core.util.TemplateUtils;
import com.fr.privilege.authentication.Authentication;
import com.fr.privilege.authentication.AuthenticationFactory;
import com.fr.schedule.ScheduleContext;
import com.fr.web.core.WebUtils;
import com.fr.web.platform.entry.EntryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文件系统.
 * 功能.
 * 
 */
public class FileSystemHandler extends BaseWebHandler {

	private static final String GET_ENTRYS_OP = "fs_getentrys";

	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static FileSystemHandler instance = new FileSystemHandler();

	private FileSystemHandler(){
	}
	
    public static FileSystemHandler getInstance() {
        return instance;
    }

	/**
	 * 能否接受指定的路径。
	 * 
	 */
	public boolean accept(String url) {
		// Accepts the bare "fs" op and any "fs_" op; only fs, fs_download and fs_getentrys produce
		// output.
		return "fs".equals(url) || url.startsWith("fs_");
	}
	
	/**
	 * 处理Web请求结果。
	 * 
	 */
	public void handle(HttpServletRequest req, HttpServletResponse res, String url) throws Exception {
		// The access check runs before dispatch for every accepted op, including unrecognised
		// "fs_" names.
		FRContext.getPrivilegeManager().getFSControl().access(AuthenticationFactory.extractAuthentication(req)).action(req, res);
		
		if ("fs".equals(url)) {
		    writeFaceHtml(req, res);
		} else if("fs_download".equals(url)) {
			download(req, res);
		} else if (GET_ENTRYS_OP .equals(url)) {
			writeEntrys(req, res);
		}
	}
	
	/**
	 * 文件系统主界面的HTML.
	 * 
	 */
	static private void writeFaceHtml(HttpServletRequest req, HttpServletResponse res) throws Exception {
		try {
			Authentication au = AuthenticationFactory.extractAuthentication(req);
			Map tplConf = new HashMap();
			JSONObject jo = new JSONObject();
			// A logged-in principal shows its own name and gets a logout link; otherwise the label
			// reads "administrator" and no link is added.
			if (au != null && au.getPrincipal() != null) {
				jo.put("username", new StringBuffer().append(Inter.getLocText("Username")).append(":").append(au.getPrincipal().toString()).toString());
				// The link is rendered with tplConf as it is at this point, before charset, trees
				// or para are added.
				jo.put("loginout", renderLogoutLink(tplConf, req, res));
			} else {
				jo.put("username", new StringBuffer().append(Inter.getLocText("Username")).append(":").append("administrator").toString());
			}
			tplConf.put("charset", FRContext.getConfigManager().getServerCharset());
			JSONArray jsonArray = EntryManager.getFSEntrys(au);
			// An empty entry list sets a warning key for the template.
			if (jsonArray.length() == 0) {
				tplConf.put("warning", "warning");
			}
			tplConf.put("trees", jsonArray.toString());
			
			EntryManager em = ScheduleContext.getEntryManager();
			
			// The home page is shown only when enabled and not blank, and it is rendered through
			// TemplateUtils first.
			if (em.isShowFSHome() && StringUtils.isNotBlank(em.getFsHome())) {
				jo.put("home", TemplateUtils.render(em.getFsHome()));
			}

			if (em.isShowFSBanner()) {
				jo.put("showBanner", true);
			}
			
			// A blank configured title falls back to the fixed default title.
			if (StringUtils.isNotBlank(em.getFsTitle())) {
				jo.put("homeTitle", TemplateUtils.render(em.getFsTitle()));
			} else {
				jo.put("homeTitle", "FineReport");
			}
			
			jo.put("fsdirectory", Inter.getLocText("Folder"));
			jo.put("fscontent", Inter.getLocText("Content"));
			
			// Every client-side value collected in jo reaches the template as a single JSON string
			// under "para".
			tplConf.put("para", jo.toString());
			TemplateUtils.dealWithTemplate("com/fr/web/face/face.html", res, tplConf);
		} catch (Exception exp) {
			// Failures are logged and not rethrown, so the response may be partly written or
			// empty.
			FRContext.getLogger().error("Error happens when deal with op=face", exp);
		}
	}
	
	private static void writeEntrys(HttpServletRequest req, HttpServletResponse res) throws Exception {
		Authentication au = AuthenticationFactory.extractAuthentication(req);
		// Uses the same entry list as the page, written as a raw JSON array.
		JSONArray ja = EntryManager.getFSEntrys(au);
		PrintWriter pw = WebUtils.createPrintWriter(res);
		ja.write(pw);
		pw.flush();
		pw.close();
	}

	private static String renderLogoutLink(Map tplConf, HttpServletRequest req, HttpServletResponse res) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("<a href=\"")			
				.append("${servletURL}?op=auth_logout\">")
				.append(Inter.getLocText("Logout"))
				.append("</a>");
		// ${servletURL} in the link is left for TemplateUtils.render to replace.
		return TemplateUtils.render(sb.toString(), tplConf);
	}
	
	public static void download(HttpServletRequest req, HttpServletResponse res) throws Exception {
		OutputStream servletOS = res.getOutputStream();  
		byte[] buff = new byte[500];  

		String path = WebUtils.getHTTPRequestParameter(req, "filepath");
		String filename = WebUtils.getHTTPRequestParameter(req, "filename");
		// Canonicalising resolves ".." and symbolic links, so the prefix test below compares real
		// locations.
		File file = new File(path).getCanonicalFile();
		// only files under the reportlets folder, which the entry list shows, are served
		if (!file.toPath().startsWith(FRContext.getCurrentEnv().getReportletsFolder().getCanonicalFile().toPath())) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// Firefox gets the UTF-8 bytes reread as ISO8859-1, IE gets URL-encoded text, and other
		// browsers get the name unchanged; a missing User-Agent becomes the string "null" and
		// matches neither.
		if (String.valueOf(req.getHeader("User-Agent")).toLowerCase().indexOf("firefox")>0) { 
			 filename = new String(filename.getBytes("UTF-8"),"ISO8859-1");
		}else if(String.valueOf(req.getHeader("User-Agent")).toUpperCase().indexOf("MSIE")>0){
			 filename = URLEncoder.encode(filename,"UTF-8");
		}
		// reset clears buffered content and headers from before, so only the headers below are
		// sent.
		res.reset();
		res.setHeader("Content-Disposition", "attachment;filename=\"" + filename + "\""); 
		
		res.setContentType("application/x-download");  
		// The length comes from the file on disk and is sent before the copy starts.
		res.setHeader("Content-Length", String.valueOf(file.length()));  
		
		int bytesRead = 0;
		FileInputStream fis = new FileInputStream(file);  
		try {
			// Copies in 500-byte chunks until read returns -1; the file stream is closed even if a
			// write fails.
			while((bytesRead = fis.read(buff)) != -1) {
				servletOS.write(buff, 0, bytesRead);
			}
		} finally {
			//关闭文件流.
			fis.close();
		}
		servletOS.flush();
		if (servletOS != null) {
			servletOS.close();
		}
	}
}
