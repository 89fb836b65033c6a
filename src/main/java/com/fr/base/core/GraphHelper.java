/*
 * Small drawing helpers over Java 2D.
 */
package com.fr.base.core;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * 画图的常用方法.
 */
public class GraphHelper {

	private GraphHelper() {
	}

	/**
	 * 宽或高不足 1 时按 1 建.
	 */
	public static BufferedImage createBufferedImage(int width, int height, int type) {
		// BufferedImage rejects zero or negative sizes, so width 0 gives an image 1 pixel wide.
		return new BufferedImage(Math.max(1, width), Math.max(1, height), type);
	}

	public static void fill(Graphics2D g2d, Shape shape) {
		g2d.fill(shape);
	}
}
