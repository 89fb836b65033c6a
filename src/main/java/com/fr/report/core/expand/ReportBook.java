/*
 * Keeps three parallel lists, indexed by sheet position, of sheet names, the executor computing
 * each sheet, and the sheet names each sheet's formulas reference. The constructor fills the names
 * from the workbook with empty executor slots; attach later fills a slot by name, so sheetIndex
 * and sheetAt can reach another sheet's executor.
 */
package com.fr.report.core.expand;

import com.fr.report.TemplateWorkBook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一同计算的各张表 (一个工作簿): 表名, 正在算或算完的执行器 (按表的序号), 以及各张表的公式引用了
 * 哪些别的表. 公式里 'Sheet2'!A1 这样的引用按表名找到那张表的执行器, 从它找扩展出的格子.
 */
public class ReportBook {

	/**
	 * All three lists grow together, so one index addresses the same sheet in each.
	 */
	private final List names = new ArrayList();
	private final List executors = new ArrayList();
	private final List references = new ArrayList();

	/**
	 * 表名取自工作簿里各张表格的名字.
	 */
	public ReportBook(TemplateWorkBook book) {
		for (int i = 0, count = book == null ? 0 : book.getReportCount(); i < count; i++) {
			names.add(book.getTemplateReport(i).getName());
			executors.add(null);
			references.add(Collections.EMPTY_LIST);
		}
	}

	/**
	 * 表名 (不分大小写) 的序号, 没有时为 -1.
	 */
	public int sheetIndex(String sheetName) {
		// A null name never matches.
		for (int i = 0; sheetName != null && i < names.size(); i++) {
			if (sheetName.equalsIgnoreCase((String) names.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 第 index 张表的执行器, 还没开始算时为 null.
	 */
	public ElementCaseExecutor sheetAt(int index) {
		// Out-of-range indexes give null instead of throwing.
		return index < 0 || index >= executors.size() ? null : (ElementCaseExecutor) executors.get(index);
	}

	/**
	 * 执行器所算的表的序号, 不是这里的表时为 -1.
	 */
	public int indexOf(ElementCaseExecutor executor) {
		for (int i = 0; i < executors.size(); i++) {
			if (executors.get(i) == executor) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 执行器开始算它的表: 按表名放到那张表的位置 (名字不在这里时加在末尾),
	 * 并记下这张表的公式引用的表名.
	 */
	public void attach(List referencedSheets, ElementCaseExecutor executor) {
		String name = executor.getSheetName();
		int index = sheetIndex(name);
		// An unknown name adds a new slot to all three lists.
		if (index < 0) {
			names.add(name);
			executors.add(null);
			references.add(Collections.EMPTY_LIST);
			index = names.size() - 1;
		}
		executors.set(index, executor);
		// The list is copied, so later changes by the caller do not reach it.
		references.set(index, referencedSheets == null ? Collections.EMPTY_LIST : new ArrayList(referencedSheets));
	}

	/**
	 * 第 index 张表的公式引用的表名.
	 */
	public List getReferencedSheets(int index) {
		// An out-of-range index throws, unlike sheetAt.
		return (List) references.get(index);
	}

	public int size() {
		return names.size();
	}
}
