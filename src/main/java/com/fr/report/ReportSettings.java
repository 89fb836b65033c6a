/*
 * Page-level report settings whose defaults are a fresh PaperSetting, zero header and footer
 * heights, no background and no centering. Only shrinkToFitMode has a setter here.
 * ReportPagePrintable skips a header or footer whose height is zero, so with these defaults
 * neither is printed.
 */
package com.fr.report;

import com.fr.base.background.Background;
import com.fr.base.unit.UNIT;

/**
 * 报表的页面设置: 纸张, 页眉与页脚的高度, 背景, 以及内容在页上是否水平与垂直居中.
 */
public class ReportSettings {

	private PaperSetting paperSetting = new PaperSetting();
	private UNIT headerHeight = UNIT.ZERO;
	private UNIT footerHeight = UNIT.ZERO;
	private Background background;
	private boolean horizontalCenterOnPage = false;
	private boolean verticalCenterOnPage = false;
	/**
	 * 格子放不下内容时: 0 不调整, 1 加高行, 2 加宽列.
	 */
	private int shrinkToFitMode = 0;

	public int getShrinkToFitMode() {
		return shrinkToFitMode;
	}

	public void setShrinkToFitMode(int shrinkToFitMode) {
		this.shrinkToFitMode = shrinkToFitMode;
	}

	public PaperSetting getPaperSetting() {
		return paperSetting;
	}

	public UNIT getHeaderHeight() {
		return headerHeight;
	}

	public UNIT getFooterHeight() {
		return footerHeight;
	}

	/**
	 * 没有背景时为 null.
	 */
	public Background getBackground() {
		return background;
	}

	public boolean isHorizontalCenterOnPage() {
		return horizontalCenterOnPage;
	}

	public boolean isVerticalCenterOnPage() {
		return verticalCenterOnPage;
	}
}
