/*
 * Holds a call like ds1.select(...) as two names plus parameter expressions that are not evaluated
 * here. Evaluation hands the whole node to the calculator, which decides how to run it.
 */
package com.fr.report.script.core.parser;

import com.fr.report.script.Calculator;

/**
 * 数据集函数, 如 ds1.select(name, age > 3): 数据集名, 函数名与参数 (各参数是一个表达式, 不预先算).
 */
public class DatasetFunctionCall extends Atom {

	private final String dsName;
	private final String fnName;
	private final ConditionalOrExpression[] parameters;

	public DatasetFunctionCall(String dsName, String fnName, ConditionalOrExpression[] parameters) {
		this.dsName = dsName;
		this.fnName = fnName;
		// A null parameter array becomes an empty one, so getChildren and toString never see null.
		this.parameters = parameters == null ? new ConditionalOrExpression[0] : parameters;
	}

	public String getDsName() {
		return dsName;
	}

	public String getFnName() {
		return fnName;
	}

	public ConditionalOrExpression[] getParameters() {
		return parameters;
	}

	public Object eval(Calculator calculator) throws UtilEvalError {
		return calculator.resolveVariable(this);
	}

	protected Atom[] getChildren() {
		return parameters;
	}

	public String toString() {
		// For ds1.select with parameters "name" and "age > 3" this builds ds1.select(name, age >
		// 3), each parameter printed as its own formula text.
		StringBuffer sb = new StringBuffer().append(dsName).append('.').append(fnName).append('(');
		for (int i = 0; i < parameters.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(parameters[i]);
		}
		return sb.append(')').toString();
	}
}
