/*
 * Header or footer content split into left, center and right lists of HFElement, each list laid
 * out in a row. paint measures all three sections through sectionWidth before drawing any of them,
 * since the center and right start positions depend on those widths.
 */
package com.fr.report;

import com.fr.report.core.headerfooter.HFElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Dimension2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * 页眉或页脚: 左, 中, 右三段, 每段是按顺序横排的 HFElement.
 */
public class ReportHF {

	/**
	 * 一张报表的几种页眉 (页脚) 的编号: 默认, 首页, 末页, 奇数页, 偶数页.
	 */
	public static final int DEFAULT_PAGE = 0;
	public static final int FIRST_PAGE = 1;
	public static final int LAST_PAGE = 2;
	public static final int ODD_PAGE = 3;
	public static final int EVEN_PAGE = 4;

	/**
	 * The lists are returned directly, so callers add and remove elements on them; null entries
	 * are allowed and skipped when measuring and painting.
	 */
	private List leftList = new ArrayList();
	private List centerList = new ArrayList();
	private List rightList = new ArrayList();

	public List getLeftList() {
		return leftList;
	}

	public List getCenterList() {
		return centerList;
	}

	public List getRightList() {
		return rightList;
	}

	/**
	 * 在 area 里画出: 左段靠左, 中段居中, 右段靠右, 三段都在 width 宽的范围里排, 每项上下居中.
	 * design 为 true 时 (设计时) 还用虚线标出三段的分界.
	 */
	public void paint(Graphics2D g2d, Rectangle2D area, int width, int currentPageNumber, int totalPages,
			boolean design, int resolution) {
		double x = area.getX();
		double leftWidth = sectionWidth(g2d, leftList, currentPageNumber, totalPages, resolution);
		double centerWidth = sectionWidth(g2d, centerList, currentPageNumber, totalPages, resolution);
		double rightWidth = sectionWidth(g2d, rightList, currentPageNumber, totalPages, resolution);

		paintSection(g2d, leftList, x, area, currentPageNumber, totalPages, resolution);
		// With width 300, a center section 60 wide starts at x + 120, and a right section 40 wide
		// starts at x + 260.
		paintSection(g2d, centerList, x + (width - centerWidth) / 2, area, currentPageNumber, totalPages, resolution);
		paintSection(g2d, rightList, x + width - rightWidth, area, currentPageNumber, totalPages, resolution);

		if (design) {
			Stroke oldStroke = g2d.getStroke();
			g2d.setPaint(Color.gray);
			g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {2, 2}, 0));
			// Guides sit at one and two thirds of the width, x + 100 and x + 200 for width 300,
			// whatever the sections hold.
			for (int i = 1; i < 3; i++) {
				double lineX = x + width * i / 3.0;
				g2d.draw(new Line2D.Double(lineX, area.getY(), lineX, area.getMaxY()));
			}
			// The previous stroke is put back so later drawing is not dashed.
			g2d.setStroke(oldStroke);
		}
	}

	/**
	 * Sums getSize widths for the given page number and total, skipping nulls the same way
	 * paintSection does, so the measured width matches what gets drawn.
	 */
	private static double sectionWidth(Graphics2D g2d, List elements, int currentPageNumber, int totalPages, int resolution) {
		double width = 0;
		for (int i = 0; i < elements.size(); i++) {
			HFElement element = (HFElement) elements.get(i);
			if (element != null) {
				width += element.getSize(g2d, currentPageNumber, totalPages, resolution).getWidth();
			}
		}
		return width;
	}

	private static void paintSection(Graphics2D g2d, List elements, double x, Rectangle2D area,
			int currentPageNumber, int totalPages, int resolution) {
		for (int i = 0; i < elements.size(); i++) {
			HFElement element = (HFElement) elements.get(i);
			if (element == null) {
				continue;
			}
			Dimension2D size = element.getSize(g2d, currentPageNumber, totalPages, resolution);
			// Each element is centered vertically on its own height, and x moves on by its width,
			// so elements sit edge to edge.
			double y = area.getY() + (area.getHeight() - size.getHeight()) / 2;
			element.paint(g2d, x, y, currentPageNumber, totalPages, resolution);
			x += size.getWidth();
		}
	}
}
