/*
 * Base for area backgrounds: subclasses paint into a shape, and clone is public with a shallow
 * field copy.
 */
package com.fr.base.background;

import java.awt.Graphics;
import java.awt.Shape;

/**
 * 一块区域的背景 (颜色, 图片等).
 */
public abstract class Background implements Cloneable {

	/**
	 * 把背景画满 shape.
	 */
	public abstract void paint(Graphics g, Shape shape);

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
