/*
 * Holds the charset names the server can use; it is never instantiated.
 */
package com.fr.web.core;

/**
 * 服务器的常量.
 */
public class ServerConstants {

	/**
	 * 服务器可选的字符集.
	 */
	public static final String[] ENCODING_ARRAY = {"UTF-8", "GBK", "GB2312", "GB18030", "BIG5", "ISO-8859-1"};

	private ServerConstants() {
	}
}
