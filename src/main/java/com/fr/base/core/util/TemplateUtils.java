/*
 * Fills ${name} placeholders in text and serves classpath templates through that. render looks
 * each name up in the given map first, then asks WebUtils about the current request, with
 * servletURL built from the request; names left unresolved become empty. dealWithTemplate loads a
 * resource as UTF-8, renders it and writes it to the response.
 */
package com.fr.base.core.util;

import com.fr.web.ReportServlet;
import com.fr.web.core.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 模板文本中 ${name} 变量的替换: 先取给定的Map, 再取当前请求的参数、属性与会话的属性, servletURL 为当前Servlet的路径.
 */
public class TemplateUtils {

	/**
	 * The name is everything up to the first '}' and is trimmed later, so ${ a } and ${a} name the
	 * same variable.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	private TemplateUtils() {
	}

	public static String render(String text) {
		return render(text, Collections.EMPTY_MAP);
	}

	public static String render(String text, Map map) {
		if (text == null) {
			return null;
		}
		// With no current request, only the map can supply values.
		HttpServletRequest req = ReportServlet.getCurrentRequest();
		Matcher matcher = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1).trim();
			// Map values win over request values; a null map is treated as empty.
			Object value = map == null ? null : map.get(name);
			if (value == null && req != null) {
				value = "servletURL".equals(name) ? WebUtils.createServletURL(req) : WebUtils.getHTTPRequestParameter(req, name);
			}
			// quoteReplacement keeps $ and \ literal, so the value "a$1" is inserted as it is
			// rather than read as a group reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 读取类路径下的模板, 渲染后写到响应.
	 */
	public static void dealWithTemplate(String resource, HttpServletResponse res) throws Exception {
		dealWithTemplate(resource, res, Collections.EMPTY_MAP);
	}

	public static void dealWithTemplate(String resource, HttpServletResponse res, Map map) throws Exception {
		InputStream in = TemplateUtils.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new IllegalArgumentException("template not found: " + resource);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int len; (len = in.read(buf)) > 0;) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
		}
		PrintWriter pw = WebUtils.createPrintWriter(res);
		// The whole template is buffered and decoded as UTF-8 before it is rendered.
		pw.print(render(out.toString("UTF-8"), map));
		pw.flush();
		pw.close();
	}
}
