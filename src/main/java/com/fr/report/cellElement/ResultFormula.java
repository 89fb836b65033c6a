/*
 * Copies a Formula's content, result and both reserve flags into a result-side formula that also
 * carries a transfer content, which stays null until it is set.
 */
package com.fr.report.cellElement;

/**
 * 结果表里保留下来的公式: 原来的公式 (内容与算出的结果) 之外, 带着按它所在位置改写好的内容
 * (transferContent), 提交或重算时就用它.
 */
public class ResultFormula extends Formula {

	private Object transferContent;

	public ResultFormula(Formula formula) {
		super(formula.getContent());
		setResult(formula.getResult());
		setReserveInResult(formula.isReserveInResult());
		setReserveOnWriteOrAnaly(formula.isReserveOnWriteOrAnaly());
	}

	public Object getTransferContent() {
		return transferContent;
	}

	public void setTransferContent(Object transferContent) {
		this.transferContent = transferContent;
	}
}
