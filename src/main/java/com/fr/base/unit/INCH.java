/*
 * A length in inches, converted to FU on demand.
 */
package com.fr.base.unit;

/**
 * 以英寸计的长度.
 */
public class INCH extends UNIT {

	private final float value;

	public INCH(float value) {
		this.value = value;
	}

	public float getValue() {
		return value;
	}

	public long toFU() {
		// Widened to double before scaling; 0.5 inch gives 457200 FU.
		return Math.round((double) value * FU_PER_INCH);
	}

	public String toString() {
		return value + "in";
	}
}
