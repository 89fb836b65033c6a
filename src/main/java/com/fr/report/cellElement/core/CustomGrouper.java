/*
 * Groups the rows of a data column by testing each row's value against an ordered list of
 * conditions; the output follows the order of conditionGroups, with the leftover group last.
 */
package com.fr.report.cellElement.core;

import com.fr.base.core.list.IntList;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.report.script.Calculator;

import java.util.ArrayList;
import java.util.List;

/**
 * 按条件分组: 一行归入第一个条件为真的组 (组的值是它显示的名字), 哪组都不满足的行按
 * otherDisplay 归入最后的 "其它" 组 (otherDisplay 为 null 时不要这些行). 没有行的组不出现.
 */
public class CustomGrouper extends RecordGrouper {

	private ConditionGroup[] conditionGroups = new ConditionGroup[0];
	private String otherDisplay;

	public ConditionGroup[] getConditionGroups() {
		return conditionGroups;
	}

	public void setConditionGroups(ConditionGroup[] conditionGroups) {
		// Null becomes an empty array, so group and clone never see a null array.
		this.conditionGroups = conditionGroups == null ? new ConditionGroup[0] : conditionGroups;
	}

	public String getOtherDisplay() {
		return otherDisplay;
	}

	public void setOtherDisplay(String otherDisplay) {
		this.otherDisplay = otherDisplay;
	}

	public Group[] group(DataModel model, int column, int[] rows, Calculator calculator) throws TableDataException {
		IntList[] lists = new IntList[conditionGroups.length];
		IntList others = new IntList();
		for (int i = 0; i < rows.length; i++) {
			Object value = column < 0 ? null : model.getValueAt(rows[i], column);
			boolean matched = false;
			for (int j = 0; j < conditionGroups.length; j++) {
				ConditionGroup g = conditionGroups[j];
				// Null entries and entries without a condition are skipped, and the break makes
				// the first accepting group win. Example: with "big" (over 10) before "pos" (over
				// 0) and values 5, 20, -1 in rows 0 to 2, the output is big(1), pos(0), then
				// other(2) when otherDisplay is set.
				if (g != null && g.getCondition() != null && g.getCondition().eval(value, calculator)) {
					// Lists are created only on the first match, which is how groups with no rows
					// are left out.
					if (lists[j] == null) {
						lists[j] = new IntList();
					}
					lists[j].add(rows[i]);
					matched = true;
					break;
				}
			}
			if (!matched) {
				others.add(rows[i]);
			}
		}
		List groups = new ArrayList();
		for (int j = 0; j < lists.length; j++) {
			if (lists[j] != null) {
				groups.add(new Group(conditionGroups[j].getDisplay(), lists[j].toArray()));
			}
		}
		if (otherDisplay != null && others.size() > 0) {
			groups.add(new Group(otherDisplay, others.toArray()));
		}
		return (Group[]) groups.toArray(new Group[groups.size()]);
	}

	public Object clone() throws CloneNotSupportedException {
		CustomGrouper cloned = (CustomGrouper) super.clone();
		// The array is copied, but its ConditionGroup elements are shared with the original.
		cloned.conditionGroups = conditionGroups.clone();
		return cloned;
	}
}
