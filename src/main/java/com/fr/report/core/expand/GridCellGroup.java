/*
 * A CellGroup for fill-in that only passes its row and column parents on to CellGroup.
 */
package com.fr.report.core.expand;

/**
 * 填报的组: 格子是可以插入与删除行的填报格子.
 */
public class GridCellGroup extends CellGroup {

	public GridCellGroup(Object rowParent, Object columnParent) {
		super(rowParent, columnParent);
	}
}
