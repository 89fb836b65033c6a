package com.fr.report;

import com.fr.base.unit.INCH;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * 纸张设置: 纸张大小, 页边距和方向 (0 纵向, 1 横向).
 */
public class PaperSetting {

	public static final int PORTRAIT = 0;
	public static final int LANDSCAPE = 1;

	private PaperSize paperSize = PaperSize.PAPERSIZE_A4;
	private Margin margin = new Margin();
	private int orientation = PORTRAIT;

	public PaperSize getPaperSize() {
		return paperSize;
	}

	public Margin getMargin() {
		return margin;
	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * 按这个设置改写页面格式: 纸张大小与方向取自设置, 可打印区从打印机不可打印的左边和上边
	 * (padx, pady) 开始, 页边距由页面自己画出. 单位换成 1/72 英寸.
	 */
	public PageFormat modifyPageFormat(PageFormat pageFormat, INCH padx, INCH pady) {
		PageFormat result = (PageFormat) pageFormat.clone();
		Paper paper = new Paper();
		double width = paperSize.getWidth().toPixD(72);
		double height = paperSize.getHeight().toPixD(72);
		double x = padx.toPixD(72);
		double y = pady.toPixD(72);
		paper.setSize(width, height);
		paper.setImageableArea(x, y, width - 2 * x, height - 2 * y);
		result.setPaper(paper);
		result.setOrientation(orientation == LANDSCAPE ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		return result;
	}
}
