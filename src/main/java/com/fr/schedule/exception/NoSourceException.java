/*
 * Checked exception that carries only a message and is named for a missing source.
 */
package com.fr.schedule.exception;

public class NoSourceException extends Exception {

	public NoSourceException(String message) {
		super(message);
	}
}
