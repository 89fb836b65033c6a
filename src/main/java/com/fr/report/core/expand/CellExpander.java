/*
 * Expands the cells of a report template into groups of result cells, each group tied to a left
 * parent and an up parent cell. getColumnRow must run first: it fills expandGrid with an
 * ExpandNode for each template cell, linking the node to its parents and children, stops on parent
 * cycles, and collects the SIL and BIL names found in formulas. buildLeadCell and calculateCell
 * both read expandGrid. buildLeadCell turns nodes into BoxExpandBEB entries in boxArray, fitting
 * each new CellGroup into its parents' childGroups slots. calculateCell computes a cell only after
 * its parents, and cycleStack and calculated guard that recursion. expandColumn, createCells and
 * expandSubReport produce the expanded cells, and applySortFormula reorders them. Data models
 * loaded with parameters are cached per data set name and parameter map.
 */
package com.fr.report.core.expand;
import com.fr.base.ArrayUtils;
import com.fr.base.ColumnRow;
import com.fr.base.FRContext;
import com.fr.base.StringUtils;
import com.fr.base.core.ComparatorUtils;
import com.fr.base.core.list.IntList;
import com.fr.data.DataModel;
import com.fr.data.TableDataException;
import com.fr.report.CellElement;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateElementCase;
import com.fr.report.cellElement.CellExpandAttr;
import com.fr.report.cellElement.Formula;
import com.fr.report.cellElement.core.DSColumn;
import com.fr.report.cellElement.core.FunctionGrouper;
import com.fr.report.cellElement.core.Group;
import com.fr.report.cellElement.core.RecordGrouper;
import com.fr.report.cellElement.core.ResultSubReport;
import com.fr.report.cellElement.core.SubReport;
import com.fr.report.core.DeathCycleException;
import com.fr.report.core.KV;
import com.fr.report.core.PageCalObj;
import com.fr.report.core.PageCalRelationRuntimeException;
import com.fr.report.painter.BiasTextPainter;
import com.fr.report.parameter.Parameter;
import com.fr.report.script.Calculator;
import com.fr.report.script.CurrentValueNameSpace;
import com.fr.report.script.Primitive;
import com.fr.report.script.core.FArray;
import com.fr.report.script.core.parser.UtilEvalError;
import com.fr.third.antlr.ANTLRException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 单元格扩展处理
 *
 */
public final class CellExpander extends AbstractCellExpander {
	/**
	 * Key of a calculator attribute whose value applySortFormula casts to a LinkedList. It pushes
	 * the cell being evaluated onto it and pops it afterwards.
	 */
	private final static Object ATTRIBUTE_KEY;
	private final static Object CELL_KEY;
	/**
	 * Key of a calculator attribute holding a Map from CellGroup to an int[] of indexes, which
	 * createCells and expandSubReport read for a group's indexed cell.
	 */
	private final static Object INDEX_MAP_KEY;

	/** 模板 */
	private TemplateElementCase templateCase;
	/** 展开节点二维数组 */
	private ExpandNode[][] expandGrid;
	/** 节点扩展二维数组 */
	private BoxExpandBEB[][] boxArray;
	/** 标记单元格计算标识 */
	private boolean[][] calculated;
	/** 死循环检测用栈 */
	private List cycleStack = new ArrayList();
	/** 缓存教本 重复参数走缓存 只查询一次 */
	private Map columnRowMap = new HashMap();
	/** 单元格扩展管理器 */
	private CellFactory cellFactory;

	/**
	 * A result cell produced by expansion, which also sits in the block tree and knows its owning
	 * CellGroup through getBoxElement2.
	 */
	private interface ExpandedCell extends CellElement, BlockContainer {
		void setContext(CellGroup group);

		boolean isMerged();
		
		boolean isExpanded();
		
		int getOrder();

		void setExpandIndex(int index);

		CellGroup getBoxElement2();

		Object getCachedValue();
	}

	/**
	 * An expanded cell that carries an index array. expandColumn fills it with a group's row
	 * numbers from the data model, and findLeadModel only looks for a data model through cells of
	 * this kind.
	 */
	private interface IndexedCell extends ExpandedCell {
		int[] getIndexes();

		void setIndexes(int[] newIndexes);		
	}

	/**
	 * 扩展块需要实现此接口
	 */
	public interface BlockContainer {
		BlockContainer getColumnParent();

		BlockContainer getRowParent();

		ColumnRow getFixCell2();

		ExpandedCell[] getChildCells();

	}

	/**
	 * Orders SortEntry objects by their computed key using ComparatorUtils. A direction of 1 keeps
	 * the natural order, and any other value negates it for descending order.
	 */
	private static final class DirectionComparator implements Comparator {
		private int direction = 1;

		public DirectionComparator(int direction) {
			this.direction = direction;
		}

		public int compare(Object o1, Object o2) {
			SortEntry entry1 = (SortEntry) o1;
			SortEntry entry2 = (SortEntry) o2;

			int result = ComparatorUtils.compare(entry1.key, entry2.key);
			// 1 为升序, 其他为降序
			if (direction == 1) {
				return result;
			} else {
				return 0 - result;
			}
		}
	}

	/**
	 * Pairs a cell with its evaluated sort key, so that sorting the entries also sets the new
	 * order of the cells.
	 */
	private static final class SortEntry {
		private ExpandedCell cell;
		private Object key;

		public SortEntry(ExpandedCell cell, Object k) {
			this.cell = cell;
			this.key = k;
		}
	}

	/**
	 * Reads the leads of a delegate box for both directions. If either lead is BEB_ERROR, the box
	 * is marked as an error and false is returned, so errors spread to dependents. A lead that
	 * differs from the delegate is recorded in parentBeb and counted. A self-lead only counts when
	 * the delegate's node has a parent in that direction.
	 */
	private boolean checkLeadPair(BoxExpandBEB box, BoxExpandBEB parent,
			BoxExpandBEB deligate, int[] leadCounts, AnalysisBox[] parentBeb) {
		if (deligate.leftLeadBEB == AnalysisBox.BEB_ERROR) {
			markError(box);
			return false;
		}

		if (deligate.leftLeadBEB != deligate) {
			parentBeb[0] = deligate.leftLeadBEB;
			leadCounts[0]++;
		} else if (hasParentLead(deligate, true)) {
			leadCounts[0]++;
		}
		if (deligate.upLeadBEB == AnalysisBox.BEB_ERROR) {
			markError(box);
			return false;
		}
		if (deligate.upLeadBEB != deligate) {
			parentBeb[1] = deligate.upLeadBEB;
			leadCounts[1]++;
		} else if (hasParentLead(deligate, false)) {
			leadCounts[1]++;
		}
		return true;
	}

	// 解析leadBEB
	private void resolveLeads(BoxExpandBEB beb, BoxExpandBEB left, BoxExpandBEB up, BoxExpandBEB leftDelegate,
			BoxExpandBEB upDelegate) {
		// Slot 0 holds the left-lead candidate and slot 1 the up-lead candidate taken from the
		// left delegate.
		AnalysisBox[] parentBeb = new AnalysisBox[2];

		// Counts for each direction how many sources claim a lead. More than one in either
		// direction turns beb into an error.
		int[] leadCounts = new int[2];
		// 在左边有父: 最左, 1不占.
		if (leftDelegate != null) {
			if (!checkLeadPair(beb, left, leftDelegate, leadCounts, parentBeb))
				return;

			// If the left delegate passed on neither lead, it becomes the left lead itself. It is
			// only counted here if its node has no left parent, because checkLeadPair has already
			// counted that case.
			if (parentBeb[0] == null && parentBeb[1] == null) {
				// 两边都没父
				parentBeb[0] = leftDelegate;
				if (!hasParentLead(leftDelegate, true))
					leadCounts[0]++;
			}
		} else if (left != null) {
			// 3不占.
			leadCounts[0]++;
		}
		// Lead candidates from the up delegate, kept apart so that the left delegate's candidates
		// win below.
		AnalysisBox[] parentBeb2 = new AnalysisBox[2];
		// 在上边有父: (最上, 1不占)
		if (upDelegate != null) {
			if (!checkLeadPair(beb, up, upDelegate, leadCounts, parentBeb2)) {
				return;
			}
			if (parentBeb2[0] == null && parentBeb2[1] == null) {
				// 都没父
				parentBeb2[1] = upDelegate;
				if (!hasParentLead(upDelegate, false))
					leadCounts[1]++;
			}
		} else if (up != null) {
			// 2 不占
			leadCounts[1]++;
		}
		// Example: the left delegate passes left lead L and the up delegate passes left lead U, so
		// leadCounts[0] is 2 and beb is marked an error. With at most one claim in each direction,
		// candidates from the left delegate are preferred, then those from the up delegate, and
		// otherwise beb leads itself.
		if (leadCounts[0] <= 1 && leadCounts[1] <= 1) {
			if (parentBeb[1] != null) {
				// 2.最上
				beb.upLeadBEB = parentBeb[1];
			} else if (parentBeb2[1] != null) {
				beb.upLeadBEB = parentBeb2[1];
			} else {
				// 1,最大
				beb.upLeadBEB = beb;
			}
			// leftleadBEB
			if (parentBeb[0] != null) {
				// 2.最左
				beb.leftLeadBEB = parentBeb[0];
			} else if (parentBeb2[0] != null) {
				beb.leftLeadBEB = parentBeb2[0];
			} else {
				beb.leftLeadBEB = beb;
			}
		} else {
			markError(beb);
		}
	}

	/**
	 * 在box上标记错误, leftLeadBEB 和 upLeadBEB 标记为错误.
	 */
	private void markError(BoxExpandBEB box) {
		// Both leads are set to the error marker so that checkLeadPair rejects every box that
		// later uses this one as a delegate.
		box.upLeadBEB = AnalysisBox.BEB_ERROR;
		box.leftLeadBEB = AnalysisBox.BEB_ERROR;
	}

	private boolean hasParentLead(BoxExpandBEB beb, boolean isLeft) {
		// Looks up the template node at the box's position. A parent link in the requested
		// direction means a lead comes from above that box.
		ExpandNode expandNode = expandGrid[beb.getRowIndex()][beb.getColumnIndex()];
		if (!isLeft && expandNode.upParent != null)
			return true;
		if (isLeft && expandNode.leftParent != null)
			return true;

		return false;
	}

	// 看两个BEB是不是同一组.
	private boolean isSameGroup(BoxExpandBEB beb1, BoxExpandBEB beb2) {
		// True only when beb2 holds a DSColumn whose grouper is a non-custom FunctionGrouper with
		// divide mode 1, and both boxes' first CellGroups hold the same DataModel instance
		// (compared with ==). beb1 only provides its data model.
		CellElement cellElement = beb2.element;
		if (cellElement.getValue() instanceof DSColumn) {
			RecordGrouper grouper = ((DSColumn) cellElement.getValue()).getGrouper();

			if (grouper instanceof FunctionGrouper && !((FunctionGrouper) grouper).isCustom()
					&& ((FunctionGrouper) grouper).getDivideMode() == 1
					&& beb1.getBoxArray()[0].dataModel == beb2.getBoxArray()[0].dataModel)
				return true;
		}
		return false;
	}

	// 建立展开节点表, 并收集公式中的SIL与BIL
	private List[] getColumnRow() {
		// Sized from the template and indexed as [row][column], like boxArray and calculated.
		expandGrid = new ExpandNode[templateCase.getRowCount()][templateCase.getColumnCount()];
		// 死循环检测用的路径
		ArrayList path = new ArrayList();

		Iterator iterator = templateCase.cellIterator();

		ArrayList sil = new ArrayList();
		ArrayList bil = new ArrayList();
		while (iterator.hasNext()) {
			TemplateCellElement element = (TemplateCellElement) iterator.next();

			if (element != null) {
				Object value = element.getValue();
				if (value instanceof Formula) {
					try {
						// The formula content is parsed separately for the SIL and BIL scans. A
						// parse failure is logged and the scan goes on with the next cell.
						calculator.parse(((Formula) value).getContent()).trav4HuntSIL(sil);
					} catch (ANTLRException ept) {
						FRContext.getLogger().error(ept.getMessage(), ept);
					}
					try {
						calculator.parse(((Formula) value).getContent()).trav4HuntBIL(bil);
					} catch (ANTLRException ept2) {
						FRContext.getLogger().error(ept2.getMessage(), ept2);
					}
				}
			}
			// Every cell yielded by the iterator gets a node here; buildExpandNode returns null
			// right away for a null element.
			buildExpandNode(element, path);
		}
		return new List[] { sil, bil };
	}

	// 获取此element的左格和上格的父element
	private ExpandNode buildExpandNode(TemplateCellElement element, List path) {
		// Returns the cached node when one exists. Otherwise it builds the left parent, then the
		// up parent, recursively, with path holding the cells still in progress. Meeting a cell
		// already on path throws DeathCycleException, and the message lists the path with the
		// repeated cell at its end.
		if (element == null) {
			return null;
		}

		if (expandGrid[element.getRow()][element.getColumn()] != null) {
			// 如果已经创建了, 就返回.
			return expandGrid[element.getRow()][element.getColumn()];
		}

		// 死循环检测
		if (path.contains(element)) {
			path.add(element);
			throw new DeathCycleException("Death cycle exists when calculate parent: " + path);
		} else {
			path.add(element);
		}

		CellExpandAttr attr = element.getCellExpandAttr();

		ExpandNode parentLeft = null;
		ExpandNode parentUp = null;
		ColumnRow cr;
		if ((cr = attr.getLeftParentColumnRow()) != null) {
			parentLeft = buildExpandNode(templateCase.getTemplateCellElement(cr.column, cr.row), path);
		}
		if ((cr = attr.getUpParentColumnRow()) != null) {
			parentUp = buildExpandNode(templateCase.getTemplateCellElement(cr.column, cr.row), path);
		}
		ExpandNode node = new ExpandNode(element, parentLeft, parentUp);
		// The node is added to the left parent's children before the up parent's. When the same
		// cell is both parents, the node appears twice: the first entry belongs to the left link
		// and the last to the up link, matching indexOf and lastIndexOf in buildLeadCell.
		expandGrid[element.getRow()][element.getColumn()] = node;
		path.remove(element);
		if (parentLeft != null) {
			if (parentLeft.children == null) {
				parentLeft.children = new ArrayList();
			}
			parentLeft.children.add(node);
		}
		if (parentUp != null) {
			if (parentUp.children == null) {
				parentUp.children = new ArrayList();
			}
			parentUp.children.add(node);
		}
		return node;
	}

	// 生成扩展块.
	private BoxExpandBEB buildLeadCell(ExpandNode node) {
		if (node == null) {
			return null;
		}
		TemplateCellElement element = node.element;
		BoxExpandBEB beb = boxArray[element.getRow()][element.getColumn()];
		if (beb != null)
			return beb;

		CellGroup self;
		CellGroup left = null;
		CellGroup up = null;
		int indexInLeft = -1, indexInUp = -1;
		if (node.leftParent != null) {
			// 1.1 有左父, 从左父delegate
			ExpandNode leftNode = node.leftParent;
			left = buildLeadCell(leftNode).getBoxArray()[0];
			indexInLeft = leftNode.children.indexOf(node);
		}
		if (node.upParent != null) { // 1.2 有上父, 从上父Delegate
			ExpandNode upNode = node.upParent;
			up = buildLeadCell(upNode).getBoxArray()[0];
			indexInUp = upNode.children.lastIndexOf(node);
		}
		self = cellFactory.newGroup(left, up);

		beb = new BoxExpandBEB(new CellGroup[] { self }, element);

		boxArray[element.getRow()][element.getColumn()] = beb;

		if (node.children != null) {
			self.childGroups = new CellGroup[node.children.size()];
		}
		if (left != null) {
			left.childGroups[indexInLeft] = self;
		}
		if (up != null) {
			up.childGroups[indexInUp] = self;
		}

		return beb;
	}

	/**
	 * 计算一个单元格，但是如果对单元格设置了依赖关系，则将其依赖的单元格也算出来
	 */
	private void calculateCell(TemplateCellElement element) {
		// Returns at once if the cell is already calculated. Otherwise its parameters are
		// collected and applied, both parents are calculated first, and then every CellGroup of
		// the cell's box is calculated and bound. cycleStack holds the ColumnRows in progress, and
		// a repeat throws DeathCycleException with the stack in its message.
		if (element == null) {
			return;
		}
		ColumnRow cr = null;
		// 死循环检测
		if (calculated[element.getRow()][element.getColumn()]) {
			return;
		}
		if (cycleStack.contains(cr = ColumnRow.valueOf(element.getColumn(), element.getRow()))) {
			cycleStack.add(cr);
			throw new DeathCycleException("Death cycle exists: " + cycleStack);
		} else {
			cycleStack.add(cr);
		}
		List par = new ArrayList();
		collectParameters(element, par);
		applyParameterValues(par);
		par.clear();
		ExpandNode node = expandGrid[element.getRow()][element.getColumn()];

		if (node.leftParent != null) {
			calculateCell(node.leftParent.element);
		}
		if (node.upParent != null) {
			calculateCell(node.upParent.element);
		}

		CellGroup[] cellGroupArray = groupAtRow(cr, false).getBoxArray();
		for (int i = 0; i < cellGroupArray.length; i++) {
			cellGroupArray[i].calculate(calculator);
		}
		bindCells(cellGroupArray);
		cycleStack.remove(cr);
		// Marked only after a successful pass, so a cell reached again later is skipped instead of
		// being recalculated.
		calculated[cr.row][cr.column] = true;
	}

	// 排序
	private void applySortFormula(TemplateCellElement element) {
		if (element == null) {
			return;
		}
		CellExpandAttr attr = element.getCellExpandAttr();

		// A leading "=" is stripped, and a blank formula means no sorting.
		String sortFormula = attr.getSortFormula();
		if (sortFormula != null && sortFormula.startsWith("=")) {
			sortFormula = sortFormula.substring(1);
		}
		if (StringUtils.isBlank(sortFormula)) {
			return;
		}
		BoxExpandBEB g = groupAt(element.getColumn(), element.getRow(), false);

		CellGroup[] ableArray = g.getBoxArray();
		if (ArrayUtils.isEmpty(ableArray)) {
			return;
		}
		for (int i = 0; i < ableArray.length; i++) {
			ExpandedCell[] toSort = ableArray[i].boxes;
			// Groups with zero or one cell keep their order and evaluate nothing.
			if (toSort != null && toSort.length > 1) {
				SortEntry[] keys = new SortEntry[toSort.length];
				LinkedList stack = (LinkedList) calculator.getAttribute(ATTRIBUTE_KEY);
				CurrentValueNameSpace currentValueNameSpace = new CurrentValueNameSpace(null);
				calculator.pushNameSpace(currentValueNameSpace);

				// Each cell's value is exposed as the current value and the cell is pushed onto
				// the attribute stack while the formula runs. An evaluation error is logged and
				// leaves that cell's key null.
				for (int j = 0; j < toSort.length; j++) {
					stack.add(toSort[j]);
					Object result = null;
					currentValueNameSpace.setCurrentValue(toSort[j].getValue());
					try {
						result = calculator.evalWithCellUnwrapped(sortFormula);
					} catch (UtilEvalError err) {
						String txt = "error happens at After-Expand.sort\n" + "formula expression is " + sortFormula
								+ "\n" + "error message is " + err.getMessage();
						FRContext.getLogger().error(txt, err);
					}
					stack.removeLast();
					keys[j] = new SortEntry(toSort[j], result);
				}
				calculator.removeNameSpace(currentValueNameSpace);
				// Arrays.sort on objects is stable, so cells with equal keys keep their order. The
				// sorted cells are written back into the group's own boxes array. Example: keys 3,
				// 1, 2 with order 1 give the cells in key order 1, 2, 3.
				Arrays.sort(keys, new DirectionComparator(attr.getOrder()));
				for (int j = 0; j < keys.length; j++) {
					toSort[j] = keys[j].cell;
				}
			}
		}
	}

	// 是否有排序
	private boolean hasSortOrder(TemplateCellElement element) {
		// True when the cell has expand attributes and their order is not 0.
		boolean ret = false;
		if (element != null) {
			CellExpandAttr attr = element.getCellExpandAttr();
			ret = attr != null && attr.getOrder() != 0;
		}
		return ret;
	}

	// 根据数据列把单元格组扩展成多个单元格
	private ExpandedCell[] expandColumn(CellGroup juint, DSColumn decColumn) {
		Object[] nameAndModel = resolveDataSource(decColumn.getDSName());
		// 数据集名称
		String formulaString = (String) nameAndModel[0];
		// 数据集
		DataModel model = (DataModel) nameAndModel[1];
		if (model == null) {
			if (!decColumn.isReselect()) {
				model = findParentModel(juint, formulaString);
			}
			if (model == null) {
				if (decColumn.getParameters().length > 0) {
					model = loadModelWithParameters(formulaString, decColumn.getParameters());
				} else {
					model = loadDataModel(formulaString);
				}
			}
		}

		int columnCount;
		try {
			columnCount = model.getColumnCount();
		} catch (TableDataException err) {
			FRContext.getLogger().error(err.getMessage(), err);
			throw new RuntimeException(err.getMessage(), err);
		}
		int col = decColumn.getColumn().getColumnIndex(model, calculator);

		int[] relativeRowIndexArray;
		// The accepted range is -1 through columnCount - 1. Example: with 3 columns, indexes -1 to
		// 2 use the rows, while 3 gives an empty row list. Only in range are formulaKey and
		// dataModel recorded on the group, where findLeadModel can find them for child cells.
		if (col >= -1 && col < columnCount) {
			relativeRowIndexArray = getRowIndexes(juint, model, decColumn);
			juint.formulaKey = formulaString;
			juint.dataModel = model;
		} else {
			// 超索引的结果为空
			relativeRowIndexArray = new int[0];
		}
		Group[] groups = decColumn.dealwith_condition_group_sort_select_result(model, col, relativeRowIndexArray, calculator);

		// Even with no groups, one cell with empty indexes and a NULL value is returned, so the
		// template cell still takes up a position.
		if (groups.length == 0) {
			// 无分组时返回一个空值单元格
			return new ExpandedCell[] { cellFactory.newIndexedCell(new int[0], Primitive.NULL, juint) };
		}
		IndexedCell[] resultArray = new IndexedCell[groups.length];
		for (int i = 0; i < groups.length; i++) {
			resultArray[i] = cellFactory.newIndexedCell(groups[i].getArray(), groups[i].getValue(), juint);
		}
		return resultArray;

	}

	// 以一组参数去加载数据集
	private DataModel loadModelWithParameters(String dsName, Parameter[] pararmeters) {
		// 对于每个参数，执行其公式，得到最终参数,使用Map是为了利用equals比较
		Map parameterMap = new HashMap();
		for (int i = 0; i < pararmeters.length; i++) {
			Object result = pararmeters[i].getValue();
			if (result instanceof Formula && StringUtils.isNotBlank(((Formula) result).getContent())) {
				try {
					result = calculator.evalWithCellUnwrapped(((Formula) result).getContent().substring(1));
				} catch (UtilEvalError err) {
					FRContext.getLogger().error(err.getMessage(), err);
				}
			}
			parameterMap.put(pararmeters[i].getName(), result);
		}

		// columnRowMap keeps, for each data set name, a list of the distinct parameter maps
		// already loaded. A map's position in the list becomes the suffix of its dataModelCache
		// key. Example: the first load of "ds" with {a=1} is stored under "ds_$_0", and a later
		// call with an equal map finds index 0 and reuses that entry.
		if (!columnRowMap.containsKey(dsName)) {
			columnRowMap.put(dsName, new ArrayList());
		}
		List array = (List) columnRowMap.get(dsName);
		int index;
		DataModel model = null;
		if ((index = array.indexOf(parameterMap)) > -1) {
			model = (DataModel) dataModelCache.get(new StringBuffer().append(dsName).append("_$_").append(index).toString());
		} else {
			model = loadDataModelByMap(dsName, parameterMap);
			array.add(parameterMap);
			dataModelCache.put(new StringBuffer().append(dsName).append("_$_").append(array.size() - 1).toString(), model);
		}
		return model;
	}

	/**
	 * 沿左父与上父查找同一数据集的父DataModel
	 */
	private DataModel findParentModel(CellGroup cellGroup, String dsName) {
		if (cellGroup == null) {
			return null;
		}
		if (dsName == null) {
			return null;
		}

		DataModel parentModel1 = findLeadModel((ExpandedCell) cellGroup.leftNeighbor, dsName);
		DataModel parentModel2 = findLeadModel((ExpandedCell) cellGroup.upNeighbor, dsName);
		if (parentModel1 == null && parentModel2 == null) {
			return null;
		} else if (parentModel1 == null) {
			return parentModel2;
		} else if (parentModel2 == null) {
			return parentModel1;
		} else {
			// 两个父DataModel都可用的情况下, 按扩展方向选择
			if (cellGroup.getTemplateElement().getCellExpandAttr() != null) {
				if (cellGroup.getTemplateElement().getCellExpandAttr().getDirection() == 0) {
					return parentModel1;
				} else if (cellGroup.getTemplateElement().getCellExpandAttr()
						.getDirection() == 1) {
					return parentModel2;
				}
			}
			return null;
		}
	}

	/**
	 * Only indexed cells can supply a model. If the owning group's formulaKey equals dsName, its
	 * dataModel is returned. Otherwise the search continues through that group's own neighbours
	 * via findParentModel, ending when neighbours are null.
	 */
	private DataModel findLeadModel(ExpandedCell ju, String dsName) {
		if (ju == null) {
			return null;
		}
		if (dsName == null) {
			return null;
		}
		if (!(ju instanceof IndexedCell)) {
			return null;
		} else if (ju.getBoxElement2().formulaKey != null && ju.getBoxElement2().formulaKey.equals(dsName)) {
			return ju.getBoxElement2().dataModel;
		} else {
			return findParentModel(ju.getBoxElement2(), dsName);
		}

	}

	/**
	 * 返回计算器对象
	 * 
	 * @return 计算器对象
	 */
	public Calculator getCalculator() {
		return calculator;
	}

	// 获取所谓的"attr.row"(相对于DataModel的行号)
	private int[] getRowIndexes(CellGroup g, DataModel model, DSColumn decColumn) {
		if (model == null) {
			return new int[0];
		}
		int[] rowIndexArray;
		// 重新选择.
		if (decColumn.isReselect()) {
			try {
				rowIndexArray = IntList.range(model.getRowCount());
			} catch (TableDataException err) {
				FRContext.getLogger().error(err.getMessage(), err);
				rowIndexArray = new int[0];
			}
		} else {
			rowIndexArray = matchingRowsOfNode(g, model);
		}

		return rowIndexArray == null ? new int[0] : rowIndexArray;

	}

	// 按单元格的值生成该组的扩展单元格数组
	private ExpandedCell[] createCells(CellGroup group, Object value) {

		// 计算公式
		if (value instanceof Formula) {
			String formulaContent = ((Formula) value).getContent();
			Object result = null;
			try {

				result = calculator.evalWithCellUnwrapped(formulaContent.substring(1));
			} catch (PageCalRelationRuntimeException prex) {
				// 分页计算关系异常时用标记值代替结果
				result = PageCalObj.MARK;

			} catch (UtilEvalError er) {
				String text = "error happens at calculating formula\n" + "cell is " + group.getTemplateElement() + "\n"
						+ "formula expression is " + formulaContent + "\n" + "error message is " + er.getMessage();
				FRContext.getLogger().error(text);
			}
			if (result instanceof FArray) {
				value = result;
				group.getBEB().leftLeadBEB = AnalysisBox.BEB_SELF_MARK_EXPAND_FORMULA;
			} else if (!((Formula) value).isReserveInResult() && !((Formula) value).isReserveOnWriteOrAnaly()
					&& result != PageCalObj.MARK) {
				value = result;
			} else {
				try {
					value = ((Formula) value).clone();
					((Formula) value).setResult(result);
				} catch (CloneNotSupportedException ex) {
					FRContext.getLogger().error(ex.getMessage(), ex);
					value = result;
				}
			}
		}

		// A group without cells gets one cell per array element, or one NULL cell for an empty
		// array. Existing cells are reused: with equal lengths each value is replaced. With
		// different nonzero lengths only the first cell takes element 0 and loses its indexes.
		// Example: 3 cells and 2 elements return all 3 cells with only the first changed.
		if (value instanceof FArray) {
			FArray array = (FArray) value;
			IndexedCell[] cells = (IndexedCell[]) group.boxes;
			if (cells == null) {
				int size = array.length();
				ExpandedCell[] newCells = new ExpandedCell[size];
				for (int i = 0; i < newCells.length; i++) {
					newCells[i] = cellFactory.newCell(array.elementAt(i), group);
				}
				if (newCells.length == 0) {
					newCells = new ExpandedCell[] { cellFactory.newCell(Primitive.NULL, group) };
				}
				return newCells;
			} else {
				if (cells.length == array.length()) {
					for (int i = 0; i < cells.length; i++) {
						cells[i].setValue(array.elementAt(i));
					}
				} else if (cells.length > 0 && array.length() > 0) {
					// 长度不一致时只复用第一个单元格
					cells[0].setValue(array.elementAt(0));
					cells[0].setIndexes(new int[0]);
				}
			}
			return cells;
		} else if (value instanceof Formula) {
			// A kept Formula becomes one indexed cell whose indexes are taken from the index map
			// for this group.
			Map indexMap = (Map) calculator.getAttribute(INDEX_MAP_KEY);
			return new ExpandedCell[] { cellFactory.newIndexedCell(((int[]) indexMap.get(group)), value, group) };
		} else if (value instanceof BiasTextPainter) {// BiasTextPainter 的文本需重新渲染
			// The painter's text is re-rendered as a template in place, and the painter then falls
			// through to become a plain cell.
			String textBefore = ((BiasTextPainter) value).getText();
			((BiasTextPainter) value).setText(calculator.renderTpl(textBefore));
		}
		return new ExpandedCell[] { cellFactory.newCell(value, group) };
	}

	/**
	 * Returns null for a null subreport. Its own parameters come first, and a formula parameter
	 * that fails to evaluate throws a RuntimeException here instead of being logged. When
	 * extending owner parameters, only names not already set are copied, so the subreport's own
	 * values win. The executed result is wrapped in one indexed cell, whose indexes come from the
	 * index map.
	 */
	private ExpandedCell[] expandSubReport(CellGroup group, SubReport subReport) {

		if (subReport == null) {
			return null;
		}

		Map map = new HashMap();

		KV[] kvs = subReport.getParameterKVS();
		for (int i = 0, len = kvs == null ? 0 : kvs.length; i < len; i++) {
			KV kv = kvs[i];
			String key = kv.getKey();
			Object value = kv.getValue();

			if (value instanceof Formula) {
				String formulaContent = ((Formula) value).getContent();
				try {
					value = calculator.evalWithCellUnwrapped(formulaContent.substring(1));
				} catch (UtilEvalError er) {
					String text = "error happens at calculating formula\n" + "cell is " + group.getTemplateElement()
							+ "\n" + "formula expression is " + formulaContent + "\n" + "error message is "
							+ er.getMessage();
					throw new RuntimeException(text, er);
				}
			}
			map.put(key, value);
		}

		if (subReport.isExtendOwnerParameters()) {
			for (Iterator it = ownerParameters.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				if (!map.containsKey(entry.getKey())) {
					map.put(entry.getKey(), entry.getValue());
				}
			}
		}

		ResultSubReport subResultObj = subReport.execute(map);

		Map indexMap = (Map) calculator.getAttribute(INDEX_MAP_KEY);
		return new ExpandedCell[] { cellFactory.newIndexedCell(((int[]) indexMap.get(group)), subResultObj, group) };
	}
}
