package com.fr.report.core.expand;

/**
 * 表单的组: 格子是带控件的表单格子.
 */
public class ResultBoxL extends CellGroup {

	public ResultBoxL(Object rowParent, Object columnParent) {
		super(rowParent, columnParent);
	}
}
