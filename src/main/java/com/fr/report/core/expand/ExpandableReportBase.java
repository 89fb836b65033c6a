/*
 * Shared base for page-by-page report calculation. The constructor makes one ExpandConfig serve as
 * the calculator, with the workbook, report and a parameter name space set on it. prepareTemplate
 * then builds a tree from each cell's left parent, records row areas, picks the driving data
 * column and opens its data, and reads the repeat ranges. traverseRows and layoutSubRows split
 * nodes into bands of overlapping rows, and releaseResources drops the tree, unregisters from
 * GeneratorRegistry and releases the data.
 */
package com.fr.report.core.expand;

import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.core.FT;
import com.fr.data.DataModel;
import com.fr.data.TableData;
import com.fr.data.TableDataException;
import com.fr.data.impl.DBTableData;
import com.fr.data.impl.LayerDBDataModel;
import com.fr.report.CellElement;
import com.fr.report.Report;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateElementCase;
import com.fr.report.TemplateReport;
import com.fr.report.TemplateWorkBook;
import com.fr.report.cellElement.CellExpandAttr;
import com.fr.report.cellElement.TableDataColumn;
import com.fr.report.cellElement.core.DSColumn;
import com.fr.report.cellElement.core.FunctionGrouper;
import com.fr.report.script.Calculator;
import com.fr.report.script.ParameterMapNameSpace;
import com.fr.report.script.Primitive;
import com.fr.report.script.core.FArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一页页计算报表的共同部分. prepareTemplate 把模板表的单元格连成树 (CellNode): 一格的子格是
 * 以它为左父格的格子, 随它每组数据重复一次; 没有左父格的是根. 带动扩展的数据列 (行列顺序上第一个
 * 往下扩展的数据列) 记在 dataSource 与 expandConfig 里, 它的数据集查出的结果为 dataModel.
 * 模板要每页重复的行 (见 TemplateElementCase.getRepeatHeaderRows) 为 headerRange 与 expandRange,
 * 每页末尾重复的行为 footerRange, 都是 [from, to).
 * calculator 与 expandConfig 是同一个计算器, 压着参数的名字空间, 当前表为模板表.
 */
public abstract class ExpandableReportBase {

	protected TemplateReport templateReport;
	protected Map parameterMap;
	protected ExpandConfig expandConfig;
	protected Calculator calculator;

	protected DSColumn dataSource;
	protected TableData tableData;
	protected DataModel dataModel;

	protected FT expandRange;
	protected FT headerRange;
	protected FT footerRange;

	/**
	 * 树的根, 按行再按列排.
	 */
	private List rootNodes = new ArrayList();

	protected ExpandableReportBase(TemplateReport templateReport, Map parameterMap) {
		this.templateReport = templateReport;
		// A null parameter map becomes an empty HashMap before the name space is built from it.
		this.parameterMap = parameterMap == null ? new HashMap() : parameterMap;
		this.expandConfig = new ExpandConfig();
		// Both fields point at the same object, so setDataColumn on expandConfig is seen through
		// calculator as well.
		this.calculator = expandConfig;
		calculator.setCurrentTableDataSource(templateReport.getTemplateWorkBook());
		calculator.setCurrentReport(templateReport);
		calculator.pushNameSpace(ParameterMapNameSpace.create(this.parameterMap));
	}

	/**
	 * 模板的单元格连成树, 找出带动扩展的数据列并查出它的数据. 要先算好各格的默认父格
	 * (SheetUtils.calculateDefaultParent).
	 */
	protected void prepareTemplate() {
		TemplateElementCase block = templateReport.getDefaultTemplateBlock();
		// The first pass maps every cell by position, so the second pass finds a parent whatever
		// the iteration order.
		Map nodes = new HashMap();
		List all = new ArrayList();
		for (java.util.Iterator it = block.cellIterator(); it.hasNext();) {
			CellNode node = new CellNode((TemplateCellElement) it.next());
			nodes.put(node.key, node);
			all.add(node);
		}
		rootNodes = new ArrayList();
		for (int i = 0; i < all.size(); i++) {
			CellNode node = (CellNode) all.get(i);
			CellExpandAttr attr = node.cell.getCellExpandAttr();
			// A left-parent position with no cell in this block yields null, and the cell becomes
			// a root.
			CellNode parent = attr == null || attr.getLeftParentColumnRow() == null ? null
					: (CellNode) nodes.get(attr.getLeftParentColumnRow());
			// This prevents cycles. If A names B as its parent and B names A, then A, seen first,
			// goes under B; B then finds A is already its child and becomes a root.
			if (parent != null && !parent.isDescendantOf(node)) {
				parent.addChild(node);
			} else {
				rootNodes.add(node);
			}
			// The first data-column cell in iteration order whose direction is 0 is taken; later
			// ones are ignored.
			if (dataSource == null && node.cell.getValue() instanceof DSColumn && attr != null && attr.getDirection() == 0) {
				dataSource = (DSColumn) node.cell.getValue();
			}
		}
		// computeArea recurses into children, so calling it on the roots fills the area of every
		// node in the tree.
		for (int i = 0; i < rootNodes.size(); i++) {
			((CellNode) rootNodes.get(i)).computeArea();
		}
		expandConfig.setDataColumn(dataSource);
		headerRange = block.getRepeatHeaderRows();
		// expandRange and headerRange refer to the same FT object.
		expandRange = headerRange;
		footerRange = block.getRepeatFooterRows();
		if (dataSource != null) {
			// With no driving data column nothing is queried and dataModel keeps its value.
			openDataModel(dataSource.getDSName());
		}
	}

	/**
	 * 查出名为 dsName 的数据集; 找不到或查错时 (记到日志) 没有数据.
	 */
	protected void openDataModel(String dsName) {
		tableData = findTableData(templateReport.getTemplateWorkBook(), dsName);
		if (tableData == null) {
			FRContext.getLogger().error("table data " + dsName + " not found");
			return;
		}
		try {
			// If creation throws, dataModel keeps its earlier value, which is null on the first
			// call.
			dataModel = tableData.createDataModel(calculator);
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
	}

	protected TableData findTableData(TemplateWorkBook workBook, String name) {
		return workBook == null || name == null ? null : workBook.getTableData(name);
	}

	/**
	 * tableData 的查询 sql 的结果, 一层层读出. 子类可换成别的读法.
	 */
	public DataModel createDataModel(DBTableData tableData, String sql) {
		if (tableData == null) {
			return null;
		}
		return new LayerDBDataModel(tableData.getDatabase(), sql);
	}

	/**
	 * 树的根, 按行再按列.
	 */
	protected void collectRootNodes(List list) {
		list.addAll(rootNodes);
	}

	/**
	 * 要逐个放到页上的格子, 即树的根 (子格随根放).
	 */
	protected void collectCells(List list) {
		collectRootNodes(list);
	}

	/**
	 * 把 nodes 按所占的行 (连同子孙) 分成一段段: 行有重叠的在同一段. 每段交给 handler.handle
	 * (段里最上的格子, 段里的格子, 段的最后一行); handle 返回 true 时停下.
	 * 例: 占行 0-0, 1-2, 2-3, 5-5 的四格分成 0-0, 1-3, 5-5 三段.
	 */
	protected void traverseRows(CellNode[] nodes, SubRowHandler handler) {
		traverse(nodes, handler, false);
	}

	/**
	 * 同 traverseRows, 交给的是 handler.onSubGroup.
	 */
	protected void layoutSubRows(CellNode[] nodes, SubRowHandler handler) {
		traverse(nodes, handler, true);
	}

	private static void traverse(CellNode[] nodes, SubRowHandler handler, boolean subGroup) {
		List sorted = new ArrayList(Arrays.asList(nodes));
		// The copy is sorted by the area's start row, then by column, so the caller's array keeps
		// its order.
		Collections.sort(sorted, new Comparator() {
			public int compare(Object o1, Object o2) {
				CellNode n1 = (CellNode) o1;
				CellNode n2 = (CellNode) o2;
				if (n1.area.startRow != n2.area.startRow) {
					return n1.area.startRow - n2.area.startRow;
				}
				return n1.cell.getColumn() - n2.cell.getColumn();
			}
		});
		int i = 0;
		while (i < sorted.size()) {
			CellNode first = (CellNode) sorted.get(i++);
			List band = new ArrayList();
			band.add(first);
			int lastRow = first.area.endRow;
			// A band grows while the next node starts at or before the highest end row seen so far
			// in the band.
			while (i < sorted.size() && ((CellNode) sorted.get(i)).area.startRow <= lastRow) {
				CellNode node = (CellNode) sorted.get(i++);
				band.add(node);
				lastRow = Math.max(lastRow, node.area.endRow);
			}
			// Returning true ends the walk, so later bands are never handed over.
			boolean stop = subGroup ? handler.onSubGroup(first, band, lastRow) : handler.handle(first, band, lastRow);
			if (stop) {
				return;
			}
		}
	}

	/**
	 * 放到结果表上以后整理格子的值: NULL 换成空, 单元格换成它的值, 只有一个元素的数组换成这个元素.
	 */
	protected void processResultCell(CellElement cell, Report report) {
		if (cell == null) {
			return;
		}
		Object value = cell.getValue();
		Object result = value;
		if (result instanceof CellElement) {
			// The cell is unwrapped before the array check, so a cell holding a one-element array
			// is reduced in the same call.
			result = Calculator.unwrap(result);
		}
		if (result instanceof FArray && ((FArray) result).length() == 1) {
			result = ((FArray) result).elementAt(0);
		}
		if (result == Primitive.NULL) {
			result = null;
		}
		// The identity check means setValue runs only when one of the replacements above happened.
		if (result != value) {
			cell.setValue(result);
		}
	}

	/**
	 * 不要模板树了; 这个线程也不再由这里决定怎样查数据.
	 */
	protected void clearExpandState() {
		rootNodes = new ArrayList();
		GeneratorRegistry.unregister(this);
	}

	/**
	 * 放掉模板树与查出的数据; 放数据出错时只记到日志.
	 */
	protected void releaseResources() {
		clearExpandState();
		try {
			if (dataModel != null) {
				// Any exception from release is logged and swallowed, after the tree and
				// registration were already cleared.
				dataModel.release();
			}
		} catch (Exception e) {
			FRContext.getLogger().error(e.getMessage(), e);
		}
	}

	/**
	 * 一段格子分好后交给的处理. 实现 handle 或 onSubGroup 之一: 没有实现的那个转给另一个.
	 * 返回 true 时不再往下分.
	 */
	public interface SubRowHandler {

		/**
		 * Each default calls the other, so an implementation overriding neither method recurses
		 * until a StackOverflowError.
		 */
		default boolean handle(CellNode cell, List cells, int lastRow) {
			return onSubGroup(cell, cells, lastRow);
		}

		default boolean onSubGroup(CellNode cell, List cells, int lastRow) {
			return handle(cell, cells, lastRow);
		}
	}

	/**
	 * 一格连同子孙所占的行, startRow 到 endRow (含).
	 */
	public static class Area {
		public int startRow;
		public int endRow;
	}

	/**
	 * 模板树的一个结点: 模板单元格 (cell 与 element 是同一格), 它的位置 key, 子格与所占的行.
	 * mergeable 的格子 (值相同的行为一组的往下扩展的数据列) 在相邻的行值相同时可以合并成一格.
	 */
	public static class CellNode {
		public final TemplateCellElement cell;
		public final TemplateCellElement element;
		public final ColumnRow key;
		/**
		 * 子格, 没有时为 null.
		 */
		public List children;
		/**
		 * The area stays at 0-0 until computeArea runs in prepareTemplate.
		 */
		public final Area area = new Area();
		public final boolean mergeable;

		CellNode(TemplateCellElement cell) {
			this.cell = cell;
			this.element = cell;
			this.key = ColumnRow.valueOf(cell.getColumn(), cell.getRow());
			CellExpandAttr attr = cell.getCellExpandAttr();
			// Mergeable needs all four at once: a data-column value, direction 0, a
			// FunctionGrouper grouper, and the GROUP divide mode.
			this.mergeable = cell.getValue() instanceof DSColumn && attr != null && attr.getDirection() == 0
					&& ((DSColumn) cell.getValue()).getGrouper() instanceof FunctionGrouper
					&& ((FunctionGrouper) ((DSColumn) cell.getValue()).getGrouper()).getDivideMode() == FunctionGrouper.GROUP;
		}

		private void addChild(CellNode child) {
			if (children == null) {
				children = new ArrayList();
			}
			children.add(child);
		}

		/**
		 * Depth-first search through node's subtree by identity; true means this node already lies
		 * below node.
		 */
		private boolean isDescendantOf(CellNode node) {
			if (node.children == null) {
				return false;
			}
			for (int i = 0; i < node.children.size(); i++) {
				CellNode child = (CellNode) node.children.get(i);
				if (child == this || isDescendantOf(child)) {
					return true;
				}
			}
			return false;
		}

		private void computeArea() {
			area.startRow = cell.getRow();
			// The end row includes the row span, so row 4 with span 3 covers rows 4 to 6; children
			// can only widen the range.
			area.endRow = cell.getRow() + cell.getRowSpan() - 1;
			for (int i = 0; children != null && i < children.size(); i++) {
				CellNode child = (CellNode) children.get(i);
				child.computeArea();
				area.startRow = Math.min(area.startRow, child.area.startRow);
				area.endRow = Math.max(area.endRow, child.area.endRow);
			}
		}

		/**
		 * 这一格绑定的列在 model 里是第几列 (从0起): 不是数据列时为 -2, 找不到这一列时为 -1.
		 */
		public int resolveCount(DataModel model) {
			if (!(cell.getValue() instanceof DSColumn)) {
				return -2;
			}
			TableDataColumn column = ((DSColumn) cell.getValue()).getColumn();
			try {
				// The column index is looked up with null as the second argument; a lookup error
				// is logged and gives -1.
				return column.getColumnIndex(model, null);
			} catch (TableDataException e) {
				FRContext.getLogger().error(e.getMessage(), e);
				return -1;
			}
		}

		/**
		 * 取这一格的值时读 model 的哪一列, 同 resolveCount.
		 */
		public int evaluateRow(DataModel model) {
			return resolveCount(model);
		}

		public String toString() {
			return key.toString();
		}
	}
}
