/*
 * Expands report cells from data sets and lays the expanded cells out in a grid.
 * DataFunctionResolver answers data set functions: it finds a DataModel, picks row indexes,
 * filters and sorts them through formulas run in a pushed SingleRowNameSpace, and records the
 * chosen rows for each CellGroup in a Map kept in the calculator under INDEX_MAP_KEY.
 * DirectionExpander works along one axis. It merges overlapping CellSpans, inserts room for their
 * copies, writes cells and blank fillers into a CellGrid, maps source indexes to grid indexes,
 * splits a PageBlock into columns and stretches a cell over empty units. Both inner classes share
 * the calculator, the cell factory and expandGrid of the enclosing expander.
 */
package com.fr.report.core.expand;
import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.core.ComparatorUtils;
import com.fr.base.core.list.IntList;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.data.core.DataUtils;
import com.fr.data.util.function.DataSetFunction;
import com.fr.report.CellElement;
import com.fr.report.CellElementCaseHelper;
import com.fr.report.CellHelper;
import com.fr.report.DefaultCellCase;
import com.fr.report.DefaultPageCellElement;
import com.fr.report.PageBlock;
import com.fr.report.ResultCellElement;
import com.fr.report.WorkSheetAttr;
import com.fr.report.core.DynamicUnitList;
import com.fr.report.script.Primitive;
import com.fr.report.script.SingleRowNameSpace;
import com.fr.report.script.core.parser.ConditionalOrExpression;
import com.fr.report.script.core.parser.UtilEvalError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CellExpander extends AbstractExpander {
	private int columnCount;

	private int cellCount;

	/**
	 * Indexed [row][column] by a source cell's position; fillChildren reads each entry's children
	 * list to rebuild the child groups under a filler cell.
	 */
	private ExpandNodeRef[][] expandGrid;

	/**
	 * Builds the filler cells and child groups that layoutGroup and fillChildren add when a span
	 * has fewer cells than its group needs.
	 */
	private CellFactory cellFactory;

	private ExpandContext calculatorHolder;

	private static final Object ATTRIBUTE_KEY;

	private static final Object CELL_KEY;

	/**
	 * Key of the calculator attribute holding a Map from CellGroup to the int[] of data rows that
	 * group uses; the resolver methods expect the Map to be present already.
	 */
	private static final Object INDEX_MAP_KEY;

	/**
	 * Passed by resolveXFunction so that evaluateFunction starts from every row of the model.
	 */
	private RowRangeProvider rowProvider = new RowRangeProvider();

	/**
	 * A block of expanded cells. Start and end bounds are read through ScanOrder when spans are
	 * sorted and merged; cells starts null, so addCells must run before a span reaches
	 * layoutSpans.
	 */
	private static final class CellSpan {
		ExpandedCell[] cells;
		int column;
		int row;
		int endRow;
		int endColumn;
		int depth;
		int count;

		CellSpan(int column, int row, int endRow, int endColumn,
				int depth, int count) {
			this.column = column;
			this.row = row;
			this.endRow = endRow;
			this.endColumn = endColumn;
			this.depth = depth;
			this.count = count;
		}

		/**
		 * The first call keeps the given array itself; later calls build a new array with the new
		 * cells after the old, e.g. 2 cells plus 3 gives 5.
		 */
		private void addCells(ExpandedCell[] newCells) {
			if(cells == null) {
				cells = newCells;
				return;
			}
			ExpandedCell[] old = cells;
			cells = new ExpandedCell[old.length + newCells.length];
			System.arraycopy(old, 0, cells, 0, old.length);
			for(int i = 0; i < newCells.length; i ++) {
				cells[i + old.length] = newCells[i];
			}
		}

		/**
		 * Gives the form "n*[column,row]★[endRow,endColumn,depth,count]", with n the number of
		 * cells.
		 */
		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append(this.cells.length).append("*");
			sb.append("[").append(this.column).append(",").append(this.row).append("]");
			sb.append("★");
			sb.append("[").append(this.endRow).append(",").append(this.endColumn).append(",");
			sb.append(this.depth).append(",").append(this.count).append("]");
			return sb.toString();
		}
	}

	/**
	 * An expanded cell that is also a node in the parent tree. getBoxElement2 returns the
	 * CellGroup a filler must join, as layoutGroup uses it.
	 */
	private interface ExpandedCell extends CellElement, BlockContainer {
		void setExpandIndex(int expandIndex);

		int getOrder();

		CellGroup getBoxElement2();

		void setContext(CellGroup ce);

		Object getCachedValue();

		boolean isExpanded();

		boolean isMerged();
	}
	
	/**
	 * Orders SortEntry objects by key through ComparatorUtils; a direction of 1 keeps that order
	 * and any other value reverses it.
	 */
	private static final class DirectionComparator implements Comparator {
		private int direction = 1; // 1为升 -1为降
		
		public DirectionComparator(int direction) {
			this.direction = direction;
		}
		
		public int compare(Object o1, Object o2) {
			SortEntry se1 = (SortEntry)o1;
			SortEntry se2 = (SortEntry)o2;
			
			int result = ComparatorUtils.compare(se1.key, se2.key);
			if (this.direction == 1) {
				return result;
			}
			
			return -result;
		}
	}
	
	private static final class SortEntry {
		private ExpandedCell cell;
		private Object key;

		public SortEntry(ExpandedCell cell, Object key) {
			this.cell = cell;
			this.key = key;
		}
	}

	/**
	 * Links a block to its row and column parents and its child cells, so groups and cells can
	 * serve as either parent.
	 */
	public interface BlockContainer {
		BlockContainer getRowParent();

		BlockContainer getColumnParent();

		ColumnRow getFixCell2();

		ExpandedCell[] getChildCells();
	}



	/**
	 * Supplies the starting rows: IntList.range over the model's row count. When the count cannot
	 * be read, it logs the error and returns an empty array, so callers see no rows.
	 */
	private static class RowRangeProvider {
		public int[] getRowIndexes(DataModel dm) {
			try {
				return IntList.range(dm.getRowCount());
			} catch (TableDataException e) {
				FRContext.getLogger().error(e.getMessage(), e);
				return new int[0];
			}
		}
	}

	/**
	 * Sorts Integer positions by the values stored at those positions, so the caller can apply one
	 * order to parallel arrays; values are reversed only when isAscend is false.
	 */
	private static final class ReverseObjectComparator implements Comparator {
		private Object[] values;
		private boolean isAscend;
		
		ReverseObjectComparator(Object[] values, boolean isAscend){
			this.values = values;
			this.isAscend = isAscend;
		}
		
		public int compare(Object o1, Object o2) {
			int index1 = ((Integer)o1).intValue();
			int index2 = ((Integer)o2).intValue();
			
			int result = ComparatorUtils.compare(values[index1], values[index2]);
			return isAscend ? result : -result; 
		}
	}
	
	/**
	 * resolveFunction and resolveXFunction differ only in the RowRangeProvider that supplies the
	 * starting rows.
	 */
	private class DataFunctionResolver extends DataSetFunction {
		public Object resolveFunction(String dsName, ConditionalOrExpression[] ps, char methodName) {
			return evaluateFunction(dsName, ps, methodName,
					CellExpander.this.currentDataModelSource);
		}

		public Object resolveXFunction(String dsName, ConditionalOrExpression[] ps, char methodName) {
			return evaluateFunction(dsName, ps, methodName,
					CellExpander.this.rowProvider);
		}
		
		/**
		 * 根据数据集、过滤条件和排序条件计算结果
		 * @param dsName 名字
		 * @param ps 表达式
		 * @param methodName 方法名
		 * @param rp 行提供者
		 * @return 结果
		 */
		private Object evaluateFunction(String dsName, ConditionalOrExpression[] ps, char methodName, RowRangeProvider rp) {
			if (ps.length == 0) // 第一个参数是表达式
				return null;

			// 获得指定的数据模型
			CellGroup sourceGroup = CellExpander.this.currentGroup();
			// tmp holds the resolved name at 0 and the DataModel at 1, after the parent and load
			// fallbacks in resolveSource.
			Object[] tmp = resolveSource(dsName, sourceGroup);
			String name = (String) tmp[0];
			DataModel dataModel = (DataModel) tmp[1];

			try {
				// This check returns before any name space is pushed, so nothing has to be removed
				// on these paths.
				if (dataModel == null || dataModel.getColumnCount() == 0 || dataModel.getRowCount() == 0)
					return null;
			} catch (TableDataException e) {
				FRContext.getLogger().error(e.getMessage(), e);
				return null;
			}

			// 找到左边格
			CellExpander.this.getLeftNeighbor();

			int[] matching = rp.getRowIndexes(dataModel);
			// The group's rows are stored before filtering and stored again after it, so the map
			// always holds the latest matching set.
			Map map = (Map)CellExpander.this.calculator.getAttribute(INDEX_MAP_KEY);
			if(sourceGroup != null) {
				sourceGroup.formulaKey = name;
				sourceGroup.dataModel = dataModel;
				map.put(sourceGroup, matching);
			}

			// Pushed so that ps[0] to ps[3] can use dataModel's columns. Every return after this
			// point has to remove it from the calculator.
			SingleRowNameSpace nameSpace = new SingleRowNameSpace(dataModel, -1, null);
			CellExpander.this.calculator.pushNameSpace(nameSpace);

			if (ps.length > 1) {
				// 过滤，注意结果会改变 matching
				matching = fn_source_filter(ps[1], matching, nameSpace, CellExpander.this.calculator);
				if (sourceGroup != null) {
					map.put(sourceGroup, matching);
				}
				if (matching.length == 0) { // 全部被过滤掉时返回 null
					CellExpander.this.calculator.removeNameSpace(nameSpace);
					return null;
				}
			}

			boolean isAscend = true; // true为升序排序
			boolean needSort = false; // 如果指定了结果集列才排序
			
			// ps[2] is evaluated once, not per row. Any result other than Boolean.TRUE means
			// descending; on an evaluation error isAscend stays true, and needSort is still set.
			if (ps.length > 2) {
				try {
					Object tmp0 = CellExpander.this.calculator.evalWithCellUnwrapped(ps[2]);
					isAscend = Boolean.TRUE.equals(tmp0);
				} catch (UtilEvalError e) {
					String message = (new StringBuffer()).append("error happens at calculate formula\n").append(
							"formula expression is ").append(ps[2]).append("\n").append("error message is ")
							.append(e.getMessage()).toString();
					FRContext.getLogger().error(message, e);
				}
				needSort = true;
			}

			// Sorts positions 0..n-1 with the ps[3] formula, then maps them through matching. For
			// example, matching {4,7,9} and sorted positions {2,0,1} give {9,4,7}. needSort is
			// then cleared so the values are not sorted again.
			if (ps.length > 3) {
				// 按第四个参数的公式排序
				FormulaRowComparator frc = new FormulaRowComparator(new ConditionalOrExpression[] {ps[3] }, new boolean[] {isAscend }, matching, CellExpander.this.calculator, nameSpace);
				Integer[] rows = new Integer[matching.length];
				for (int i = 0; i < rows.length; i++) {
					rows[i] = new Integer(i);
				}
				Arrays.sort(rows, frc);
				int[] newMatching = new int[matching.length];
				for (int i = 0; i < matching.length; i++) {
					newMatching[i] = matching[rows[i].intValue()];
				}
				matching = newMatching;
				needSort = false;//已经排序
			}
			
			// Values are computed after any formula sort, so values[i] belongs to matching[i]. The
			// name space is removed at once because sorting by value needs no row context.
			Object[] values = fn_cc_ex_result(ps[0], matching, dataModel, nameSpace, CellExpander.this.calculator);
			CellExpander.this.calculator.removeNameSpace(nameSpace);			
			// Sorts by the computed values and permutes matching and values together. For example,
			// values {"b","a"} with matching {3,5}, ascending, give positions {1,0}, then matching
			// {5,3} and values {"a","b"}.
			if(needSort) {
				ReverseObjectComparator roc = new ReverseObjectComparator(values, isAscend);
				Integer[] rows = new Integer[matching.length];
				for (int i = 0; i < rows.length; i++) {
					rows[i] = new Integer(i);
				}
				Arrays.sort(rows, roc);
				int[] newMatching = new int[matching.length];
				Object[] newValues = new Object[matching.length];
				for(int i = 0; i < rows.length; i ++) {
					newMatching[i] = matching[rows[i].intValue()];
					newValues[i] = values[rows[i].intValue()];
				}
				matching = newMatching;
				values = newValues;
			}
			// 'G' groups the values; any other method character returns them as a flat list.
			if ('G' == methodName) {
				return CellExpander.groupValues(values, matching, sourceGroup, CellExpander.this.cellFactory);
			} else {
				return CellExpander.flatValues(values, matching, sourceGroup, CellExpander.this.cellFactory);
			}
		}

		/**
		 * A TableDataException gives 0 rather than an error.
		 */
		public Object resolveColumnCount(String dsName, ConditionalOrExpression[] ps) {
			DataModel dataModel = CellExpander.this.dataModelByName(dsName);
			try {
				return new Integer(dataModel.getColumnCount());
			} catch (TableDataException e) {
				FRContext.getLogger().error(e.getMessage(), e);
				return new Integer(0);
			}
		}

		/**
		 * ps[0] is a 1-based column number, so 2 reads getColumnName(1). If it is not a Number,
		 * cannot be evaluated or yields no name, the formula's text is returned. With no argument
		 * the result is "".
		 */
		public Object resolveColumnName(String dsName, ConditionalOrExpression[] ps) {
			if (ps.length != 0 && ps[0] != null) {
				ConditionalOrExpression p0 = ps[0];
				Object index = null;
				try {
					index = CellExpander.this.calculator.evalWithCellUnwrapped(p0);
				} catch (UtilEvalError e) {
					String message = (new StringBuffer()).append("error happens at calculate formula\n").append(
							"formula expression is ").append(p0).append("\n").append("error message is ").append(
							e.getMessage()).toString();
					FRContext.getLogger().error(message, e);
				}
				
				String columnName = null;
				if (index instanceof Number) {
					int idx = ((Number)index).intValue() -1;
					DataModel dataModel = CellExpander.this.dataModelByName(dsName);
					try {
						columnName = dataModel.getColumnName(idx);
					} catch (TableDataException e) {
						FRContext.getLogger().error(e.getMessage(), e);
					}
				}
				return columnName == null ? p0.toString() : columnName;
			}
			
			return "";
		}

		/**
		 * Returns the array from sourceOf, filled in place. When it has no model, parent groups
		 * are searched by name, then the model is loaded by name.
		 */
		private Object[] resolveSource(String dsName, CellGroup sourceGroup) {
			Object[] tmp = CellExpander.this.sourceOf(dsName);
			String name = (String) tmp[0];
			if(tmp[1] == null) {
				tmp[1] = CellExpander.this.findParentModel(sourceGroup, name);
			}
			if (tmp[1] == null) {
				tmp[1] = CellExpander.this.loadDataModel(name);
			}
			return tmp;
		}

		/**
		 * Rows are chosen in this order: the calculator's current rows if they come from the same
		 * model; otherwise the rows matched by a left ExpandedCell; all rows if there is no left
		 * neighbor; otherwise the rows expanded by the left CellGroup. The column is then read for
		 * each chosen row.
		 */
		public Object resolveColumn(String dsName, ConditionalOrExpression[] ps) {
			if (ps.length < 1) {
				return null;
			}

			// 找到数据源
			CellGroup sourceGroup = CellExpander.this.currentGroup();
			Object[] tmp = resolveSource(dsName, sourceGroup);
			String name = (String) tmp[0];
			DataModel dataModel = (DataModel) tmp[1];
			int fieldIndex = CellExpander.findColumnIndex(ps[0], dataModel, CellExpander.this.calculator);
			
			// 找到左边格
			BlockContainer leftNeighbor = CellExpander.this.getLeftNeighbor();
			
			int[] rows = null;
			if (CellExpander.this.calculator.getCurrentRowsTableData() != null 
					&& dataModel == CellExpander.this.calculator.getCurrentRowsTableData().getDataModel()){
				rows = CellExpander.this.calculator.getCurrentRowsTableData().getRows();
			} else if (leftNeighbor instanceof ExpandedCell) {
				// 找到左边格匹配的行
				rows = CellExpander.matchingRowsOfCell((ExpandedCell) leftNeighbor, dataModel);
			} else if (leftNeighbor == null) {
				if (dataModel != null) {
					try {
						rows = IntList.range(dataModel.getRowCount());
					} catch (TableDataException e) {
						FRContext.getLogger().error(e.getMessage(), e);
						rows = new int[0];
					}
				} else {
					rows = new int[0];
				}
			} else {
				// 找到左边格展开的行
				rows = CellExpander.matchingRowsOfNode((CellGroup)leftNeighbor, dataModel);
			}
			// Unlike evaluateFunction, there is no null check here, so this path needs a current
			// group.
			sourceGroup.formulaKey = name;
			sourceGroup.dataModel = dataModel;
			Map map = (Map)CellExpander.this.calculator.getAttribute(INDEX_MAP_KEY);
			map.put(sourceGroup, rows);

			// 取得数据
			Object[] values = new Object[rows.length];
			for (int i = 0, len = values.length; i < len; i++) {
				values[i] = DataUtils.getTableDataValue(dataModel, rows[i], fieldIndex);
			}
			return CellExpander.flatValues(values, rows, sourceGroup, CellExpander.this.cellFactory);
		}

		/**
		 * Needs a row formula and a column formula. The row is 1-based, so 3 reads row 2. If the
		 * row formula is missing, is not a Number or fails, rowIndex stays Integer.MIN_VALUE when
		 * it is passed to getTableDataValue.
		 */
		public Object resolveValue(String dsName, ConditionalOrExpression[] ps) {
			if(ps.length < 2) {
				return null;
			}
			
			// 根据name 找到数据集
			DataModel dataModel = CellExpander.this.dataModelByName(dsName);
			
			int rowIndex = Integer.MIN_VALUE;
			
			ConditionalOrExpression rowExpression = ps[0];
			ConditionalOrExpression columnExpression = ps[1];
			
			try {
				if (rowExpression != null) {
					Object tmp = CellExpander.this.calculator.evalWithCellUnwrapped(rowExpression);
					if (tmp instanceof Number) {
						rowIndex = ((Number)tmp).intValue() - 1;
					}
				}	
			} catch (UtilEvalError e) {
				String message = (new StringBuffer()).append("error happens at calculate formula\n").append(
						"formula expression is ").append(rowExpression).append("\n").append("error message is ").append(e.getMessage())
						.toString();
				FRContext.getLogger().error(message, e);
			}
			
						
			// 找出列
			Object v = DataUtils.getTableDataValue(dataModel, rowIndex, CellExpander.findColumnIndex(
					columnExpression, dataModel, CellExpander.this.calculator));
			
			return v;
		}
	}

	// 沿一个方向排布扩展出的单元格
	private abstract class DirectionExpander {
		private CellHelper cellHelper;
		private CellElementCaseHelper caseHelper;
		/**
		 * Decides each span's start and end on this axis, the sort order, and where a copy lands
		 * in row and column.
		 */
		private ScanOrder scanOrder;
		/**
		 * Reads and writes grid units along this axis, gives each grid unit's source index, and
		 * applies the recorded inserts.
		 */
		private AxisAccessor axisAccessor;
		/**
		 * Chooses whether a filler becomes the first or the second parent argument of createGroup
		 * for its child groups.
		 */
		private boolean parentAsFirst;

		DirectionExpander(CellHelper cellHelper, CellElementCaseHelper caseHelper, ScanOrder scanOrder,
				AxisAccessor axisAccessor, boolean parentAsFirst) {
			this.cellHelper = cellHelper;
			this.caseHelper = caseHelper;
			this.scanOrder = scanOrder;
			this.axisAccessor = axisAccessor;
			this.parentAsFirst = parentAsFirst;
		}

		protected abstract ExpandedCell cellOf(CellGroup group);

		protected abstract ResultCellElement cellAt(PageBlock block, int index, int oppositeIndex);

		/**
		 * Works like interval merging. After sorting, spans whose start is at most the running end
		 * form one group; for example [0,1],[1,3],[5,5] give {[0,1],[1,3]} and {[5,5]}. Each group
		 * is placed at the offset added by earlier groups. All inserts are applied before any cell
		 * is written, so the assigned rows and columns refer to the enlarged grid. Fillers are
		 * written last.
		 */
		private void layoutSpans(List spans, CellGrid grid) {
			if (spans.size() == 0) {
				return;
			}
			CellSpan[] sorted = (CellSpan[]) spans.toArray(new CellSpan[spans.size()]);
			Arrays.sort(sorted, scanOrder.comparator());
			int offset = 0;
			ArrayList inserts = new ArrayList();
			List fillers = new ArrayList();
			int index = 0;
			while (index < sorted.length) {
				List group = new ArrayList();
				CellSpan first = sorted[index];
				int end = scanOrder.end(first);
				// 收集相互重叠的区域
				for (CellSpan span = first; scanOrder.start(span) <= end; span = sorted[index]) {
					end = Math.max(end, scanOrder.end(span));
					group.add(span);
					index++;
					if (index >= sorted.length) {
						break;
					}
				}
				offset += layoutGroup(group, offset, inserts, fillers);
			}
			axisAccessor.insert(grid, inserts);
			for (int i = 0; i < sorted.length; i++) {
				CellSpan span = sorted[i];
				for (int j = 0; j < span.cells.length; j++) {
					grid.cells[span.cells[j].getRow()][span.cells[j].getColumn()] = span.cells[j];
				}
			}
			for (int i = 0; i < fillers.size(); i++) {
				ExpandedCell cell = (ExpandedCell) fillers.get(i);
				grid.cells[cell.getRow()][cell.getColumn()] = cell;
			}
		}

		/**
		 * Every span in the group is repeated maxCount times, one group width apart. For example,
		 * a group over 2..3 with maxCount 3 has width 2, adds 4 units, records {4,2,3,2}, and
		 * places copy k at shift 2k. A span with fewer cells gets NULL fillers in its first cell's
		 * group. The return value becomes part of the offset of later groups.
		 */
		private int layoutGroup(List spans, int offset, List inserts, List fillers) {
			int maxCount = 0;
			int start = Integer.MAX_VALUE;
			int end = Integer.MIN_VALUE;
			int size = spans.size();
			for (int i = 0; i < size; i++) {
				CellSpan span = (CellSpan) spans.get(i);
				maxCount = Math.max(maxCount, span.cells.length);
				start = Math.min(start, scanOrder.start(span));
				end = Math.max(end, scanOrder.end(span));
			}
			int width = end - start + 1;
			int added = 0;
			if (maxCount > 1) {
				added = (end - start + 1) * (maxCount - 1);
				// 记录需要插入的空间
				inserts.add(new int[]{end + 1, start, end, maxCount - 1});
			}
			for (int copy = 0; copy < maxCount; copy++) {
				int spanCount = spans.size();
				for (int i = 0; i < spanCount; i++) {
					CellSpan span = (CellSpan) spans.get(i);
					ExpandedCell cell = null;
					if (span.cells.length > copy) {
						cell = span.cells[copy];
					} else if (span.cells.length > 0) {
						// 数量不足时补空格子
						ExpandedCell first = span.cells[0];
						if (first != null) {
							CellGroup group = first.getBoxElement2();
							cell = CellExpander.this.cellFactory.createCell(Primitive.NULL, group);
							fillers.add(cell);
							group.addCell(cell);
							fillChildren(group, cell);
						}
					}
					int shift = width * copy;
					int row = scanOrder.rowOf(span, offset, shift);
					int column = scanOrder.columnOf(span, offset, shift);
					if (cell != null) {
						cell.setRow(row);
						cell.setColumn(column);
					}
				}
			}
			return added;
		}

		/**
		 * Rebuilds the subtree under a filler. For each child node of the filler's source cell it
		 * creates a group parented by the filler. If a box exists at the child's location, it adds
		 * a NULL cell, registers the group with the box and recurses; without a box, the group
		 * stays empty.
		 */
		private void fillChildren(CellGroup group, ExpandedCell cell) {
			CellElement source = group.getSourceCell();
			List children = CellExpander.this.expandGrid[source.getRow()][source.getColumn()].children;
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					ExpandNodeRef child = (ExpandNodeRef) children.get(i);
					CellGroup childGroup;
					if (parentAsFirst) {
						childGroup = CellExpander.this.cellFactory.createGroup((BlockContainer) cell, (BlockContainer) null);
					} else {
						childGroup = CellExpander.this.cellFactory.createGroup(null, cell);
					}
					BoxExpandBEB box = CellExpander.this.findBox(child.location.getColumn(), child.location.getRow(), true);
					if (box != null) {
						ExpandedCell blank = CellExpander.this.cellFactory.createCell(Primitive.NULL, childGroup);
						childGroup.addCell(blank);
						childGroup.box = box;
						childGroup.box.addGroup(childGroup);
						fillChildren(childGroup, blank);
					}
				}
			}
		}

		/**
		 * Maps a source index to a grid index. sources[i] is the source index of grid unit i. The
		 * search starts near the group's cell: forward from cell index plus the difference when
		 * the target is greater, backward when it is smaller. For example, a cell at grid 5 from
		 * source 3 with target 4 starts the search at 6. If nothing matches, index itself is
		 * returned.
		 */
		public int indexOf(CellGroup group, int index, CellGrid grid) {
			int result = index;
			ExpandedCell cell = cellOf(group);
			int[] sources = axisAccessor.sourceIndexes(grid);
			if (cell == null) {
				for (int i = index; i < sources.length; i++) {
					if (sources[i] == index) {
						return i;
					}
				}
				return result;
			}
			CellHelper helper = cellHelper;
			int source = sources[helper.getIndex(cell)];
			if (index == source) {
				result = helper.getIndex(cell);
			} else {
				if (index > source) {
					int i = helper.getIndex(cell) + (index - source);
					int length = sources.length;
					for (; i < length; i++) {
						if (sources[i] == index) {
							return i;
						}
					}
					return result;
				}
				if (index < source) {
					for (int i = helper.getIndex(cell) - (source - index); i >= 0; i--) {
						if (sources[i] == index) {
							return i;
						}
					}
					return result;
				}
			}
			return result;
		}

		// 按 WorkSheetAttr 的设置把区块分栏
		public PageBlock splitIntoColumns(PageBlock block, WorkSheetAttr attr, CellGrid grid) {
			int[] sources = axisAccessor.sourceIndexes(grid);
			IntList copyIndexes = new IntList();
			// The indexes to copy are 1-based and comma separated. Each value collects every grid
			// unit whose source is that value minus one.
			if (attr.getIndexsToCopy().length() > 0) {
				IntList indexes = IntList.toIntListDecimal(attr.getIndexsToCopy(), ',');
				for (int i = 0; i < indexes.size(); i++) {
					if (indexes.get(i) > 0) {
						int j = indexes.get(i) - 1;
						int length = sources.length;
						for (; j < length; j++) {
							if (sources[j] == indexes.get(i) - 1) {
								copyIndexes.add(j);
							}
						}
					}
				}
			}
			int perColumn = 0;
			int start;
			if (attr.getStartIndex() > -1) {
				start = axisAccessor.toGridIndex(grid, attr.getStartIndex(), true);
			} else {
				start = 0;
			}
			int end;
			if (attr.getEndIndex() > -1) {
				end = axisAccessor.toGridIndex(grid, attr.getEndIndex(), false);
			} else {
				end = caseHelper.getUnitSize(block) - 1;
			}
			if (attr.getMaxCount() > 0) {
				perColumn = attr.getMaxCount();
			} else if (attr.getCount() > 0) {
				// Rows per column come from the count. For example, start 0, end 9 and count 3
				// give 9/3+1 = 4, and columns below become 9/4+1 = 3.
				perColumn = (end - start) / attr.getCount() + 1;
			}
			if (perColumn > 0) {
				int columns = (end - start) / perColumn + 1;
				int oppoUnitSize = caseHelper.getOppoUnitSize(block);
				DefaultCellCase dcc = new DefaultCellCase();
				// The clone is needed because sizeList is changed in place while later steps still
				// read the original sizes, including those past end.
				DynamicUnitList originalSizes = null;
				try {
					originalSizes = (DynamicUnitList) caseHelper.getSizeList(block).clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				DynamicUnitList sizeList = caseHelper.getSizeList(block);
				// Each later column band k, starting at k*oppoUnitSize, takes the sizes of the
				// first band.
				for (int k = 1; k < columns; k++) {
					for (int m = 0; m < oppoUnitSize; m++) {
						sizeList.set(m + k * oppoUnitSize, originalSizes.get(m));
					}
				}
				CellHelper helper = cellHelper;
				Iterator iterator = block.cellIterator();
				while (iterator.hasNext()) {
					ResultCellElement element = (ResultCellElement) iterator.next();
					int index = helper.getIndex(element);
					int oppositeIndex = helper.getOppositeIndex(element);
					int span = helper.getSpan(element);
					int oppositeSpan = helper.getOppositeSpan(element);
					if (index < start) {
						if (copyIndexes.contain(index)) {
							for (int k = 0; k < columns; k++) {
								dcc.add((ResultCellElement) cellHelper.derive(element, index + k * oppoUnitSize, oppositeIndex),
										true);
							}
						} else {
							dcc.add(element, true);
						}
					}
					if (index >= start && index <= end) {
						// first and last are the columns holding the cell's first and last unit.
						// For example, start 0, perColumn 4, index 3 and span 2 give 0 and 1, so
						// the cell is split.
						int first = (index - start) / perColumn;
						int last = (index + span - 1 - start) / perColumn;
						if (first >= last) {
							dcc.add((ResultCellElement) cellHelper.derive(element, index + first * oppoUnitSize,
									start + (oppositeIndex - start) % perColumn), true);
						} else {
							// 跨栏的格子拆成多段
							int current = index;
							for (int k = first; k <= last; k++) {
								// Each piece runs to its column's boundary start+(k+1)*perColumn,
								// then current moves to the next column's first unit.
								if (current + span > start + (k + 1) * perColumn) {
									dcc.add((ResultCellElement) cellHelper.derive(element, index + k * oppoUnitSize,
											start + (current - start) % perColumn, span, perColumn - (current - start) % perColumn), true);
									current = start + (k + 1) * perColumn;
								} else {
									dcc.add((ResultCellElement) cellHelper.derive(element, index + k * oppoUnitSize,
											start + (current - start) % perColumn, span, oppositeIndex + oppositeSpan - current), true);
								}
							}
						}
					}
					if (index > end) {
						// Units after the range move up to follow the first band. For example, end
						// 9, start 0, perColumn 4 moves index 10 to 4.
						sizeList.set(index - end + start - 1 + perColumn, originalSizes.get(index));
						if (copyIndexes.contain(index)) {
							for (int k = 0; k < columns; k++) {
								dcc.add((ResultCellElement) cellHelper.derive(element, index + k * oppoUnitSize,
										oppositeIndex - end - 1 + start + perColumn), true);
							}
							continue;
						}
						dcc.add((ResultCellElement) cellHelper.derive(element, index, oppositeIndex - end - 1 + start + perColumn), true);
					}
				}
				// Fills the rest of the last column with copies of the cell at end, with the value
				// cleared. For example, 10 units at 4 per column leave 2, so positions 2 and 3 are
				// filled. If cloning fails, a new DefaultPageCellElement is used instead.
				if ((end - start + 1) % perColumn != 0 && attr.isShowBlank()) {
					// 最后一栏不满时补空白格
					for (int k = 0; k < oppoUnitSize; k++) {
						ResultCellElement element;
						try {
							CellElement source = cellAt(block, end, k);
							if (source == null) {
								continue;
							}
							element = (ResultCellElement) source.clone();
							element.setValue(null);
						} catch (CloneNotSupportedException e) {
							element = new DefaultPageCellElement();
							FRContext.getLogger().error(e.getMessage(), e);
						}
						for (int m = (end - start + 1) % perColumn; m < perColumn; m++) {
							dcc.add((ResultCellElement) cellHelper.derive(element, k + (columns - 1) * oppoUnitSize, m + start), true);
						}
					}
				}
				// The block's cells are replaced. When perColumn is 0, the block is returned
				// unchanged.
				block.setCellCase(dcc);
			}
			return block;
		}

		/**
		 * Walks the axis from the unit after the cell and counts units that already hold the cell.
		 * An empty unit whose source index is in [from,to] is taken and counted. The walk stops at
		 * a unit holding another cell or out of range. For example, a cell at 2 with unit 3 empty
		 * and in range and unit 4 taken gives 2.
		 */
		public int extendSpan(ExpandedCell cell, CellGrid grid, int from, int to) {
			CellHelper helper = cellHelper;
			int count = 1;
			int[] sources = axisAccessor.sourceIndexes(grid);
			int oppositeIndex = helper.getOppositeIndex(cell);
			ExpandedCell[][] cells = grid.cells;
			for (int i = helper.getIndex(cell) + 1; i < sources.length; i++) {
				if (axisAccessor.get(cells, i, oppositeIndex) == cell) {
					count++;
				} else {
					if (axisAccessor.get(cells, i, oppositeIndex) != null || sources[i] > to || sources[i] < from) {
						return count;
					}
					axisAccessor.set(cells, i, oppositeIndex, cell);
					count++;
				}
			}
			return count;
		}
	}
}
