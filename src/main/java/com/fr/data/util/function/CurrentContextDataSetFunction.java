/*
 * Tracks the data set that the current cell is expanding over, as a stack kept in one calculator
 * attribute. Calls to pushDSName and popDSName must be paired around each use, and
 * getCurrentDSName reads the top. For example, pushing ds1 and then ds2 makes ds2 current; after
 * one pop, ds1 is current again.
 */
package com.fr.data.util.function;

import com.fr.report.script.Calculator;

import java.util.LinkedList;

/**
 * 随当前格子取数的数据集函数. 计算器的属性 CUR_DSNAME 下是一个 LinkedList: 扩展数据列时把正在用的
 * 数据集名压到末尾, 用完取下; 末尾那个就是当前的数据集.
 */
public abstract class CurrentContextDataSetFunction extends DataSetFunction {

	public static final String CUR_DSNAME = "$$CUR_DSNAME";

	/**
	 * 当前正在扩展的数据集名, 没有时为 null.
	 */
	public static String getCurrentDSName(Calculator calculator) {
		// A null calculator, a missing attribute and an empty stack all give null, so code outside
		// any expansion sees no current data set.
		Object list = calculator == null ? null : calculator.getAttribute(CUR_DSNAME);
		if (list instanceof LinkedList && !((LinkedList) list).isEmpty()) {
			return (String) ((LinkedList) list).getLast();
		}
		return null;
	}

	/**
	 * 开始用数据集 dsName (压到末尾); 计算器没有 CUR_DSNAME 属性时先建一个.
	 */
	public static void pushDSName(Calculator calculator, String dsName) {
		Object list = calculator.getAttribute(CUR_DSNAME);
		// An attribute that is not a LinkedList is replaced by a new empty list.
		if (!(list instanceof LinkedList)) {
			list = new LinkedList();
			calculator.setAttribute(CUR_DSNAME, list);
		}
		((LinkedList) list).add(dsName);
	}

	/**
	 * 用完末尾的数据集.
	 */
	public static void popDSName(Calculator calculator) {
		Object list = calculator.getAttribute(CUR_DSNAME);
		if (list instanceof LinkedList && !((LinkedList) list).isEmpty()) {
			((LinkedList) list).removeLast();
		}
	}
}
