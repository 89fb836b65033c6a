/*
 * A page block that adds an optional name to the position data it inherits from PageBlock.
 */
package com.fr.report.poly;

import com.fr.report.PageBlock;

/**
 * 聚合报表结果里的一块: 有名字, 在结果表上的位置由它左上角所在的行列给出.
 */
public class PolyPageBlock extends PageBlock {

	private String blockName;

	public PolyPageBlock() {
	}

	public PolyPageBlock(String blockName) {
		this.blockName = blockName;
	}

	public String getBlockName() {
		return blockName;
	}

	public void setBlockName(String blockName) {
		this.blockName = blockName;
	}
}
