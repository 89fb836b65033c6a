package com.fr.report.core.expand;

/**
 * 替扩展建组的对象: 给出带着左父块与上父块的新组 (可以是 CellGroup 的子类, 如填报或分析用的).
 */
public interface ExpandDelegate {

	CellGroup newGroup(Object rowParent, Object columnParent);
}
