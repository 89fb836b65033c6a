/*
 * Paper width and height, stored portrait and fixed after construction; ReportPage swaps them for
 * landscape. PAPERSIZE_A4 is one shared instance.
 */
package com.fr.report;

import com.fr.base.unit.INCH;
import com.fr.base.unit.UNIT;

/**
 * 纸张的宽和高 (纵向).
 */
public class PaperSize {

	public static final PaperSize PAPERSIZE_A4 = new PaperSize(new INCH(8.27f), new INCH(11.69f));

	private UNIT width;
	private UNIT height;

	public PaperSize(UNIT width, UNIT height) {
		this.width = width;
		this.height = height;
	}

	public UNIT getWidth() {
		return width;
	}

	public UNIT getHeight() {
		return height;
	}
}
