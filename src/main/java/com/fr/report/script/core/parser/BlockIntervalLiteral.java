/*
 * A node for a reference into another named block; evaluation hands the whole node to the
 * calculator's name spaces.
 */
package com.fr.report.script.core.parser;

import com.fr.report.script.Calculator;

/**
 * 引用聚合报表里别的块上的区间, 如 块1~A1:B3: 块名与那一块上的引用 (blockAtom).
 */
public class BlockIntervalLiteral extends Atom {

	private final String blockName;
	private final Atom blockAtom;

	public BlockIntervalLiteral(String blockName, Atom blockAtom) {
		this.blockName = blockName;
		this.blockAtom = blockAtom;
	}

	public String getBlockName() {
		return blockName;
	}

	public Atom getBlockAtom() {
		return blockAtom;
	}

	public Object eval(Calculator calculator) throws UtilEvalError {
		// The node itself is the lookup name, so only a name space that knows BlockIntervalLiteral
		// can resolve it; otherwise the result is null.
		return calculator.resolveVariable(this);
	}

	public void trav4HuntBIL(java.util.List list) {
		// Adds itself without descending into blockAtom, so nothing nested inside is collected.
		list.add(this);
	}

	public String toString() {
		return blockName + "~" + blockAtom;
	}
}
