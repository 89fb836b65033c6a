package com.fr.data;

public class TableDataException extends Exception {

	public TableDataException(String message) {
		super(message);
	}

	public TableDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
