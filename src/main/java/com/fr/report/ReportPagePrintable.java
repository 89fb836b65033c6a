/*
 * Prints one ReportPage as a java.awt.print Printable at 72 units per inch. print works out the
 * content box from paper size and margins, draws the header at its top, each clipped page below
 * the header at its own offset, and the footer at its bottom; paintClippedPage and paintCell draw
 * the cells one by one.
 */
package com.fr.report;

import com.fr.base.Style;
import com.fr.base.unit.UNIT;
import com.fr.report.core.DynamicUnitList;
import com.fr.report.core.ReportHelper;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Iterator;

/**
 * 把一页报表 (ReportPage) 画到纸上: 页眉, 各张裁好的页 (格子的背景, 边线与值的文字), 页脚.
 * 坐标从纸的左上角起, 每英寸 72 点; 页边距由这里空出. 只有这一页, 排在打印作业的第几页都画它.
 */
public class ReportPagePrintable implements Printable, PaperSettingGetter {

	private static final int RESOLUTION = 72;

	private ReportPage page;

	public ReportPagePrintable(ReportPage page) {
		this.page = page;
	}

	public PaperSetting getPaperSetting() {
		return page.getPaperSetting();
	}

	public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
		// Drawing goes to a copy of the Graphics, disposed in finally, so font, paint and clip
		// changes never reach the caller's Graphics.
		Graphics2D g2d = (Graphics2D) g.create();
		try {
			double left = page.getMarginLeft().toPixD(RESOLUTION);
			double top = page.getMarginTop().toPixD(RESOLUTION);
			// The web pixel width is turned back into points by 72/96 and the margins are taken
			// off: 794 px becomes 595.5 points, and 0.75 in margins of 54 points each leave 487.5.
			double width = page.getWebPageWidth() * (double) RESOLUTION / ReportPage.WEB_RESOLUTION
					- left - page.getMarginRight().toPixD(RESOLUTION);
			ReportSettings settings = page.getReportSettings();
			double headerHeight = settings.getHeaderHeight().toPixD(RESOLUTION);
			double footerHeight = settings.getFooterHeight().toPixD(RESOLUTION);
			double height = page.getWebPageHeight() * (double) RESOLUTION / ReportPage.WEB_RESOLUTION
					- top - page.getMarginBottom().toPixD(RESOLUTION);

			ReportHF header = page.getHeader();
			// A header is drawn only when one exists and its height is above zero, in the band
			// that starts at the top margin.
			if (header != null && headerHeight > 0) {
				header.paint(g2d, new Rectangle2D.Double(left, top, width, headerHeight), (int) width,
						page.getCurrentPageNumber(), page.getTotalPages(), false, RESOLUTION);
			}
			ClippedReportPage[] pages = page.getPages();
			for (int i = 0; i < pages.length; i++) {
				// Clipped page offsets are measured from the content top plus the header height,
				// so cells start below the header band.
				paintClippedPage(g2d, pages[i], left + pages[i].getOffsetX().toPixD(RESOLUTION),
						top + headerHeight + pages[i].getOffsetY().toPixD(RESOLUTION));
			}
			ReportHF footer = page.getFooter();
			if (footer != null && footerHeight > 0) {
				// The footer band ends at the bottom margin, starting footerHeight above top +
				// height.
				footer.paint(g2d, new Rectangle2D.Double(left, top + height - footerHeight, width, footerHeight), (int) width,
						page.getCurrentPageNumber(), page.getTotalPages(), false, RESOLUTION);
			}
		} finally {
			g2d.dispose();
		}
		return PAGE_EXISTS;
	}

	private static void paintClippedPage(Graphics2D g2d, ClippedReportPage clipped, double x, double y) {
		DynamicUnitList columnWidths = ReportHelper.createColumnWidthList(clipped);
		DynamicUnitList rowHeights = ReportHelper.createRowHeightList(clipped);
		for (Iterator it = clipped.cellIterator(); it.hasNext();) {
			CellElement cell = (CellElement) it.next();
			Rectangle2D rect = new Rectangle2D.Double(
					x + toPoint(columnWidths.getRangeValueFromZero(cell.getColumn())),
					y + toPoint(rowHeights.getRangeValueFromZero(cell.getRow())),
					toPoint(columnWidths.getRangeValue(cell.getColumn(), cell.getColumn() + cell.getColumnSpan())),
					toPoint(rowHeights.getRangeValue(cell.getRow(), cell.getRow() + cell.getRowSpan())));
			// Cells whose span adds up to no width or no height are skipped entirely, background
			// and border included.
			if (rect.getWidth() <= 0 || rect.getHeight() <= 0) {
				continue;
			}
			paintCell(g2d, cell, rect);
		}
	}

	private static void paintCell(Graphics2D g2d, CellElement cell, Rectangle2D rect) {
		// Cells that are not a DefaultPageCellElement, or that carry no style, are drawn with
		// Style.DEFAULT_STYLE.
		Style style = cell instanceof DefaultPageCellElement ? ((DefaultPageCellElement) cell).getStyle() : null;
		if (style == null) {
			style = Style.DEFAULT_STYLE;
		}
		if (style.getBackground() != null) {
			g2d.setPaint(style.getBackground());
			g2d.fill(rect);
		}
		g2d.setPaint(Color.lightGray);
		g2d.draw(rect);
		Object value = cell.getValue();
		if (value == null) {
			return;
		}
		String text = value.toString();
		Shape oldClip = g2d.getClip();
		// The clip keeps long text inside the cell; the old clip is put back after drawing.
		g2d.clip(rect);
		g2d.setFont(style.getFont());
		g2d.setPaint(style.getForeground());
		FontMetrics fm = g2d.getFontMetrics();
		double textWidth = fm.stringWidth(text);
		// Left alignment, and any alignment other than center or right, uses a 2-point inset;
		// right alignment keeps 2 points from the right edge.
		double textX = rect.getX() + 2;
		if (style.getHorizontalAlignment() == Style.ALIGN_CENTER) {
			textX = rect.getX() + (rect.getWidth() - textWidth) / 2;
		} else if (style.getHorizontalAlignment() == Style.ALIGN_RIGHT) {
			textX = rect.getMaxX() - 2 - textWidth;
		}
		// Centers the font's line height in the cell, then moves down by the ascent to reach the
		// baseline.
		double textY = rect.getY() + (rect.getHeight() - fm.getHeight()) / 2 + fm.getAscent();
		g2d.drawString(text, (float) textX, (float) textY);
		g2d.setClip(oldClip);
	}

	private static double toPoint(UNIT unit) {
		return unit.toPixD(RESOLUTION);
	}
}
