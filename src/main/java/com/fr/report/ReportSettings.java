package com.fr.report;

import com.fr.base.unit.UNIT;

/**
 * 报表的页面设置: 纸张, 页眉与页脚的高度.
 */
public class ReportSettings {

	private PaperSetting paperSetting = new PaperSetting();
	private UNIT headerHeight = UNIT.ZERO;
	private UNIT footerHeight = UNIT.ZERO;

	public PaperSetting getPaperSetting() {
		return paperSetting;
	}

	public UNIT getHeaderHeight() {
		return headerHeight;
	}

	public UNIT getFooterHeight() {
		return footerHeight;
	}
}
