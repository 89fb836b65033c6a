/*
 * Standalone runner that drives PrintApplet outside a browser. It fetches the report page to learn
 * a session ID and builds the pageset export URL from it. It then passes url, index and
 * isShowDialog to the applet through a hand-made AppletStub and runs init and start inside a
 * frame.
 */
package com.fr.base.print;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

/**
 * 打印小程序的例子, 做浏览器的那一部分: 打开报表服务器上的一个模板 (开出会话), 再用一个窗口装着
 * PrintApplet, 参数 url 指向这个会话的页集 (op=export&amp;format=pageset), index 为要打的页
 * (0 为全部), isShowDialog 为 false.
 * 参数: 报表服务器地址 (默认 http://localhost:8075/ReportServer), 模板 (默认 report/long.cpt), index.
 */
public class PrintAppletExample {

	public static void main(String[] args) throws Exception {
		String server = args.length > 0 ? args[0] : "http://localhost:8075/ReportServer";
		String reportlet = args.length > 1 ? args[1] : "report/long.cpt";
		String index = args.length > 2 ? args[2] : "0";

		InputStream in = new URL(server + "?reportlet=" + reportlet).openStream();
		// The \A delimiter makes Scanner return the whole stream as a single token.
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// The session ID comes from the data-sessionid attribute; a page without one stops the
		// run.
		Matcher m = Pattern.compile("data-sessionid=\"([^\"]+)\"").matcher(page);
		if (!m.find()) {
			throw new IllegalStateException("No report session in the page of " + reportlet);
		}
		final String url = server + "?op=export&format=pageset&sessionID=" + m.group(1);

		PrintApplet applet = new PrintApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return getCodeBase();
			}

			public URL getCodeBase() {
				try {
					return new URL(url);
				} catch (Exception e) {
					return null;
				}
			}

			public String getParameter(String name) {
				// Only these three names have values; any other parameter reads as null.
				return "url".equals(name) ? url : "index".equals(name) ? index : "isShowDialog".equals(name) ? "false" : null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		JFrame frame = new JFrame("PrintApplet");
		frame.add(applet);
		frame.setSize(300, 200);
		frame.setVisible(true);
		applet.init();
		applet.start();
		System.out.println("Printed " + url + " (index " + index + ")");
		// The frame is disposed as soon as start returns.
		frame.dispose();
	}
}
