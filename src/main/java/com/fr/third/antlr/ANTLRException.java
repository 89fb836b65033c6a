package com.fr.third.antlr;

/**
 * 公式不能解析. 是 antlr 的 ANTLRException, 所以接 antlr 异常的地方也接得住它.
 */
public class ANTLRException extends antlr.ANTLRException {

	public ANTLRException(String message) {
		super(message);
	}

	public ANTLRException(String message, Throwable cause) {
		super(message, cause);
	}
}
