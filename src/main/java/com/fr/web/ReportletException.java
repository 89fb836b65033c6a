/*
 * Checked exception for a template that could not be built, with an optional cause kept for the
 * stack trace.
 */
package com.fr.web;

/**
 * 造不出模板.
 */
public class ReportletException extends Exception {

	public ReportletException(String message) {
		super(message);
	}

	public ReportletException(String message, Throwable cause) {
		super(message, cause);
	}
}
