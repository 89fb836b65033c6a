package com.fr.report.core.expand;

/**
 * 扩展结果里的一块 (一个扩展出的格子): 同时是 ElementCaseExecutor 与 ExpandElementCase 所说的块.
 * getRowParent 是上边的父块 (带动它往右重复的上父格), getColumnParent 是左边的父块
 * (带动它往下重复的左父格), 没有时为 null.
 */
public interface ExpandBlock extends ElementCaseExecutor.BlockContainer, ExpandElementCase.BlockContainer {

	ExpandBlock getRowParent();

	ExpandBlock getColumnParent();

	/**
	 * 块里的格子; 一个格子的块就是它自己.
	 */
	ExpandCell[] getChildCells();
}
