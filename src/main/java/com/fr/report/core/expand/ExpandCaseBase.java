package com.fr.report.core.expand;

import com.fr.report.CellElement;
import com.fr.report.script.Calculator;
import com.fr.report.script.core.ExTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 扩展结果表格的共同部分: 算公式的计算器, 改写公式里单元格地址的 ExTool, 行与列两个方向上的排法,
 * 以及等着画的图表 (每个是 {所在格子, 放图表的元素, 宽, 高}, 宽高为像素).
 */
public abstract class ExpandCaseBase {

	protected Calculator calculator = Calculator.createCalculator();
	protected ExTool exTool = new ExTool();
	protected LeadDirection rowLeadHelper = LeadDirection.createRowDirection();
	protected LeadDirection colLeadHelper = LeadDirection.createColumnDirection();

	private final List pending = new ArrayList();

	/**
	 * 记下一个要画的图表: 它在 cell 里 (悬浮元素的为 null), 值在 toBind 上, 画成 width x height 像素.
	 */
	protected void addPending(CellElement cell, Object toBind, int width, int height) {
		pending.add(new Object[] {cell, toBind, Integer.valueOf(width), Integer.valueOf(height)});
	}

	/**
	 * 等着画的图表, 按记下的先后; 每个是 {格子, 元素, 宽 (Integer), 高 (Integer)}.
	 */
	public List getPending() {
		return pending;
	}
}
