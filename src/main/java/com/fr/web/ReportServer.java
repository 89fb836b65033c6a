/*
 * Starts an embedded Jetty server with a session-enabled root context that maps ReportServlet.
 * main picks the port, starts the server and blocks until it stops.
 */
package com.fr.web;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;

/**
 * 启动内嵌的Web容器, 报表Servlet映射在 /ReportServer.
 * 端口取自第一个参数或系统属性 port, 缺省8075.
 */
public class ReportServer {

	public static final String SERVLET_PATH = "/ReportServer";

	public static Server start(int port) throws Exception {
		// Looks up the report environment before the server starts; the returned value is
		// discarded.
		com.fr.base.FRContext.getCurrentEnv();
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addServlet(ReportServlet.class, SERVLET_PATH);
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		// A non-numeric port makes parseInt throw NumberFormatException before anything starts.
		String port = args.length > 0 ? args[0] : System.getProperty("port", "8075");
		Server server = start(Integer.parseInt(port));
		System.out.println("Report server started at http://localhost:" + port + SERVLET_PATH);
		// join keeps the main thread waiting until the server stops.
		server.join();
	}
}
