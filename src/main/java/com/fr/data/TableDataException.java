/*
 * Unchecked exception for data access failures, carrying a message and optionally the underlying
 * cause.
 */
package com.fr.data;

/**
 * 取数据出错. 不强制捕获: 边算边分页时数据在页面要用到时才查, 出错时一直传到要页面的地方.
 */
public class TableDataException extends RuntimeException {

	public TableDataException(String message) {
		super(message);
	}

	public TableDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
