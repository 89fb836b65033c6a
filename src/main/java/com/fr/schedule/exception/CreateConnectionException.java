/*
 * Checked exception that carries only a message and is named for connection creation failures.
 */
package com.fr.schedule.exception;

public class CreateConnectionException extends Exception {

	public CreateConnectionException(String message) {
		super(message);
	}
}
