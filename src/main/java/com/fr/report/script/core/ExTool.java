package com.fr.report.script.core;

import com.fr.report.script.Calculator;
import com.fr.report.script.core.parser.ColumnRowRange;

import java.util.ArrayList;
import java.util.List;

/**
 * 把公式里的单元格区域改写成扩展后结果格的地址, 供 Calculator.exStatement 用. 计算器的属性
 * TAG 下放着当前这张表的 ExTool. 这里的做法不改写 (没有扩展结果时地址就是模板的地址),
 * 扩展器给出自己的子类.
 */
public class ExTool {

	public static final String TAG = "$$ExTool";

	private boolean createRelation;

	/**
	 * 改写时是否顺便记下公式格与它引用的格子的关联 (填报时用来重算).
	 */
	public void setCreateRelation(boolean createRelation) {
		this.createRelation = createRelation;
	}

	public boolean isCreateRelation() {
		return createRelation;
	}

	/**
	 * 区域改写后的文字.
	 */
	public String ex(Calculator calculator, ColumnRowRange columnRowRange) {
		return columnRowRange.toString();
	}

	/**
	 * 区域所对应的结果格.
	 */
	public List exBoxs(ColumnRowRange columnRowRange) {
		return new ArrayList();
	}

	/**
	 * 别的表 (sheetName) 上的区域改写后的文字, 找不到那张表时为 null.
	 */
	public String exSIL(Calculator calculator, String sheetName, ColumnRowRange columnRowRange) {
		return null;
	}
}
