/*
 * Checked exception for email sending, built from a message or from a cause.
 */
package com.fr.schedule.output;

public class EmailException extends Exception {

	public EmailException(String message) {
		super(message);
	}

	public EmailException(Throwable cause) {
		super(cause);
	}
}
