/*
 * Lets one calculator search another calculator's name spaces and variables as if they were its
 * own.
 */
package com.fr.report.script;

/**
 * 把另一个计算器当名字空间: 名字交给它去找 (它自己的名字空间与变量).
 */
public class CalculatorNameSpace extends AbstractNameSpace {

	private final Calculator calculator;

	public CalculatorNameSpace(Calculator calculator) {
		this.calculator = calculator;
	}

	public Calculator getCalculator() {
		return calculator;
	}

	public Object getVariable(Object name, Calculator holder) {
		// Refuses to ask the calculator doing the asking, so a calculator that wraps itself cannot
		// recurse forever. Only this direct case is caught.
		if (calculator == null || calculator == holder) {
			return null;
		}
		return calculator.resolveVariable(name);
	}
}
