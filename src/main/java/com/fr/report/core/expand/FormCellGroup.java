/*
 * A CellGroup for forms that only passes its row and column parents on to CellGroup.
 */
package com.fr.report.core.expand;

/**
 * 表单的组: 格子是带控件的表单格子.
 */
public class FormCellGroup extends CellGroup {

	public FormCellGroup(Object rowParent, Object columnParent) {
		super(rowParent, columnParent);
	}
}
