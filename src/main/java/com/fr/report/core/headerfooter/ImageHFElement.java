/*
 * Header or footer item that draws one image at its natural pixel size; a missing image measures
 * zero and draws nothing.
 */
package com.fr.report.core.headerfooter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Dimension2D;

/**
 * 页眉页脚里的一张图片, 按原大小画.
 */
public class ImageHFElement extends HFElement {

	private Image image;

	public ImageHFElement(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	public Dimension2D getSize(Graphics2D g2d, int currentPageNumber, int totalPages, int resolution) {
		if (image == null) {
			return new Dimension(0, 0);
		}
		// Image.getWidth and getHeight return -1 while the size is not yet known, which is clamped
		// to 0.
		return new Dimension(Math.max(0, image.getWidth(null)), Math.max(0, image.getHeight(null)));
	}

	public void paint(Graphics2D g2d, double x, double y, int currentPageNumber, int totalPages, int resolution) {
		if (image != null) {
			// Coordinates are rounded to whole pixels.
			g2d.drawImage(image, (int) Math.round(x), (int) Math.round(y), null);
		}
	}
}
