/*
 * Only passes a template cell and the groups it expanded into on to BoxExpandBEB.
 */
package com.fr.report.core.expand;

import com.fr.report.TemplateCellElement;

/**
 * ExpandElementCase 里一个模板格的 box: 它扩展出的各组, 以及行列两个方向的带头格.
 */
public class LeadBoxElement extends BoxExpandBEB {

	public LeadBoxElement(CellGroup[] groups, TemplateCellElement element) {
		super(groups, element);
	}
}
