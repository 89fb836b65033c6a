/*
 * A length already counted in FU; toFU returns the stored count unchanged, and getInstance builds
 * a new object on every call.
 */
package com.fr.base.unit;

/**
 * 最细的长度单位, 一英寸为 {@link UNIT#FU_PER_INCH} 个.
 */
public class FU extends UNIT {

	private final long value;

	private FU(long value) {
		this.value = value;
	}

	public static FU getInstance(long value) {
		return new FU(value);
	}

	public long toFU() {
		return value;
	}

	public String toString() {
		return value + "FU";
	}
}
