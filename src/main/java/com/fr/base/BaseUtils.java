/*
 * Writes images through ImageIO, first copying any image that is not a BufferedImage into one.
 */
package com.fr.base;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * 基本的常用方法.
 */
public class BaseUtils {

	private BaseUtils() {
	}

	/**
	 * 以给定格式(如 png)把图片写到输出流.
	 */
	public static void writeImage(Image image, String format, OutputStream out) {
		BufferedImage bi;
		if (image instanceof BufferedImage) {
			bi = (BufferedImage) image;
		} else {
			// Sizes are clamped to at least 1, because getWidth(null) returns -1 while the size is
			// unknown and BufferedImage rejects sizes below 1.
			bi = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.getGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}
		try {
			ImageIO.write(bi, format, out);
		} catch (java.io.IOException e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
	}
}
