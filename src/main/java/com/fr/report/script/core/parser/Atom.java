package com.fr.report.script.core.parser;

import com.fr.report.script.Calculator;

/**
 * 公式语法树的一个结点.
 */
public abstract class Atom {

	public abstract Object eval(Calculator calculator) throws UtilEvalError;
}
