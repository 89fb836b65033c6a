/*
 * Wraps the root of a parsed formula together with the text it came from. Evaluation passes
 * straight to the wrapped atom, and toString gives that text back unchanged.
 */
package com.fr.report.script.core.parser;

import com.fr.report.script.Calculator;

/**
 * 一个完整公式的根: 包着解析出的表达式, 记着原文.
 */
public class ConditionalOrExpression extends Atom {

	private final Atom expression;
	private final String text;

	public ConditionalOrExpression(Atom expression, String text) {
		this.expression = expression;
		this.text = text;
	}

	public Object eval(Calculator calculator) throws UtilEvalError {
		return expression.eval(calculator);
	}

	protected Atom[] getChildren() {
		return new Atom[] {expression};
	}

	public String toString() {
		return text;
	}
}
