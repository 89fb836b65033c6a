package com.fr.report.core;

/**
 * 填报操作 (插入行, 删除行) 不能进行: 所指的格子不存在或不能扩展.
 */
public class FormException extends Exception {

	public FormException(String message) {
		super(message);
	}

	public FormException(String message, Throwable cause) {
		super(message, cause);
	}
}
