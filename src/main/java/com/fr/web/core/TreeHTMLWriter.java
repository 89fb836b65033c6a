package com.fr.web.core;

import com.fr.base.core.html.Tag;
import com.fr.web.Repository;

/**
 * 写可按行收起与展开 (如树状的分析结果, 筛选掉的行) 的表格: 每个 tr 带上它是结果的第几行 (tridx),
 * 页面上的脚本按行号显示或隐藏行. hideZeroRows 为 true 时高为0的行 (如被筛掉的) 一开始就不显示,
 * 为 false 时留在表格里高为0, 由脚本按行号处理.
 */
public class TreeHTMLWriter extends HTMLWriter {

	private static final TreeHTMLWriter HIDE_ZERO_ROWS = new TreeHTMLWriter(true);
	private static final TreeHTMLWriter KEEP_ZERO_ROWS = new TreeHTMLWriter(false);

	private final boolean hideZeroRows;

	private TreeHTMLWriter(boolean hideZeroRows) {
		this.hideZeroRows = hideZeroRows;
	}

	public static TreeHTMLWriter getInstance(boolean hideZeroRows) {
		return hideZeroRows ? HIDE_ZERO_ROWS : KEEP_ZERO_ROWS;
	}

	protected void customizeRow(Tag tr, WebPageReportCase reportCase, int row, Repository repo) {
		tr.attr("tridx", String.valueOf(row));
		if (hideZeroRows && reportCase.getRowHeight(row).toPixI(repo.getResolution()) == 0) {
			tr.css("display", "none");
		}
	}
}
