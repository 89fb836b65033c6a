/*
 * Base for header and footer items: a caller asks getSize with the page numbers and resolution,
 * then paints at a top-left point; clone is public so items can be copied.
 */
package com.fr.report.core.headerfooter;

import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;

/**
 * 页眉或页脚里的一项. 画时知道当前页号与总页数 (都从1起) 和分辨率 (每英寸像素数).
 */
public abstract class HFElement implements Cloneable {

	/**
	 * 画出时占的宽与高.
	 */
	public abstract Dimension2D getSize(Graphics2D g2d, int currentPageNumber, int totalPages, int resolution);

	/**
	 * 左上角在 (x, y) 画出.
	 */
	public abstract void paint(Graphics2D g2d, double x, double y, int currentPageNumber, int totalPages, int resolution);

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
