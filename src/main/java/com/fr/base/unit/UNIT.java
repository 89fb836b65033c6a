/*
 * Base for lengths that compare, hash and convert to pixels through their FU count.
 */
package com.fr.base.unit;

import java.io.Serializable;

/**
 * 长度单位: 都换算成最细的单位 FU 来比较和相加, 画到屏幕或纸上时再按分辨率换成像素.
 */
public abstract class UNIT implements Serializable, Comparable {

	/**
	 * 一英寸的 FU 数.
	 */
	public static final long FU_PER_INCH = 914400L;

	public static final UNIT ZERO = FU.getInstance(0);

	public abstract long toFU();

	/**
	 * 在每英寸 resolution 个像素下的像素数.
	 */
	public double toPixD(int resolution) {
		// One inch at 96 pixels per inch: 914400 * 96 / 914400 = 96.0; the arithmetic is done in
		// double.
		return (double) toFU() * resolution / FU_PER_INCH;
	}

	public int toPixI(int resolution) {
		return (int) Math.round(toPixD(resolution));
	}

	public int compareTo(Object o) {
		// An argument that is not a UNIT raises ClassCastException.
		return Long.compare(toFU(), ((UNIT) o).toFU());
	}

	public boolean equals(Object o) {
		// Equal by FU, so an INCH of 1 equals FU 914400 and both hash alike.
		return o instanceof UNIT && ((UNIT) o).toFU() == toFU();
	}

	public int hashCode() {
		return Long.hashCode(toFU());
	}
}
