/*
 * One printed sheet: clipped pages placed left to right from an origin inside the margins, plus
 * this page's number. Paper setting, margins and web pixel sizes come from the first clipped page
 * that has a paper setting, else from the report settings; header and footer are picked from the
 * report by the page's position.
 */
package com.fr.report;

import com.fr.base.unit.FU;
import com.fr.base.unit.UNIT;
import com.fr.report.core.ReportUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 一张纸上的一页报表: 一张或几张裁好的页 (ClippedReportPage), 从左往右排在页边距以内,
 * 以及这一页的页号, 页眉与页脚.
 */
public class ReportPage {

	/**
	 * 网页上的页按这个分辨率 (每英寸像素数) 换成像素.
	 */
	public static final int WEB_RESOLUTION = 96;

	private ResultReport report;
	private int currentPageNumber;
	private long offsetX;
	private long offsetY;
	private List clippedPages = new ArrayList();

	/**
	 * currentPageNumber 从1起. offsetX 与 offsetY (FU) 是第一张裁好的页在页边距以内的位置.
	 */
	public ReportPage(ResultReport report, int currentPageNumber, int offsetX, int offsetY) {
		this.report = report;
		this.currentPageNumber = currentPageNumber;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public ReportSettings getReportSettings() {
		return ReportUtils.getReportSettings(report);
	}

	public int getCurrentPageNumber() {
		return currentPageNumber;
	}

	public void setCurrentPageNumber(int currentPageNumber) {
		this.currentPageNumber = currentPageNumber;
	}

	/**
	 * 各张裁好的页所知的总页数中最大的; 还没有裁好的页时就是当前页号.
	 */
	public int getTotalPages() {
		int total = 0;
		for (int i = 0; i < clippedPages.size(); i++) {
			total = Math.max(total, ((ClippedReportPage) clippedPages.get(i)).getTotalPages());
		}
		// With no clipped pages, or none reporting a total, the current page number is used, so
		// page 3 then counts as page 3 of 3.
		return total > 0 ? total : currentPageNumber;
	}

	/**
	 * 接在已有的裁好的页右边.
	 */
	public void addClippedPage(ClippedReportPage page) {
		// Each new clipped page starts at offsetX plus the content widths of all pages already
		// added; offsetY is shared, so they line up in one row.
		long x = offsetX;
		for (int i = 0; i < clippedPages.size(); i++) {
			ClippedReportPage before = (ClippedReportPage) clippedPages.get(i);
			x += before.getContentWidthUnit().toFU();
		}
		// setReportPage links the clipped page back to this page before it is stored.
		page.setReportPage(this);
		page.setOffset(FU.getInstance(x), FU.getInstance(offsetY));
		clippedPages.add(page);
	}

	public ClippedReportPage[] getPages() {
		return (ClippedReportPage[]) clippedPages.toArray(new ClippedReportPage[clippedPages.size()]);
	}

	/**
	 * 第一张裁好的页的纸张设置, 没有时用报表的.
	 */
	public PaperSetting getPaperSetting() {
		for (int i = 0; i < clippedPages.size(); i++) {
			PaperSetting paperSetting = ((ClippedReportPage) clippedPages.get(i)).getPaperSetting();
			if (paperSetting != null) {
				return paperSetting;
			}
		}
		PaperSetting paperSetting = getReportSettings().getPaperSetting();
		// A report without a paper setting gets a fresh default PaperSetting, A4 portrait.
		return paperSetting == null ? new PaperSetting() : paperSetting;
	}

	/**
	 * 纸的宽 (横向时为纸的高), 以 WEB_RESOLUTION 换成的像素.
	 */
	public int getWebPageWidth() {
		PaperSetting paperSetting = getPaperSetting();
		PaperSize size = paperSetting.getPaperSize();
		// Landscape swaps the portrait dimensions: A4 landscape uses the 11.69 in height as the
		// width.
		UNIT width = paperSetting.getOrientation() == PaperSetting.LANDSCAPE ? size.getHeight() : size.getWidth();
		return width.toPixI(WEB_RESOLUTION);
	}

	public int getWebPageHeight() {
		PaperSetting paperSetting = getPaperSetting();
		PaperSize size = paperSetting.getPaperSize();
		UNIT height = paperSetting.getOrientation() == PaperSetting.LANDSCAPE ? size.getWidth() : size.getHeight();
		return height.toPixI(WEB_RESOLUTION);
	}

	public UNIT getMarginTop() {
		return getPaperSetting().getMargin().getTop();
	}

	public UNIT getMarginLeft() {
		return getPaperSetting().getMargin().getLeft();
	}

	public UNIT getMarginBottom() {
		return getPaperSetting().getMargin().getBottom();
	}

	public UNIT getMarginRight() {
		return getPaperSetting().getMargin().getRight();
	}

	/**
	 * 这一页的页眉: 首页, 末页, 奇数页或偶数页各自的页眉优先, 没有时用默认的.
	 */
	public ReportHF getHeader() {
		// Without a report there is no header or footer at all.
		return report == null ? null : chooseHF(true);
	}

	public ReportHF getFooter() {
		return report == null ? null : chooseHF(false);
	}

	private ReportHF chooseHF(boolean header) {
		// Tried in the order first, last, odd or even, then default; -1 marks a slot that does not
		// apply. A single page tries first, last, odd and default; page 2 of 5 tries even, then
		// default.
		int[] types = new int[] {
				currentPageNumber == 1 ? ReportHF.FIRST_PAGE : -1,
				currentPageNumber == getTotalPages() ? ReportHF.LAST_PAGE : -1,
				currentPageNumber % 2 == 1 ? ReportHF.ODD_PAGE : ReportHF.EVEN_PAGE,
				ReportHF.DEFAULT_PAGE};
		for (int i = 0; i < types.length; i++) {
			if (types[i] < 0) {
				continue;
			}
			ReportHF hf = header ? report.getHeader(types[i]) : report.getFooter(types[i]);
			if (hf != null) {
				return hf;
			}
		}
		return null;
	}
}
