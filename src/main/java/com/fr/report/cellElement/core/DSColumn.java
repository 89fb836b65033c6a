/*
 * Binds a cell to one column of a named data set and turns the data set's rows into the groups the
 * cell expands over. dealwith_condition_group_sort_select_result filters by condition, groups
 * through a RecordGrouper and then optionally sorts by group value, in that order, while
 * dataIterator only groups. Both take a model and a column index that are already resolved, and
 * neither throws: data errors are logged and give no groups.
 */
package com.fr.report.cellElement.core;

import com.fr.base.FRContext;
import com.fr.base.core.list.IntList;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.report.cellElement.TableDataColumn;
import com.fr.report.script.Calculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * 绑定到数据集一列的单元格值: 扩展时每行一格.
 */
public class DSColumn {

	private final String dsName;
	private final String columnName;
	/**
	 * Defaults to a FunctionGrouper in GROUP mode, and setGrouper turns null back into one, so
	 * grouper is never null.
	 */
	private RecordGrouper grouper = new FunctionGrouper();
	/**
	 * 不随父格过滤, 每次都取数据集的全部行.
	 */
	private boolean reselect;
	/**
	 * 用这组参数 (值可以是公式) 另取一次数据集.
	 */
	private com.fr.report.parameter.Parameter[] parameters = new com.fr.report.parameter.Parameter[0];
	/**
	 * 行的过滤条件 (按这一行在本列的值判断), 为 null 时不过滤.
	 */
	private com.fr.data.condition.Condition condition;
	/**
	 * 分组的排序: 0 不排, 1 按组的值升序, 2 降序.
	 */
	private int order;

	public DSColumn(String dsName, String columnName) {
		this.dsName = dsName;
		this.columnName = columnName;
	}

	public String getDSName() {
		return dsName;
	}

	public String getColumnName() {
		return columnName;
	}

	/**
	 * 绑定的列.
	 */
	public TableDataColumn getColumn() {
		// Each call builds a new TableDataColumn from columnName.
		return new TableDataColumn(columnName);
	}

	/**
	 * 行的分组方法; 没有另设时值相同的行为一组.
	 */
	public RecordGrouper getGrouper() {
		return grouper;
	}

	public void setGrouper(RecordGrouper grouper) {
		this.grouper = grouper == null ? new FunctionGrouper() : grouper;
	}

	/**
	 * 扩展时这一格的各组 (Group): parentRows 里的行 (null 或空时为 model 的全部行) 按第 column 列的值
	 * 以 getGrouper 分组. 没有 model 时没有组.
	 */
	public boolean isReselect() {
		return reselect;
	}

	public void setReselect(boolean reselect) {
		this.reselect = reselect;
	}

	public com.fr.report.parameter.Parameter[] getParameters() {
		return parameters;
	}

	public void setParameters(com.fr.report.parameter.Parameter[] parameters) {
		this.parameters = parameters == null ? new com.fr.report.parameter.Parameter[0] : parameters;
	}

	public com.fr.data.condition.Condition getCondition() {
		return condition;
	}

	public void setCondition(com.fr.data.condition.Condition condition) {
		this.condition = condition;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * 依次: 按条件过滤 rows (各行的值是它在 column 列的值, 算条件时这一行的各列也可按列名取),
	 * 按分组方法分组, 再按 order 给组排序. 取数出错时记日志, 给出没有组.
	 */
	public Group[] dealwith_condition_group_sort_select_result(DataModel model, int column, int[] rows, Calculator calculator) {
		if (model == null) {
			return new Group[0];
		}
		try {
			int[] kept = rows;
			if (condition != null) {
				IntList list = new IntList();
				// One SingleRowNameSpace is pushed for the whole loop and moved from row to row
				// with setRowIndex. It starts at -1 and is removed in finally, so it never stays
				// on the calculator.
				com.fr.report.script.SingleRowNameSpace ns = new com.fr.report.script.SingleRowNameSpace(model, -1, dsName);
				calculator.pushNameSpace(ns);
				try {
					for (int i = 0; i < rows.length; i++) {
						ns.setRowIndex(rows[i]);
						Object value = column < 0 ? null : model.getValueAt(rows[i], column);
						if (condition.eval(value, calculator)) {
							list.add(rows[i]);
						}
					}
				} finally {
					calculator.removeNameSpace(ns);
				}
				kept = list.toArray();
			}
			// Without a condition, the caller's rows array itself is passed to the grouper.
			Group[] groups = grouper.group(model, column, kept, calculator);
			// Any other order value keeps the grouper's order. Arrays.sort on objects is stable,
			// so groups with equal values keep their grouped order; with values b, a, c, order 2
			// gives c, b, a.
			if (order == 1 || order == 2) {
				final boolean ascending = order == 1;
				Arrays.sort(groups, new java.util.Comparator() {
					public int compare(Object a, Object b) {
						int c = com.fr.base.core.ComparatorUtils.compare(((Group) a).getValue(), ((Group) b).getValue());
						return ascending ? c : -c;
					}
				});
			}
			return groups;
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return new Group[0];
		}
	}

	public Iterator dataIterator(DataModel model, int column, int[] parentRows, Calculator calculator) {
		if (model == null) {
			return new ArrayList().iterator();
		}
		try {
			// A null or empty parentRows means every row of the model. No condition or order is
			// applied here, unlike dealwith_condition_group_sort_select_result.
			int[] rows = parentRows == null || parentRows.length == 0 ? IntList.range(model.getRowCount()) : parentRows;
			return Arrays.asList(grouper.group(model, column, rows, calculator)).iterator();
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return new ArrayList().iterator();
		}
	}

	public String toString() {
		return dsName + "." + columnName;
	}
}
