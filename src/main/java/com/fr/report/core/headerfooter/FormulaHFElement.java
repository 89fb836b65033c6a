/*
 * Header or footer item that shows the formula text until a result is set, measuring and drawing
 * whatever getText returns in the graphics context's current font.
 */
package com.fr.report.core.headerfooter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;

/**
 * 页眉页脚里的一个公式. 算出结果前画公式本身, 算出后 (setText) 画结果.
 */
public class FormulaHFElement extends HFElement {

	private String formulaContent;
	private String text;

	public FormulaHFElement(String formulaContent) {
		// A null formula becomes empty, so getText never returns null.
		this.formulaContent = formulaContent == null ? "" : formulaContent;
	}

	public String getFormulaContent() {
		return formulaContent;
	}

	public String getText() {
		return text == null ? formulaContent : text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Dimension2D getSize(Graphics2D g2d, int currentPageNumber, int totalPages, int resolution) {
		FontMetrics fm = g2d.getFontMetrics();
		return new Dimension(fm.stringWidth(getText()), fm.getHeight());
	}

	public void paint(Graphics2D g2d, double x, double y, int currentPageNumber, int totalPages, int resolution) {
		FontMetrics fm = g2d.getFontMetrics();
		g2d.setPaint(Color.black);
		// drawString takes the baseline, so the ascent is added to make y the top edge.
		g2d.drawString(getText(), (float) x, (float) y + fm.getAscent());
	}
}
