/*
 * Mutable int holder, zero with the no-argument constructor, shared so that several holders see
 * one count.
 */
package com.fr.report;

/**
 * 可以改写的整数, 供几处共用同一个计数 (如页集的总页数).
 */
public class IntReference {

	private int i;

	public IntReference() {
	}

	public IntReference(int i) {
		this.i = i;
	}

	public int getI() {
		return i;
	}

	public void setI(int i) {
		this.i = i;
	}

	public String toString() {
		return String.valueOf(i);
	}
}
