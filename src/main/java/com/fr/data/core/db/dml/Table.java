/*
 * Names the table a DML statement targets. The name goes into the SQL text unchanged.
 */
package com.fr.data.core.db.dml;

public class Table {

	private String name;

	public Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
