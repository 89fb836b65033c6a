/*
 * Base node of a parsed formula. The two hunt methods walk the tree depth-first through
 * getChildren, and a matching subclass adds itself instead.
 */
package com.fr.report.script.core.parser;

import com.fr.report.script.Calculator;

/**
 * 公式语法树的一个结点.
 */
public abstract class Atom {

	public abstract Object eval(Calculator calculator) throws UtilEvalError;

	/**
	 * 直接的子结点, 没有时为空数组.
	 */
	protected Atom[] getChildren() {
		// Leaves keep this empty default, so the walks stop at them.
		return new Atom[0];
	}

	/**
	 * 把这棵树里引用别的表的区间 (SheetIntervalLiteral) 依次放进 list.
	 */
	public void trav4HuntSIL(java.util.List list) {
		Atom[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] != null) {
				// Children are visited in array order and nulls are skipped, so the list keeps the
				// order in the formula.
				children[i].trav4HuntSIL(list);
			}
		}
	}

	/**
	 * 把这棵树里引用别的块的区间 (BlockIntervalLiteral) 依次放进 list.
	 */
	public void trav4HuntBIL(java.util.List list) {
		Atom[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] != null) {
				children[i].trav4HuntBIL(list);
			}
		}
	}
}
