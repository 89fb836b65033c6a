/*
 * Keeps report sessions in a static concurrent map keyed by a string ID, so one request can
 * register a computed workbook and later requests can find it again through their sessionID
 * parameter. IDs come from one shared atomic counter, so concurrent registrations get distinct
 * IDs. Entries are only ever added here. When a lookup fails, checkSessionIDInfor writes a 404
 * text answer itself, so callers must stop when it returns null.
 */
package com.fr.web.core.admin;

import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.WebUtils;

import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 报表会话的登记与查找, 按sessionID.
 */
public class ReportSessionUtils {

	private static final Map SESSIONS = new ConcurrentHashMap();
	/**
	 * The seed is the current millis modulo 100000, so counting starts somewhere in 0..99999; a
	 * clock ending in 12345 gives a first ID of "12346".
	 */
	private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis() % 100000);

	private ReportSessionUtils() {
	}

	/**
	 * 用参数开一个新会话, 登记在新的 sessionID 下.
	 */
	public static ReportSessionIDInfor registerSessionIDInfor(Map parameterMap) {
		ReportSessionIDInfor infor = new ReportSessionIDInfor(String.valueOf(LAST_ID.incrementAndGet()), parameterMap);
		SESSIONS.put(infor.getSessionID(), infor);
		return infor;
	}

	public static ReportSessionIDInfor getSessionIDInfor(String sessionID) {
		// A null ID short-circuits to null, because ConcurrentHashMap.get throws on a null key.
		return sessionID == null ? null : (ReportSessionIDInfor) SESSIONS.get(sessionID);
	}

	/**
	 * 取请求的sessionID所指的会话, 没有时回答失效并返回null.
	 */
	public static ReportSessionIDInfor checkSessionIDInfor(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String sessionID = WebUtils.getHTTPRequestParameter(req, "sessionID");
		ReportSessionIDInfor infor = getSessionIDInfor(sessionID);
		if (infor == null) {
			res.setStatus(HttpServletResponse.SC_NOT_FOUND);
			PrintWriter pw = WebUtils.createPrintWriter(res);
			pw.print("Session Timeout: sessionID " + sessionID + " does not exist.");
			pw.flush();
			pw.close();
		}
		return infor;
	}
}
