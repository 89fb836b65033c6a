/*
 * Makes a layer end only where the group column's value differs between the rows from lastRow(2)
 * and lastRow(1). The group column index is looked up once, on the first check.
 */
package com.fr.data.impl;

import com.fr.base.core.ComparatorUtils;
import com.fr.data.TableDataException;

/**
 * 按分组列一组一组读出的查询结果: 一层读满以后接着读到分组列的值变了为止, 使同一组 (查询按
 * 分组列排好时) 的行总在同一层里读出. 分组列为 null 或查询里没有这一列时与 LayerDBDataModel 一样.
 */
public class GroupCachedDBDataModel extends LayerDBDataModel {

	private String groupColumnName;
	/**
	 * -2 means the index is not looked up yet; -1 means there is no usable group column.
	 */
	private int groupColumn = -2;

	public GroupCachedDBDataModel(Connection database, String sql, String groupColumnName) {
		super(database, sql);
		this.groupColumnName = groupColumnName;
	}

	public String getGroupColumnName() {
		return groupColumnName;
	}

	protected boolean isLayerEnd() {
		if (groupColumn == -2) {
			try {
				groupColumn = groupColumnName == null ? -1 : getColumnIndex(groupColumnName);
			} catch (TableDataException e) {
				groupColumn = -1;
			}
		}
		Object[] last = lastRow(1);
		Object[] before = lastRow(2);
		if (groupColumn < 0 || last == null || before == null) {
			return true;
		}
		// Group values "A" then "A" keep reading, while "A" then "B" end the layer.
		return !ComparatorUtils.equals(last[groupColumn], before[groupColumn]);
	}
}
