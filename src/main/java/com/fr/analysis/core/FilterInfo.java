/*
 * Holds one Compare condition for a box filter; it can be replaced at any time.
 */
package com.fr.analysis.core;

import com.fr.data.core.Compare;

/**
 * 分析预览里一个分析块上的筛选: 按比较条件筛选时的条件, 按列出的值勾选时为 null.
 */
public class FilterInfo {

	private Compare compare;

	public Compare getCompare() {
		return compare;
	}

	public void setCompare(Compare compare) {
		this.compare = compare;
	}
}
