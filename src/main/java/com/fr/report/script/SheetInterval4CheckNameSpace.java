/*
 * A stateless singleton that answers only for SheetIntervalLiteral names. The sheet name is
 * dropped, and the inner reference is evaluated on the same calculator, so the other name spaces
 * resolve it against the current sheet.
 */
package com.fr.report.script;

import com.fr.base.FRContext;
import com.fr.report.script.core.parser.Atom;
import com.fr.report.script.core.parser.SheetIntervalLiteral;
import com.fr.report.script.core.parser.UtilEvalError;

/**
 * 填报校验时的名字空间: 公式里引用表的区间 (如 'Sheet1'!A1:A10) 就在正在校验的表上算,
 * 不论写的是哪张表的名字.
 */
public class SheetInterval4CheckNameSpace extends AbstractNameSpace {

	private static final SheetInterval4CheckNameSpace INSTANCE = new SheetInterval4CheckNameSpace();

	private SheetInterval4CheckNameSpace() {
	}

	public static SheetInterval4CheckNameSpace getInstance() {
		return INSTANCE;
	}

	public Object getVariable(Object name, Calculator calculator) {
		if (!(name instanceof SheetIntervalLiteral)) {
			return null;
		}
		Atom atom = ((SheetIntervalLiteral) name).getSheetAtom();
		if (atom == null) {
			return null;
		}
		try {
			// Evaluating the inner atom goes back through this calculator's name spaces; a plain
			// cell or range there is not a SheetIntervalLiteral, so it does not loop back here.
			return atom.eval(calculator);
		} catch (UtilEvalError e) {
			// Failures are logged and turned into null, so the calculator moves on to its other
			// name spaces and variables.
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		}
	}
}
