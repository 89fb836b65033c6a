/*
 * Answers ops starting with fr_printoffset_ by saving, reading, listing or removing print offsets
 * kept per client IP, template and sign. Every request needs a cptname and makes sure the tables
 * exist, once per handler. The ip defaults to the remote address and sign defaults to ALL. Remove,
 * and any other op with this prefix, answer with an empty body.
 */
package com.fr.web.core.admin;

import com.fr.base.StringUtils;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONObject;
import com.fr.base.print.PrinterOffsetAction;
import com.fr.web.core.WebUtils;
import com.fr.web.platform.tables.PlatTables;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 打印偏移: 按客户端IP、模板名(cptname)和标记(sign)存取打印的X, Y偏移.
 * fr_printoffset_save 保存, fr_printoffset_get 取本IP(或关联到的)偏移, fr_printoffset_list 列出其它IP的偏移,
 * fr_printoffset_remove 删除. ip 参数缺省为请求的来源地址.
 */
public class PrinterOffsetHandler extends BaseWebHandler {

	private static PrinterOffsetHandler instance = new PrinterOffsetHandler();

	private boolean tablesReady = false;

	/**
	 * 取偏移时记下所用设置的IP, 它不是本IP时说明用的是关联的设置.
	 */
	public static class IPHolder {
		/**
		 * Read after getList as the IP whose setting was found.
		 */
		public String ip;
	}

	private PrinterOffsetHandler() {
	}

	public static PrinterOffsetHandler getInstance() {
		return instance;
	}

	public boolean accept(String op) {
		return op.startsWith("fr_printoffset_");
	}

	public void handle(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
		String cptName = WebUtils.getHTTPRequestParameter(req, "cptname");
		if (StringUtils.isBlank(cptName)) {
			// Checked before the tables are touched, so a request without a cptname opens no
			// database connection.
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "cptname is missing");
			return;
		}
		initTables();
		String ip = WebUtils.getHTTPRequestParameter(req, "ip");
		ip = StringUtils.isBlank(ip) ? req.getRemoteAddr() : ip;
		String sign = WebUtils.getHTTPRequestParameter(req, "sign");
		sign = StringUtils.isBlank(sign) ? "ALL" : sign;
		PrinterOffsetAction action = new PrinterOffsetAction();
		PrintWriter pw = WebUtils.createPrintWriter(res);
		if ("fr_printoffset_save".equals(op)) {
			float[] offset = {Float.parseFloat(req.getParameter("offsetX")), Float.parseFloat(req.getParameter("offsetY"))};
			IPHolder holder = new IPHolder();
			List list = action.getList(ip, cptName, sign, holder);
			// An existing id is reused only when the found row belongs to this IP; when the rows
			// came from a linked IP, or there are none, -1 is passed.
			long id = !list.isEmpty() && ip.equals(holder.ip) ? ((PrinterOffsetAction) list.get(0)).getId() : -1L;
			pw.print(action.insertOrUpdate(new PrinterOffsetAction(id, ip, offset, cptName, sign)));
		} else if ("fr_printoffset_get".equals(op)) {
			IPHolder holder = new IPHolder();
			List list = action.getList(ip, cptName, sign, holder);
			// The answer carries the IP whose setting was used, which differs from the requested
			// IP for a linked setting; with no row the answer is {}.
			pw.print(list.isEmpty() ? new JSONObject() : toJSON((PrinterOffsetAction) list.get(0)).put("ip", holder.ip));
		} else if ("fr_printoffset_list".equals(op)) {
			List list = action.listDistinctIP(ip, sign);
			JSONArray ja = new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				PrinterOffsetAction pa = (PrinterOffsetAction) list.get(i);
				// Rows are matched to the template here, after listDistinctIP has selected them by
				// IP and sign.
				if (cptName.equals(pa.getCptName())) {
					ja.put(toJSON(pa).put("ip", pa.getIP()));
				}
			}
			pw.print(ja);
		} else if ("fr_printoffset_remove".equals(op)) {
			Map map = new HashMap();
			map.put("IP", ip);
			map.put("CPTNAME", cptName);
			map.put("I_SIGN", sign);
			action.removeSetting(map);
		}
		pw.flush();
		pw.close();
	}

	private static JSONObject toJSON(PrinterOffsetAction pa) {
		return new JSONObject().put("offsetX", pa.getOffset_X()).put("offsetY", pa.getOffset_Y());
	}

	private synchronized void initTables() throws Exception {
		// The flag is set only after the tables are generated, so a failure retries on the next
		// request, and synchronized stops concurrent first requests from generating twice.
		if (!tablesReady) {
			Connection conn = ConnectionProvider.getDatabaseConnection().createConnection();
			try {
				new PlatTables().generatorModuleTables(conn);
			} finally {
				conn.close();
			}
			tablesReady = true;
		}
	}
}
