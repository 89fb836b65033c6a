/*
 * Wraps one fill-in block as a result sheet and pages it with the shared page-set code.
 */
package com.fr.report;

/**
 * 填报结果表: 一块可以插入与删除行的填报表格. 打印与导出时按分页预览的办法分页.
 */
public class WriteReport extends AbstractResWorkSheet {

	private WriteBlock block;

	public WriteReport(WriteBlock block) {
		this.block = block;
		// Only an AbstractResultElementCase block gets this report as its back-link.
		if (block instanceof AbstractResultElementCase) {
			((AbstractResultElementCase) block).setReport(this);
		}
	}

	public ElementCase getDefaultBlock() {
		return block;
	}

	public WriteBlock getWriteBlock() {
		return block;
	}

	public PageSet generateReportPageSet(PaperSetting paperSetting) {
		return generatePageSetOf((AbstractElementCase) block, paperSetting);
	}
}
