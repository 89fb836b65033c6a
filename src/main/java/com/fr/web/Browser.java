/*
 * Tells Internet Explorer apart from other browsers by the User-Agent header, then adjusts sheet
 * container layout and download file names to match.
 */
package com.fr.web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求所来的浏览器, 按 User-Agent 区分.
 */
public class Browser {

	private final boolean ie;

	private Browser(boolean ie) {
		this.ie = ie;
	}

	public static Browser resolve(HttpServletRequest req) {
		String agent = req.getHeader("User-Agent");
		agent = agent == null ? "" : agent.toUpperCase();
		// MSIE matches older IE versions and TRIDENT matches later ones; a missing header counts
		// as not IE.
		return new Browser(agent.indexOf("MSIE") >= 0 || agent.indexOf("TRIDENT") >= 0);
	}

	/**
	 * IE 的绝对定位子元素会把表页的容器撑大并出滚动条, 要给容器设 overflow:hidden.
	 */
	public boolean shouldSetOverflowAsHiddenOnSheetContainer() {
		return ie;
	}

	/**
	 * 下载时响应头中的文件名: IE 要URL编码, 其他浏览器读 UTF-8 的字节.
	 */
	public String getEncodedFileName4Download(String filename) throws UnsupportedEncodingException {
		if (ie) {
			// URLEncoder writes spaces as +, so they are replaced with %20; for example "a b.pdf"
			// becomes a%20b.pdf.
			return URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
		}
		// Each UTF-8 byte becomes one ISO-8859-1 char, so the header carries the raw UTF-8 bytes
		// when the container writes it as ISO-8859-1.
		return new String(filename.getBytes("UTF-8"), "ISO8859-1");
	}
}
