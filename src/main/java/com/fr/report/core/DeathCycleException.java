/*
 * Unchecked exception thrown when a calculation loops back on itself.
 */
package com.fr.report.core;

/**
 * 计算时遇到了死循环: 单元格的父格互为父格, 或公式的计算绕回到正在计算的单元格.
 * 消息里列着绕成圈的路径.
 */
public class DeathCycleException extends RuntimeException {

	public DeathCycleException(String message) {
		super(message);
	}
}
