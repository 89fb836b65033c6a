/*
 * Encodes bytes as standard Base64 text through java.util.Base64.
 */
package com.fr.util;

/**
 * Base64 编码, 交给 java.util.Base64.
 */
public class Base64 {

	private Base64() {
	}

	public static String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
