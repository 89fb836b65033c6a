/*
 * Wraps a random java.util.UUID; toString gives its standard hyphenated text.
 */
package com.fr.base.core;

/**
 * 随机的唯一标识, 交给 java.util.UUID.
 */
public class UUID {

	private final java.util.UUID uuid;

	private UUID(java.util.UUID uuid) {
		this.uuid = uuid;
	}

	public static UUID randomUUID() {
		return new UUID(java.util.UUID.randomUUID());
	}

	public String toString() {
		return uuid.toString();
	}
}
