/*
 * Unchecked wrapper that takes its message from the cause, so the cause must not be null.
 */
package com.fr.base.core.json;

/**
 * JSON 的文本或取值有误.
 */
public class JSONException extends RuntimeException {

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
