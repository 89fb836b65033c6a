/*
 * Holds the names of printers available on the server, starting as an empty list.
 */
package com.fr.report.web;

/**
 * 服务器上可用来打印的打印机.
 */
public class Printer {

	private String[] printers = new String[0];

	public String[] getPrinters() {
		return printers;
	}

	public void setPrinters(String[] printers) {
		this.printers = printers;
	}
}
