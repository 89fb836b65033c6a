/*
 * Paper size, margins and orientation for printing, starting as A4 portrait with the default
 * Margin. readXML fills them from XML, and modifyPageFormat turns them into a java.awt.print
 * PageFormat.
 */
package com.fr.report;

import com.fr.base.unit.FU;
import com.fr.base.unit.INCH;
import com.fr.base.unit.UNIT;
import com.fr.base.xml.XMLReadable;
import com.fr.base.xml.XMLableReader;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * 纸张设置: 纸张大小, 页边距和方向 (0 纵向, 1 横向). XML: &lt;PaperSetting orientation="0"&gt;
 * 内含 &lt;PaperSize width=".." height=".."/&gt; 与 &lt;Margin top=".." left=".." bottom=".." right=".."/&gt;,
 * 长度都以 FU 计; 没写的部分保持默认.
 */
public class PaperSetting implements XMLReadable {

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
		// The incoming format is cloned, so the caller's PageFormat is left unchanged.
		PageFormat result = (PageFormat) pageFormat.clone();
		Paper paper = new Paper();
		double width = paperSize.getWidth().toPixD(72);
		double height = paperSize.getHeight().toPixD(72);
		double x = padx.toPixD(72);
		double y = pady.toPixD(72);
		paper.setSize(width, height);
		// The printer inset is taken off both sides: A4 width 8.27 in is about 595.4 points, and a
		// padx of 0.25 in (18 points) leaves an imageable width of about 559.4.
		paper.setImageableArea(x, y, width - 2 * x, height - 2 * y);
		result.setPaper(paper);
		result.setOrientation(orientation == LANDSCAPE ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		return result;
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			// The current orientation is passed as the fallback value for the attribute.
			orientation = reader.getAttrAsInt("orientation", orientation);
		} else if ("PaperSize".equals(reader.getTagName())) {
			// Each dimension falls back to its current value separately, so a PaperSize element
			// with only a width keeps the old height.
			paperSize = new PaperSize(readUnit(reader, "width", paperSize.getWidth()),
					readUnit(reader, "height", paperSize.getHeight()));
		} else if ("Margin".equals(reader.getTagName())) {
			margin = new Margin(readUnit(reader, "top", margin.getTop()), readUnit(reader, "left", margin.getLeft()),
					readUnit(reader, "bottom", margin.getBottom()), readUnit(reader, "right", margin.getRight()));
		}
	}

	private static UNIT readUnit(XMLableReader reader, String name, UNIT defaultValue) {
		String value = reader.getAttr(name);
		try {
			// Values are trimmed and parsed as long; a missing attribute, or a non-number such as
			// "abc", returns defaultValue.
			return value == null ? defaultValue : FU.getInstance(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
