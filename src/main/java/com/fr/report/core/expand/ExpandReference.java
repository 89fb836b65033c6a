/*
 * Keeps four parallel lists indexed by block number: name, template case, expander and result
 * case. add appends to all four, with no result yet. finish swaps the expander for the result,
 * which turns isNested from true to false for that index.
 */
package com.fr.report.core.expand;

import com.fr.report.ResultElementCase;
import com.fr.report.TemplateElementCase;

import java.util.ArrayList;
import java.util.List;

/**
 * 一同计算的各块表格 (一个工作簿的各张表, 或聚合报表的各块), 公式可以按名字引用别的块上的格子.
 * 每块有名字, 模板表格, 以及: 还在扩展时的扩展器 (从它找扩展出的格子, 这时块是 "nested"),
 * 或扩展完后的结果表格 (按行列映射从结果里找).
 */
public class ExpandReference {

	private final List names = new ArrayList();
	private final List expanders = new ArrayList();
	private final List templateCases = new ArrayList();
	private final List resultCases = new ArrayList();

	/**
	 * 加一块, 返回它的序号.
	 */
	public int add(String name, TemplateElementCase templateCase, CellExpander expander) {
		names.add(name);
		templateCases.add(templateCase);
		expanders.add(expander);
		// The null placeholder keeps all four lists the same length, so one index addresses them
		// all.
		resultCases.add(null);
		return names.size() - 1;
	}

	/**
	 * 第 index 块扩展完了: 以后从结果 resultCase 里找它的格子, 不再留着扩展器.
	 */
	public void finish(int index, ResultElementCase resultCase) {
		resultCases.set(index, resultCase);
		expanders.set(index, null);
	}

	public int size() {
		return names.size();
	}

	/**
	 * 名字 (不分大小写) 对应的序号, 没有时为 -1.
	 */
	public int indexOf(String name) {
		for (int i = 0; i < names.size(); i++) {
			String n = (String) names.get(i);
			// The first match wins, so a later block with the same name cannot be reached by name;
			// a null name gives -1.
			if (n != null && n.equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 扩展器所扩展的那一块的序号, 没有时为 -1.
	 */
	public int indexOfExpander(CellExpander expander) {
		// ArrayList.indexOf compares with equals; finished blocks hold null and no longer match
		// their expander.
		return expander == null ? -1 : expanders.indexOf(expander);
	}

	public boolean isNested(int index) {
		return expanders.get(index) != null;
	}

	public CellExpander nested(int index) {
		return (CellExpander) expanders.get(index);
	}

	public String nameAt(int index) {
		return (String) names.get(index);
	}

	public TemplateElementCase templateCase(int index) {
		return (TemplateElementCase) templateCases.get(index);
	}

	public ResultElementCase resultCase(int index) {
		return (ResultElementCase) resultCases.get(index);
	}
}
