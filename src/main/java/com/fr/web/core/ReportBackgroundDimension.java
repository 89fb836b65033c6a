/*
 * Width and height in pixels that a report background must cover.
 */
package com.fr.web.core;

import java.awt.Dimension;

/**
 * 网页上报表背景要铺满的宽与高 (像素).
 */
public class ReportBackgroundDimension extends Dimension {

	public ReportBackgroundDimension(int width, int height) {
		super(width, height);
	}
}
