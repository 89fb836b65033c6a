/*
 * Bundles what writing one report page as HTML needs: the servlet request, the report's session
 * info and the pixels-per-inch resolution. The browser is worked out from the request on first use
 * and kept. Images become PNG data URIs, cached in the session's image map so each image object is
 * encoded only once until that map is cleared.
 */
package com.fr.web;

import com.fr.base.BaseUtils;
import com.fr.base.core.html.Tag;
import com.fr.util.Base64;
import com.fr.web.core.ReportSessionIDInfor;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 把一张报表写成网页时要用的东西: 请求, 报表的会话信息, 写网页用的分辨率 (每英寸像素数) 与浏览器.
 */
public class Repository {

	private HttpServletRequest request;
	private ReportSessionIDInfor sessionIDInfor;
	private int resolution;
	private Browser browser;

	public Repository(HttpServletRequest request, ReportSessionIDInfor sessionIDInfor, int resolution) {
		this.request = request;
		this.sessionIDInfor = sessionIDInfor;
		this.resolution = resolution;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public ReportSessionIDInfor getSessionIDInfor() {
		return sessionIDInfor;
	}

	public int getResolution() {
		return resolution;
	}

	public Browser getBrowser() {
		// Resolved lazily on the first call and reused by later calls on this repository.
		if (browser == null) {
			browser = Browser.resolve(request);
		}
		return browser;
	}

	/**
	 * 图片在页面里的地址: 写成 PNG 的 data URI. 同一张图片在会话的图片表里只编码一次,
	 * 直到页面重写前清空.
	 */
	public String createImageURI(Image image) {
		// With no session info there is no cache, and every call encodes the image again.
		Map cache = sessionIDInfor == null ? null : sessionIDInfor.getImagesAndChartMap();
		if (cache != null) {
			synchronized (cache) {
				String uri = (String) cache.get(image);
				if (uri != null) {
					return uri;
				}
			}
		}
		// The lock is not held while encoding, so two concurrent calls for one image may both
		// encode it; the later put is kept.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BaseUtils.writeImage(image, "png", out);
		String uri = "data:image/png;base64," + Base64.encode(out.toByteArray());
		if (cache != null) {
			synchronized (cache) {
				cache.put(image, uri);
			}
		}
		return uri;
	}

	/**
	 * 图片作标签的背景, 从左上角起不重复.
	 */
	public void writeTagBackground(Tag tag, Image image) {
		tag.css("background-image", "url(" + createImageURI(image) + ")");
		tag.css("background-repeat", "no-repeat");
	}
}
