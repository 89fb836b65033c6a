/*
 * Points to a reference on another sheet by name. Evaluation passes the whole node to the
 * calculator, and printing gives forms like 'Sheet2'!A1:B3.
 */
package com.fr.report.script.core.parser;

import com.fr.report.script.Calculator;

/**
 * 引用别的表上的区间, 如 'Sheet2'!A1:B3: 表名与那张表上的引用 (sheetAtom).
 */
public class SheetIntervalLiteral extends Atom {

	private final String sheetName;
	private final Atom sheetAtom;

	public SheetIntervalLiteral(String sheetName, Atom sheetAtom) {
		this.sheetName = sheetName;
		this.sheetAtom = sheetAtom;
	}

	public String getSheetName() {
		return sheetName;
	}

	public Atom getSheetAtom() {
		return sheetAtom;
	}

	public Object eval(Calculator calculator) throws UtilEvalError {
		return calculator.resolveVariable(this);
	}

	/**
	 * 自己算一个, 表上的引用里不会再有别的表.
	 */
	public void trav4HuntSIL(java.util.List list) {
		// Adds only itself and does not descend into sheetAtom.
		list.add(this);
	}

	public String toString() {
		return "'" + sheetName + "'!" + sheetAtom;
	}
}
