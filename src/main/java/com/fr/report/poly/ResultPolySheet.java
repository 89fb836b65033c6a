/*
 * Collects blocks in insertion order and points each block back at this sheet. The first block
 * stands in for the whole sheet, both as its default block and when splitting into pages.
 */
package com.fr.report.poly;

import com.fr.report.AbstractElementCase;
import com.fr.report.AbstractResWorkSheet;
import com.fr.report.ElementCase;
import com.fr.report.PageSet;
import com.fr.report.PaperSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * 聚合报表的结果表: 依次放着各块 (PolyPageBlock). 分页时按第一块分.
 */
public class ResultPolySheet extends AbstractResWorkSheet {

	private final List blocks = new ArrayList();

	public ResultPolySheet(PolyPageBlock block) {
		addBlock(block);
	}

	public void addBlock(PolyPageBlock block) {
		// Null blocks are ignored. setReport links the block back to this sheet before it is
		// listed.
		if (block != null) {
			block.setReport(this);
			blocks.add(block);
		}
	}

	public int getBlockCount() {
		return blocks.size();
	}

	public PolyPageBlock getBlock(int index) {
		// Unlike getDefaultBlock, a bad index is not checked here and makes the list throw.
		return (PolyPageBlock) blocks.get(index);
	}

	public ElementCase getDefaultBlock() {
		return blocks.isEmpty() ? null : (ElementCase) blocks.get(0);
	}

	public PageSet generateReportPageSet(PaperSetting paperSetting) {
		// With no blocks, an empty PolyPageBlock is paged instead, so paging always has a case to
		// work on.
		return generatePageSetOf(blocks.isEmpty() ? new PolyPageBlock() : (AbstractElementCase) blocks.get(0), paperSetting);
	}
}
