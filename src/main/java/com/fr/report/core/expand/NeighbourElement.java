package com.fr.report.core.expand;

/**
 * 分析结果里一个扩展出的格子的左邻与上邻 (带动它扩展的左父格与上父格扩展出的那一格),
 * 没有时为 null.
 */
public interface NeighbourElement {

	NeighbourElement getLeftNE();

	NeighbourElement getUpNE();
}
