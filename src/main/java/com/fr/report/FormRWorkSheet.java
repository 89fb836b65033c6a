/*
 * Result sheet holding one FormBlock, which the constructor links back to this sheet with
 * setReport; both getters return it, and paging passes it to generatePageSetOf with the paper
 * setting.
 */
package com.fr.report;

/**
 * 表单结果表: 一块表单表格. 打印与导出时按分页预览的办法分页.
 */
public class FormRWorkSheet extends AbstractResWorkSheet {

	private FormBlock block;

	public FormRWorkSheet(FormBlock block) {
		this.block = block;
		if (block instanceof AbstractResultElementCase) {
			((AbstractResultElementCase) block).setReport(this);
		}
	}

	public ElementCase getDefaultBlock() {
		return block;
	}

	public FormBlock getFormBlock() {
		return block;
	}

	public PageSet generateReportPageSet(PaperSetting paperSetting) {
		return generatePageSetOf((AbstractElementCase) block, paperSetting);
	}
}
