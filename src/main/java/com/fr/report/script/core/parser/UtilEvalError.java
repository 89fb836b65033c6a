/*
 * Checked exception thrown when evaluating a formula fails, carrying a message.
 */
package com.fr.report.script.core.parser;

/**
 * 公式计算出错: 未知函数, 不能计算的值等.
 */
public class UtilEvalError extends Exception {

	public UtilEvalError(String message) {
		super(message);
	}
}
