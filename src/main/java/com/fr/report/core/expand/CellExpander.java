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
import com.fr.base.core.util.ListSet;
import com.fr.chart.Chart;
import com.fr.chart.ChartCollection;
import com.fr.chart.ChartPainter;
import com.fr.chart.plot.GanttPlot;
import com.fr.chart.plot.XYPlot;
import com.fr.data.ChartData;
import com.fr.data.core.define.FilterDefinition;
import com.fr.data.core.define.ReportDataDefinition;
import com.fr.data.impl.ReportChartData;
import com.fr.data.impl.TopChartData;
import com.fr.util.Utils;
import java.util.Collection;
import java.util.HashSet;
import com.fr.data.condition.LiteConditionUtils;
import com.fr.report.ResultElementCase;
import com.fr.report.cellElement.core.ConditionGroup;
import com.fr.report.cellElement.core.CustomGrouper;
import com.fr.report.highlight.AbstractHighlight;
import com.fr.report.highlight.Highlight;
import com.fr.report.highlight.HighlightGroup;
import com.fr.report.script.core.parser.Atom;
import com.fr.report.script.core.parser.ColumnRowLiteral;
import com.fr.report.script.core.parser.ColumnRowRange;
import com.fr.ShrinkFitable;
import com.fr.base.Inter;
import com.fr.base.core.util.license.LicenseFeatures;
import com.fr.report.AbstractResultElementCase;
import com.fr.report.WriteBlock;
import com.fr.report.cellElement.TableDataColumn;
import com.fr.report.core.RegistEditionException;
import com.fr.report.script.AbstractNameSpace;
import com.fr.report.script.core.parser.CRAddress;
import com.fr.report.script.core.parser.ColumnRowLocation;
import com.fr.report.script.core.parser.ConditionalOrExpression;
import com.fr.report.script.core.parser.LocationDim;
import java.util.Collections;
import com.fr.report.AbstractWriteCellElement;
import com.fr.report.ReportWriteAttr;
import com.fr.report.SingleBlock;
import com.fr.report.WorkSheet;
import com.fr.report.WriteCellElement;
import com.fr.report.core.DBWritable;
import com.fr.report.core.FormException;
import com.fr.report.script.CalculatorNameSpace;
import com.fr.report.script.SheetInterval4CheckNameSpace;
import com.fr.report.web.ui.Widget;
import com.fr.report.web.ui.impl.write.AppendRowButton;
import com.fr.report.web.ui.impl.write.DeleteRowButton;
import com.fr.report.write.ValueVerifier;
import java.util.Set;
import com.fr.base.Constants;
import com.fr.base.FCloneable;
import com.fr.base.core.BaseCoreUtils;
import com.fr.base.core.util.support.feature.FeatureSupport;
import com.fr.base.unit.UNIT;
import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLableReader;
import com.fr.report.CellCase;
import com.fr.report.FloatElement;
import com.fr.report.cellElement.CellInsertPolicyAttr;
import com.fr.report.cellElement.ResultFormula;
import com.fr.report.core.AnDSColumn;
import com.fr.report.core.ScriptUtils;
import com.fr.report.script.core.parser.BlockIntervalLiteral;
import com.fr.report.script.core.parser.DatasetFunctionCall;
import com.fr.report.script.core.parser.SheetIntervalLiteral;
import com.fr.report.web.ui.FieldEditor;
import java.util.NoSuchElementException;
import com.fr.analysis.core.AnalyBlock;
import com.fr.analysis.core.AnalysisRWorkSheet;
import com.fr.report.AbstractElementCase;
import com.fr.report.AbstractReport;
import com.fr.report.AbstractResWorkSheet;
import com.fr.report.Cell;
import com.fr.report.DynamicAttrElem;
import com.fr.report.Elem;
import com.fr.report.ElementCase;
import com.fr.report.FormBlock;
import com.fr.report.FormRWorkSheet;
import com.fr.report.PageBlock;
import com.fr.report.PageRWorkSheet;
import com.fr.report.PresentValueElem;
import com.fr.report.WriteReport;
import com.fr.report.cellElement.CellGUIAttr;
import com.fr.report.cellElement.FormulaPresent;
import com.fr.report.cellElement.Present;
import com.fr.report.core.ReportHelper;
import com.fr.report.core.ReportUtils;
import com.fr.report.js.ChartHyperlink;
import com.fr.report.poly.PolyPageBlock;
import com.fr.report.poly.ResultPolySheet;
import com.fr.report.script.NameSpace;
import com.fr.report.script.core.ExTool;
import java.awt.Point;
import com.fr.report.AbstractFormCellElement;
import com.fr.report.AbstractPageCellElement;
import com.fr.report.AnalyCellElement;
import com.fr.report.script.SingleRowNameSpace;
import com.fr.data.core.DataUtils;
import com.fr.data.util.function.DataSetFunction;
import com.fr.report.CellElementCaseHelper;
import com.fr.report.CellHelper;
import com.fr.report.DefaultCellCase;
import com.fr.report.DefaultPageCellElement;
import com.fr.report.ResultCellElement;
import com.fr.report.WorkSheetAttr;
import com.fr.report.core.DynamicUnitList;
import com.fr.base.unit.FU;
import com.fr.data.TableData;
import com.fr.report.AbstractCellElement;
import com.fr.report.Report;
import com.fr.report.ReportHF;
import com.fr.report.TableDataSource;
import com.fr.report.core.headerfooter.FormulaHFElement;
import com.fr.report.core.headerfooter.HFElement;
import com.fr.report.script.ParameterMapNameSpace;

/**
 * 单元格扩展处理
 *
 */
public final class CellExpander extends AbstractExpander {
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
	 * CellGroup through getCellGroup.
	 */
	private interface ExpandedCell extends CellElement, BlockContainer, CellNode {
		void setContext(CellGroup group);

		boolean isMerged();
		
		boolean isExpanded();
		
		int getOrder();

		void setExpandIndex(int index);

		CellGroup getCellGroup();

		Object getCachedValue();

		void setColumn(int column);

		void setRow(int row);

		void setColumnSpan(int columnSpan);

		void setRowSpan(int rowSpan);

		CellGUIAttr getCellGUIAttr();

		/**
		 * 一个格子的行父块与列父块就是它所在组的.
		 */
		default BlockContainer getRowParent() {
			return getCellGroup() == null ? null : getCellGroup().getRowParent();
		}

		default BlockContainer getColumnParent() {
			return getCellGroup() == null ? null : getCellGroup().getColumnParent();
		}

		default ColumnRow getTemplateColumnRow() {
			return getColumnRow();
		}

		/**
		 * 单个格子的子格只有它自己.
		 */
		default ExpandedCell[] getChildCells() {
			return new ExpandedCell[] {this};
		}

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

		ColumnRow getTemplateColumnRow();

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
			BoxExpandBEB delegate, int[] leadCounts, AnalysisBox[] parentBeb) {
		if (delegate.leftLeadBEB == AnalysisBox.BEB_ERROR) {
			markError(box);
			return false;
		}

		if (delegate.leftLeadBEB != delegate) {
			parentBeb[0] = delegate.leftLeadBEB;
			leadCounts[0]++;
		} else if (hasParentLead(delegate, true)) {
			leadCounts[0]++;
		}
		if (delegate.upLeadBEB == AnalysisBox.BEB_ERROR) {
			markError(box);
			return false;
		}
		if (delegate.upLeadBEB != delegate) {
			parentBeb[1] = delegate.upLeadBEB;
			leadCounts[1]++;
		} else if (hasParentLead(delegate, false)) {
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
					&& ((FunctionGrouper) grouper).getDivideMode() == FunctionGrouper.LIST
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
			self.children = new CellGroup[node.children.size()];
		}
		if (left != null) {
			left.children[indexInLeft] = self;
		}
		if (up != null) {
			up.children[indexInUp] = self;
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
		List parameters = new ArrayList();
		collectParameters(element, parameters);
		applyParameterValues(parameters);
		parameters.clear();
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

		CellGroup[] groups = g.getBoxArray();
		if (ArrayUtils.isEmpty(groups)) {
			return;
		}
		for (int i = 0; i < groups.length; i++) {
			ExpandedCell[] toSort = groups[i].boxes;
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
	private ExpandedCell[] expandColumn(CellGroup group, DSColumn decColumn) {
		Object[] nameAndModel = resolveDataSource(decColumn.getDSName());
		// 数据集名称
		String formulaString = (String) nameAndModel[0];
		// 数据集
		DataModel model = (DataModel) nameAndModel[1];
		if (model == null) {
			if (!decColumn.isReselect()) {
				model = findParentModel(group, formulaString);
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
			relativeRowIndexArray = getRowIndexes(group, model, decColumn);
			group.formulaKey = formulaString;
			group.dataModel = model;
		} else {
			// 超索引的结果为空
			relativeRowIndexArray = new int[0];
		}
		Group[] groups = decColumn.dealwith_condition_group_sort_select_result(model, col, relativeRowIndexArray, calculator);

		// Even with no groups, one cell with empty indexes and a NULL value is returned, so the
		// template cell still takes up a position.
		if (groups.length == 0) {
			// 无分组时返回一个空值单元格
			return new ExpandedCell[] { cellFactory.newIndexedCell(new int[0], Primitive.NULL, group) };
		}
		IndexedCell[] resultArray = new IndexedCell[groups.length];
		for (int i = 0; i < groups.length; i++) {
			resultArray[i] = cellFactory.newIndexedCell(groups[i].getArray(), groups[i].getValue(), group);
		}
		return resultArray;

	}

	// 以一组参数去加载数据集
	private DataModel loadModelWithParameters(String dsName, Parameter[] parameters) {
		// 对于每个参数，执行其公式，得到最终参数,使用Map是为了利用equals比较
		Map parameterMap = new HashMap();
		for (int i = 0; i < parameters.length; i++) {
			Object result = parameters[i].getValue();
			if (result instanceof Formula && StringUtils.isNotBlank(((Formula) result).getContent())) {
				try {
					result = calculator.evalWithCellUnwrapped(((Formula) result).getContent().substring(1));
				} catch (UtilEvalError err) {
					FRContext.getLogger().error(err.getMessage(), err);
				}
			}
			parameterMap.put(parameters[i].getName(), result);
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

		DataModel leftModel = findLeadModel((ExpandedCell) cellGroup.leftNeighbor, dsName);
		DataModel upModel = findLeadModel((ExpandedCell) cellGroup.upNeighbor, dsName);
		if (leftModel == null && upModel == null) {
			return null;
		} else if (leftModel == null) {
			return upModel;
		} else if (upModel == null) {
			return leftModel;
		} else {
			// 两个父DataModel都可用的情况下, 按扩展方向选择
			if (cellGroup.getTemplateElement().getCellExpandAttr() != null) {
				if (cellGroup.getTemplateElement().getCellExpandAttr().getDirection() == 0) {
					return leftModel;
				} else if (cellGroup.getTemplateElement().getCellExpandAttr()
						.getDirection() == 1) {
					return upModel;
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
	private DataModel findLeadModel(ExpandedCell cell, String dsName) {
		if (cell == null) {
			return null;
		}
		if (dsName == null) {
			return null;
		}
		if (!(cell instanceof IndexedCell)) {
			return null;
		} else if (cell.getCellGroup().formulaKey != null && cell.getCellGroup().formulaKey.equals(dsName)) {
			return cell.getCellGroup().dataModel;
		} else {
			return findParentModel(cell.getCellGroup(), dsName);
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
	/*
 * Turns the cells of an expanded report into the category, series-name and value arrays a chart
 * needs, then builds the chart painter from them. buildChartPainter points the shared calculator
 * at the chart's cell and evaluates the chart's formulas. When the filter definition is
 * report-based, it resolves the category, series-name and value definitions into arrays of
 * expanded cells. Helper methods sort those cells by row and column, lay them out as a
 * name-by-category matrix, and pad ragged rows. They lay out cells by grid position, by matching
 * spans, or by filling in order. Formulas are evaluated through the same calculator, and its
 * current column-row is restored before the painter is created.
 */
	/**
 * Final expander whose chart helpers read cell values through the calculator it inherits from
 * BaseExpander.
 */

	
	private RowRangeProvider rowProvider = new RowRangeProvider();
	
	private int columnCount;
	
        // Creates a ChartPainter for chart.
        private ChartPainter buildChartPainter(ExpandedCell cell, ChartCollection cc, int width, int height){
        	// A missing collection, or one holding no charts, yields no painter before the
        	// calculator is touched.
        	if(cc == null || cc.getChartSize() == 0) {
        		return null;
        	}
        	// Saves the calculator's position so it can be restored at the end. Formulas below are
        	// evaluated relative to the chart's own cell, or to no cell when none is given.
        	ColumnRow columnRow = calculator.getCurrentColumnRow();
        	if(cell != null){
	        	calculator.setCurrentColumnRow(ColumnRow.valueOf(cell.getColumn(), cell.getRow()));
        	}else{
        		calculator.setCurrentColumnRow(null);
        	}
        	// Chart formulas must be resolved against the position set above before the selected
        	// chart and its data are read.
        	cc.dealFormula(calculator);
        	Chart chart = cc.getSelectedChart();
        	// These stay -1 and pass through to TopChartData when the definition is not
        	// report-based.
        	int topCate = -1;
        	int topValue = -1;
        	ChartData chartData = null;
    		FilterDefinition fd = cc.getFilterDefinition();
        	// XY and Gantt plots are passed to dealChartTableData as not new; every other plot
        	// type counts as new.
        	boolean newChart = !(chart.getPlot() instanceof XYPlot || chart.getPlot() instanceof GanttPlot);
            // This table-data result is kept unless the definition is report-based, in which case
            // it is replaced below.
            chartData = cc.dealChartTableData(calculator, newChart);
    		// Report-based data is rebuilt from cell values. Categories come first, then one pass
    		// per series definition adds names to nameList and value rows to valueList at matching
    		// indexes.
    		if(fd instanceof ReportDataDefinition){            	
    	        // Stays false in this method, so categories keep their duplicates and their order.
    	        boolean isDistinctCategory = false;
		    	ReportDataDefinition rdd = (ReportDataDefinition)fd;		    	
		    	topCate = rdd.getTopCate();
		    	topValue = rdd.getTopValue();
		    	
		        java.util.List<Object> valueList = new ArrayList<Object>();
		        java.util.List<Object> nameList = new ArrayList<Object>();
		        java.util.List<Object> categoryList = new ArrayList<Object>();
		        java.util.List<ReportDataDefinition.SeriesDefinition> seriesList = rdd.getSeriesList();
		        		        
		        FArray reportValue = ReportDataDefinition.calculateChartDataDefinition(rdd.getCategoryName(), calculator);
		        // Duplicates are kept here; the cells come back sorted by row, then column.
		        ExpandedCell[] categoryCells = collectCells(reportValue, false);
		        
		        // When every element is a cell array, each non-primitive category cell is repeated
		        // once per extra row or column it spans beyond its template.
		        if (isCellArray(reportValue)) {
			        for (int i = 0; i < categoryCells.length; i++){
				        if (!(categoryCells[i].getValue() instanceof Primitive)){
					    	// For example, a cell spanning 3 columns and 1 row whose template
					    	// spans 1 by 1 gives 3 - 1 + 1 - 1 + 1 = 3 copies; an unexpanded cell
					    	// gives 1.
					    	int times = categoryCells[i].getColumnSpan() 
									 - categoryCells[i].getCellGroup().getTemplateElement().getColumnSpan() 
									 + categoryCells[i].getRowSpan()  
									 - categoryCells[i].getCellGroup().getTemplateElement().getRowSpan() + 1; 
					        for (int t = 0; t < times; t++){
					        	categoryList.add(Utils.objectToString(evaluateValue(categoryCells[i].getValue())));
					        }
					    }
			        }
		        } else {
		    		// In a mixed result, cell arrays contribute every evaluated cell value and
		    		// other non-primitive elements their string form; primitives are skipped.
			    	for (int i = 0; i < reportValue.length(); i++){
					    	if(reportValue.elementAt(i) instanceof ExpandedCell[]){
				    		ExpandedCell[] cells = (ExpandedCell[])reportValue.elementAt(i);
					    		for (int j = 0; j < cells.length; j++){
					    			categoryList.add(Utils.objectToString(evaluateValue(cells[j].getValue())));
					    		}
				    	} else if(!(reportValue.elementAt(i) instanceof Primitive)){
				    		categoryList.add(Utils.objectToString(reportValue.elementAt(i)));
				    	}
			    	}
		    	}
		        
		        // Each series definition adds one or more rows to valueList. A name already in
		        // nameList reuses its row, so values of a repeated series name extend the same
		        // list.
		        for (int i = 0; i < seriesList.size(); i++){
		        		ReportDataDefinition.SeriesDefinition def = seriesList.get(i);
				        FArray seriesName = ReportDataDefinition.calculateChartDataDefinition(def.getSeriesName(), calculator);
				        
				        // Series names are kept once each in first-seen order; position j in this
				        // set names row j of the value matrix below.
				        ListSet set = new ListSet();
				        // Duplicate cells are dropped through a HashSet before sorting by row and
				        // column.
				        ExpandedCell[] nameCells = collectCells(seriesName, true);
		
				        //系列名是矩阵
				        boolean seriesNameIsArray = isCellArray(seriesName);
				        if (seriesNameIsArray) {
				        		for (int j = 0; j < nameCells.length; j++){
				        			if (!(nameCells[j].getValue() instanceof Primitive)){
				 					    set.add(Utils.objectToString(evaluateValue(nameCells[j].getValue())));
		    					    }
		    				}		    		
		    				} else {
		    					for (int j = 0; j < seriesName.length(); j++){
		    						if(seriesName.elementAt(j) instanceof ExpandedCell[]){
		    				    		ExpandedCell[] cells = (ExpandedCell[])seriesName.elementAt(j);
		    				    		for (int k = 0; k < cells.length; k++){
		    				    			set.add(Utils.objectToString(evaluateValue(cells[k].getValue())));
		    				    		}
		    		    	} else if(!(seriesName.elementAt(j) instanceof Primitive)){
		    		    		set.add(Utils.objectToString(evaluateValue(seriesName.elementAt(j))));
		    		    	}
					    }
				        }
				        
				        //值是表格
				        FArray reportVal = ReportDataDefinition.calculateChartDataDefinition(def.getValue(), calculator);
				        // When the values form a grid, data holds one row and one column per
				        // distinct cell position; it is then reshaped so that each row belongs to
				        // one series.
				        if (isCellArray(reportVal)){
				            Object[][] data = toCellMatrix(reportVal);
				            if (seriesNameIsArray) {
				                ExpandedCell[] valueCells = collectCells(reportVal, true);
				                ExpandedCell[] seriesNames = nameCells;
				                // A true two-dimensional grid may be transposed. A single row or
				                // column whose category, name and value cells line up is rebuilt
				                // by span matching, and every other layout goes to buildMatrix.
				                if(data.length != 1 && (data.length <= 0 || data[0].length != 1)){
				                	boolean reverse = false;
				                	// Transpose when the category or series cells lead the values, or the matrix shape is the other way round
				                	if(categoryCells.length > 0 && seriesNames.length > 0 && valueCells.length > 0
				                			&& (categoryCells[0].equals(valueCells[0].getRowParent()) || seriesNames[0].equals(valueCells[0].getColumnParent()))
				                			|| categoryCells.length > 0 && valueCells.length > 0
				                			&& categoryCells[0].getColumn() == valueCells[0].getColumn() - 1
				                			&& categoryCells[0].getRow() == valueCells[0].getRow()
				                			|| seriesNames.length > 0 && valueCells.length > 0
				                			&& seriesNames[0].getRow() == valueCells[0].getRow() - 1
				                			&& seriesNames[0].getColumn() == valueCells[0].getColumn()
				                			|| data.length > 0 && categoryCells.length != seriesNames.length
				                			&& categoryCells.length == data.length
				                			&& seriesNames.length == data[0].length){
				                		reverse = true;
				                	}
				                	// Transposes so rows follow series names; for example, a 3x2
				                	// grid becomes 2x3.
				                	if(reverse){
				                		int n = data.length;
				                		int m = (n == 0) ? 0 : data[0].length;
				                		Object newdata[][] = new Object[m][n];
				                		for (int j = 0; j < n; j++) {
				                			for (int k = 0; k < m; k++) {
				                				newdata[k][j] = data[j][k];
				                			}
				                		}
				                		data = newdata;
				                	}
				                }else if(data.length == 1 && categoryCells.length > 0 && seriesNames.length > 0
				                		&& categoryCells[0].getColumn() == seriesNames[0].getColumn() 
				                		&& seriesNames[0].getColumn() == valueCells[0].getColumn()
				                		&& categoryCells[categoryCells.length - 1].getColumn() + categoryCells[categoryCells.length - 1].getColumnSpan() 
				                		== seriesNames[seriesNames.length - 1].getColumn() + seriesNames[seriesNames.length - 1].getColumnSpan()
				                		&& seriesNames[seriesNames.length - 1].getColumn() + seriesNames[seriesNames.length - 1].getColumnSpan()
				                		== valueCells[valueCells.length - 1].getColumn() + valueCells[valueCells.length - 1].getColumnSpan()){
				                	// Single row case: category, name and value cells start in the
				                	// same column and end on the same column, so each value is
				                	// paired with the cells covering it.
				                	data = buildLabeledMatrix(categoryCells, seriesNames, valueCells, isDistinctCategory, categoryList);
				                }else if(data.length > 0 && data[0].length == 1 && categoryCells.length > 0 && seriesNames.length > 0
				                		&& categoryCells[0].getRow() == seriesNames[0].getRow() 
				                		&& seriesNames[0].getRow() == valueCells[0].getRow()
				                		&& categoryCells[categoryCells.length - 1].getRow() + categoryCells[categoryCells.length - 1].getRowSpan() 
				                		== seriesNames[seriesNames.length - 1].getRow() + seriesNames[seriesNames.length - 1].getRowSpan()
				                		&& seriesNames[seriesNames.length - 1].getRow() + seriesNames[seriesNames.length - 1].getRowSpan()
				                		== valueCells[valueCells.length - 1].getRow() + valueCells[valueCells.length - 1].getRowSpan()){    
				                	// Single column case: the same pairing, with the cells aligned
				                	// by row instead of by column.
				                	data = buildLabeledMatrix(categoryCells, seriesNames, valueCells, isDistinctCategory, categoryList);    
				                } else {
				                	// Any other layout is filled by buildMatrix from the cell
				                	// counts and parent links.
				                	data = buildMatrix(categoryCells, seriesNames, valueCells, isDistinctCategory);
				                }
				            } else if (set.size() <= 1 && data.length >= 1 && data[0].length == 1) {
				                // A single column with at most one series name becomes one row, so
				                // the whole column forms a single series; for example, 4x1 becomes
				                // 1x4.
				                Object newdata[][] = new Object[1][data.length];
				                for (int j = 0; j < data.length; j++) {
				                    newdata[0][j] = data[j][0];
				                }
				                data = newdata;
		            		}
				            
				            //规整矩阵，并且把矩阵加入datalist
				            {
				                //j是行
				                int n = data.length;
				                //k是列
				                int m = (n == 0) ? 0 : data[0].length;
				
				                // Row j takes the j-th series name. Rows beyond the names each get
				                // a null name and a fresh list.
				                for (int j = 0; j < n; j++) {
				                    List col = null;
				                    if (j < set.size()){
				                        // Reuses the list of a name seen in an earlier series
				                        // definition, so its values continue that row.
				                        int idx = nameList.indexOf(set.get(j));
				                        if (idx != -1){
				                        	col = (ArrayList)valueList.get(idx);
				                        } else {
				                        	col = new ArrayList();
				                	        	nameList.add(set.get(j));
				                	        	valueList.add(col);
				                        }
				                    } else {
				                	    	col = new ArrayList();
				                	    	nameList.add(null);
				                        valueList.add(col);
				                    }
				                    
				                    for (int k = 0; k < m; k++) {
				                        col.add(evaluateValue(data[j][k]));
				                    }
				                }
				            }
				        } else {
				        		// Values that are not a grid all go to the first series name; with
				        		// no name they are not collected.
				        		if (set.size() > 0){
				        			int first = 0;
				                int idx = nameList.indexOf(set.get(first));
				                List list = null;
				                if (idx != -1){
				                	list = (ArrayList)valueList.get(idx);
				                } else {
				                	list = new ArrayList();
				        	    	nameList.add(set.get(first));
				        	    	valueList.add(list);
				                }
				                
				                // Cell arrays contribute every cell value, and other non-primitive
				                // elements contribute their evaluated value.
				                for (int j = 0; j < reportVal.length(); j++){
						        	if(reportVal.elementAt(j) instanceof ExpandedCell[]){
						    		ExpandedCell[] cells = (ExpandedCell[])reportVal.elementAt(j);
						        		for (int k = 0; k < cells.length; k++){
						        			list.add(evaluateValue(cells[k].getValue()));
						        		}
						    	} else if(!(reportVal.elementAt(j) instanceof Primitive)){
						    		list.add(evaluateValue(reportVal.elementAt(j)));
						    	}
						    }
		        			}
				        	
				        }
				    }		    		        
	
			    	// Removes repeated categories while keeping first-seen order.
			    	if (isDistinctCategory) {
				    	ListSet lset = new ListSet();
				    	for (int i = 0; i < categoryList.size(); i++){
				    		    lset.add(categoryList.get(i));
				    	}
				    	categoryList = new ArrayList(lset);
			    	}
				        
				    // Rows of unequal length are padded with nulls to the longest row.
				    Object[][] result = padToMatrix(valueList);
				    // nameList and valueList always grow together, so this array holds exactly one
				    // name per matrix row.
				    Object[] seriesName = nameList.toArray(new Object[result.length]);
			
				    Object[] categoryName;
				    if (result.length > 0) {
				    		// Extra categories are trimmed to the matrix width. If there are
				    		// fewer, toArray leaves the remaining slots null.
				    		while (categoryList.size() > result[0].length) {
				    			categoryList.remove(categoryList.size() - 1);
				    		}
				    		categoryName = categoryList.toArray(new Object[result[0].length]);
			        } else {
				        // With no series rows there is no width to match, so the categories are
				        // dropped.
				        categoryList.clear();
			            categoryName = new Object[0];
				    }
				        
				    ReportChartData rcd = new ReportChartData(categoryName, seriesName, result);
				    // The wrapper applies the top-category and top-value limits read from the
				    // definition.
				    chartData = new TopChartData(rcd, topCate, topValue);
		    }
            // Reached only when dealChartTableData returned null and the definition was not
            // report-based; the plot's default data is used instead.
            if(chartData == null) {
            	 ChartData defaultData = chart.getPlot().defaultChartData();
                 chartData = new TopChartData(defaultData, topCate, topValue);
            }
            // Restores the position saved at the start, so the calculator is left as it was found.
            calculator.setCurrentColumnRow(columnRow);
            
    		return chartData != null ? cc.createChartPainter(chartData, width, height) : null;
    }  
        
    /**
     * Returns true only when every element is a cell array and together they hold at least one
     * cell. An empty FArray gives false.
     */
    private boolean isCellArray(FArray fArray) {
    	int total = 0;
    	
    	for (int i = 0; i < fArray.length(); i++) {
    		if (!(fArray.elementAt(i) instanceof ExpandedCell[])){
    			return false;
    		}
    		total += ((ExpandedCell[])fArray.elementAt(i)).length;
    	}
    	if(total == 0){
    		return false;
    	} else {
    		return true;
    	}
    }

    /**
     * Every element must be a cell array, as isCellArray checks, or the cast fails. Distinct rows
     * and columns are numbered in first-seen order, so cells at rows 5 and 7 and columns 2 and 3
     * give a 2x2 matrix. Gaps and primitive-valued cells leave null.
     */
    private Object[][] toCellMatrix(FArray fArray) {
    	java.util.List<ExpandedCell[]> list = new ArrayList<ExpandedCell[]>();
    	IntList rowList = new IntList();
    	IntList colList = new IntList();
    	
    	for (int i = 0; i < fArray.length(); i++) {
    		ExpandedCell[] cells = (ExpandedCell[])fArray.elementAt(i);
    		list.add(cells);
    		for (int j = 0; j < cells.length; j++){
    			ExpandedCell cell = cells[j];
    			if (!rowList.contain(cell.getRow())){
    				rowList.add(cell.getRow());
    			}
    			if (!colList.contain(cell.getColumn())){
    				colList.add(cell.getColumn());
    			}
    		}
    	}
    	
    	Object[][] result = new Object[rowList.size()][colList.size()];
    	for (int i = 0; i < list.size(); i++) {
    		ExpandedCell[] cells = list.get(i);
    		for (int j = 0; j < cells.length; j++){
	        	if (!(cells[j].getValue() instanceof Primitive)){
	                int r = 0;
	                int c = 0;
	                int row = cells[j].getRow();
	                int col = cells[j].getColumn();
	                // A linear search for the compact index; every position is found, since all
	                // were collected in the first pass.
	                for (int k = 0; k < rowList.size(); k++){
	                	if (rowList.get(k) == row){
	                		r = k;
	                		break;
	                	}
	                }
	                for (int k = 0; k < colList.size(); k++){
	                	if (colList.get(k) == col){
	                		c = k;
	                		break;
	                	}
	                }
	                result[r][c] = evaluateValue(cells[j].getValue());
	            }
    		}
    	}
    	
    	return result;
    }
        
    /**
     * For each value cell, both cursors advance to the first category and name cells whose spans
     * reach it. Cursors only move forward, so the cells must be in row-then-column order, as
     * collectCells returns them. catNames is cleared and refilled with one category per matched
     * value.
     */
    private Object[][] buildLabeledMatrix(ExpandedCell[] cats, ExpandedCell[] names, ExpandedCell[] data, boolean isDistinctCategory, java.util.List catNames) {
    	catNames.clear();
    	java.util.List tempCat = new ArrayList();
    	ListSet tempCatSet = new ListSet();
    	java.util.List tempNames = new ArrayList();
    	ListSet tempNameSet = new ListSet();
    	java.util.List tempData = new ArrayList();

    	int c = 0; int n = 0;
    	for (int i = 0; i < data.length; i++){
    		for (; (c < cats.length)
				     && ((cats[c].getColumn() > data[i].getColumn() || cats[c].getColumn() + cats[c].getColumnSpan()
			    		     < data[i].getColumn() + data[i].getColumnSpan()) 
			    		     && (cats[c].getRow() > data[i].getRow() || cats[c].getRow() + cats[c].getRowSpan() 
			    		    		 < data[i].getRow() + data[i].getRowSpan())); c++){
		    }
    		for (; (n < names.length) 
				 && ((names[n].getColumn() > data[i].getColumn()) || names[n].getColumn() + names[n].getColumnSpan()
			    		         < data[i].getColumn() + data[i].getColumnSpan())
			    		&& (names[n].getRow() > data[i].getRow() || names[n].getRow() + names[n].getRowSpan() 
			    		    		 < data[i].getRow() + data[i].getRowSpan()); n++){
		    }
    		// A category and a name are recorded only for a value matched on both sides.
    		if (n < names.length && c < cats.length) {
    			String catName = Utils.objectToString(evaluateValue(cats[c].getValue()));
    			tempCat.add(catName);
    			tempCatSet.add(catName);    			
    			String name = Utils.objectToString(evaluateValue(names[n].getValue()));
    			tempNames.add(name);
    			tempNameSet.add(name);
    			tempData.add(data[i]);
    		}
    	}
    	// Only the matched values are placed, each with its own category and name.
    	data = (ExpandedCell[]) tempData.toArray(new ExpandedCell[tempData.size()]);
    	
    	catNames.addAll(tempCat);
    	
    	//得到按照系列分组排序的名
    	java.util.List tempNamesDistinct = new ArrayList(tempNameSet);
    	
    	//得到按照分类分组排序的名；如果分类是唯一值，就应该分类分组；如果分类是重复值，就应该按照值排列，即直接添加
    	java.util.List tempCatsDistinct = new ArrayList();
    	if(isDistinctCategory){
    		tempCatsDistinct.addAll(tempCatSet);
    	} else {
    		tempCatsDistinct.addAll(tempCat);
    	}
    	
        // Rows are the distinct names in first-seen order. Columns are the distinct categories, or
        // every category when isDistinctCategory is false.
        Object[][] result = new Object[tempNamesDistinct.size()][tempCatsDistinct.size()];
        
    	for (int i = 0; i < data.length; i++){
    		int namesIndex = tempNamesDistinct.indexOf(tempNames.get(i));
    		int catsIndex;
    		if(isDistinctCategory){
	    		catsIndex = tempCatsDistinct.indexOf(tempCat.get(i));
    		} else {
    			// Without distinct categories, value i goes to column i.
    			catsIndex = i;
    		}
    		if(namesIndex >= 0 && catsIndex >= 0 && !(data[i].getValue() instanceof Primitive)){
    			Object evaluateValue= evaluateValue(data[i].getValue());
    			result[namesIndex][catsIndex] = evaluateValue;
    		}
    	}
    	
    	return result;
    }

    /**
     * Builds a name-by-category matrix when cells do not line up. Categories and names are
     * repeated by their extra span, as in buildChartPainter, and the placement is chosen by
     * comparing the value count with those counts.
     */
    private Object[][] buildMatrix(ExpandedCell[] cats, ExpandedCell[] names, ExpandedCell[] data, boolean isDistinctCategory) {
    	//分类值
    	java.util.List tempCat = new ArrayList();
    	java.util.List tempCatAll = new ArrayList();
    	for (int i = 0; i < cats.length; i++){
        	if (!(cats[i].getValue() instanceof Primitive)){
        		tempCat.add(cats[i].getValue());
    	        // The same span count as in buildChartPainter: expanded spans minus template
    	        // spans, plus one.
    	        int times = cats[i].getColumnSpan() ;
    	        times = times - cats[i].getCellGroup().getTemplateElement().getColumnSpan();
    	        times += cats[i].getRowSpan() ;
    	        times = times - cats[i].getCellGroup().getTemplateElement().getRowSpan()+1;
    	        for (int t = 0; t < times; t++){
    	        	tempCatAll.add(cats[i].getValue());
    	        }
    	    }
        }
    	
    	//系列名
    	java.util.List tempNamesAll = new ArrayList();
    	// Series names are kept once each in first-seen order, while tempNamesAll keeps every
    	// span-repeated copy.
    	ListSet tempNameSet = new ListSet();
        for (int i = 0; i < names.length; i++){
        	if (!(names[i].getValue() instanceof Primitive)){
        		tempNameSet.add(names[i].getValue());
    	        int times = names[i].getColumnSpan() ;
    	        times = times - names[i].getCellGroup().getTemplateElement().getColumnSpan();
    	        times+= names[i].getRowSpan() ;
    	        times = times - names[i].getCellGroup().getTemplateElement().getRowSpan()+1;
    	        for (int t = 0; t < times; t++){
    	        	tempNamesAll.add(names[i].getValue());
    	        }
    	    }
        }
        
    	//得到按照系列分组排序的名
    	java.util.List tempNamesDistinct = new ArrayList(tempNameSet);
    	
    	//得到按照分类分组排序的名；如果分类是唯一值，就应该分类分组；如果分类是重复值，就应该按照值排列，即直接添加
    	java.util.List tempCatsDistinct = new ArrayList();
    	if(isDistinctCategory){
	    	ListSet catSet = new ListSet();
	    	for(int i = 0; i < tempCat.size(); i++){
	    		    catSet.add(tempCat.get(i));
	    	}
    		tempCatsDistinct = new ArrayList(catSet);
    	} else {
    		tempCatsDistinct.addAll(tempCat);
    	}
    	
        Object[][] result = null;
        
        if(isDistinctCategory){
        	result = new Object[tempNamesDistinct.size()][tempCatsDistinct.size()];
        } else {
        	result = new Object[tempNamesDistinct.size()][tempCatAll.size()];
        }
        int len = tempNamesDistinct.size();
        int width =  isDistinctCategory ? tempCatsDistinct.size() : tempCatAll.size();
        // One value per series name with at most one category gives a single column; for example,
        // 3 names and 3 values give 3x1.
        if(len == data.length && width <= 1){
        	result = new Object[len][1];
        	for(int i = 0; i < data.length; i++){
        		result[i][0] = evaluateValue(data[i].getValue());
        	}
        } else if(width == data.length && len <= 1) {
        	result = new Object[1][width];
        	for(int i = 0; i < data.length; i++){
        		result[0][i] = evaluateValue(data[i].getValue());
        	}
        } else if(tempNamesAll.size() == data.length && tempCatAll.size() == data.length){
	    	for (int i = 0; i < data.length; i++){
	    		int namesIndex = tempNamesDistinct.indexOf(tempNamesAll.get(i));
	    		int catsIndex;
	    		if(isDistinctCategory){
		    		catsIndex = tempCatsDistinct.indexOf(tempCatAll.get(i));
	    		} else {
	    			catsIndex = i;
	    		}
	    		if(namesIndex >= 0 && catsIndex >= 0 && !(data[i].getValue() instanceof Primitive)){
	    			Object evaluateValue= evaluateValue(data[i].getValue());
	    			result[namesIndex][catsIndex] = evaluateValue;
	    		}
	    	}
	    } else if(cats.length > 0 && data.length > 0 && (cats[0].equals(data[0].getRowParent()) || cats[0].equals(data[0].getColumnParent()))){
	    	int index = 0;
	    	for(int i = 0; i < tempNamesDistinct.size(); i++){
		    	for(int j = 0; j < tempCatsDistinct.size(); j++){
		    		if(index < data.length && !(data[index].getValue() instanceof Primitive)){
		                result[i][j] = evaluateValue(data[index].getValue());
		            }
		            index++;
		    	}
	    	}
	    } else {
	    	int index = 0;
	    	for(int j = 0; j < tempCatsDistinct.size(); j++){
	    		for(int i = 0; i < tempNamesDistinct.size(); i++){
		    		if(index < data.length && !(data[index].getValue() instanceof Primitive)){
		                result[i][j] = evaluateValue(data[index].getValue());
		            }
		            index++;
		    	}
	    	}
	    }
    	
    	return result;
    }

    /**
     * Each element must be a List, and the width is the longest list. Lists of sizes 2 and 4 give
     * a 2x4 matrix whose first row ends in two nulls; an empty list gives a 0x0 array.
     */
    private Object[][] padToMatrix(java.util.List list) {
    	int len = list.size();	    
	    int colLen = 0;
	    for (int  i = 0; i < len; i++) {
	    	java.util.List colList = (java.util.List)list.get(i);
	    	if (colList.size() > colLen) {
	    		colLen = colList.size();
	    	}
	    }
	    
	    Object[][] result = new Object[len][colLen];
	    for (int i = 0; i < len; i++) {
	    	java.util.List colList = (java.util.List)list.get(i);
	    	for (int j = 0; j < colLen; j++) {
	    		if (j < colList.size()) {
	        		result[i][j] = colList.get(j);
	    		} else {
	    			result[i][j] = null;
	    		}
	    	}
	    }
	    
	    return result;
    }

    /**
     * A formula returns its stored result when non-null; otherwise it is evaluated by the
     * calculator with cell values unwrapped. On an evaluation error the trace is printed and null
     * is returned. Any other value is returned as is.
     */
    private Object evaluateValue(Object value) {
    	Object result = null;
    	if (value instanceof Formula) {
    		Formula formula = (Formula)value;
    		try {
    			if(formula.getResult() != null){
    				result = formula.getResult();
    			} else {
    				result = calculator.evalWithCellUnwrapped(formula.getContent());
    			}
    	    } catch (UtilEvalError uee) {
    	    	uee.printStackTrace();
    	    }
    	} else {
    		result = value;
    	}
    	
    	return result;
    }
    
    /**
     * Flattens the cell arrays in an FArray into one array sorted by row, then column, ignoring
     * other elements. With clearSame, equal cells are kept once. A null or empty array gives an
     * empty result.
     */
    private ExpandedCell[] collectCells(FArray array, boolean clearSame) {
    	if (array == null || array.length() == 0) return new ExpandedCell[0];
    	
    	Collection set = null;
    	if (clearSame) {
    		set = new HashSet();
    	} else {
    		set = new ArrayList();
    	}
    	for (int i = 0; i < array.length(); i++) {
    		if(array.elementAt(i) instanceof ExpandedCell[]){
	    		List list = Arrays.asList((ExpandedCell[])array.elementAt(i));
	    		if (list.size() > 0){
	    			set.addAll(list);
	    		}
    		}
    	}
    	
    	ExpandedCell[] cells = (ExpandedCell[])set.toArray(new ExpandedCell[set.size()]);
        Arrays.sort(cells, new Comparator() {
  			  public int compare(Object objA, Object objB) {
  				ExpandedCell cellA = (ExpandedCell)objA;
  				ExpandedCell cellB = (ExpandedCell)objB;
  				int dr = cellA.getRow() - cellB.getRow();
  				if (dr != 0) {
  					return dr;
  				} else {
  					return cellA.getColumn() - cellB.getColumn();
  				}
  			}
		});
        return cells;
    }
	
	
	/**
	 * Binds cells.
	 * Collects the groups linked to each cell and hands them to that cell's box.
	 *
	 * @param	group	the cell groups to bind.
	 */
	private void bindCells(CellGroup[] group) {
		// Filled by linkNodes for every group; each key is a cell and each value a list of its
		// groups.
		Map spanMap = new HashMap();
		for (int i = 0; i < group.length; i++) {
			linkNodes(group[i], spanMap);
		}
		Iterator it = spanMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry spanEntry = (Map.Entry)it.next();
			CellElement cell = (CellElement)spanEntry.getKey();
			List cellGroups = (List)spanEntry.getValue();
			// Cells with no box at their position are skipped.
			BoxExpandBEB c = groupAt(cell.getColumn(), cell.getRow(), true);
			if (c != null) {
				c.attachGroups((CellGroup[])cellGroups.toArray(new CellGroup[cellGroups.size()]));
			}
		}
	}
	/*
 * Turns template cells into expanded result cells and resolves references between them.
 * splitByLevel walks expandGrid and gives each expand node a level one above its left and up
 * parents. It also builds each node's area rectangle. emitCells then handles the levels in
 * ascending order. Within a level, nodes are split by expand direction, turned into CellSpans at
 * result positions through colLeadHelper and rowLeadHelper, and written into the CellGrid either
 * as single cells or merged blocks. Formula references resolve to expanded cells through
 * resolveReference and findRangeCells, and data rows are narrowed by intersecting the indexes of a
 * group's left and up parent cells.
 */

    private int cellCount;
    private ExpandContext calculatorHolder;

    public interface CellNode {
        public CellNode getLeftNeighbor();

        public CellNode getUpNeighbor();

        public ColumnRow getColumnRow();
        
        public ExpandedCell[] getCells();
    }
    /**
     * Rewires the group tree after base has been expanded. The map starts with base mapped to its
     * boxes, and expandChildren adds each descendant group mapped to an array of copies. Every
     * value is indexed from 0 to columnToExpand - 1, one slot per box of base.
     */
    private void linkNodes(CellGroup base, Map floor2Span) {
        Map map = new HashMap();
        map.put(base, base.boxes);
        int columnToExpand = base.boxes.length;
        base.expandChildren(map, columnToExpand, floor2Span);
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            CellGroup cellSpan = (CellGroup) entry.getKey();
            Object groups = entry.getValue();
            // A copied descendant: copy k takes the k-th copy of each original child. The loop
            // starts at 1, so copy 0 keeps the children array it already has.
            if (groups instanceof CellGroup[]) {
            	CellGroup[] expandedGroups = (CellGroup[]) groups;
            	int spanChildren = cellSpan.children == null ? 0 : cellSpan.children.length;
            	for (int j = 0; j < spanChildren; j++) {
                    CellGroup[] nodeChild = (CellGroup[]) map.get(cellSpan.children[j]);
                    // A child hangs either to the right of this span or below it, and only the
                    // back-pointer of that same kind is moved to the copy.
                    boolean isLeft = cellSpan.children[j].leftNeighbor == cellSpan;
                    for (int k = 1; k < columnToExpand; k++) {
                        expandedGroups[k].children[j] = nodeChild[k];
                        if (isLeft) {
                            nodeChild[k].leftNeighbor = expandedGroups[k];
                        } else {
                            nodeChild[k].upNeighbor = expandedGroups[k];
                        }
                    }
                }
                // A neighbor that is absent from the map was not copied in this pass, so it
                // replaces its one child with all the copies.
                CellNode leftNeighbor = cellSpan.leftNeighbor;
                if (leftNeighbor instanceof CellGroup
                        && !map.containsKey(leftNeighbor)) {
                    ((CellGroup) leftNeighbor).replaceChild(cellSpan, expandedGroups);
                }
                CellNode upNeighbor = cellSpan.upNeighbor;
                if (upNeighbor instanceof CellGroup
                        && !map.containsKey(upNeighbor)) {
                    ((CellGroup) upNeighbor).replaceChild(cellSpan, expandedGroups);
                }
            } else {
	            // The entry for base, whose value is its boxes. Children of all boxes are
	            // flattened copy-major; with 2 children and 3 boxes, child 1 of box 2 lands at
	            // index 2 * 2 + 1 = 5, and its parent pointer becomes boxes[2].
	            ExpandedCell[] boxes = (ExpandedCell[]) groups;
	            int spanChildren = cellSpan.children == null ? 0 : cellSpan.children.length;
	            CellGroup[] newChildren = new CellGroup[spanChildren * columnToExpand];
	            for (int j = 0; j < spanChildren; j++) {
	                CellGroup[] nodeChild = (CellGroup[]) map.get(cellSpan.children[j]);
	                boolean isLeft = cellSpan.children[j].leftNeighbor == cellSpan;
	                for (int k = 0; k < columnToExpand; k++) {
	                    newChildren[k * spanChildren + j] = nodeChild[k];
	                    if (isLeft) {
	                        nodeChild[k].leftNeighbor = boxes[k];
	                    } else {
	                        nodeChild[k].upNeighbor = boxes[k];
	                    }
	                }
	            }
	            cellSpan.children = newChildren;
            }
        }
    }
    /**
     * Levels are emitted from 0 upward, so every node is placed after its left and up parents,
     * which have lower levels.
     */
    private void emitCells(CellGrid grid) {
        HashMap expandNode2Area = new HashMap();
        // Also fills expandNode2Area with each node's area rectangle, which buildSpans reads.
        List[] nodes = splitByLevel(expandNode2Area);
        for (int i = 0; i < nodes.length; i++) {
            emitGroup(nodes[i], expandNode2Area, grid);
        }
    }
    /**
     * Direction 0 goes to rowLeadHelper and 1 to colLeadHelper, and any other value is placed by
     * emitSpans without a helper. The three batches run in that order for every level.
     */
    private void emitGroup(List nodes, Map floor2Span, CellGrid grid) {
        List v = new ArrayList(), h = new ArrayList(), c = new ArrayList();
        int size = nodes.size();
        for (int i = 0; i < size; i++) {
            ExpandNode node = (ExpandNode) nodes.get(i);
            switch (node.element.getCellExpandAttr()
                                .getDirection()) {
                case 0:
                    v.add(node);
                    break;
                case 1:
                    h.add(node);
                    break;
                default:
                    c.add(node);
            }
        }
        rowLeadHelper.expandGroups(buildSpans(v, floor2Span, grid), grid);
        colLeadHelper.expandGroups(buildSpans(h, floor2Span, grid), grid);
        emitSpans(buildSpans(c, floor2Span, grid), grid);
    }

    /**
     * For each node, every CellGroup in its layer becomes, or joins, a CellSpan keyed by the
     * result position that the helpers compute for that box. The spans are returned in the order
     * they were first created.
     */
    private List buildSpans(List group, Map floor2Span, CellGrid grid) {
        List result = new ArrayList();
        for (int i = 0; i < group.size(); i++) {
            ExpandNode node = (ExpandNode) group.get(i);
            CellGroup[] boxes = groupAt(node.element.getColumn(), node.element.getRow(), false).getBoxArray();
            Map map = new HashMap();
            ExpandRect area = (ExpandRect) floor2Span.get(node);
            for (int j = 0; j < boxes.length; j++) {
                CellGroup box = boxes[j];
                // The column helper gives the major index and the row helper the minor index, so
                // the key is ColumnRow.valueOf(column, row).
                int major = colLeadHelper.locateIndex(box, node.element.getColumn(), grid);
                int minor = rowLeadHelper.locateIndex(box, node.element.getRow(), grid);
                CellSpan span = (CellSpan) map.get(ColumnRow.valueOf(major, minor));
                if (span == null) {
                    // The remaining four arguments are the area's end column, end row, start
                    // column and start row, each located through the helpers for this box and
                    // passed in that order.
                    span = new CellSpan(major, minor,
                                        colLeadHelper.locateIndex(box, area.endColumn, grid),
                                        rowLeadHelper.locateIndex(box, area.endRow, grid),
                                        colLeadHelper.locateIndex(box, area.startColumn, grid),
                                        rowLeadHelper.locateIndex(box, area.startRow, grid));
                    map.put(ColumnRow.valueOf(major, minor), span);
                    result.add(span);
                } else {
                    // A second box at an already used position only prints a warning; its cells
                    // are still appended to the existing span below.
                    System.out.println("Warning: ex_cc_floor, duplecate location:" + ColumnRow.valueOf(major, minor));
                }
                span.addCells(box.boxes);
            }
        }
        return result;
    }
    /**
     * A block of expanded cells together with the result position that emitSpans writes them to.
     */
    private static final class CellSpan {
        ExpandedCell[] cells;
        int column;
        int row;
        int endRow;
        int endColumn;
        int depth;
        int count;

        CellSpan(int column, int row, int endRow, int endColumn, int depth, int count) {
            this.column = column;
            this.row = row;
            this.endRow = endRow;
            this.depth = depth;
            this.endColumn = endColumn;
            this.count = count;
        }

        /**
         * The first call keeps the given array itself rather than a copy. Later calls build a new
         * array; adding 3 cells to 2 gives 5, with the new cells at indexes 2 to 4.
         */
        private void addCells(ExpandedCell[] other) {
            if (cells == null) {
                cells = other;
                return;
            }
            ExpandedCell[] extra = cells;
            cells = new ExpandedCell[extra.length + other.length];
            System.arraycopy(extra, 0, cells, 0, extra.length);
            for (int i = 0; i < other.length; i++) {
                cells[i + extra.length] = other[i];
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
     * Returns one list per level, where list i holds every node of level i. The shared map
     * memoizes levels, so a node reached through several parents is listed once.
     */
    private List[] splitByLevel(Map expandNode2Area) {
        List nodes = new ArrayList();
        HashMap map = new HashMap();
        for (int i = 0, length = expandGrid.length; i < length; i++) {
            ExpandNode[] nodeInRow = expandGrid[i];
            for (int j = 0; j < nodeInRow.length; j++) {
                ExpandNode floor = nodeInRow[j];
                if (floor == null) {
                    continue;
                }
                computeLevel(floor, map, nodes);
                buildArea(floor, expandNode2Area);
            }
        }
        return (List[]) nodes.toArray(new List[nodes.size()]);
    }

    /**
     * The end coordinates are inclusive: column 2 with column span 3 gives end column 4. Child
     * rectangles are built recursively and attached, and the result is memoized per node.
     */
    private ExpandRect buildArea(ExpandNode floor, Map expandNode2Area) {
        ExpandRect result = (ExpandRect) expandNode2Area.get(floor);
        if (result != null) {
            return result;
        }
        CellElement element = floor.element;
        result = new ExpandRect(
                element.getColumn(),
                element.getRow(),
                element.getColumn() + element.getColumnSpan() - 1,
                element.getRow() + element.getRowSpan() - 1);
        List v = floor.children;
        int size = v == null ? 0 : v.size();
        for (int i = 0; i < size; i++) {
            result.addChild(buildArea((ExpandNode) v.get(i), expandNode2Area));
        }
        expandNode2Area.put(floor, result);
        return result;
    }
    
    /**
     * The level of a node is one more than the highest level of its left and up parents.
     */
    private int computeLevel(ExpandNode floor, Map floor2Level, List nodes) {
        // The memo lookup also keeps a node from being added to nodes twice.
        Integer level = (Integer) floor2Level.get(floor);
        if (level != null) {
            return level.intValue();
        }
        // A node with no parents stays at 0. With a left parent at level 0 and an up parent at
        // level 2, the result is max(1, 3) = 3.
        int result = 0;
        if (floor.leftNode != null) {
            result = Math.max(result, computeLevel(floor.leftNode, floor2Level, nodes) + 1);
        }
        if (floor.upNode != null) {
            result = Math.max(result, computeLevel(floor.upNode, floor2Level, nodes) + 1);
        }
        floor2Level.put(floor, new Integer(result));
        // Grows the outer list so that index result exists before the node is appended.
        while (nodes.size() <= result) {
            nodes.add(new ArrayList());
        }
        ((List) nodes.get(result)).add(floor);
        return result;
    }

    /**
     * A one-cell span is set directly, while larger spans go through mergeCellsAt. Both calls take
     * the row before the column.
     */
    private void emitSpans(List spans, CellGrid grid) {
        for (Iterator i = spans.iterator(); i.hasNext();) {
            CellSpan span = (CellSpan) i.next();
            if (span.cells.length == 1) {
                grid.setCell(span.cells[0], span.row, span.column);
                continue;
            }
            grid.mergeCellsAt(span.cells, span.row, span.column);
        }
    }
    /**
     * Gathers into result the parameters used by the cell's highlight conditions and, for a
     * DSColumn value, by its filter condition and custom group conditions.
     */
    private void collectParameters(TemplateCellElement cell, List result) {
        collectHighlightParameters(cell.getHighlightGroup(), result);
        collectColumnParameters(cell.getValue(), result);
    }

    private void collectHighlightParameters(HighlightGroup group, List result) {
        if (group == null) {
            return;
        }
        for (int i = 0, length = group.size(); i < length; i++) {
            Highlight highlight = group.getHighlight(i);
            // Only AbstractHighlight instances expose a condition, so other highlights contribute
            // nothing.
            if (highlight instanceof AbstractHighlight) {
                LiteConditionUtils.getAllParameters(((AbstractHighlight) highlight)
                        .getCondition(), result);
            }
        }
    }

    private void collectColumnParameters(Object cellValue, List result) {
        if (cellValue instanceof DSColumn) {
            DSColumn column = (DSColumn) cellValue;
            LiteConditionUtils.getAllParameters(column.getCondition(), result);
            // The null check on result guards only the custom group conditions; the column's own
            // condition is passed result as it is.
            if (result != null
                    && column.getGrouper() instanceof CustomGrouper) {
                ConditionGroup[] conditionGroups = ((CustomGrouper) column
                        .getGrouper()).getConditionGroups();
                if (conditionGroups != null) {
                    for (int i = 0; i < conditionGroups.length; i++) {
                        LiteConditionUtils.getAllParameters(conditionGroups[i]
                                .getCondition(), result);
                    }
                }
            }
        }
    }

    /**
     * Looks up each parameter by name in parameterMap. A missing name or a null value leaves the
     * parameter's current value unchanged.
     */
    private void applyParameterValues(List parameters) {
        for (int i = 0, length = parameters.size(); i < length; i++) {
            Parameter parameter = (Parameter) parameters.get(i);
            Object value = parameterMap.get(parameter.getName());
            if (value != null) {
                parameter.setValue(value);
            }
        }
    }

    /**
     * Computes which rows of target fit this group, given its left and up parent cells. A null
     * from a side means that side sets no restriction.
     */
    private static int[] matchingRowsOfNode(CellGroup group, DataModel target) {
        if (target == null) {
            return new int[0];
        }
        int[] indexLeft = matchingRowsOfCell((ExpandedCell) group.leftNeighbor, target);
        int[] indexUp = matchingRowsOfCell((ExpandedCell) group.upNeighbor, target);
        if (indexLeft == null && indexUp == null) {
            // With neither side restricting, every row is taken from IntList.range over the row
            // count. A TableDataException is logged and yields no rows.
            try {
                return IntList.range(target.getRowCount());
            } catch (TableDataException e) {
                FRContext.getLogger().error(e.getMessage(), e);
                return new int[0];
            }
        }
        if (indexLeft == null) {
            return indexUp;
        }
        if (indexUp == null) {
            return indexLeft;
        }
        // Both sides restrict, so only the rows present in both are kept.
        return intersectIndexes(indexLeft, indexUp);
    }

    /**
     * Keeps the indexes of the longer array that also occur in the shorter one.
     */
    private static int[] intersectIndexes(int[] indexLeft, int[] indexUp) {
        // The shorter array is sorted in place, so the caller's array is reordered. The result
        // keeps the order of the longer array: left [5,1,3] with up [3,9] sorts [3,9] and returns
        // [3].
        int[] larger = indexLeft;
        int[] smaller = indexUp;
        if (indexLeft.length < indexUp.length) {
            smaller = indexLeft;
            larger = indexUp;
        }
        Arrays.sort(smaller);
        IntList result = new IntList();
        for (int i = 0; i < larger.length; i++) {
            int index = larger[i];
            if (Arrays.binarySearch(smaller, index) >= 0) {
                result.add(index);
            }
        }
        return result.toArray();
    }

    /**
     * Returns null when there is no cell or it carries no indexes. When its group reads the same
     * model object (compared with ==), the cell's own indexes are returned. Otherwise the search
     * climbs to the group's own parents through matchingRowsOfNode.
     */
    private static int[] matchingRowsOfCell(ExpandedCell cell, DataModel target) {
        if (cell == null || target == null) {
            return null;
        } else if (!(cell instanceof IndexedCell)) {
            return null;
        } else if (cell.getCellGroup()
                .dataModel == target) {
            return ((IndexedCell) cell).getIndexes();
        } else {
            return matchingRowsOfNode(cell.getCellGroup(), target);
        }
    }
    /**
     * Returns null when the name is not in the reference or the atom is not a range. Otherwise the
     * cells are found by this expander, by a nested expander, or by mapping the template area of
     * another case onto its result case.
     */
    private Object resolveReference(ExpandReference reference, Atom atom,
                                    String name) {
        if (reference == null) {
            return null;
        }
        int contextIndex = reference.indexOf(name);
        ExpandedCell[] rangeCells = null;
        if (contextIndex > -1) {
            if(!(atom instanceof ColumnRowRange)){
                return null;
            }
            if (contextIndex == reference.indexOfExpander(this)) {
                rangeCells = findRangeCells((ColumnRowRange) atom);
            } else if (reference.isNested(contextIndex)) {
                rangeCells = reference.nested(contextIndex)
                        .findRangeCells((ColumnRowRange) atom);
            } else {
                // The four bounds are passed as x1, y1, x2 and y2. A first bound of
                // Integer.MAX_VALUE makes the method return Primitive.NULL instead of cells.
                int[] bounds = RangeBounds.boundsOf((ColumnRowRange) atom);
                if(bounds[0]!=Integer.MAX_VALUE){
                    rangeCells = findCellsInBox(reference.templateCase(contextIndex),
                                                reference.resultCase(contextIndex),
                                                bounds[0],bounds[1],bounds[2],bounds[3]);
                }
                else{
                    return Primitive.NULL;
                }
            }
        }
        return rangeCells;
    }

    /**
     *  Return the result cells that were expanded from the template cells
     *  inside the given area.
     *
     * @param tec    the template case
     * @param rec    the result case expanded from the template case
     * @param x1     area boundary
     * @param y1     area boundary
     * @param x2     area boundary
     * @param y2     area boundary
     * @return the matching result cells
     */
    private ExpandedCell[] findCellsInBox(TemplateElementCase tec,ResultElementCase rec,int x1,int y1,int x2,int y2) {
        // For each template cell in the area, collects every result row whose mapping equals the
        // cell's row and every result column whose mapping equals its column, then checks every
        // row and column pair. If template row 3 maps to result rows 5, 6 and 7 and column 1 maps
        // to column 1, three positions are checked.
        Iterator iterator = tec.intersect(x1,y1,x2,y2);
        int[] rowIndexes=rec.getRowMappingArray();
        int[] columnIndexes=rec.getColumnMappingArray();
        List resultElement=new ArrayList();
        while(iterator.hasNext()){
            CellElement cellTemp=(CellElement) iterator.next();
            if(cellTemp!=null){
                int rowTemp=cellTemp.getRow();
                int columnTemp=cellTemp.getColumn();
                IntList rowArray=new IntList(128);
                IntList columnArray=new IntList(128);
                for(int i=0,len=rowIndexes.length;i<len;i++){
                    if(rowIndexes[i]==rowTemp){
                        rowArray.add(i);
                    }
                }
                CellElement resultTemp;
                for(int i=0,len=columnIndexes.length;i<len;i++) {
                    if(columnIndexes[i]==columnTemp){
                        columnArray.add(i);
                    }
                }
                for(int i=0,len=rowArray.size();i<len;i++){
                    for(int j=0,jlen=columnArray.size();j<jlen;j++){
                        // A result cell is kept only when the cell found there starts at exactly
                        // that row and column.
                        if(((resultTemp=rec.getCellElement(columnArray.get(j),rowArray.get(i)))!=null)
                            &&(resultTemp.getRow()==rowArray.get(i))&&(resultTemp.getColumn()==columnArray.get(j))){
                            resultElement.add(resultTemp);
                        }
                    }
                }

            }
        }
        // Every collected element must be an ExpandedCell, or the typed toArray throws
        // ArrayStoreException.
        return (ExpandedCell[]) resultElement.toArray(new ExpandedCell[resultElement.size()]);
    }
    /**
     * A lone literal resolves directly. When both ends name the same template cell, the method
     * walks that cell's group layer from the lowest to the highest group index matched by either
     * end. For example, cells1 in group 2 at order 3 and cells2 in group 4 at order 1 give
     * boxes[2] of group 2, all boxes of group 3, and boxes[0] of group 4.
     */
    private ExpandedCell[] findRangeCells(ColumnRowRange range) {
        ColumnRowLiteral from = range.getFrom(), to = range.getTo();
        if (to == null) {
            return findLiteralCells(from);
        }
        ColumnRow cr1 = from.getTargetColumnRow(), cr2 = to.getTargetColumnRow();
        ExpandedCell[] cells1 = findLiteralCells(from), cells2 = findLiteralCells(to);
        List v = new ArrayList();
        if (ComparatorUtils.equals(cr1, cr2)) {
            Map expanded = new HashMap();
            // If neither end matched any cell, min stays above max and the walk below adds
            // nothing.
            int min = Integer.MAX_VALUE, max = -1;
            for (int j = 0; j < cells1.length; j++) {
                CellGroup group = cells1[j].getCellGroup();
                min = Math.min(min, group.indexInParent());
                max = Math.max(max, group.indexInParent());
                if (expanded.containsKey(group)) {
                    ((IntList) expanded.get(group)).add(cells1[j].getOrder() - 1);
                } else {
                    expanded.put(group, new IntList());
                    ((IntList) expanded.get(group)).add(cells1[j].getOrder() - 1);
                }
            }
            for (int j = 0; j < cells2.length; j++) {
                CellGroup group = cells2[j].getCellGroup();
                min = Math.min(min, group.indexInParent());
                max = Math.max(max, group.indexInParent());
                if (expanded.containsKey(group)) {
                    ((IntList) expanded.get(group)).add(cells2[j].getOrder() - 1);
                } else {
                    expanded.put(group, new IntList());
                    ((IntList) expanded.get(group)).add(cells2[j].getOrder() - 1);
                }
            }
            // If groupAt finds no layer for the template cell, the range is empty.
            BoxExpandBEB floor = groupAt(cr1.getColumn(), cr1.getRow(), true);
            if (floor == null) {
                return new ExpandedCell[0];
            }
            CellGroup[] layer = floor.getBoxArray();
            for (int i = min; i <= max; i++) {
                CellGroup current = layer[i];
                if (expanded.containsKey(current)) {
                    IntList temp = (IntList) expanded.get(current);
                    int first = Integer.MAX_VALUE;
                    int last = -1;
                    for (int j = 0; j < temp.size(); j++) {
                        first = Math.min(first, temp.get(j));
                        last = Math.max(last, temp.get(j));
                    }
                    // In a group where an end matched, every box from the lowest to the highest
                    // matched position is included, not only the matched boxes.
                    for (int j = first; j <= last; j++) {
                        v.add(current.boxes[j]);
                    }
                } else {
                    v.addAll(Arrays.asList(current.boxes));
                }
            }
        } else {
            // Different ends: scans the rectangle column by column and skips empty template
            // positions. The two corner cells reuse the cells already resolved from the literals,
            // so any conditions on those literals still apply there.
            int minX = Math.min(cr1.column, cr2.column);
            int maxX = Math.max(cr1.column, cr2.column);
            int minY = Math.min(cr1.row, cr2.row);
            int maxY = Math.max(cr1.row, cr2.row);
            // One cell index map is shared across all lookups in the rectangle.
            Map cache = cellIndexMap();
            for (int column = minX; column <= maxX; column++) {
                for (int row = minY; row <= maxY; row++) {
                    if (templateCase.getCellElement(column, row) != null) {
                        if (column == cr1.getColumn() && row == cr1.getRow()) {
                            v.addAll(Arrays.asList(cells1));
                        } else if (column == cr2.getColumn() && row == cr2.getRow()) {
                            v.addAll(Arrays.asList(cells2));
                        } else {
                            ExpandedCell[] cells = findCellsAtCached(ColumnRow.valueOf(column, row), cache);
                            v.addAll(Arrays.asList(cells));
                        }
                    }
                }
            }
        }
        return (ExpandedCell[]) v.toArray(new ExpandedCell[v.size()]);
    }

    /**
     * A pure column-row reference is first looked up from the current node. If that gives null,
     * the full literal, including its left and up locations, condition, start and end, is
     * expanded.
     */
    private ExpandedCell[] findLiteralCells(ColumnRowLiteral literal) {
        if (literal.isPureColumnRow()) {
            ExpandedCell[] result = findCellsIn(currentNode(),
                                                literal.getTargetColumnRow());
            if (result != null) {
                return result;
            }
        }
        Map cache = cellIndexMap();
        return findCellsAt(literal.getTargetColumnRow(),
                           literal.getLeftLocation(),
                           literal.getUpLocation(), literal.getCondition(),
                           literal.getStart(), literal.getEnd(),
                           cache);
    }
    private ExpandedCell[] findCellsAt(ColumnRow cr) {
        return findCellsAtCached(cr, cellIndexMap());
    }

    private ExpandedCell[] findCellsAtCached(ColumnRow cr, Map cellIndexMap) {
        // A plain position lookup, with no locations, condition or bounds.
        return findCellsAt(cr, null, null, null, null, null, cellIndexMap);
    }
	/*
 * Expands a report template's cells and resolves cell references against the expanded result,
 * returning the expanded cells that a reference selects. Each template position has an ExpandNode
 * in expandGrid, linked by leftParent, upParent and children, and a BoxExpandBEB frame in boxArray
 * that holds the CellGroups whose boxes are the expanded cells. findCellsAt walks a position's two
 * parent chains and turns target/source location selectors into one index per chain level. It then
 * keeps the groups whose neighbor cells have matching orders, picks cells by the last index, and
 * applies an optional filter formula and a start/end slice. The calculator attribute under
 * ATTRIBUTE_KEY is a LinkedList stack of current nodes. currentNode, currentGroup, findCell and
 * cellIndexMap read it, and the filter loop pushes each candidate onto it. groupValues and
 * flatValues build a group's boxes from column values.
 */
	/**
 * Expands template cells and resolves cell references against the expanded result.
 */

    /**
     * rowCount and columnCount bound the boxArray lookup in groupAt; positions outside them get no
     * frame.
     */
    private int rowCount;//Indexed by row, then column
    /**
     * Receives row and column inserts from the expansions' applyIndexes, and answers currentCell
     * through getCell(row, column).
     */
    private CellGrid cellCases; //Positions whose calculation has already started
    /**
     * While false, findCellsAt throws RegistEditionException for any reference that carries a
     * target or source location.
     */
    private static boolean debugFlag;

    /**
     * Places copies along a row: each copy keeps target.startRow and moves right past the inner
     * range's last column.
     */
    private class RowExpansion extends AbstractExpansion {
        public RowExpansion(boolean inclusive, int count) {
            super(inclusive, count);
        }

        /**
         * Column of copy i is inner.endColumn + (inclusive ? i : i + 1) + source.startColumn -
         * outer.startColumn; e.g. inner.endColumn 4, source column 2, outer column 1, not
         * inclusive, count 2 gives columns 6 and 7.
         */
        public ColumnRow[] expansionCells(CellRange target, CellRange source, CellRange inner, CellRange outer) {
            ColumnRow[] ret = new ColumnRow[count];

            for (int i = 0; i < count; i++) {
                ret[i] = ColumnRow.valueOf(
                        inner.endColumn + (inclusive ? i : i + 1) + source.startColumn
                                - outer.startColumn, target.startRow);
            }
            return ret;
        }

        /**
         * Returns a column: one past the inner range's end, shifted by the source's offset inside
         * the outer range.
         */
        public int expansionEnd(CellRange target, CellRange source, CellRange inner, CellRange outer) {
            return inner.endColumn + 1 + source.startColumn - outer.startColumn;
        }

        public int expansionStart(CellRange target, CellRange source, CellRange inner, CellRange outer) {
            return target.startRow;
        }

        /**
         * Inserts the index list count times at the inner end column when inclusive, otherwise
         * one column after it.
         */
        public void applyIndexes(CellRange index, CellRange cell) {
            int[] indices = IntList.range(cell.startColumn, cell.endColumn + 1);

            for (int i = 0; i < count; i++) {
                cellCases.insertColumns(index.endColumn + (inclusive ? 0 : 1), indices);
            }
        }

        public ColumnRow[] expansionCells(ExpandRect before, ExpandRect afterRemoveBefore,
                ExpandRect afterAppendBefore, ExpandRect beforeAppendAfter) {

            ColumnRow[] result = new ColumnRow[count];
            for (int i = 0; i < count; i++) {
                int r = inclusive ? i : (i + 1);

                // The column steps by one per copy. Example: afterAppendBefore.endColumn 5, equal
                // start columns so the offset is 0, not inclusive, count 2: columns 5+1=6 and
                // 5+2=7.
                result[i] = ColumnRow.valueOf(
                    afterAppendBefore.endColumn + r + afterRemoveBefore.startColumn - beforeAppendAfter.startColumn,
                    before.startRow);
            }
            return result;
        }

        public int firstColumn(ExpandRect before, ExpandRect afterRemoveBefore, ExpandRect afterAppendBefore,
                ExpandRect beforeAppendAfter) {

            // With the numbers above this gives 5+1+0=6, the first copy's column.
            return afterAppendBefore.endColumn + 1 + afterRemoveBefore.startColumn - beforeAppendAfter.startColumn;
        }

        public int firstRow(ExpandRect before, ExpandRect afterRemoveBefore, ExpandRect afterAppendBefore,
                ExpandRect beforeAppendAfter) {

            return before.startRow;
        }

        public void applyIndexes(ExpandRect before, ExpandRect beforeAppendAfter) {

            // Columns are inserted at before.endColumn when inclusive and one column later
            // otherwise, taking the template columns beforeAppendAfter.startColumn..endColumn as
            // the pattern repeated count times.
            for (int i = 0; i < count; i++) {
                cellCases.insertColumns(before.endColumn + (inclusive ? 0 : 1), IntList.range(beforeAppendAfter.startColumn,
                    beforeAppendAfter.endColumn + 1));
            }
        }
    }

    /**
     * Places copies down a column, spacing them by the height of the outer range so that each copy
     * repeats the outer block.
     */
    private class ColumnExpansion extends AbstractExpansion {
        public ColumnExpansion(boolean inclusive, int count) {
            super(inclusive, count);
        }

        public ColumnRow[] expansionCells(CellRange target, CellRange source, CellRange inner, CellRange outer) {
            ColumnRow[] ret = new ColumnRow[count];

            // Row of copy i is inner.endRow + (k - 1) * outerHeight + source.startRow -
            // outer.startRow + 1, with k = i (inclusive) or i + 1; e.g. inner.endRow 5, outer rows
            // 2..4, source row 3, not inclusive, gives rows 7 and 10.
            for (int i = 0; i < count; i++) {
                int offset = inner.endRow + ((inclusive ? i : i + 1) - 1)
                        * (outer.endRow + 1 - outer.startRow) + source.startRow - outer.startRow + 1;

                ret[i] = ColumnRow.valueOf(target.startColumn, offset);
            }
            return ret;
        }

        /**
         * Unlike RowExpansion, the end value here is a column and the start value is a row.
         */
        public int expansionEnd(CellRange target, CellRange source, CellRange inner, CellRange outer) {
            return target.startColumn;
        }

        public int expansionStart(CellRange target, CellRange source, CellRange inner, CellRange outer) {
            return inner.endRow + 1 + source.startRow - outer.startRow;
        }

        /**
         * Rows from cell.startRow to cell.endRow + 1 go in at the inner end row (inclusive) or one
         * row after it, together with the copy count.
         */
        public void applyIndexes(CellRange index, CellRange cell) {
            int[] indices = IntList.range(cell.startRow, cell.endRow + 1);

            cellCases.insertRows(index.endRow + (inclusive ? 0 : 1), indices,
                    count);
        }

        public ColumnRow[] expansionCells(ExpandRect before, ExpandRect afterRemoveBefore,
                ExpandRect afterAppendBefore, ExpandRect beforeAppendAfter) {

            ColumnRow[] result = new ColumnRow[count];
            for (int i = 0; i < count; i++) {
                // When inclusive, the copies are numbered from 0, so the first copy overlaps the
                // slot right after the current end; otherwise numbering starts at 1 and every copy
                // is placed past it.
                int r = inclusive ? i : (i + 1);

                // The term afterRemoveBefore.startRow - beforeAppendAfter.startRow keeps the
                // cell's offset inside its group. Example: group rows 3..4 (height 2),
                // afterAppendBefore.endRow 10, afterRemoveBefore.startRow 3, not inclusive, count
                // 2: r is 1 then 2, giving rows 10+0+0+1=11 and 10+2+0+1=13, so copies step by the
                // group height.
                result[i] = ColumnRow.valueOf(
                    before.startColumn,
                    afterAppendBefore.endRow + (r - 1) * (beforeAppendAfter.endRow + 1 - beforeAppendAfter.startRow)
                            + afterRemoveBefore.startRow - beforeAppendAfter.startRow + 1);
            }
            return result;
        }

        public int firstColumn(ExpandRect before, ExpandRect afterRemoveBefore, ExpandRect afterAppendBefore,
                ExpandRect beforeAppendAfter) {

            return before.startColumn;
        }

        public int firstRow(ExpandRect before, ExpandRect afterRemoveBefore, ExpandRect afterAppendBefore,
                ExpandRect beforeAppendAfter) {

            // Same formula as the first non-inclusive copy; with the numbers above, 10+1+3-3 gives
            // row 11.
            return afterAppendBefore.endRow + 1 + afterRemoveBefore.startRow - beforeAppendAfter.startRow;
        }

        public void applyIndexes(ExpandRect before, ExpandRect beforeAppendAfter) {

            // Rows are inserted at before.endRow when inclusive and one row later otherwise,
            // taking the template rows beforeAppendAfter.startRow..endRow as the pattern repeated
            // count times.
            cellCases.insertRows(before.endRow + (inclusive ? 0 : 1), IntList.range(beforeAppendAfter.startRow,
                beforeAppendAfter.endRow + 1), count);
        }
    }

    /**
     * Receives the boxes of each group that forEachExpansion finds hanging off a given cell.
     */
    protected static abstract class ExpandCallback {
        public abstract void onCells(ExpandedCell[] cells);
    }

    /**
     * One expansion direction: it computes where copies go and applies the matching row or column
     * inserts to cellCases.
     */
    private interface ExpandItem {
        ColumnRow[] expansionCells(CellRange origin, CellRange index, CellRange anchor, CellRange pad);

        int expansionEnd(CellRange origin, CellRange index, CellRange anchor, CellRange pad);

        int expansionStart(CellRange origin, CellRange index, CellRange anchor, CellRange pad);

        void applyIndexes(CellRange index, CellRange cell);
        void applyIndexes(ExpandRect targetBounds, ExpandRect sourceBounds);

        ColumnRow[] expansionCells(ExpandRect targetArea, ExpandRect sourceArea, ExpandRect targetBounds, ExpandRect sourceBounds);

        int firstRow(ExpandRect targetArea, ExpandRect sourceArea, ExpandRect targetBounds, ExpandRect sourceBounds);

        int firstColumn(ExpandRect targetArea, ExpandRect sourceArea, ExpandRect targetBounds, ExpandRect sourceBounds);
    }

    private abstract static class AbstractExpansion implements ExpandItem {
        /**
         * When true, copy i is offset by i instead of i + 1, so the first copy lands on the inner
         * range's end rather than after it.
         */
        boolean inclusive;
        int count;

        protected AbstractExpansion(boolean inclusive, int count) {
            this.inclusive = inclusive;
            this.count = count;
        }
    }

    /**
     * Builds groups and cells so that groupValues and flatValues work only through this factory.
     */
    private static class CellFactory {
        /**
         * 行父块为左邻, 列父块为上邻的新组.
         */
        public CellGroup createGroup(BlockContainer rowParent, BlockContainer columnParent) {
            return newGroup((CellNode) rowParent, (CellNode) columnParent);
        }

        public ExpandedCell createCell(Object value, CellGroup group) {
            return newCell(value, group);
        }

        public CellGroup newGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            return new CellGroup(leftNeighbor, upNeighbor);
        }

        public ExpandedCell newCell(Object value, CellGroup beBox) {
            return new CellElementImpl(value, beBox);
        }

        public IndexedCell newIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedPageCell(indexes, value, beBox);
        }
    }

    /**
     * Resolves names of the form "$" + letters + digits to expanded cells, using the index map
     * given at construction as the context for each reference level.
     */
    private class CellRefNameSpace extends AbstractNameSpace {
        private Map columnRowMap;

        CellRefNameSpace(Map columnRowMap) {
            this.columnRowMap = columnRowMap;
        }

        public Object getVariable(Object name, Calculator holder) {
            // The regex needs "$", one or more word characters that are not digits, then digits;
            // any other name returns null.
            if (name instanceof String
                    && ((String) name).matches("\\$[\\w&&\\D]+\\d+")) {
                return Calculator.cv_of_ce_array(
                        findCellsAtCached(ColumnRow.valueOf(((String) name).substring(1)),
                                columnRowMap),
                        false);
            }
            return null;
        }
    }

    /**
     * Resolves a reference to expanded cells in six steps: anchor position, parent chains,
     * location indexes, group selection, per-group pick, then filter and slice. A null target or
     * source is not ColumnRowLocation.ALL, so it goes through resolveIndexes, where null means no
     * dims.
     */
    private ExpandedCell[] findCellsAt(ColumnRow columnRow,
                                       ColumnRowLocation target, ColumnRowLocation source,
                                       ConditionalOrExpression filter, ConditionalOrExpression start,
                                       ConditionalOrExpression end, Map columnRowMap) {

        // Resolve the position to the template cell that covers it
        {
            TemplateCellElement current = templateCase
                    .getTemplateCellElement(columnRow.column,
                            columnRow.row);
            // A position with no template cell yields an empty result.
            if (current == null)
                return new ExpandedCell[0];
            // Replaces the position with the template cell's own anchor, so that the expandGrid
            // and boxArray lookups below use the cell's origin.
            columnRow = ColumnRow.valueOf(current.getColumn(),
                    current.getRow());

            if (!cycleStack.contains(columnRow))
                calculateCell(current);
        }

        ExpandNode currNode = expandGrid[columnRow.row][columnRow.column];

        // Chain of left parents, outermost first
        List outerColumns = new ArrayList();

        {
            // The list starts with the cell itself and gains each leftParent in turn. After the
            // reverse, e.g. A1 ← B1 ← C1 becomes [A1, B1, C1], so the last entry is always the
            // referenced cell.
            outerColumns.add(columnRow);
            while (currNode.leftParent != null) {
                currNode = currNode.leftParent;
                outerColumns.add(ColumnRow
                        .valueOf(currNode.cell.getColumn(),
                                currNode.cell.getRow()));
            }

            Collections.reverse(outerColumns);
        }

        List innerColumns = new ArrayList();

        // Chain of up parents, outermost first
        {
            // Same build along the upParent links; this chain is matched against source indexes
            // and group upNeighbors.
            innerColumns.add(columnRow);

            currNode = expandGrid[columnRow.row][columnRow.column];
            while (currNode.upParent != null) {
                currNode = currNode.upParent;
                innerColumns.add(ColumnRow.valueOf(
                        currNode.cell.getColumn(), currNode.cell.getRow()));
            }

            Collections.reverse(innerColumns);
        }

        // With debugFlag false, any target or source location aborts the lookup with a
        // RegistEditionException naming the position.
        if (!debugFlag && ((target != null) || (source != null)))
            throw new RegistEditionException(
                    LicenseFeatures.CELL_LOCATION,
                    false,
                    Inter.getLocText("the_target_cell_is_at")
                            + " " + columnRow + ".");

        // When only a target is given, a source holding just the target's dim for this very cell
        // is derived, so the cell's own selector also applies to the up chain; if no dim names the
        // cell, source stays null.
        if ((target != null) && (source == null)) {
            if (target != ColumnRowLocation.ALL) {
                LocationDim[] locationDims = target.getDims();

                for (int i = 0; i < locationDims.length; i++) {
                    if (locationDims[i].getColumnrow().equals(columnRow)) {
                        source = new ColumnRowLocation(
                                new LocationDim[]{new LocationDim(
                                        locationDims[i].getColumnrow(),
                                        locationDims[i].getOp(),
                                        locationDims[i].getIndex())});
                        break;
                    }
                }
            }
        } else if ((target == null) && (source != null)) {
            if (source != ColumnRowLocation.ALL) {
                LocationDim[] locationDims = source.getDims();

                for (int i = 0; i < locationDims.length; i++) {
                    if (locationDims[i].getColumnrow().equals(columnRow)) {
                        target = new ColumnRowLocation(
                                new LocationDim[]{new LocationDim(
                                        locationDims[i].getColumnrow(),
                                        locationDims[i].getOp(),
                                        locationDims[i].getIndex())});
                        break;
                    }
                }
            }
        }

        CellGroup[] groups = null;

        List have = new ArrayList();
        int lastIndex = 0;

        // Both ALL means every group at the position with no neighbor restriction, and lastIndex
        // stays 0, so every box is kept.
        if ((target == ColumnRowLocation.ALL) && (source == ColumnRowLocation.ALL)) {
            groups = groupsAt(columnRow);
        } else if ((target != ColumnRowLocation.ALL) && (source == ColumnRowLocation.ALL)) {
            int targetIndexes[] = resolveIndexes(target, columnRowMap,
                    outerColumns);

            groups = filterGroups(targetIndexes,
                    groupsAt(columnRow), true);

            // The last array entry belongs to the referenced cell itself, so it selects a box
            // inside each group rather than filtering groups.
            lastIndex = targetIndexes[(targetIndexes.length - 1)];
        } else if ((target == ColumnRowLocation.ALL) && (source != ColumnRowLocation.ALL)) {
            int sourceIndexes[] = resolveIndexes(source, columnRowMap,
                    innerColumns);

            groups = filterGroups(sourceIndexes,
                    groupsAt(columnRow), false);

            lastIndex = sourceIndexes[(sourceIndexes.length - 1)];
        } else {
            int targetIndexes[] = resolveIndexes(target, columnRowMap,
                    outerColumns);

            int sourceIndexes[] = resolveIndexes(source, columnRowMap,
                    innerColumns);

            // Groups must match both the left chain (target) and the up chain (source); the
            // target's own index takes precedence, and the source's is used only when the target's
            // is 0.
            groups = filterGroups(sourceIndexes, filterGroups(targetIndexes,
                    groupsAt(columnRow), true), false);

            lastIndex = targetIndexes[(targetIndexes.length - 1)];

            if (lastIndex == 0)
                lastIndex = sourceIndexes[(sourceIndexes.length - 1)];
        }

        // lastIndex 0 keeps all boxes, a positive value is 1-based from the start and a negative
        // value counts from the end. For 4 boxes, 2 picks box index 1 and -1 picks index 3, while
        // 5, -5 or Integer.MAX_VALUE pick nothing.
        for (int i = 0; i < groups.length; i++) {
            ExpandedCell theCells[] = groups[i].expandBoxes(calculator);

            if (lastIndex == 0) {
                have.addAll(Arrays.asList(theCells));
            } else if (lastIndex > 0 && lastIndex <= theCells.length) {
                have.add(theCells[lastIndex - 1]);
            } else if (lastIndex < 0 && lastIndex + theCells.length >= 0) {

                have.add(theCells[lastIndex + theCells.length]);
            }
        }

        // The index map comes from the current node before any candidate is pushed, so "$A1" names
        // inside the filter resolve relative to the calling context.
        if (filter != null) {
            CellRefNameSpace ns = new CellRefNameSpace(
                    cellIndexMap());

            calculator.pushNameSpace(ns);

            List rv = new ArrayList();
            LinkedList stack = (LinkedList) calculator
                    .getAttribute(ATTRIBUTE_KEY);

            for (int i = 0, size = have.size(); i < size; i++) {
                ExpandedCell ec = (ExpandedCell) have.get(i);

                // Pushing the candidate makes it the current node while the filter is evaluated,
                // and it is popped afterwards. A filter that fails with UtilEvalError is logged
                // and the candidate is dropped.
                stack.add(ec);
                try {
                    if (Boolean.TRUE.equals(calculator
                            .evalWithCellUnwrapped(filter)))
                        rv.add(ec);
                } catch (UtilEvalError e) {
                    String errorMessage = "error happens at calculate formula"
                            + "\nformula expression is " + filter
                            + "\nerror message is "
                            + e.getMessage();

                    FRContext.getLogger().error(errorMessage, e);
                }

                stack.removeLast();
            }
            have = rv;
            calculator.removeNameSpace(ns);
        }

        // The defaults 1 and -1 mean "first to last" and leave the list untouched; a numeric start
        // sets both bounds, so a start alone selects a single cell.
        int from = 1, to = -1;

        if (start != null) {
            try {
                Object fromVal = calculator
                        .evalWithCellUnwrapped(start);

                // Non-numeric start or end results are ignored and leave the bounds as they were.
                if (fromVal instanceof Number) {
                    from = to = ((Number) fromVal)
                            .intValue();
                }
            } catch (UtilEvalError e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }

        if (end != null) {
            try {
                Object toVal = calculator
                        .evalWithCellUnwrapped(end);

                if (toVal instanceof Number)
                    to = ((Number) toVal).intValue();
            } catch (UtilEvalError e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }

        List results;

        if (from == 1 && to == -1) {
            results = have;
        } else {
            // Positive bounds are 1-based and negative ones count from the end. With 5 cells,
            // start 2 and end -2 give from 1 and to 3, so three cells. A start of 1 alone gives
            // from = to = 0, keeping only the first cell, and from > to yields an empty list.
            if (from < 0)
                from = from + have.size();
            else
                from--;
            from = Math.max(from, 0);

            if (to < 0)
                to = to + have.size();
            else
                to--;
            to = Math.min(to, have.size() - 1);

            results = new ArrayList();
            for (int i = from; i <= to; i++) {
                results.add(have.get(i));
            }
        }

        return (ExpandedCell[]) results
                .toArray(new ExpandedCell[results.size()]);
    }

    /**
     * Returns the order of the nearest matching ancestor cell, or 0 when none is found.
     */
    private Object addressValue(CRAddress address) {
        ColumnRow cr = address.getTarget();
        ExpandedCell ec = findCell(cr);

        if (ec != null) {
            return new Integer(ec.getOrder());
        }
        return new Integer(0);
    }

    /**
     * Value of the nearest cell at that template position along the current context's neighbors,
     * or null.
     */
    private Object cellValue(ColumnRow cr, Calculator calculator) {
        ExpandedCell ec = findCell(cr);

        if (ec != null) {
            return ec.getValue();
        }
        return null;
    }

    /**
     * Collapses adjacent equal values (ComparatorUtils.equals) into runs, returning the first
     * value of each run. Values [a,a,b,a] with indices [0,1,2,3] give [a,b,a] and index runs
     * {0,1},{2},{3}; only neighbors merge. indices must be at least as long as values.
     */
    private static Object groupValues(Object[] values, int[] indices,
                                      CellGroup region, CellFactory factory) {
        List comps = new ArrayList();
        List indexList = new ArrayList();

        Object last = null;
        IntList runIndices = new IntList();

        for (int i = 0; i < values.length; i++) {
            Object current = values[i];

            if (i == 0) {
                last = current;

                comps.add(current);
                runIndices.add(indices[i]);
            } else if (ComparatorUtils.equals(last, current)) {
                runIndices.add(indices[i]);
            } else {
                indexList.add(runIndices.toArray());

                last = current;

                comps.add(current);
                runIndices.clear();
                runIndices.add(indices[i]);
            }
        }
        // Closes the last run; with no values this adds one empty run, but comps stays empty, so
        // the region receives an empty box array.
        indexList.add(runIndices.toArray());

        // Boxes are created only once per region: a region that already has boxes keeps them, and
        // the values are still returned.
        if ((region != null) && (region.boxes == null)) {
            IndexedCell[] els = new IndexedCell[comps.size()];

            for (int i = 0; i < els.length; i++) {
                els[i] = factory.newIndexedCell(
                        (int[]) indexList.get(i), Primitive.NULL, region);
            }
            region.boxes = els;
        }
        return new FArray(comps);
    }

    /**
     * Keeps every value and gives the region one box per row index, each holding Primitive.NULL
     * until computed.
     */
    private static Object flatValues(Object[] values, int[] indices,
                                     CellGroup region, CellFactory factory) {
        List comps = new ArrayList();

        for (int i = 0; i < values.length; i++) {
            comps.add(values[i]);
        }
        if ((region != null) && (region.boxes == null)) {
            IndexedCell[] els = new IndexedCell[indices.length];

            for (int i = 0; i < els.length; i++) {
                els[i] = factory.newIndexedCell(new int[]{indices[i]},
                        Primitive.NULL, region);
            }
            region.boxes = els;
        }
        return new FArray(comps);
    }

    /**
     * A numeric result is a 1-based column number converted to 0-based (3 gives 2). Any other
     * non-null result is matched by name and returns the first matching column. Not found, a null
     * result or an evaluation error gives Integer.MIN_VALUE.
     */
    private static int findColumnIndex(ConditionalOrExpression columnAddr,
                                       DataModel tm, Calculator calculator) {
        int col = Integer.MIN_VALUE;

        try {
            if (columnAddr != null) {
                Object result = calculator
                        .evalWithCellUnwrapped(columnAddr);

                if (result instanceof Number) {
                    col = ((Number) result).intValue() - 1;
                } else if (result != null) {
                    String name = result.toString();

                    try {
                        for (int i = 0, len = tm.getColumnCount(); i < len; i++) {
                            if (ComparatorUtils.tableDataColumnNameEquals(
                                    name, tm.getColumnName(i))) {
                                return i;
                            }
                        }
                    } catch (TableDataException e) {
                        FRContext.getLogger().error(e.getMessage(), e);
                    }
                }
            }
        } catch (UtilEvalError e) {
            String errorMessage = "error happens at calculate formula"
                    + "\nformula expression is " + columnAddr + "\nerror message is "
                    + e.getMessage();

            FRContext.getLogger().error(errorMessage, e);
        }

        return col;
    }

    /**
     * Searches from the cell at the calculator's current position when there is one, otherwise
     * from the top node of the stack.
     */
    private ExpandedCell findCell(ColumnRow cr) {
        ExpandedCell ec = null;
        ExpandedCell current;
        if ((current = currentCell()) != null) {
            ec = findCellInCell(current, cr);
        } else {
            CellNode tn = currentNode();

            if (tn instanceof ExpandedCell) {
                ec = findCellInCell((ExpandedCell) tn, cr);
            } else if (tn instanceof CellGroup) {
                ec = findCellInGroup((CellGroup) tn, cr);
            }
        }
        return ec;
    }

    /**
     * Searches the left neighbor's ancestry fully before the up neighbor's, so a match through the
     * left side takes precedence.
     */
    private static ExpandedCell findCellInGroup(CellGroup group, ColumnRow cr) {
        ExpandedCell ec = findCellInCell(
                (ExpandedCell) group.leftNeighbor, cr);

        if (ec != null) {
            return ec;
        }

        return findCellInCell((ExpandedCell) group.upNeighbor, cr);
    }

    /**
     * Compares the template position of the cell's group; otherwise recurses into that group's
     * neighbors, ending where neighbors are null.
     */
    private static ExpandedCell findCellInCell(ExpandedCell ec, ColumnRow cr) {
        if (ec == null)
            return null;
        CellGroup group = ec.getCellGroup();
        CellElement e = group.getTemplateElement();

        if (e.getColumn() == cr.column && e.getRow() == cr.row) {
            return ec;
        }

        return findCellInGroup(group, cr);
    }

    /**
     * Prefers the top node of the stack; the cell at the calculator's current position is used
     * only when the stack top is neither a cell nor a group.
     */
    private Map cellIndexMap() {
        Map map = new HashMap();

        CellNode ln = currentNode();

        if (ln instanceof ExpandedCell) {
            collectCellIndex((ExpandedCell) ln, map);
            return map;
        }

        if (ln instanceof CellGroup) {
            collectGroupIndexes((CellGroup) ln, map);
            return map;
        }

        ExpandedCell cr = currentCell();

        if (cr != null) {
            collectCellIndex(cr, map);
        }

        return map;
    }

    private void collectGroupIndexes(CellGroup group, Map map) {
        collectCellIndex((ExpandedCell) group.leftNeighbor, map);
        collectCellIndex((ExpandedCell) group.upNeighbor, map);
    }

    /**
     * Records the cell's order under its template position, then does the same for all of its
     * ancestors. The left side is visited first, so a position reached through both sides keeps
     * the value from the up side.
     */
    private void collectCellIndex(ExpandedCell ec, Map map) {
        if (ec == null) {
            return;
        }

        int order = ec.getOrder();
        CellElement e = ec.getCellGroup().getTemplateElement();

        map.put(ColumnRow.valueOf(e.getColumn(), e.getRow()), new Integer(order));
        collectGroupIndexes(ec.getCellGroup(), map);
    }

    /**
     * Maps each position of the chain to the index selected by the location.
     *
     * @param location     the location dims, may be null
     * @param columnRowMap current index of each position
     * @param colrows      chain of positions
     * @return one index per chain position, 0 where nothing is selected
     */
    private static int[] resolveIndexes(ColumnRowLocation location,
                                        Map columnRowMap, List colrows) {
        LocationDim[] locationDatas = location == null ? new LocationDim[0]
                : location.getDims();

        int[] result = new int[colrows.size()];

        int i = 0;
        for (int len = result.length; i < len; i++) {
            result[i] = 0;

            ColumnRow cr = (ColumnRow) colrows.get(i);
            LocationDim locationData = null;

            for (int j = 0; j < locationDatas.length; j++) {
                if (locationDatas[j].getColumnrow().equals(cr)) {
                    locationData = locationDatas[j];
                    break;
                }
            }

            // Current index of this chain position in the caller's context, or null when the
            // context has none.
            Integer index = (Integer) columnRowMap.get(cr);

            if (locationData == null) {
                if (index != null)
                    result[i] = index;
            } else {
                int base = index == null ? 0 : index;

                // Op 1 adds to the current index and op 2 subtracts; any other op treats index 0
                // as "current" and other values as absolute. With base 3, op 1 index 1 gives 4 and
                // op 2 index 3 gives 0.
                switch (locationData.getOp()) {
                    case LocationDim.PLUS:
                        result[i] = base + locationData.getIndex();
                        break;

                    case LocationDim.MINUS:
                        result[i] = base - locationData.getIndex();
                        break;

                    default:
                    {
                        if (locationData.getIndex() == 0)
                            result[i] = base;
                        else
                            result[i] = locationData.getIndex();
                    }
                }

                // A computed 0 would mean "no restriction" to filterGroups and to the per-group
                // pick, so it becomes Integer.MAX_VALUE, which matches nothing.
                if (result[i] == 0)
                    result[i] = Integer.MAX_VALUE;
            }
        }
        return result;
    }

    private CellGroup[] filterGroups(int[] indexes, CellGroup[] groups,
                                     boolean leftNeighbor) {
        // An index array of all zeros restricts nothing, and the same array is returned.
        boolean allZero = true;

        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] != 0) {
                allZero = false;
                break;
            }
        }
        if (allZero)
            return groups;

        List ss = new ArrayList();

        boolean matches = true;

        for (int i = 0; i < groups.length; i++) {
            ExpandedCell ec = leftNeighbor ? (ExpandedCell) groups[i].leftNeighbor
                    : (ExpandedCell) groups[i].upNeighbor;

            // Starts at the second-to-last index, since the last one is the referenced cell's own
            // pick, and walks outward through the neighbor chain one level per index.
            for (int j = indexes.length - 2; j >= 0; j--) {
                // Matches on the order or on its count-from-end form, order - boxes - 1. In a
                // group of 4 boxes, order 2 matches 2 or -3, and order 4 matches 4 or -1.
                if (indexes[j] != 0
                        && (ec == null
                        || (ec.getOrder() != indexes[j] && ec
                        .getOrder()
                        - ec.getCellGroup().boxes.length
                        - 1 != indexes[j]))) {
                    matches = false;
                    break;
                }

                ec = leftNeighbor ? (ExpandedCell) ec
                        .getCellGroup().leftNeighbor
                        : (ExpandedCell) ec.getCellGroup().upNeighbor;
            }

            if (matches)
                ss.add(groups[i]);
            matches = true;
        }

        return (CellGroup[]) ss.toArray(new CellGroup[ss.size()]);
    }

    /**
     * All groups at a template position; an empty array when the position has no frame.
     */
    private CellGroup[] groupsAt(ColumnRow columnRow) {
        return groupAtRow(columnRow, false).getBoxArray();
    }

    /**
     * Top of the context stack, or null when it is empty.
     */
    private CellNode currentNode() {
        LinkedList list = (LinkedList) calculator
                .getAttribute(ATTRIBUTE_KEY);

        if (list.size() > 0) {
            return (CellNode) list.get(list.size() - 1);
        }
        return null;
    }

    /**
     * Nearest CellGroup on the stack, scanning from the top down.
     */
    private CellGroup currentGroup() {
        LinkedList list = (LinkedList) calculator
                .getAttribute(ATTRIBUTE_KEY);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) instanceof CellGroup)
                return (CellGroup) list.get(i);
        }
        return null;
    }

    /**
     * Expanded cell at the calculator's current position, or null when no position is set.
     */
    private ExpandedCell currentCell() {
        ColumnRow cr = calculator.getCurrentColumnRow();

        if (cr == null)
            return null;

        return cellCases.getCell(cr.row, cr.column);
    }

    /**
     * Returns the values of a table data column for the rows that belong to the current node.
     *
     * @param tableName  name of the table data
     * @param dataColumn column to read
     */
    private Object tableValue(String tableName, TableDataColumn dataColumn) {
        DataModel tm = getTableDataModel(tableName);

        try {
            if ((tm == null) || (tm.getColumnCount() == 0)
                    || (tm.getRowCount() == 0))
                return null;
        } catch (TableDataException e) {
            FRContext.getLogger().error(e.getMessage(), e);

            return null;
        }

        int row[];
        CellNode tn = currentNode();

        // Rows come from the calculator's current rows when they belong to this same data model;
        // otherwise from the rows that match the current cell or node.
        if (calculator.getCurrentRowsTableData() != null
                && tm == calculator.getCurrentRowsTableData()
                .getDataModel()) {
            row = calculator.getCurrentRowsTableData().getRows();
        }
        else if (tn instanceof ExpandedCell) {
            row = matchingRowsOfCell(
                    (ExpandedCell) tn, tm);
        } else {
            row = matchingRowsOfNode(
                    (CellGroup) tn, tm);
        }

        int col = dataColumn.getColumnIndex(tm, calculator);

        Object result[] = new Object[row.length];

        // A failed read is logged and leaves a null in that slot.
        for (int i = 0; i < row.length; i++) {
            try {
                result[i] = tm.getValueAt(row[i], col);
            } catch (TableDataException e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }

        // No rows gives null, one row gives the bare value, and more rows give an FArray.
        if (result.length == 0)
            return null;
        else if (result.length == 1) {
            return result[0];

        } else {
            return new FArray(result);
        }
    }

    /**
     * The index context is the given cell's ancestry; with no cell the map is empty.
     */
    private ExpandedCell[] cellsAt(ColumnRow columnRow, ExpandedCell expandedCell) {
        Map columnRowMap = new HashMap();

        // Add index Map
        if (expandedCell != null) {
            collectCellIndex(expandedCell, columnRowMap);
        }

        return findCellsAtCached(columnRow, columnRowMap);
    }

    /**
     * Depth first: the node itself, then its left neighbor chain, then its up neighbor chain; null when
     * nothing matches or an argument is null.
     */
    private static ExpandedCell[] findCellsIn(CellNode expandedCell,
                                              ColumnRow columnRow) {
        if (expandedCell == null || columnRow == null)
            return null;

        if (columnRow.equals(expandedCell.getColumnRow()))
            return expandedCell.getCells();

        ExpandedCell[] r = findCellsIn(expandedCell.getLeftNeighbor(),
                columnRow);

        if (r == null)
            r = findCellsIn(expandedCell.getUpNeighbor(), columnRow);

        return r;

    }

    /**
     * Passes the boxes of every group that has the given cell as a neighbor to the callback.
     *
     * @param ec       ExpandedCell
     * @param callback ExpandCallback
     */
    private void forEachExpansion(ExpandedCell ec, ExpandCallback callback) {
        CellElement e = ec.getCellGroup().getTemplateElement();

        // Children of this cell's template node are the positions that can expand beneath it; a
        // node with no children list yields no callbacks.
        List expansions = expandGrid[e.getRow()][e.getColumn()].children;
        int len = expansions == null ? 0 : expansions.size();

        for (int i = 0; i < len; i++) {
            ExpandNode scg = (ExpandNode) expansions
                    .get(i);
            CellGroup[] groups = groupAt(scg.cell.getColumn(),
                    scg.cell.getRow(), false).getBoxArray();

            for (int k = 0; k < groups.length; k++) {
                CellGroup groupBox = groups[k];

                // Neighbors are compared by identity, so only groups hanging off this exact cell
                // instance are reported, and groups without boxes are skipped.
                if (groupBox.leftNeighbor == ec
                        || groupBox.upNeighbor == ec) {
                    ExpandedCell cells[] = groupBox.boxes;

                    if (cells != null)
                        callback.onCells(cells);
                }
            }
        }
    }

    private BoxExpandBEB groupAtRow(ColumnRow cr, boolean altGroup) {
        return groupAt(cr.column, cr.row, altGroup);
    }

    /**
     * Returns the group frame at a template position.
     *
     * @param column   column
     * @param row      row
     * @param altGroup when true, null is returned for an empty position instead of an empty frame
     */
    private BoxExpandBEB groupAt(int column, int row, boolean altGroup) {
        BoxExpandBEB group = null;
        // Positions outside the grid are treated like empty positions.
        if ((row < rowCount) && (row >= 0) && (column < columnCount) && (column >= 0)) {
            group = boxArray[row][column];
        }

        if (group == null) {
            if (altGroup)
                return group;
            return new BoxExpandBEB(new CellGroup[0], null);
        }
        return group;
    }

    private final class ExpandResultCase extends AbstractResultElementCase implements
            WriteBlock, ShrinkFitable {
        private static final long serialVersionUID = 8353851335987088512L;

        /**
         * Returns the longest result among the candidate positions, keeping the earlier one on
         * ties and skipping null entries. The header cell supplies the index context only when its
         * position validates, and no candidates give an empty array.
         */
        private ExpandedCell[] bestCells(ColumnRow headerPos, ColumnRow[] restPos) {
            if (ArrayUtils.isEmpty(restPos))
                return new ExpandedCell[0];

            ExpandedCell expandedCell = null;

            if (ColumnRow.validate(headerPos)) {
                expandedCell = (ExpandedCell) getCellElement(
                        headerPos.column, headerPos.row);
            }

            // Keep the longest match among the candidate positions
            ExpandedCell[] result = new ExpandedCell[0];
            ExpandedCell[] tmp = null;

            for (int i = 0; i < restPos.length; i++) {
                ColumnRow cr = restPos[i];

                if (cr != null) {
                    tmp = cellsAt(cr, expandedCell);

                    if (tmp.length > result.length) {
                        result = tmp;
                    }
                }
            }
            return result;
        }

        /**
         * Returns the template cells under one grouping root, or null when no template cell
         * qualifies. A cell qualifies when it holds a data column whose grouper is a non-custom
         * FunctionGrouper with divide mode 1 and whose expand direction is not 2.
         */
        public List findUnCertainWriteExpandRect() {

            // 所有分组的
            Iterator ite = templateCase.cellIterator();
            // Holds the grid nodes of qualifying cells; the loop below consumes it from the front
            // and also removes the ancestors it merges.
            List prepareForFindGroup = new ArrayList();
            TemplateCellElement tpl;
            CellExpandAttr expandAttr;
            while (ite.hasNext()) {
                tpl = (TemplateCellElement)ite.next();
                if (tpl == null) {
                    continue;
                }
                if (tpl.getValue() instanceof DSColumn) {
                    RecordGrouper g = ((DSColumn)tpl.getValue()).getGrouper();
                    if (g instanceof FunctionGrouper && !((FunctionGrouper)g).isCustom()
                            && ((FunctionGrouper)g).getDivideMode() == FunctionGrouper.LIST) {

                        expandAttr = tpl.getCellExpandAttr();
                        if (expandAttr != null && expandAttr.getDirection() != 2) {
                            // 找到了分组
                            prepareForFindGroup.add(expandGrid[tpl.getRow()][tpl.getColumn()]);
                        }
                    }
                }
            }
            // 找到顶部
            ExpandNode root = null;
            ExpandNode node;
            ExpandNode top;
            String dsName;
            // For each candidate, finds the farthest ancestor along one neighbour chain that is
            // also a candidate on the same data set, and removes those ancestors so each chain
            // yields one top.
            while (prepareForFindGroup.size() > 0) {
                node = (ExpandNode)prepareForFindGroup.get(0);
                prepareForFindGroup.remove(0);
                dsName = getDsName(node);

                // A node with both a left and an up neighbour is dropped without producing a top;
                // a node with neither is its own top.
                if (node.leftNeighbor != null) {
                    if (node.upNeighbor != null) {
                        // 都有, 在up中找
                        continue;
                    }
                    top = node;
                    // The walk goes all the way to the end of the chain, so top ends as the
                    // farthest matching ancestor, not the nearest.
                    while ((node = node.leftNeighbor) != null) {
                        if (prepareForFindGroup.contains(node)) {
                            // 同名再看看
                            if (ComparatorUtils.equals(getDsName(node), dsName)) {
                                prepareForFindGroup.remove(node);
                                top = node;
                            }
                        }
                    }

                } else if (node.upNeighbor != null) {
                    top = node;

                    while ((node = node.upNeighbor) != null) {
                        if (prepareForFindGroup.contains(node)) {
                            // 同名再看看
                            if (ComparatorUtils.equals(getDsName(node), dsName)) {
                                prepareForFindGroup.remove(node);
                                top = node;
                            }
                        }
                    }
                } else {
                    top = node;
                }
                // The root is the top with the largest row, with ties broken by the largest
                // column; e.g. tops at (column 3, row 2) and (column 5, row 2) give the one at
                // column 5.
                if (root == null) {
                    root = top;
                } else if (root.columnRow.getRow() < top.columnRow.getRow()) {
                    // 行比较 较大胜出
                    root = top;
                } else if (root.columnRow.getRow() == top.columnRow.getRow()) {
                    // 列比较 较大胜出
                    if (root.columnRow.getColumn() < top.columnRow.getColumn()) {
                        root = top;
                    }
                }

            }
            // Null when no top was found.
            if (root == null)
                return null;
            List result = new ArrayList();
            collectCells(templateCase, root, result);
            return result;
        }

        /**
         * Sums the child-cell counts of every son element at this position; e.g. sons holding 3
         * and 2 children give 5, and a missing son list gives 0.
         */
        public int getBoxExpandSize(int exColumn, int exRow) {

            ChartCell[] sonBoxElement = boxArray[exRow][exColumn].getSonBoxElement();
            int result = 0;
            if (sonBoxElement != null) {
                for (int i = 0; i < sonBoxElement.length; i++) {
                    // Each son element is cast to CellGroup; a son with no child array adds
                    // nothing.
                    ExpandedCell[] array = ((CellGroup)sonBoxElement[i]).getChildCells();
                    if (array != null) {
                        result += array.length;
                    }
                }
            }

            return result;
        }

        /**
         * Casts the template cell's value to DSColumn; only candidate nodes, whose cells were
         * checked to hold one, reach this.
         */
        private String getDsName(ExpandNode en) {

            return ((DSColumn)templateCase.getTemplateCellElement(en.columnRow.getColumn(), en.columnRow.getRow())
                    .getValue()).getDSName();
        }

        /**
         * Adds the node's template cell and then its children's cells depth first, so the list is
         * in pre-order with the root first; null children are skipped.
         */
        private void collectCells(TemplateElementCase elementCase, ExpandNode result, List all) {

            all.add(elementCase.getTemplateCellElement(result.columnRow.getColumn(), result.columnRow.getRow()));
            List children = result.children;
            if (children == null || children.size() <= 0)
                return;
            for (int i = 0; i < children.size(); i++) {
                ExpandNode child = (ExpandNode)children.get(i);
                if (child != null) {
                    collectCells(elementCase, child, all);
                }
            }
        }

        /**
         * Runs the action once per expanded cell matching currentRow among cellRows, passing the
         * index, and returns how many ran.
         */
        public int setCurrentColumnRow(ColumnRow[] cellRows, ColumnRow currentRow, Calculator calculator,
                DBWritable.Action action) throws Exception {

            ExpandedCell[] cellArray = bestCells(currentRow, cellRows);
            ExpandedCell element;

            int size = cellArray.length;

            // A name space wrapping the expander's calculator is pushed on the passed calculator
            // for the loop and removed afterward.
            CalculatorNameSpace _s_e_name = new CalculatorNameSpace(CellExpander.this.calculator);
            calculator.pushNameSpace(_s_e_name);

            for (int i = 0; i < size; i++) {
                element = cellArray[i];

                // The current cell is set before each action and cleared after it, so the action
                // can resolve references relative to this expanded cell.
                CellExpander.this.calculator.setCurrentColumnRow(ColumnRow
                    .valueOf(element.getColumn(), element.getRow()));
                action.run(i, calculator);
                CellExpander.this.calculator.setCurrentColumnRow(null);

            }
            calculator.removeNameSpace(_s_e_name);
            return size;
        }

        /**
         * For each expanded cell of currentColumn, returns an array parallel to columnRowArray
         * that maps each referenced template cell to the one expanded cell related to it.
         */
        public List getExtendedColumnRowList(ColumnRow[] columnRowArray, ColumnRow currentColumn) {

            ExpandedCell[] elementArray = bestCells(currentColumn, columnRowArray);
            ExpandedCell cEle;

            List cellRows = new ArrayList();

            for (int i = 0; i < elementArray.length; i++) {
                cEle = elementArray[i];
                // A null entry clears the current cell, so the references below resolve with no
                // anchor.
                if (cEle == null) {
                    CellExpander.this.calculator.setCurrentColumnRow(null);
                } else {
                    CellExpander.this.calculator.setCurrentColumnRow(ColumnRow.valueOf(cEle.getColumn(),
                        cEle.getRow()));
                }
                // Null inputs stay null, keeping positions aligned with columnRowArray.
                ColumnRow[] cr = new ColumnRow[columnRowArray.length];
                for (int j = 0; j < columnRowArray.length; j++) {
                    if (columnRowArray[j] == null) {
                        cr[j] = null;
                    } else {
                        ExpandedCell[] f = CellExpander.this.cellsAt(columnRowArray[j], cEle);
                        if (f.length != 1) {
                            // 0 means null , > 1 means array, both are not rational for it is reference to a single
                            // cell
                            cr[j] = null;
                        } else {
                            cr[j] = ColumnRow.valueOf(f[0].getColumn(), f[0].getRow());
                        }
                    }
                }
                cellRows.add(cr);
            }
            return cellRows;
        }

        /**
         * Evaluates every verifier of the sheet once per expanded cell its formula refers to, and
         * returns one result verifier per evaluation. Non-worksheet reports and sheets without
         * verifiers give an empty array.
         */
        public ValueVerifier[] checkValueVerifiers() {

            if (!(templateCase.getReport() instanceof WorkSheet)) {
                return new ValueVerifier[0];
            }

            ReportWriteAttr att = ((WorkSheet)templateCase.getReport()).getReportWriteAttr();
            if (att == null || att.getValueVerifierCount() == 0) {
                return new ValueVerifier[0];
            }
            List list = new ArrayList();

            // 用户校验的时候可能用到sheet级别区间来计算合计值
            SheetInterval4CheckNameSpace up = SheetInterval4CheckNameSpace.getInstance();
            CellExpander.this.calculator.pushNameSpace(up);

            ValueVerifier valueVerifier;
            Formula formula;
            ExpandedCell[] bestCell;
            ExpandedCell b;
            int vc = att.getValueVerifierCount();
            // 循环验证过滤条件
            for (int i = 0; i < vc; i++) {
                valueVerifier = att.getValueVerifier(i);
                formula = valueVerifier.getFormula();

                if (formula != null) {
                    // Cells are chosen from the formula's related positions with no anchor cell.
                    bestCell = bestCells(null, formula.getRelatedColumnRows());
                    // With no related cells, the formula is still evaluated once, with the current
                    // cell cleared.
                    if (bestCell.length == 0) {
                        bestCell = new ExpandedCell[] {null};

                    }
                    for (int j = 0; j < bestCell.length; j++) {
                        b = bestCell[j];
                        // 有删除标记的就不去验证上面的数据了
                        if (b != null && ((WriteCellElement)b).isDel()) {
                            continue;
                        }
                        if (b == null) {
                            CellExpander.this.calculator.setCurrentColumnRow(null);
                        } else {
                            CellExpander.this.calculator.setCurrentColumnRow(ColumnRow.valueOf(b.getColumn(), b.getRow()));
                        }
                        // 每个单元格clone一个新的校验器
                        ValueVerifier cloneValueVerifier = valueVerifier;
                        try {
                            cloneValueVerifier = (ValueVerifier)valueVerifier.clone();
                            cloneValueVerifier.setMessage(cloneValueVerifier.getMessage());
                            try {
                                // The first character of the formula content is dropped before
                                // evaluation and reference extraction.
                                String formulaString = cloneValueVerifier.getFormula().getContent().substring(1);

                                cloneValueVerifier.setColumnRows(relatedCellNames(formulaString));

                                Object result = CellExpander.this.calculator.evalWithCellUnwrapped(formulaString);

                                // Type 1 marks failure, 0 success, and 2 a result that cannot be
                                // judged.
                                if (Boolean.FALSE.equals(result)) {
                                    cloneValueVerifier.setType(ValueVerifier.TYPE_FAIL);
                                } else if (Boolean.TRUE.equals(result)) {
                                    cloneValueVerifier.setType(ValueVerifier.TYPE_PASS);
                                } else if (result instanceof FArray) {
                                    FArray array = (FArray)result;
                                    cloneValueVerifier.setType(ValueVerifier.TYPE_PASS);
                                    for (int q = 0; q < array.length(); q++) {
                                        if (!Boolean.TRUE.equals(array.elementAt(q))) {
                                            cloneValueVerifier.setType(ValueVerifier.TYPE_FAIL);
                                        }
                                    }
                                } else {
                                    // 返回值不是Boolean型的, 无法校验
                                    cloneValueVerifier.setType(ValueVerifier.TYPE_UNKNOWN);
                                }

                            } catch (UtilEvalError e) {
                                // A parse error is not rethrown: the result gets type 2 and the
                                // error text appended to its message, and it is logged.
                                cloneValueVerifier.setType(ValueVerifier.TYPE_UNKNOWN);
                                cloneValueVerifier.setMessage(valueVerifier.getMessage()
                                        + "  Parse Error: " + e.getMessage());
                                FRContext.getLogger().error(
                                    valueVerifier.getMessage() + "  Parse Error: " + e.getMessage(), e);
                            }
                        } catch (Exception e) {
                            // Any other exception is only logged; if cloning itself failed, the
                            // shared verifier instance is what gets added below.
                            FRContext.getLogger().error(e.getMessage(), e);
                        }

                        // Added even after an error, so every evaluated, non-deleted cell yields
                        // one entry.
                        list.add(cloneValueVerifier);
                    }
                }
            }

            CellExpander.this.calculator.removeNameSpace(up);
            return (ValueVerifier[])list.toArray(new ValueVerifier[list.size()]);
        }

        /**
         * Resolves each range the formula references to expanded cells and returns their names,
         * without duplicates and in no set order since a HashSet collects them.
         */
        public String[] relatedCellNames(String formulaString) throws Exception {

            Set names = new HashSet();
            ColumnRowRange[] rangeArray = Calculator.relatedColumnRowRangeArray(formulaString);

            int t = rangeArray.length;
            for (int i = 0; i < t; i++) {
                ExpandedCell[] cells = findRangeCells(rangeArray[i]);
                int size = cells.length;
                for (int j = 0; j < size; j++) {
                    names
                        .add(ColumnRow.valueOf(cells[j].getColumn(), cells[j].getRow()).toString());
                }
            }
            return (String[])names.toArray(new String[names.size()]);
        }

        /**
         * Finds the fixed cell named by the append or delete button at the given result position
         * and maps it to the expanded cell tied to the button's cell. Returns null when the
         * position is empty, the widget is neither button, the button has no fixed cell, or the
         * fixed cell no longer exists.
         */
        private ColumnRow resolveButtonCell(ColumnRow currentColumnRow) {

            ExpandedCell cer = cellCases.getCell(currentColumnRow.getRow(), currentColumnRow.getColumn());

            if (cer == null) {
                return null;
            }

            // The current cell is set here so the later lookup of the fixed cell resolves relative
            // to this expanded cell.
            CellExpander.this.calculator.setCurrentColumnRow(ColumnRow.valueOf(cer.getColumn(), cer.getRow()));

            // The widget defined on the cell group's template element wins; the cell's own widget
            // is only a fallback.
            Widget widget = cer.getCellGroup().getElement().getWidget();
            if (widget == null && cer instanceof AbstractWriteCellElement) {
                // 模板上没有控件时取单元格自身的控件
                widget = ((AbstractWriteCellElement)cer).getWidget();
            }

            ColumnRow cr = null;
            if (widget instanceof AppendRowButton) {
                cr = ((AppendRowButton)widget).getFixCell();
            } else if (widget instanceof DeleteRowButton) {
                cr = ((DeleteRowButton)widget).getFixCell();
            }

            if (cr == null) {
                return null;
            }
            // 按钮的固定单元格可能已经扩展
            ExpandedCell[] elementArray = cellsAt(cr, cer);

            // 固定单元格可能因为删除整行而不存在
            if (elementArray.length >= 1 && elementArray[0] != null) {
                cr = ColumnRow.valueOf(elementArray[0].getColumn(), elementArray[0].getRow());
            } else {
                return null;
            }
            return cr;
        }

        /**
         * Climbs from the given cell to its outermost expanding parent and returns that parent's
         * position. The row-parent chain is used when present, otherwise the column-parent chain;
         * with neither, the input is returned unchanged.
         */
        private ColumnRow resolveTopCell(ColumnRow currentColumnRow) throws Exception {

            ColumnRow cr = currentColumnRow;

            ExpandedCell cer = cellCases.getCell(cr.row, cr.column);
            // cell为null没准就删掉了
            if (cer == null) {
                // A missing result cell is reported as a FormException.
                throw new FormException(cr + Inter.getLocText("Not_Exsit"));
            }
            CellGroup cellGroup = cer.getCellGroup();
            if (cellGroup.getRowParent() != null) {
                BlockContainer parent = cellGroup.getRowParent();
                // columnRow的处理
                int column = currentColumnRow.getColumn();
                int row = currentColumnRow.getRow();
                // Only ExpandedCell parents update the position; CellGroup parents are passed
                // through, so the result is the last cell met before the chain ends.
                while (parent != null) {
                    if (parent instanceof ExpandedCell) {
                        column = ((ExpandedCell)parent).getColumn();
                        row = ((ExpandedCell)parent).getRow();
                        parent = ((ExpandedCell)parent).getCellGroup().getRowParent();
                    } else if (parent instanceof CellGroup) {
                        parent = ((CellGroup)parent).getRowParent();
                    }
                }
                cr = ColumnRow.valueOf(column, row);
            } else if (cellGroup.getColumnParent() != null) {
                BlockContainer parent = cellGroup.getColumnParent();
                int column = currentColumnRow.getColumn();
                int row = currentColumnRow.getRow();
                while (parent != null) {
                    if (parent instanceof ExpandedCell) {
                        column = ((ExpandedCell)parent).getColumn();
                        row = ((ExpandedCell)parent).getRow();
                        parent = ((ExpandedCell)parent).getCellGroup().getColumnParent();
                    } else if (parent instanceof CellGroup) {
                        parent = ((CellGroup)parent).getColumnParent();
                    }
                }
                cr = ColumnRow.valueOf(column, row);
            }
            return cr;
        }

        /**
         * 简单append, 不管向上带出的延长
         */
        public ColumnRow simpleAppendData(ColumnRow currentColumnRow, boolean before, int count)
                throws FormException {

            // Nothing is appended for a count of zero or less.
            if (count <= 0)
                return null;
            ColumnRow cr = null;
            try {
                // 向上处理
                cr = resolveTopCell(currentColumnRow);
            } catch (FormException e) {
                throw e;
            } catch (Exception e) {
            }
            // A missing cell is reported as a FormException. If resolving the top cell throws
            // anything else, cr stays null and appendAt returns null.
            return appendAt(cr, before, count);
        }

        /**
         * Appends at the fixed cell of the button found at the given position; a count of zero or
         * less, or no resolvable button cell, gives null.
         */
        public ColumnRow appendData(ColumnRow currentColumnRow, boolean before, int count) throws FormException {

            if (count <= 0)
                return null;
            ColumnRow cr = resolveButtonCell(currentColumnRow);
            return appendAt(cr, before, count);

        }

        /**
         * Appends count copies of the expandable group containing the cell at cr, before or after
         * it, and returns the position computed by fillRowCells. A null cr gives null; a missing
         * cell or a cell that cannot expand raises FormException.
         */
        public ColumnRow appendAt(ColumnRow cr, boolean before, int count) throws FormException {

            if (cr == null) {
                return null;
            }
            int startColumn = cr.column, startRow = cr.row;

            ExpandedCell cer = cellCases.getCell(startRow, startColumn);

            if (cer == null) {
                throw new FormException(cr + Inter.getLocText("Not_Exsit"));
            }

            // Direction 2 means the template cell does not expand, so it cannot take appended
            // copies.
            CellExpandAttr attr = cer.getCellGroup().getElement().getCellExpandAttr();
            // 该元素不可扩展
            if (attr == null || attr.getDirection() == 2) {

                throw new FormException(cr + Inter.getLocText("Not_Appendable"));
            }

            List cellList = new ArrayList();
            List beforeRange = new ArrayList();
            List afterRange = new ArrayList();
            // The three lists stay parallel: each collected cell, its template rectangle and its
            // current result rectangle share one index.
            collectExpandGroup(cer, cellList, beforeRange, afterRange, true);

            ColumnRow finalCell = null;

            if (cellList.size() == 0) {
                throw new FormException(Inter.getLocText("No_Element_Need_Append") + cr);
            }

            // Direction 0 inserts rows and 1 inserts columns; any other direction leaves finalCell
            // null.
            switch (attr.getDirection()) {
                case 0:
                    finalCell = fillRowCells(beforeRange, afterRange, cellList, new ColumnExpansion(before, count));
                    break;
                case 1:
                    finalCell = fillRowCells(beforeRange, afterRange, cellList, new RowExpansion(before, count));
                    break;
                default:
                    break;
            }

            // The grid is completed after cells were inserted, so later lookups see the new rows
            // or columns.
            cellCases.finishResultCase(this, (SingleBlock)templateCase, 1, false, false, false, true);
            return finalCell;

        }

        /**
         * Adds the cell (when self is true) with its template and result rectangles, then recurses
         * into the last cell of each expansion reported for it, so nested groups are collected
         * depth first.
         */
        private void collectExpandGroup(ExpandedCell cer, final List cellList, final List beforeRange,
                final List afterRange, boolean self) {

            CellElement cr = cer.getCellGroup().getElement();

            if (self) {
                cellList.add(cer);
                // Rectangles are inclusive at both ends: a template cell at column 1, row 2
                // spanning 2 columns and 1 row gives (1, 2, 2, 2).
                beforeRange.add(new ExpandRect(cr.getColumn(), cr.getRow(), cr.getColumn() + cr.getColumnSpan() - 1, cr
                    .getRow()
                        + cr.getRowSpan() - 1));
                afterRange.add(new ExpandRect(cer.getColumn(), cer.getRow(),
                    cer.getColumn() + cer.getColumnSpan() - 1, cer.getRow() + cer.getRowSpan() - 1));
            }

            // Only the last cell of each expansion array is followed, so each chain is entered
            // once through its final copy.
            forEachExpansion(cer, new ExpandCallback() {

                public void onCells(ExpandedCell[] cells) {

                    collectExpandGroup(cells[cells.length - 1], cellList, beforeRange, afterRange, true);
                }
            });
        }

        public void addCellElement(CellElement element) {
            throw new UnsupportedOperationException();
        }

        public void addCellElement(CellElement element, boolean replace) {
            throw new UnsupportedOperationException();
        }

        public void removeAllCellElements() {
            throw new UnsupportedOperationException();
        }

        public void addFloatElement(FloatElement element) {
            throw new UnsupportedOperationException();
        }

        public void bringFloatElementForward(FloatElement element) {
            throw new UnsupportedOperationException();
        }

        public void bringFloatElementToFront(FloatElement element) {
            throw new UnsupportedOperationException();
        }

        public void insertColumn(int column) {
            throw new UnsupportedOperationException();
        }

        public void insertRow(int row) {
            throw new UnsupportedOperationException();
        }

        public void merge(int row1, int row2, int column1, int column2) {
            throw new UnsupportedOperationException();
        }

        public void readXML(XMLableReader reader) {
            throw new UnsupportedOperationException();
        }

        public void removeAllFloatElements() {
            throw new UnsupportedOperationException();
        }

        public boolean removeCellElement(CellElement element) {
            throw new UnsupportedOperationException();
        }

        public CellElement removeCellElement(int column, int row) {
            throw new UnsupportedOperationException();
        }

        public void removeColumn(int column) {
            throw new UnsupportedOperationException();
        }

        public FloatElement removeFloatElement(String name) {
            throw new UnsupportedOperationException();
        }

        public boolean removeFloatElement(FloatElement element) {
            throw new UnsupportedOperationException();
        }

        public void removeRow(int row) {
            throw new UnsupportedOperationException();
        }

        public void sendFloatElementBackward(FloatElement element) {
            throw new UnsupportedOperationException();
        }

        public void sendFloatElementToBack(FloatElement element) {
            throw new UnsupportedOperationException();
        }

        public void writeXML(XMLPrintWriter writer) {
            throw new UnsupportedOperationException();
        }

        public void addCellElement(WriteCellElement element) {
            throw new UnsupportedOperationException();
        }

        public void addCellElement(WriteCellElement element, boolean replace) {
            throw new UnsupportedOperationException();
        }

        /**
         * The element at that position is cast, so a cell there that is not a WriteCellElement
         * throws ClassCastException.
         */
        public WriteCellElement getWriteCellElement(int column, int row) {
            return (WriteCellElement) super.getCellElement(column, row);
        }

        public boolean removeCellElement(WriteCellElement element) {
            throw new UnsupportedOperationException();
        }

        public WriteCellElement removeWriteCellElement(int column, int row) {
            throw new UnsupportedOperationException();
        }

        protected CellElement createDefaultCellElementCase() {
            throw new UnsupportedOperationException();
        }

        /**
         * Inserts new cells for the given template cells and returns the first position
         * that got a cell with a FieldEditor widget.
         */
        private ColumnRow fillRowCells(List sourceAreas, List targetAreas, List cells, ExpandItem item) {
            // sourceAreas, targetAreas and cells are parallel lists: entry i of each describes the
            // same template cell, so their sizes must agree. Both bounding boxes start from
            // extreme values and then take in every listed area.
            CellArea sourceBounds = new CellArea(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
            int sourceCount = sourceAreas.size();

            for (int i = 0; i < sourceCount; ++i) {
                sourceBounds.union((CellArea) sourceAreas.get(i));
            }

            CellArea targetBounds = new CellArea(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
            int targetCount = targetAreas.size();

            for (int i = 0; i < targetCount; ++i) {
                targetBounds.union((CellArea) targetAreas.get(i));
            }

            // The combined bounds go to the item once, before any per-cell expansionCells call
            // below.
            item.applyIndexes(targetBounds, sourceBounds);
            // Target positions whose inserted value is still a Formula; these are rewritten after
            // all cells are linked.
            Map formulaCells = new HashMap();
            ColumnRow editorRow = null;
            // Entry j holds two parallel lists: the source cells and their j-th inserted copies.
            List chains = new ArrayList();
            int count = cells.size();

            for (int i = 0; i < count; ++i) {
                ExpandedCell cell = (ExpandedCell) cells.get(i);
                // Null entries are skipped, but they still use up their index in the area lists.
                if (cell != null) {
                    Object insertValue = null;
                    TemplateCellElement element = cell.getCellGroup().getTemplateElement();
                    // Without an insert policy the value stays null. The copy policy clones the
                    // template value, except for DSColumn values and for formulas not kept on
                    // write or analysis, which leave it null; the default policy takes the
                    // configured default.
                    if (element.getCellInsertPolicyAttr() != null) {
                        if (CellInsertPolicyAttr.INSERT_POLICY_COPY
                                .equals(element.getCellInsertPolicyAttr().getInsertPolicy())) {
                            Object value = element.getValue();
                            if (!(value instanceof DSColumn)
                                    && (!(value instanceof Formula) || ((Formula) value).isReserveOnWriteOrAnaly())) {
                                try {
                                    insertValue = BaseCoreUtils.cloneObject(value);
                                } catch (CloneNotSupportedException e) {
                                    // A failed clone is logged and the value stays null.
                                    FRContext.getLogger().error(e.getMessage(), e);
                                }
                            }
                        } else if (CellInsertPolicyAttr.INSERT_POLICY_DEFAULT
                                .equals(element.getCellInsertPolicyAttr().getInsertPolicy())) {
                            insertValue = element.getCellInsertPolicyAttr().getDefaultInsertValue();
                            // The default is cloned once per template cell, so all copies inserted
                            // for that cell share one clone; a default that is not FCloneable is
                            // used as the configured object itself.
                            if (insertValue instanceof FCloneable) {
                                try {
                                    insertValue = ((FCloneable) insertValue).clone();

                                    // A cloned default formula is evaluated at once, so
                                    // formulaCells below only collects values that are still a
                                    // Formula afterwards, such as copied formulas kept on write.
                                    if (insertValue instanceof Formula) {
                                        insertValue = ScriptUtils.executeNormalFormula(
                                                CellExpander.this.calculator, (Formula) insertValue);
                                    }
                                } catch (CloneNotSupportedException e) {
                                    // If cloning fails, the configured default object itself stays
                                    // as the insert value.
                                    FRContext.getLogger().error(e.getMessage(), e);
                                }
                            }
                        } else {
                            insertValue = null;
                        }
                    }

                    CellArea sourceArea = (CellArea) sourceAreas.get(i);
                    // Asks the item where copies of this cell go, given the cell's own areas and
                    // the combined bounds.
                    ColumnRow[] rows = item.expansionCells(
                            (CellArea) targetAreas.get(i), sourceArea, targetBounds, sourceBounds);
                    // Records only one position: the first target of the earliest cell in list
                    // order that has a FieldEditor widget and at least one target.
                    if (editorRow == null
                            && element.getWidget() instanceof FieldEditor && rows.length > 0) {
                        editorRow = rows[0];
                    }

                    // Copies are grouped by round: if cells A and B each get three targets, chains
                    // ends with three entries, each pairing [A, B] with that round's two inserted
                    // cells.
                    for (int j = 0; j < rows.length; ++j) {
                        List sourceCells;
                        List insertedCells;
                        if (chains.size() > j) {
                            List[] chain = (List[]) chains.get(j);
                            sourceCells = chain[0];
                            insertedCells = chain[1];
                        } else {
                            sourceCells = new ArrayList();
                            insertedCells = new ArrayList();
                            chains.add(new List[]{sourceCells, insertedCells});
                        }

                        ColumnRow target = rows[j];
                        // Created with no group; linkCellChain assigns one once every copy exists.
                        InsertCell inserted = new InsertCell(insertValue, (CellGroup) null);
                        CellExpander.this.cellCases.setCell(inserted, target.row, target.column);
                        sourceCells.add(cell);
                        insertedCells.add(inserted);
                        if (insertValue instanceof Formula) {
                            formulaCells.put(target, inserted);
                        }
                    }
                }
            }

            // Linking waits until every copy exists, because a copy's neighbour may be another
            // copy that is made later in the loop.
            for (int i = 0; i < chains.size(); ++i) {
                List[] chain = (List[]) chains.get(i);
                List sourceCells = chain[0];
                List insertedCells = chain[1];
                this.linkCellChain((ExpandedCell[]) sourceCells.toArray(
                        new ExpandedCell[sourceCells.size()]),
                        (ExpandedCell[]) insertedCells.toArray(
                                new ExpandedCell[sourceCells.size()]));
            }

            // inserted formulas are rewritten for the position they were copied to
            Iterator iterator = formulaCells.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ColumnRow position = (ColumnRow) entry.getKey();
                CellElement formulaCell = (CellElement) entry.getValue();
                Formula formula = (Formula) formulaCell.getValue();
                ResultFormula result = new ResultFormula(formula);
                // The formula text without its first character is handed, together with the target
                // position, to the calculator's exStatement, and the result becomes the transfer
                // content; the original Formula stays inside the ResultFormula.
                result.setTransferContent(CellExpander.this.calculator.exStatement(
                        position,
                        formula.getContent().substring(1)));
                formulaCell.setValue(result);
            }

            // Null when no inserted cell had a FieldEditor widget.
            return editorRow;
        }

        /**
         * Sets the calculator's current position first, so the range is resolved as seen from row;
         * that position stays set after the call.
         */
        public Object resolveColumnRowRange(ColumnRowRange range, ColumnRow row) {
            CellExpander.this.calculator.setCurrentColumnRow(row);
            return CellExpander.this.calculator.resolveVariable(range);
        }

        /**
         * For each pair, if neither the left nor the up neighbour of the source's group is in
         * sourceCells, the copy joins the source's own group. Otherwise it gets a new group in the
         * same beb, whose neighbours point to the matching copy when the neighbour was copied and
         * to the original neighbour when it was not. Example: in chain [A, B] where B's left
         * neighbour is A, A' joins A's group and B' gets a new group with leftNeighbor A'.
         */
        private void linkCellChain(ExpandedCell[] sourceCells, ExpandedCell[] insertedCells) {
            for (int i = 0; i < sourceCells.length; ++i) {

                ExpandedCell source = sourceCells[i];
                ExpandedCell inserted = insertedCells[i];
                // Neighbours are cast to ExpandedCell, so a group whose neighbour is another
                // kind of object throws ClassCastException here.
                ExpandedCell left = (ExpandedCell) source.getCellGroup().leftNeighbor;
                ExpandedCell up = (ExpandedCell) source.getCellGroup().upNeighbor;
                // indexOf compares with equals over the whole chain; -1 means the neighbour was
                // not copied in this round.
                int leftIndex = left == null ? -1 : Arrays.asList(sourceCells).indexOf(left);
                int upIndex = up == null ? -1 : Arrays.asList(sourceCells).indexOf(up);
                CellGroup group;
                if (leftIndex == -1 && upIndex == -1) {
                    group = source.getCellGroup();
                } else {
                    group = CellExpander.this.cellFactory.newGroup((CellNode) null, (CellNode) null);
                    // The new group is added to the source group's beb and also records that beb
                    // as its own.
                    source.getCellGroup().beb.addGroup(group);
                    group.beb = source.getCellGroup().beb;

                    if (leftIndex == -1) {
                        group.leftNeighbor = left;
                    } else {
                        group.leftNeighbor = insertedCells[leftIndex];
                    }

                    if (upIndex == -1) {
                        group.upNeighbor = up;
                    } else {
                        group.upNeighbor = insertedCells[upIndex];
                    }
                }

                inserted.setContext(group);
                group.addBox(inserted);
            }

        }

        /**
         * The requested position is first mapped through locateColumnRow. When that gives null
         * nothing happens, and an empty slot at the mapped position raises a FormException
         * carrying the localized not-exist text.
         */
        public void deleteData(ColumnRow row) throws FormException {
            ColumnRow cellRow = resolveButtonCell(row);
            if (cellRow == null) {
                return;
            }

            int column = cellRow.column;
            int rowIndex = cellRow.row;
            ExpandedCell cell = CellExpander.this.cellCases.getCell(rowIndex, column);
            if (cell == null) {
                throw new FormException(cellRow + Inter.getLocText("Not_Exsit"));
            } else {
                this.setCellDeleted(cell, true);
            }
        }

        /**
         * Delegates to the grid's applyShrinkToFit, passing this case and all three flags false.
         */
        public void shrinkTOFit() {
            CellExpander.this.cellCases.applyShrinkToFit(this, false, false, false);
        }

        /**
         * Like deleteData, but uses the position as given; a null position is ignored.
         */
        public void simpleDeleteData(ColumnRow row) throws FormException {
            if (row == null) {
                return;
            }

            int column = row.column;
            int rowIndex = row.row;
            ExpandedCell cell = CellExpander.this.cellCases.getCell(rowIndex, column);
            if (cell == null) {
                throw new FormException(row + Inter.getLocText("Not_Exsit"));
            } else {
                this.setCellDeleted(cell, true);
            }
        }



        /**
         * There is no null check here, so a null position throws NullPointerException. A cell that
         * is not currently deleted is left untouched, so undeleting it twice changes nothing.
         */
        public void unDeleteData(ColumnRow row) throws FormException {
            int column = row.column;
            int rowIndex = row.row;
            ExpandedCell cell = CellExpander.this.cellCases.getCell(rowIndex, column);
            if (cell == null) {
                throw new FormException(row + Inter.getLocText("Not_Exsit"));
            } else {
                if (((WriteCellElement) cell).isDel()) {
                    this.setCellDeleted(cell, false);
                }

            }
        }

        /**
         * Flags the cell, then sets every row it spans: height zero on delete, or the template
         * case's height at the same row index on restore. Example: deleting a cell at row 4 with
         * row span 2 zeroes rows 4 and 5. The same flag is then applied, recursively, to every
         * cell that forEachExpansion yields for this one. The cell must be a WriteCellElement.
         */
        private void setCellDeleted(final ExpandedCell cell, final boolean fDelete) {

            ((WriteCellElement) cell).setDel(fDelete);

            for (int i = 0; i < cell.getRowSpan(); i++) {
                if (fDelete) {
                    setRowHeight(cell.getRow() + i, UNIT.ZERO);
                } else {
                    setRowHeight(cell.getRow() + i, templateCase.getRowHeight(cell.getRow() + i));
                }
            }

            forEachExpansion(cell, new CellVisitor() {
                public void visit(ExpandedCell m) {
                    setCellDeleted(m, fDelete);
                }
            });
        }

        public Map getRelationMap() {
            return attributeMap;
        }


        /**
         * Position of this expander among the reports that calculatorHolder knows about.
         */
        public int getCurrentSheetIndex() {
            return calculatorHolder.indexOfReport(CellExpander.this);
        }

        public int getReportIndexBySheetName(String sheetName) {
            return calculatorHolder.indexOfSheetName(sheetName);
        }

        /**
         * Returns the map inherited from BaseExpander directly.
         */
        public Map getCellMap() {
            return CellExpander.this.cellMap;
        }

        /**
         * Keeps the original value the first time the cell is recalculated.
         */
        public void dealWithValue4Recal(CellElement ce) {
            WriteCellElement wce = (WriteCellElement) ce;
            // INIT_NULL is compared by identity and marks an original value that was never saved,
            // so only the first recalculation stores it and later ones leave it alone.
            if (wce.getOriValue() == Constants.INIT_NULL)
                wce.setOriValue(wce.getValue());
        }
    }
	/*
 * Holds the expanded result of one report sheet as a grid of cells and answers the formula
 * calculator's name lookups against that grid. Each ExpandedCell is stored in a CellGrid by row
 * and column and belongs to a CellGroup, which records its template cell, its sibling boxes and
 * its left and up neighbours. Three name spaces serve the calculator: CellRefNameSpace resolves
 * $A1 names against a given map, CellNameSpace resolves $$son_range_indexlist, and RelateNameSpace
 * resolves typed references such as ranges, addresses, dataset functions, sheets and blocks.
 * ExpandResultCase is the write-mode view of the grid: it rejects layout edits, but it can insert
 * copies of template cells, flag cells deleted or restored, and rewrite copied formulas for their
 * new positions. The inherited calculator and cellMap, and the cellCases grid, are shared by all
 * of these inner classes.
 */
	/**
 * Extends BaseExpander, whose calculator and cellMap the inner classes below read through
 * CellExpander.this.
 */

    private int currentRow;
    /**
     * Built lazily on the first dataset function call that RelateNameSpace meets, then reused for
     * every later one.
     */
    private DataFunctionResolver cursor = null;
    private static final String NAME_SEPARATOR = "_$_";
    private ExpandConfig blockContainer;
    /**
     * Handed out as is by getRelationMap, so callers share this one map with the expander.
     */
    private Map attributeMap = new HashMap();
    private static final Object SENTINEL;
    private static final Object PLACEHOLDER;

    /**
     * A cell inserted while filling a written row.
     */
    private static final class InsertCell extends GridCell {
        private static final long serialVersionUID = 1L;

        /**
         * fillRowCells passes a null group here and assigns the real one later in linkCellChain;
         * the new-insert flag marks the cell as added while writing.
         */
        InsertCell(Object value, CellGroup group) {
            super(value, group);
            setNewInsert(true);
        }

        public Object getCachedValue() {
            // Needs the group assigned by linkCellChain, so this should only run after the cell
            // has been linked.
            TemplateCellElement element = getCellGroup().getTemplateElement();
            // With the default-value insert policy the cell returns the default that was placed in
            // it at insertion; with any other policy, or with none, it reports the template cell's
            // own value.
            if (element.getCellInsertPolicyAttr() != null
                    && CellInsertPolicyAttr.INSERT_POLICY_DEFAULT.equals(element.getCellInsertPolicyAttr()
                    .getInsertPolicy())) {
                return getValue();
            }
            return element.getValue();
        }
    }

    /**
     * Callback that receives a whole array of cells; CellVisitor is the form this class hands to
     * forEachExpansion.
     */
    protected abstract static class CellVisitorBase extends ExpandCallback {
        public abstract void accept(ExpandedCell[] array);

        public void onCells(ExpandedCell[] cells) {
            accept(cells);
        }
    }

    protected abstract static class CellVisitor extends CellVisitorBase {

        /**
         * Visits the cells in array order with one visit call each; an empty array visits nothing.
         */
        public void accept(ExpandedCell[] cells) {

            for (int i = 0; i < cells.length; ++i) {  //遍历下面的每一个格子

                this.visit(cells[i]);
            }

        }

        /**
         * Called once per cell; the anonymous subclasses in this class use it to repeat their own
         * operation on each cell.
         */
        protected abstract void visit(ExpandedCell cell);
    }


    /**
     * Result grid indexed as cells[row][column]; a slot counts as a cell's home only when the
     * cell's stored row and column equal that slot, which GridCellIterator checks before yielding
     * the cell.
     */
    private final class CellGrid implements CellCase {
        private static final long serialVersionUID = 1L;
        int[] rowIndexes;
        int[] columnIndexes;
        ExpandedCell[][] cells;

        private List cellList = new ArrayList();

        /**
         * Both index arrays start as identities, e.g. rows = 3 gives rowIndexes {0, 1, 2}; every
         * row gets an array of columns slots, all of them null.
         */
        CellGrid(int rows, int columns) {
            this.rowIndexes = new int[rows];

            int i;
            for (i = 0; i < rows; ++i) {
                this.rowIndexes[i] = i;
            }

            this.columnIndexes = new int[columns];

            for (i = 0; i < columns; ++i) {
                this.columnIndexes[i] = i;
            }

            this.cells = new ExpandedCell[rows][columns];
        }

        /**
         * Out-of-range positions, including negatives and a column past the end of a shorter row,
         * give null instead of throwing, so callers only need a null check.
         */
        private ExpandedCell getCell(int row, int column) {

            return row >= 0 && row < this.cells.length
                    && column >= 0 && column < this.cells[row].length
                    ? this.cells[row][column] : null;
        }

        /**
         * Stores the position in the cell before filing it, so the cell's own row and column match
         * this slot, and replaces whatever was there. There is no range check here: a position
         * outside the arrays throws ArrayIndexOutOfBoundsException.
         */
        private ExpandedCell setCell(ExpandedCell cell, int row, int column) {

            cell.setColumn(column);
            cell.setRow(row);

            this.cells[row][column] = cell;

            return cell;
        }

        /**
         * @param merged 要合并的单元格
         */
        private ExpandedCell mergeCellsAt(ExpandedCell[] merged, int row, int column) {
            // merged must hold at least one cell: the new cell takes the group of merged[0] and a
            // value combined from the values of every merged cell.
            ExpandedCell cell = CellExpander.this.cellFactory.newCell(
                    Calculator.cv_of_ce_array(merged, true), merged[0].getCellGroup());

            // The group's box list is replaced by the merged cell alone, so the old member cells
            // no longer belong to it.
            cell.getCellGroup().boxes = new ExpandedCell[]{cell};
            cell.setColumn(column);
            cell.setRow(row);

            // neighbours that pointed at a cell of this group now point at the merged cell
            if (cell.getCellGroup().children != null) {

                for (int i = 0; i < cell.getCellGroup().children.length; ++i) {
                    CellGroup child = cell.getCellGroup().children[i];
                    if (child.leftNeighbor instanceof ExpandedCell
                            && ((ExpandedCell) child.leftNeighbor).getCellGroup() == cell.getCellGroup()) {
                        child.leftNeighbor = cell;
                    }

                    if (child.upNeighbor instanceof ExpandedCell
                            && ((ExpandedCell) child.upNeighbor).getCellGroup() == cell.getCellGroup()) {
                        child.upNeighbor = cell;
                    }

                }


            }

            // Only the given slot is written; any other slots the old cells occupied keep their
            // references.
            this.cells[row][column] = cell;

            return cell;
        }

        /**
         * Walks one row from column 0 rightwards and yields each cell only in its home slot, as
         * recorded by setCell or mergeCellsAt.
         */
        private class GridCellIterator implements Iterator {
            private int row;
            int column = -1;
            int nextIndex = 0;
            CellElement current;

            /**
             * Fetches the first cell up front, so hasNext is correct before the first call to
             * next.
             */
            public GridCellIterator(int row) {
                this.row = row;
                this.advance();
            }

            public boolean hasNext() {
                return this.current != null;
            }

            public Object next() {
                if (!this.hasNext()) {
                    throw new NoSuchElementException("At last element");
                } else {
                    CellElement element = this.current;
                    this.advance();
                    return element;
                }
            }

            public void remove() {
                CellGrid.this.removeCell(this.column, this.row);
            }

            /**
             * Resumes scanning at nextIndex and skips slots that are empty or that hold a cell
             * whose stored position differs. A row index outside the grid ends the iteration at
             * once.
             */
            private void advance() {
                if (this.row >= 0 && this.row < CellGrid.this.cells.length) {
                    while (this.nextIndex < CellGrid.this.cells[this.row].length) {
                        ExpandedCell cell = CellGrid.this.cells[this.row][this.nextIndex];
                        this.column = this.nextIndex++;
                        if (cell != null && cell.getColumn() == this.column
                                && cell.getRow() == this.row) {
                            this.current = cell;
                            return;
                        }
                    }

                    this.current = null;
                } else {
                    this.current = null;
                }

            }
        }
    	/**
    	 * Each row array is sized to columnIndexes.length; null means an empty slot.
    	 */
    	
		// each entry: {insert position, first source index, last source index, repeat count}
		private void expandRows(List list) {
			// Entries must come in ascending insert position, because the old rows are copied
			// forward in one pass. Example: with five old rows, the entry {2, 0, 1, 2} adds four
			// rows. New rows 0 and 1 are old rows 0 and 1. Rows 2 to 5 are empty and map to the
			// template rows of old rows 0, 1, 0, 1. Old rows 2 to 4 land at 6 to 8.
			int[][] copyRows = new int[list.size()][];
			list.toArray(copyRows);
    		int length = 0;
			for (int i = 0; i < copyRows.length; i++) {
    			// Rows added by one entry: the length of the source range times the repeat count.
    			length += (copyRows[i][2] - copyRows[i][1] + 1) * copyRows[i][3];
    		}
			int[] old = rowIndexes;
    		rowIndexes = new int[old.length + length];
    		ExpandedCell oldCells[][] = cells;
    		cells = new ExpandedCell[oldCells.length + length][];
    		
    		int newIndex = 0, oldIndex = 0;
			for (int i = 0; i < copyRows.length; i++) {
				// Row mappings of the old rows before this insert point move across in bulk; the
				// loop below moves their cell arrays and renumbers the cells.
				System.arraycopy(old, oldIndex, rowIndexes, newIndex, copyRows[i][0] - oldIndex);
				while (oldIndex < copyRows[i][0]) {
					cells[newIndex] = oldCells[oldIndex];
					for (int j = 0; j < cells[newIndex].length; j++){
						if(cells[newIndex][j] != null) {
							// Every non-null slot has its cell's row set to the new index.
							cells[newIndex][j].setRow(newIndex);
						}
					}
					oldIndex++; newIndex++;
				}
				for (int j = 0; j < copyRows[i][3]; j++) {
					for (int k = copyRows[i][1]; k <= copyRows[i][2]; k++) {
						rowIndexes[newIndex] = old[k];
						// Copies get only the mapping; their cell arrays start empty, sized to the
						// current column count.
						cells[newIndex] = new ExpandedCell[columnIndexes.length];
						newIndex++;
					}
				}
			}
			
    		// Old rows after the last insert point move down by the total added length.
    		System.arraycopy(old, oldIndex, rowIndexes, newIndex, old.length - oldIndex);
			while (oldIndex < old.length) {
				cells[newIndex] = oldCells[oldIndex];
				for (int j = 0; j < cells[newIndex].length; j++){
					if(cells[newIndex][j] != null) {
						cells[newIndex][j].setRow(newIndex);
					}				
				}
				oldIndex++; newIndex++;
			}
    	}

		/**
		 * Inserts count repeats of the template row indexes in rows at index, each with an empty
		 * cell array, renumbers the shifted cells and returns rows.length, the size of one repeat.
		 * Example: index 3, rows {1, 2} and count 2 add four rows mapped to 1, 2, 1, 2, so old row
		 * 3 becomes row 7.
		 */
		private int insertRows(int index, int[] rows, int count) {
			int length = rows.length * count;
			int[] old = rowIndexes;
			
			rowIndexes = new int[old.length + length];
    		System.arraycopy(old, 0, rowIndexes, 0, index);
    		for (int i = 0; i < count; i++){
        		System.arraycopy(rows, 0, rowIndexes, index + i * rows.length, rows.length);
    		}
    		System.arraycopy(old, index, rowIndexes, index + length, old.length - index);
    		
    		ExpandedCell[][] oldCells = cells;
    		cells = new ExpandedCell[oldCells.length + length][];
    		System.arraycopy(oldCells, 0, cells, 0, index);
    		for (int i = index, ii = index + length; i < ii; i++) {
    			cells[i] = new ExpandedCell[columnIndexes.length];
    		}
    		System.arraycopy(oldCells, index, cells, index + length, oldCells.length - index);
    		// Holds row-spanning cells already moved; such a cell sits in several slots and must
    		// be shifted only once.
    		List pending = new ArrayList();
    		for (int j = index + length, size = rowIndexes.length; j < size; j++){
    			for (int k = 0; k < cells[j].length; k++){
    				if(cells[j][k] != null){
						if(cells[j][k].getRowSpan() > 1) {
							// A spanning cell is moved only from its old anchor slot, row j -
							// length in its own column; spans whose row lies above index keep that
							// row.
							if(cells[j][k].getRow() >= index) {								
								if(!pending.contains(cells[j][k]) && 
										cells[j][k].getRow() == j - length
										&& cells[j][k].getColumn() == k) {
									cells[j][k].setRow(cells[j][k].getRow() + length);
									pending.add(cells[j][k]);
								}
							}
						} else {
						    // Single-row cells simply take the row of the slot they now occupy.
						    cells[j][k].setRow(j);
						}
    				}
    			}
    		}
			return rows.length;
		}
		
		// each entry: {insert position, first source index, last source index, repeat count}
		private void expandColumns(List list) {
			// Works like expandRows, but on columnIndexes and the column slots of each row, with
			// entries in ascending insert position. Example: four old columns and {1, 2, 3, 1}
			// give columnIndexes of old[0], old[2], old[3], old[1], old[2], old[3].
			int[][] copyCols = new int[list.size()][];
			list.toArray(copyCols);
    		int length = 0;
			for (int i = 0; i < copyCols.length; i++) {
    			length += (copyCols[i][2] - copyCols[i][1] + 1) * copyCols[i][3];
    		}
			int[] old = columnIndexes;
    		columnIndexes = new int[old.length + length];
    		
			int oldIndex = 0, newIndex = 0;
			for (int i = 0; i < copyCols.length; i++) {
				System.arraycopy(old, oldIndex, columnIndexes, newIndex, copyCols[i][0] - oldIndex);
				// The indexes are advanced here because the cell arrays are rebuilt in a separate
				// pass below.
				newIndex += copyCols[i][0] - oldIndex;
				oldIndex = copyCols[i][0];
				for (int j = 0; j < copyCols[i][3]; j++) {
					for (int k = copyCols[i][1]; k <= copyCols[i][2]; k++) {
						columnIndexes[newIndex++] = old[k];
					}
				}
			}
			System.arraycopy(old, oldIndex, columnIndexes, newIndex, old.length - oldIndex);
			
			for (int i = 0; i < cells.length; i++) {
				ExpandedCell[] row = cells[i];
				// Each row is reallocated to the new width, and inserted columns stay null.
				cells[i] = new ExpandedCell[old.length + length];
				int j = 0, k = 0;
				for (int m = 0; m < copyCols.length; m++) {
					while (k < copyCols[m][0]) {
						cells[i][j] = row[k];
						if(cells[i][j] != null) {
							cells[i][j].setColumn(j);
						}					
						j++; k++;
					}
					// Skips the slots of the inserted copies, leaving them empty.
					for (int p = 0, q = copyCols[m][3] * (copyCols[m][2] - copyCols[m][1] + 1); p < q; p++) {
						j++;
					}
				}
				
				// Columns after the last insert point move right by the added length and take
				// their new index.
				while (k < row.length) {
					cells[i][j] = row[k];
					if(cells[i][j] != null) {
						cells[i][j].setColumn(j);
					}				
					j++; k++;
				}
			}
		}

		/**
		 * Inserts the template column indexes in columns at index in every row, leaving the new
		 * slots empty, renumbers the shifted cells and returns the number of columns inserted.
		 */
		private int insertColumns(int index, int[] columns) {
    		int length = columns.length;
    		int[] old = columnIndexes;
    		columnIndexes = new int[old.length + length];
    		System.arraycopy(old, 0, columnIndexes, 0, index);
    		System.arraycopy(columns, 0, columnIndexes, index, length);
    		System.arraycopy(old, index, columnIndexes, index + length, old.length - index);
    		for (int i = 0; i < cells.length; i++) {
    			ExpandedCell row[] = cells[i];
    			cells[i] = new ExpandedCell[old.length + length];
    			System.arraycopy(row, 0, cells[i], 0, index);
    			System.arraycopy(row, index, cells[i], index + length, row.length - index);
    			// count is the position inside the current column span, so every slot of a span
    			// points the cell back to the span's first slot. Example: a cell spanning two
    			// columns in slots 5 and 6 gives count 1, then 2, both setting column 5, and count
    			// then resets to 0.
    			int count = 0;
    			for (int j = index + length, size = cells[i].length; j < size; j++){
    				if(cells[i][j] != null){
						if(cells[i][j].getColumnSpan() > 1) {
							count++;
							int columnSpan = cells[i][j].getColumnSpan();
							if(count <= columnSpan){
   								cells[i][j].setColumn(j + 1 - count);
							}
							if(count == columnSpan){
								count = 0;
							}
						} else {
						    cells[i][j].setColumn(j);
						}
    				}
    			}
    		}
    		return columns.length;
    	}

        /**
         * Builds the case and sheet for the style. Style 3 gives an AnalyBlock, 1 a write block
         * and 2 a form block. Any other style gives the block's page block, on a page sheet or,
         * when extScroll is set, on a poly sheet. The template report is cloned into the sheet
         * without its block, the block is converted into the case, and finishResultCase fills in
         * the cells.
         */
        private ResultElementCase createResultCase(SingleBlock block, int style, boolean published, boolean cacheValues, boolean extScroll, boolean firstRun) {
			AbstractResultElementCase ec = null;
			AbstractResWorkSheet rws = null;
			if (style == 3) {
				ec = new AnalyBlock(boxArray);
				rws = new AnalysisRWorkSheet((AnalyBlock)ec);
			} else if (style == 1) {	
				ec = new ExpandResultCase();
				rws = new WriteReport((WriteBlock)ec);
			} else if (style == 2) {	
				ec = new FormBlock();
				rws = new FormRWorkSheet((FormBlock)ec);
			} else {
				ec = block.createPageBlock();
				if(!extScroll) {
					rws = new PageRWorkSheet((PageBlock)ec);
				} else {
					rws = new ResultPolySheet((PolyPageBlock)ec);
				}
			}
			
			if(rws != null) {
				try {
					AbstractReport report = (AbstractReport)block.getTemplateReport();
					report.cloneWithOutBlock(rws);
				} catch (CloneNotSupportedException cne) {
					// Cloning failures are rethrown unchecked, so the method declares no checked
					// exception.
					throw new RuntimeException(cne);
				}
			}			
			
			try {
				block.convertWithoutCellCaseToResultElementCase(ec);
			} catch (CloneNotSupportedException cne) {
				throw new RuntimeException(cne);
			}
			ec = this.finishResultCase(ec, block, style, published, cacheValues, extScroll, firstRun);			
			// Every style but 1 caches its cell elements after finishing.
			if(style != 1){
                ec.cacheCellElement(800, 1, false);
			}			
			return ec;
		}
        
        /**
         * Queues one chart binding as four consecutive list entries, with cell null for floating
         * elements; flushPending reads them back in the same order.
         */
        private void addPending(ExpandedCell cell, Object toBind, int width, int height) {
        	 cellList.add(cell);
        	 cellList.add(toBind);
        	 cellList.add(new Integer(width));
        	 cellList.add(new Integer(height));
        }
        
        /**
         * A link names its target either by a column-row string, compared with an expanded cell's
         * position, or by a float name; a link with neither matches nothing.
         */
        private boolean matchesHyperlink(ChartHyperlink link, Object toBind) {
    		boolean match = false;
    		if(link.getColRow() != null && toBind instanceof ExpandedCell) {
    			match = ColumnRow.valueOf(link.getColRow()).equals(((ExpandedCell) toBind).getColumnRow());
    		} else if(link.getFloatName() != null && toBind instanceof FloatElement) {
    			match = link.getFloatName().equals(((FloatElement)toBind).getName());
    		}
    		return match;
        }
        
        /**
         * For each non-pop link, scans every pending entry; when an Elem entry matches, the link
         * takes that entry's chart and its pixel size. When several entries match, the last one
         * wins.
         */
        private void bindHyperlinks(ChartCollection cc) {
        	ChartHyperlink[] links = cc.getChartHyperlink();
			for (int i = 0; i < links.length; i++) {
				if (!links[i].isPop()) {
					// Steps by four, and the loop stops once fewer than four entries remain.
					for (int j = 0; cellList.size() - j >= 4; ) {
						ExpandedCell cell = (ExpandedCell) cellList.get(j++);
						Object toBind = cellList.get(j++);
						int width = ((Integer) cellList.get(j++)).intValue();
						int height = ((Integer) cellList.get(j++)).intValue();
	        			if(toBind instanceof Elem && matchesHyperlink(links[i], toBind)) {
	        				Elem elem = (Elem) toBind;
	        				links[i].setChartCollection((ChartCollection) elem.getValue());
	        				links[i].setWidth(width);
	        				links[i].setHeight(height);
	        			}
					}
				}
			}

        }
        
        /**
         * Runs two passes over the pending entries, then clears them so nothing carries into the
         * next result case.
         */
        private void flushPending() {        
        	// In the first pass, each chart's hyperlinks are bound while every entry's value is
        	// still its chart collection, which the second pass replaces.
        	for (int i = 0; cellList.size() - i >= 4; ) {
        		ExpandedCell cell = (ExpandedCell)cellList.get(i++);
        		Object toBind = cellList.get(i++);
        		int width = ((Integer) cellList.get(i++)).intValue();
        		int height = ((Integer) cellList.get(i++)).intValue();
        		if(toBind instanceof Elem) {
        			Elem elem = (Elem) toBind;
        			if(elem.getValue() instanceof ChartCollection) {
        				ChartCollection cc = (ChartCollection) elem.getValue();
        				bindHyperlinks(cc);
        			}
        		}
        	}
        	
        	// In the second pass, the chart values of cells and floats are replaced by painters
        	// built from the queued owner cell and its pixel width and height.
        	for (int i = 0; cellList.size() - i >= 4; ) {
        		ExpandedCell cell = (ExpandedCell)cellList.get(i++);
        		Object toBind = cellList.get(i++);
        		int width = ((Integer) cellList.get(i++)).intValue();
        		int height = ((Integer) cellList.get(i++)).intValue();
        		if(toBind instanceof ExpandedCell) {
        			ExpandedCell ec = (ExpandedCell) toBind;
        			if(ec.getValue() instanceof ChartCollection) {
    					ChartCollection cc = (ChartCollection) ec.getValue();    									
            			ec.setValue(buildChartPainter(cell, cc, width, height));							
        			}
        		} else if(toBind instanceof FloatElement) {
        			FloatElement fe = (FloatElement) toBind;
        			if(fe.getValue() instanceof ChartCollection) {
    					ChartCollection cc = (ChartCollection) fe.getValue();    			        	
            			fe.setValue(buildChartPainter(cell, cc, width, height));							
        			}
        		}
        	}
        	
        	cellList.clear();
        }
        
		/**
		 * Order matters: the cells are expanded and the name space is pushed before the calculator
		 * is pointed at the case. The cells are finished before the pending charts are flushed.
		 * The mapping arrays come last and are taken from the paginated case if pagination
		 * replaced it.
		 */
		private AbstractResultElementCase finishResultCase(AbstractResultElementCase rec, SingleBlock block, int style, boolean published, boolean cacheValues, boolean extScroll, boolean firstRun) {
			rec.setCellCase(this);
            
			NameSpace ns = prepareNameSpace(rec, templateCase, style);

            calculator.setCurrentElementCase(rec);
            calculator.setCurrentReport(rec.getReport());
            
            // Report headers are processed only on the first run.
            if (firstRun) {
                processReportHeaders(rec.getReport(), extScroll);
            }
            
            applyShrinkToFit(rec, cacheValues, published, style == 0);
            flushPending();
            
            CellFinisher.finishElementCase(rec, calculator);
            
            // Only page blocks from a WorkSheet whose direction attribute is not 2 are paginated,
            // and the returned case replaces rec.
            if (rec instanceof PageBlock && block.getTemplateReport() instanceof WorkSheet) {
                WorkSheet ws = (WorkSheet)block.getTemplateReport();
                if(ws.getWorkSheetAttr() != null && ws.getWorkSheetAttr().getDirection() != 2) {
                    rec = paginateBlock((PageBlock)rec,  ws.getWorkSheetAttr());
                }
            }
            
            rec.recalculateCellCase();
            int[][] map = this.computeMappingArrays(rec);
            
            // Removes the name space pushed in prepareNameSpace.
            calculator.removeNameSpace(ns);
            rec.setRowMappingArray(map[0]);
            rec.setColumnMappingArray(map[1]);
			return rec;
		}

		/**
		 * Registers the tool and pushes a new cell name space, which the caller must remove. It
		 * then expands every anchor cell, resolves the floats and copies row heights and column
		 * widths from the template through the mappings.
		 */
		private NameSpace prepareNameSpace(ResultElementCase rec, ElementCase raw, int style) {
			calculator.setAttribute(ExTool.TAG, exTool);
			
			CellNameSpace ns = new CellNameSpace();
			calculator.pushNameSpace(ns);
			
			for (int i = 0; i < cells.length; i++) {
				ExpandedCell row[] = cells[i];
				for (int j = 0; j < row.length; j++) {
					if (row[j] != null
						&& row[j].getRow() == i
						&& row[j].getColumn() == j) {
						expandCell(row[j], style);
					}
				}
			}

			Iterator it = rec.floatIterator();
            while (it.hasNext()) {
                FloatElement elem = (FloatElement)it.next();
                // Float positions are remapped through resolveColumnIndex and resolveRowIndex.
                elem.setColumn(resolveColumnIndex(elem.getColumn(), true));
                elem.setRow(resolveRowIndex(elem.getRow(), true));
                Object value = elem.getValue();
                if (value instanceof ChartCollection) {
                    ChartCollection cc = (ChartCollection)value;
                    cc.setLocationString(elem.getName());
					// Float charts are queued with no owner cell, their size converted to pixels
					// at a resolution of 96.
					addPending(null, elem, 
							elem.getWidth().toPixI(96), 
							elem.getHeight().toPixI(96));
                } else if (value instanceof Formula) {
                    Formula formula = (Formula)value;
                    try {
						// The first character of the content is dropped before evaluation; on
						// failure the error is logged and the float keeps its formula.
						Object cal = calculator.evalWithCellUnwrapped(formula.getContent().substring(1));
						elem.setValue(cal);
                    } catch (UtilEvalError ex) {
                    	FRContext.getLogger().error(ex.getMessage(), ex);
                    }
                }
            }

			// Row i takes the height of template row rowIndexes[i]; for example, a row copied
			// from template row 4 gets row 4's height.
			for (int i = 0, ii = rowIndexes.length; i < ii; i++) {
				rec.setRowHeight(i, raw.getRowHeight(rowIndexes[i]));
			}
			for (int i = 0, ii = columnIndexes.length; i < ii; i++) {
				rec.setColumnWidth(i, raw.getColumnWidth(columnIndexes[i]));
			}

			return ns;
		}

		/**
		 * Makes three passes over the anchor cells: size adjustment, finishing through
		 * CellFinisher, and applying each template Present.
		 */
		private void applyShrinkToFit(ResultElementCase rec, boolean cacheValues, boolean published, boolean pageStyle) {
			int i;
			int shrinkToFitMode = ReportUtils.getReportSettings(rec.getReport()).getShrinkToFitMode();
			
			for (i = 0; i < cells.length; i++) {
				ExpandedCell[] row = cells[i];
				for (int j = 0; j < row.length; j++) {
					if (row[j] != null
					    && row[j].getRow() == i
					    && row[j].getColumn() == j) {
						  // Merged cells flagged as deleted have every row they span set to zero
						  // height.
						  if(row[j].isMerged() && ((WriteCellElement)row[j]).isDel()) {
                              //把被合并的单元格行高设置为0
						      for (int k = 0; k < row[j].getRowSpan(); k++) {
						          rec.setRowHeight(row[j].getRow() + k, UNIT.ZERO);
                              }
						  }
						  CellGUIAttr cellGUIAttr = row[j].getCellGUIAttr();
					      // Cells without GUI attributes follow the report mode alone: 1 adjusts
					      // row height, 2 column width.
					      if(cellGUIAttr == null) {
			                //模板中有些单元格没有之前设置过CellGUIAttr，在收缩时需单独处理
			                if(shrinkToFitMode == 1) { 
	                             ((AbstractElementCase)rec).shrinkTOFitRowHeightForCellElement(row[j]);
	                         } else if(shrinkToFitMode == 2) {
	                             ((AbstractElementCase)rec).shrinkTOFitColumnWidthForCellElement(row[j]);
	                         }
			            } else if(cellGUIAttr.isPreviewContent() && cellGUIAttr.isPrintContent()) {
							 // Cells with GUI attributes are adjusted only when both previewed and
							 // printed. Adjust mode 1 forces the row and mode 2 the column, while
							 // mode 3 defers to the report's mode.
							 if((shrinkToFitMode == 1 
							        && cellGUIAttr.getAdjustMode() == CellGUIAttr.ADJUST_DEFAULT)
									|| cellGUIAttr.getAdjustMode() == CellGUIAttr.ADJUST_ROW_HEIGHT) {
								((AbstractElementCase)rec).shrinkTOFitRowHeightForCellElement(row[j]);
							} else if((shrinkToFitMode == 2
							        && cellGUIAttr.getAdjustMode() == CellGUIAttr.ADJUST_DEFAULT)
									|| cellGUIAttr.getAdjustMode() == CellGUIAttr.ADJUST_COLUMN_WIDTH) {
								((AbstractElementCase)rec).shrinkTOFitColumnWidthForCellElement(row[j]);
							}
						}
					}
				}
			}
			
			for (i = 0; i < cells.length; i++) {
				ExpandedCell[] row = cells[i];
				for (int j = 0; j < row.length; j++) {
					if (row[j] != null
						&& row[j].getRow() == i
						&& row[j].getColumn() == j) {
						ExpandedCell expanded = row[j];
						LinkedList linkedList = 
							(LinkedList)calculator.getAttribute(ATTRIBUTE_KEY);
						linkedList.add(expanded);
						addToChain(expanded);
						// The third argument is true unless the case is a style 0 page case.
						CellFinisher.finish(expanded, calculator, !pageStyle, published);
						linkedList.remove(expanded);
					}
				}
			}

			for (i = 0; i < cells.length; i++) {
				ExpandedCell[] row = cells[i];
				for (int j = 0; j < row.length; j++) {
					if (row[j] != null
						&& row[j].getRow() == i
						&& row[j].getColumn() == j) {
						ExpandedCell expanded = row[j];
						Present present = expanded.getCellGroup().getTemplateElement().getPresent();
						if (present != null) {
							Object obj = present.present(expanded.getValue(), calculator);
							// When caching, the presented value replaces the raw one; otherwise
							// the raw value stays and the present and its result are kept beside
							// it.
							if (cacheValues) {
	                            expanded.setValue(obj);
							} else {
	                            ((DynamicAttrElem)expanded).setPresent(present);
	                            ((PresentValueElem)expanded).setPresentValue(obj);
							}
							if (present instanceof FormulaPresent) {
								String fc = ((FormulaPresent)present).getFormulaContent();
								while(fc.startsWith("=")) {
									fc = fc.substring(1);
								}
								present = 
									new FormulaPresent(
										calculator.exStatement(
											ColumnRow.valueOf(expanded.getColumn(), expanded.getRow()),
											fc)
										);
							}
						}
					}
				}
			}
		}



		/**
		 * Returns the row and column mapping arrays, lengthened so that floats reaching past the
		 * grid are covered, with extra entries continuing after the last template index. Example:
		 * rows mapped [0, 1, 1, 2] and a float ending in row 5 give height 6 and [0, 1, 1, 2, 3,
		 * 4].
		 */
		private int[][] computeMappingArrays(AbstractResultElementCase rec) {
			int[][] ret = new int[2][];
			int lastFloatColumn = 0, lastFloatRow = 0;
			Iterator it = rec.floatIterator();
			while (it.hasNext()) {
                Object[] floatBounds = ReportHelper.calculateLastColumnAndRowOfFloatElement(rec, (FloatElement)it.next());
                // Both bounds come from the Point in the first result slot, stored as the last
                // index plus one.
                lastFloatColumn = Math.max(lastFloatColumn, ((Point)floatBounds[0]).x + 1);
                lastFloatRow = Math.max(lastFloatRow, ((Point)floatBounds[0]).y + 1);
			}
			final int width = Math.max(columnIndexes.length, lastFloatColumn);
			final int height = Math.max(rowIndexes.length, lastFloatRow);
			
			if (rowIndexes.length >= height) {
				ret[0] = rowIndexes;
			} else {
				ret[0] = new int[height];
				System.arraycopy(rowIndexes, 0, ret[0], 0, rowIndexes.length);
				// With an empty mapping, the extra entries start at 0.
				int end = -1;
				if(rowIndexes.length > 0) {
					end = rowIndexes[rowIndexes.length - 1];
				}
				for (int i = rowIndexes.length; i < height; i++) {
					ret[0][i] = end + 1 + i - rowIndexes.length;
				}
			}

			if (columnIndexes.length >= width) {
				ret[1] = columnIndexes;
			} else {
				ret[1] = new int[width];
				System.arraycopy(columnIndexes, 0, ret[1], 0, columnIndexes.length);
				int end = -1;
				if(columnIndexes.length > 0) {
					end = columnIndexes[columnIndexes.length - 1];
				}
				for (int i = columnIndexes.length; i < width; i++) {
					ret[1][i] = end + 1 + i - columnIndexes.length;
				}
			}

			return ret;
		}

	    /**
	     * Returns whatever occupies the slot: null when it is empty, or the spanning cell for a
	     * slot inside a span; out-of-range indexes throw.
	     */
	    public Cell get(int column, int row) {
			if (column < 0
			    || column >= columnIndexes.length
				|| row < 0
				|| row >= rowIndexes.length) {
				throw new IndexOutOfBoundsException();
			}
			return cells[row][column];
		}
	    
		public Iterator cellIterator() {
			List list = new ArrayList();
			for (int i = 0; i < cells.length; i++) {
				for (Iterator it = new GridCellIterator(i); it.hasNext();) {
					list.add(it.next());
				}
			}
			return list.iterator();
		}

		public Iterator getRow(int row) {
			return new GridCellIterator(row);
		}

		public int getRowCount() {
			return rowIndexes.length;
		}

		public int getColumnCount() {
			return columnIndexes.length;
		}

		/**
		 * 去掉左上角在 (column, row) 的格子, 它占的各格都空出来; 那里没有格子时为 null.
		 */
		public Cell removeCell(int column, int row) {
			ExpandedCell cell = getCell(row, column);
			if (cell == null || cell.getRow() != row || cell.getColumn() != column) {
				return null;
			}
			for (int r = row; r < row + cell.getRowSpan() && r < cells.length; r++) {
				for (int c = column; c < column + cell.getColumnSpan() && c < cells[r].length; c++) {
					if (cells[r][c] == cell) {
						cells[r][c] = null;
					}
				}
			}
			return cell;
		}

		/**
		 * 模板第 index 行在结果里的第一行 (first) 或最后一行. 结果里没有这一行时 (如超出模板的悬浮元素),
		 * 按与它前面最近的那一行的距离往后推.
		 */
		private int resolveRowIndex(int index, boolean first) {
			return resolveIndex(rowIndexes, index, first);
		}

		private int resolveColumnIndex(int index, boolean first) {
			return resolveIndex(columnIndexes, index, first);
		}

		private int resolveIndex(int[] mapping, int index, boolean first) {
			int found = -1;
			for (int i = 0; i < mapping.length; i++) {
				if (mapping[i] == index) {
					if (first) {
						return i;
					}
					found = i;
				}
			}
			if (found >= 0) {
				return found;
			}
			int nearest = -1;
			int nearestAt = -1;
			for (int i = 0; i < mapping.length; i++) {
				if (mapping[i] < index && mapping[i] >= nearest) {
					nearest = mapping[i];
					nearestAt = i;
				}
			}
			return nearestAt < 0 ? index : nearestAt + index - nearest;
		}

		/**
		 * 定下一个扩展出的格子在结果里的样子. 可以延伸的方向上 (模板格的 extendable, 没有扩展属性时两向都可)
		 * 占住后面空着的, 来自模板格所跨的行 (列) 的格子; 带上模板的样式, 界面属性 (提示文字按模板算出)
		 * 与控件 (填报, 表单), 执行模板格的高亮. 图表复制一份记下位置, 等 flushPending 时换成画好的图.
		 * 保留下来的公式: 分页时才能算的换成 PageCalObj, 不要保留的换成结果, 其余换成按所在的结果格改写好的
		 * ResultFormula (填报与分析时顺便记下关联). style 同 createResultCase.
		 */
		private void expandCell(ExpandedCell cell, int style) {
			TemplateCellElement t = cell.getCellGroup().getTemplateElement();
			CellExpandAttr attr = t.getCellExpandAttr();
			byte extendable = attr == null ? 0 : attr.getExtendable();
			int rowSpan = t.getRowSpan();
			int columnSpan = t.getColumnSpan();
			if (extendable == 0 || extendable == 1) {
				int startRow = rowIndexes[cell.getRow()];
				rowSpan = rowLeadHelper.extendSpan(cell, this, startRow, startRow + t.getRowSpan() - 1);
			}
			if (extendable == 0 || extendable == 2) {
				int startColumn = columnIndexes[cell.getColumn()];
				columnSpan = colLeadHelper.extendSpan(cell, this, startColumn, startColumn + t.getColumnSpan() - 1);
			}
			cell.setRowSpan(Math.max(1, Math.min(rowSpan, cells.length - cell.getRow())));
			cell.setColumnSpan(Math.max(1, Math.min(columnSpan, cells[cell.getRow()].length - cell.getColumn())));
			fillSpan(cell);

			if (cell instanceof AbstractCellElement) {
				AbstractCellElement ace = (AbstractCellElement) cell;
				ace.setStyle(t.getStyle());
				CellGUIAttr gui = t.getCellGUIAttr();
				if (gui != null) {
					try {
						gui = (CellGUIAttr) gui.clone();
						if (StringUtils.isNotEmpty(gui.getTooltipText())) {
							gui.setTooltipText(calculator.renderTpl(gui.getTooltipText()));
						}
					} catch (CloneNotSupportedException e) {
						FRContext.getLogger().error(e.getMessage(), e);
					}
				}
				ace.setCellGUIAttr(gui);
			}
			if (t.getWidget() != null && (style == 1 || style == 2)) {
				try {
					Widget widget = (Widget) t.getWidget().clone();
					if (cell instanceof AbstractWriteCellElement) {
						((AbstractWriteCellElement) cell).setWidget(widget);
					} else if (cell instanceof AbstractFormCellElement) {
						((AbstractFormCellElement) cell).setWidget(widget);
					}
				} catch (CloneNotSupportedException e) {
					FRContext.getLogger().error(e.getMessage(), e);
				}
			}

			ColumnRow position = ColumnRow.valueOf(cell.getColumn(), cell.getRow());
			if (t.getHighlightGroup() != null) {
				calculator.setCurrentColumnRow(position);
				t.getHighlightGroup().execute(cell, calculator);
			}

			Object v = cell.getValue();
			if (v instanceof ChartCollection) {
				ChartCollection cc = (ChartCollection) v;
				try {
					cc = (ChartCollection) cc.clone();
				} catch (CloneNotSupportedException e) {
					FRContext.getLogger().error(e.getMessage(), e);
				}
				cc.setLocationString(position.toString());
				cell.setValue(cc);
				long width = 0;
				for (int c = cell.getColumn(); c < cell.getColumn() + cell.getColumnSpan(); c++) {
					width += templateCase.getColumnWidth(columnIndexes[c]).toFU();
				}
				long height = 0;
				for (int r = cell.getRow(); r < cell.getRow() + cell.getRowSpan(); r++) {
					height += templateCase.getRowHeight(rowIndexes[r]).toFU();
				}
				addPending(cell, cell, FU.getInstance(width).toPixI(96), FU.getInstance(height).toPixI(96));
			} else if (v instanceof Formula && !(v instanceof ResultFormula)) {
				Formula formula = (Formula) v;
				String statement = formula.getContent().substring(1);
				if (formula.getResult() == PageCalObj.MARK) {
					cell.setValue(new PageCalObj(calculator.exStatement(position, statement)));
				} else if (!formula.isReserveInResult()
						&& !((style == 1 || style == 3) && formula.isReserveOnWriteOrAnaly())) {
					cell.setValue(formula.getResult());
				} else {
					ResultFormula result = new ResultFormula(formula);
					exTool.setCreateRelation(style == 1 || style == 3);
					result.setTransferContent(calculator.exStatement(position, statement));
					exTool.setCreateRelation(false);
					cell.setValue(result);
				}
			}
		}

		/**
		 * 记下结果格来自模板的哪一格 (cellMap: 结果格位置到模板格位置).
		 */
		private void addToChain(ExpandedCell cell) {
			CellElement template = cell.getCellGroup().getTemplateElement();
			cellMap.put(ColumnRow.valueOf(cell.getColumn(), cell.getRow()),
					ColumnRow.valueOf(template.getColumn(), template.getRow()));
		}

		/**
		 * Stores the cell in every slot its span covers, starting at its own row and column; the
		 * span must fit inside the grid or the array access throws.
		 */
		private void fillSpan(ExpandedCell cell) {
			for (int r = 0; r < cell.getRowSpan(); r++) {
				for (int c = 0; c < cell.getColumnSpan(); c++) {
					cells[cell.getRow() + r][cell.getColumn() + c] = cell;
				}
			}
		}
    }

    /**
     * Resolves $$son_range_indexlist for the current cell.
     */
    private final class CellNameSpace extends AbstractNameSpace {
        /**
         * Answers only $$son_range_indexlist, with indexes computed for the calculator's current
         * position. With no position, or when nothing can be computed, it returns an empty
         * ArrayList instead of null; every other name gives null.
         */
        public Object getVariable(Object name, Calculator calculator) {
            if ("$$son_range_indexlist".equals(name)) {//获取子单元格索引
                ColumnRow current = calculator.getCurrentColumnRow();
                IntList indexes = null;
                if (current != null) {
                    indexes = this.computeExpandRows(current);//计算扩展行
                }

                return indexes != null ? indexes : new ArrayList();
            } else {
                return null;
            }
        }

        /**
         * Returns null when no cell sits at the position, when the template has no expand
         * attribute, or when the direction and extendable pair is outside the two cases accepted
         * below.
         */
        private IntList computeExpandRows(ColumnRow row) {
            IntList marks = new IntList(CellExpander.this.cellCases.getRowCount());
            ExpandedCell cell = CellExpander.this.cellCases.getCell(row.getRow(), row.getColumn());
            if (cell == null) {
                return null;
            } else {
                CellExpandAttr expandAttr = cell.getCellGroup().getTemplateElement().getCellExpandAttr();
                // Direction 2 gives nothing. Direction 0 takes the row path when extendable is 0
                // or 1, and direction 1 takes the column path when extendable is 0 or 2.
                if (expandAttr == null || expandAttr.getDirection() == 2) {
                    return null;
                } else {
                    IntList result = new IntList();
                    if (expandAttr.getDirection() == 0
                            && (expandAttr.getExtendable() == 0 || expandAttr.getExtendable() == 1)) {
                        // Marks the rows of the cell and of every cell reached from it, then
                        // clears the cell's own rows so only the others remain; the result list
                        // starts with -1.
                        this.markExpandRows(cell, marks, true);

                        for (int i = 0; i < cell.getRowSpan(); ++i) {
                            marks.set(cell.getRow() + i, 0);
                        }

                        result.add(-1);
                    } else {
                        if (expandAttr.getDirection() != 1
                                || expandAttr.getExtendable() != 0 && expandAttr.getExtendable() != 2) {
                            return null;
                        }

                        // Same on columns; here the result list starts with the grid's row count
                        // instead of -1.
                        this.markExpandRows(cell, marks, false);

                        for (int i = 0; i < cell.getColumnSpan(); ++i) {
                            marks.set(cell.getColumn() + i, 0);
                        }

                        result.add(CellExpander.this.cellCases.getRowCount());
                    }

                    // Each index whose entry is 1 is added after the leading marker; e.g.
                    // [0, 1, 1, 0] adds 1 and 2.
                    for (int i = 0; i < marks.size(); ++i) {
                        if (marks.get(i) == 1) {
                            result.add(i);
                        }
                    }

                    return result;
                }
            }
        }

        /**
         * Sets entry 1 for every row (fVertical) or column the cell spans, first padding the list
         * with zeros up to that index, then does the same for each cell that forEachExpansion
         * yields. Example: a cell at row 3 with row span 2, on an empty list, gives [0, 0, 0, 1,
         * 1].
         */
        private void markExpandRows(final ExpandedCell cell, final IntList fRowIndexList, final boolean fVertical) {
            int i;
            if (fVertical) {
                for (i = 0; i < cell.getRowSpan(); ++i) {
                    while (fRowIndexList.size() <= cell.getRow() + i) {
                        fRowIndexList.add(0);
                    }

                    fRowIndexList.set(cell.getRow() + i, 1);
                }
            } else {
                for (i = 0; i < cell.getColumnSpan(); ++i) {
                    while (fRowIndexList.size() <= cell.getColumn() + i) {
                        fRowIndexList.add(0);
                    }

                    fRowIndexList.set(cell.getColumn() + i, 1);
                }
            }

            CellExpander.this.forEachExpansion(cell, new CellExpander.CellVisitor() {
                public void visit(CellExpander.ExpandedCell child) {
                    CellExpander.CellNameSpace.this.markExpandRows(child, fRowIndexList, fVertical);
                }
            });
        }

    }

    /**
     * Name space for references the formula parser has already typed, falling back to $A1 style
     * names.
     */
    private class RelateNameSpace extends AbstractNameSpace {
        RelateNameSpace() {
        }

        /**
         * Unwraps the answer of findCellsAt: null when it is empty, the cell itself when there is
         * one, and the array when there are several.
         */
        public Object getRelateCellElements(ColumnRow columnRow, Calculator calculator) {
            Object result = null;
            ExpandedCell[] cells = CellExpander.this.findCellsAt(columnRow);
            if (ArrayUtils.isEmpty(cells)) {
                return null;
            } else if (cells.length == 1) {
                return cells[0];
            } else {
                return cells;
            }
        }

        /**
         * Checks the reference type in a fixed order, and the first matching type decides the
         * lookup; AnDSColumn is tried only when that feature is supported. If the lookup gives
         * null, or no type matches, only String names get a second try as $A1 names, so a typed
         * reference that finds nothing yields null.
         */
        public Object getVariable(Object obj, Calculator calculator) {
            Object value = null;
            if ((obj instanceof ColumnRowRange)) {
                value = CellExpander.this.findRangeCells((ColumnRowRange) obj);
            } else if ((obj instanceof DatasetFunctionCall)) {
                if (CellExpander.this.cursor == null) {
                    CellExpander.this.cursor = new DataFunctionResolver();
                }
                value = CellExpander.this.cursor.resolveDatasetFunction((DatasetFunctionCall) obj);
            } else if ((obj instanceof CRAddress)) {
                value = CellExpander.this.addressValue((CRAddress) obj);
            } else if ((obj instanceof ColumnRow)) {
                value = CellExpander.this.findCellsAt((ColumnRow) obj);
            } else if ((FeatureSupport.isAnDSColumnSupported()) && (obj instanceof AnDSColumn)) {
                value = CellExpander.this.tableValue(((AnDSColumn) obj).getDsName(),
                        ((AnDSColumn) obj).getColumn());

            } else if (obj instanceof SheetIntervalLiteral) {
                SheetIntervalLiteral sheetIntervalLiteral = (SheetIntervalLiteral) obj;
                Atom atom = sheetIntervalLiteral.getSheetAtom();
                String rightSheetName = sheetIntervalLiteral.getSheetName();
                value = CellExpander.this.resolveSheetReference(CellExpander.this.calculatorHolder, atom, rightSheetName);
            } else if (obj instanceof BlockIntervalLiteral) {
                BlockIntervalLiteral blockIntervalLiteral = (BlockIntervalLiteral) obj;
                Atom rightAtom = blockIntervalLiteral.getBlockAtom();
                String rightBlockName = blockIntervalLiteral.getBlockName();
                value = CellExpander.this.resolveBlockReference(CellExpander.this.blockContainer, rightAtom, rightBlockName);
            }

            if (value != null) {
                return value;
            }

            String name = obj instanceof String ? (String) obj : null;
            return this.resolveVariableName(name, calculator);
        }

        /**
         * Example: "$C7" is looked up as C7 through cellValue; a null result, a name not matching
         * the pattern, or a null name all give null.
         */
        private Object resolveVariableName(String name, Calculator calculator) {
            if (name == null) {
                return null;
            } else {
                if (name.matches("\\$[\\w&&\\D]+\\d+")) {
                    Object value = CellExpander.this.cellValue(ColumnRow.valueOf(name.substring(1)), calculator);
                    if (value != null) {
                        return value;
                    }
                }

                return null;
            }
        }
    }
	/*
 * Builds the tree of groups and cells that expands template cell elements into result cells. A
 * BoxExpandBEB wraps one TemplateCellElement and holds its CellGroup instances. Each group is
 * linked to a left and an upper CellNode, and fills its ExpandedCell array lazily in resolveBoxes,
 * which picks a method on the owning CellExpander by the template value's type. A CellFactory
 * subclass and the matching CellGroup subclass pick the concrete classes for one of four variants
 * (page, grid, analysis, form), and every cell keeps its position, span and order in a
 * BoxAttributes. Resolution shares state through Calculator attributes stored under the static
 * keys: the processor, a cycle-detection set, a LinkedList stack and an index map. Two comparators
 * order Integer positions, one by stored values and one by formula results evaluated per row.
 */


    private int resultIndex;

    private BoxExpandBEB[][] bebMatrix;

    /**
     * Static, so one flag is shared by every CellExpander instance in the JVM.
     */
    private static boolean expandEnabled;

    private static final String KEY_SEPARATOR = "_$_";

    private ExpandSettings settings;

    private ExpandSupport support;

    /**
     * Calculator attribute key for the CellExpander that resolveBoxes calls to expand a group's
     * template value into cells.
     */
    private static final Object PROCESSOR_KEY;

    /**
     * Grid-variant cell that also carries an index array; the array is transient, so a
     * deserialized copy has null indexes.
     */
    private static final class IndexedGridCell extends GridCell implements IndexedCell {
        private static final long serialVersionUID = 1L;
        transient int[] indexes;

        IndexedGridCell(int[] indexes, Object value, CellGroup beBox) {
            super(value, beBox);
            this.indexes = indexes;
        }

        public int[] getIndexes() {
            return indexes;
        }

        public void setIndexes(int[] indexes) {
            this.indexes = indexes;
        }
    }

    private static final class IndexedAnalysisCell extends AnalysisBoxElement implements IndexedCell {

        private static final long serialVersionUID = 1L;
        transient int[] indexes;

        IndexedAnalysisCell(int[] indexes, Object value, CellGroup beBox) {
            super(value, beBox);
            this.indexes = indexes;
        }

        public int[] getIndexes() {
            return indexes;
        }

        public void setIndexes(int[] indexes) {
            this.indexes = indexes;
        }
    }

    private static final class IndexedFormCell extends FormBoxElement implements IndexedCell {
        private static final long serialVersionUID = 1L;
        transient int[] indexes;

        IndexedFormCell(int[] indexes, Object value, CellGroup beBox) {
            super(value, beBox);
            this.indexes = indexes;
        }

        public int[] getIndexes() {
            return indexes;
        }

        public void setIndexes(int[] indexes) {
            this.indexes = indexes;
        }
    }

    private static final class IndexedPageCell extends CellElementImpl implements IndexedCell {
        private static final long serialVersionUID = 1L;
        transient int[] indexes;

        IndexedPageCell(int[] indexes, Object value, CellGroup beBox) {
            super(value, beBox);
            this.indexes = indexes;
        }

        public int[] getIndexes() {
            return indexes;
        }

        public void setIndexes(int[] indexes) {
            this.indexes = indexes;
        }
    }

    /**
     * Analysis-variant cell that stores its value directly and keeps position, span and order in a
     * BoxAttributes bound to its group; neighbour, location and cached-value queries go through
     * that group, so they need it to be non-null.
     */
    private static class AnalysisBoxElement extends AbstractBoxElement implements ExpandedCell, NeighbourElement {

        private static final long serialVersionUID = 1L;
        private List sonBoxList = null;
        private BoxAttributes attributes;

        private AnalysisBoxElement(Object value, CellGroup beBox) {
            this.value = value;
            attributes = new BoxAttributes(beBox);
        }

        public CellGroup getCellGroup() {
            return attributes.getResultBox();
        }

        public void setContext(CellGroup beBox) {
            attributes.setResultBox(beBox);
        }

        public ChartCell getBoxElement() {
            return attributes.getResultBox();
        }

        public CellNode getLeftNeighbor() {
            return attributes.getLeftNeighbor();
        }

        public CellNode getUpNeighbor() {
            return attributes.getUpNeighbor();
        }

        public ColumnRow getColumnRow() {
            return attributes.getColumnRow();
        }

        /**
         * Returns an array holding only this cell, so a single cell answers CellNode.getCells the
         * way a group does.
         */
        public ExpandedCell[] getCells() {
            return new ExpandedCell[]{this};
        }

        public int getColumn() {
            return attributes.getColumn();
        }

        public void setColumn(int i) {
            attributes.setColumn(i);
        }

        public int getColumnSpan() {
            return attributes.getColumnSpan();
        }

        public void setColumnSpan(int i) {
            attributes.setColumnSpan(i);
        }

        public int getRow() {
            return attributes.getRow();
        }

        public void setRow(int i) {
            attributes.setRow(i);
        }

        public int getRowSpan() {
            return attributes.getRowSpan();
        }

        public void setRowSpan(int i) {
            attributes.setRowSpan(i);
        }

        /**
         * The expand index is stored as the attributes' resultType and read back by getOrder;
         * resolveBoxes and addBox set it to the cell's 1-based position in its group.
         */
        public void setExpandIndex(int i) {
            attributes.setResultType(i);
        }

        public int getOrder() {
            return attributes.getResultType();
        }

        public Object getCachedValue() {
            return attributes.getTemplateValue();
        }

        /**
         * A list never created counts as zero child cells.
         */
        public int getSonBoxCESize() {
            return (sonBoxList == null) ? 0 : sonBoxList.size();
        }

        public AnalyCellElement getSonBoxCE(int index) {
            return (AnalyCellElement) sonBoxList.get(index);
        }

        /**
         * The list is created on the first add, with an initial capacity of 4.
         */
        protected void addSonBoxCE(AbstractBoxElement sonBoxCE) {
            if (sonBoxList == null) {
                sonBoxList = new ArrayList(4);
            }
            sonBoxList.add(sonBoxCE);
        }

        /**
         * Casts the group's left neighbour, so a neighbour that is not a NeighbourElement gives a
         * ClassCastException.
         */
        public NeighbourElement getLeftNE() {
            return (NeighbourElement) getLeftNeighbor();
        }

        /**
         * Returns the group's upNeighbor, which CellGroup exposes through getUpNeighbor.
         */
        public NeighbourElement getUpNE() {
            return (NeighbourElement) getUpNeighbor();
        }

        /**
         * Analysis and form cells report true here, while the page cell CellElementImpl reports
         * false.
         */
        public boolean isExpanded() {
            return true;
        }

        public boolean isMerged() {
            return false;
        }

        public String toString() {
            return new StringBuffer().append("CE:").append(getColumnRow()).append("<").append(hashCode()).append(">").toString();
        }

        /**
         * Copies the attributes so setting row, column or span on the clone leaves the original
         * alone; the group reference inside is still shared, because BoxAttributes.clone is
         * shallow.
         */
        public Object clone() throws CloneNotSupportedException {
            AnalysisBoxElement result = (AnalysisBoxElement) super.clone();
            if (this.attributes != null) {
                result.attributes = (BoxAttributes) this.attributes.clone();
            }
            return result;
        }
    }

    /**
     * Form-variant cell with the same attribute delegation as the analysis cell but without child
     * cells or the NeighbourElement methods.
     */
    private static class FormBoxElement extends AbstractFormCellElement implements ExpandedCell {
        private static final long serialVersionUID = 1L;
        private BoxAttributes attributes;

        FormBoxElement(Object value, CellGroup beBox) {
            this.value = value;
            attributes = new BoxAttributes(beBox);
        }

        public CellGroup getCellGroup() {
            return attributes.getResultBox();
        }

        public void setContext(CellGroup beBox) {
            attributes.setResultBox(beBox);
        }

        public CellNode getLeftNeighbor() {
            return attributes.getLeftNeighbor();
        }

        public CellNode getUpNeighbor() {
            return attributes.getUpNeighbor();
        }

        public ColumnRow getColumnRow() {
            return attributes.getColumnRow();
        }

        public ExpandedCell[] getCells() {
            return new ExpandedCell[]{this};
        }

        public int getColumn() {
            return attributes.getColumn();
        }

        public void setColumn(int i) {
            attributes.setColumn(i);
        }

        public int getColumnSpan() {
            return attributes.getColumnSpan();
        }

        public void setColumnSpan(int i) {
            attributes.setColumnSpan(i);
        }

        public int getRow() {
            return attributes.getRow();
        }

        public void setRow(int i) {
            attributes.setRow(i);
        }

        public int getRowSpan() {
            return attributes.getRowSpan();
        }

        public void setRowSpan(int i) {
            attributes.setRowSpan(i);
        }

        public void setExpandIndex(int i) {
            attributes.setResultType(i);
        }

        public int getOrder() {
            return attributes.getResultType();
        }

        public Object getCachedValue() {
            return attributes.getTemplateValue();
        }

        public boolean isExpanded() {
            return true;
        }

        public boolean isMerged() {
            return false;
        }

        public String toString() {
            return new StringBuffer().append("CE:").append(getColumnRow()).append("<").append(hashCode()).append(">").toString();
        }

        public Object clone() throws CloneNotSupportedException {
            FormBoxElement result = (FormBoxElement) super.clone();
            if (this.attributes != null) {
                result.attributes = (BoxAttributes) this.attributes.clone();
            }
            return result;
        }
    }

    /**
     * Page-variant cell, and the only cell class here whose isExpanded returns false.
     */
    private static class CellElementImpl extends AbstractPageCellElement implements ExpandedCell {
        private static final long serialVersionUID = 1L;
        private BoxAttributes attributes;

        CellElementImpl(Object value, CellGroup beBox) {
            this.value = value;
            attributes = new BoxAttributes(beBox);
        }

        public CellGroup getCellGroup() {
            return attributes.getResultBox();
        }

        public void setContext(CellGroup beBox) {
            attributes.setResultBox(beBox);
        }

        public CellNode getLeftNeighbor() {
            return attributes.getLeftNeighbor();
        }

        public CellNode getUpNeighbor() {
            return attributes.getUpNeighbor();
        }

        public ColumnRow getColumnRow() {
            return attributes.getColumnRow();
        }

        public ExpandedCell[] getCells() {
            return new ExpandedCell[]{this};
        }

        public int getColumn() {
            return attributes.getColumn();
        }

        public void setColumn(int i) {
            attributes.setColumn(i);
        }

        public int getColumnSpan() {
            return attributes.getColumnSpan();
        }

        public void setColumnSpan(int i) {
            attributes.setColumnSpan(i);
        }

        public int getRow() {
            return attributes.getRow();
        }

        public void setRow(int i) {
            attributes.setRow(i);
        }

        public int getRowSpan() {
            return attributes.getRowSpan();
        }

        public void setRowSpan(int i) {
            attributes.setRowSpan(i);
        }

        public void setExpandIndex(int i) {
            attributes.setResultType(i);
        }

        public int getOrder() {
            return attributes.getResultType();
        }

        public Object getCachedValue() {
            return attributes.getTemplateValue();
        }

        public boolean isExpanded() {
            return false;
        }

        public boolean isMerged() {
            return false;
        }

        /**
         * With no group, getColumnRow would dereference null, so the raw column and row from the
         * attributes are printed instead.
         */
        public String toString() {
            if (getCellGroup() == null) {
                return new StringBuffer().append("CE:").append(getColumn()).append(",").append(getRow()).append("<").append(hashCode()).append(">").toString();
            }
            return new StringBuffer().append("CE:").append(getColumnRow()).append("<").append(hashCode()).append(">").toString();
        }

        public Object clone() throws CloneNotSupportedException {
            CellElementImpl result = (CellElementImpl) super.clone();
            if (this.attributes != null) {
                result.attributes = (BoxAttributes) this.attributes.clone();
            }
            return result;
        }
    }

    /**
     * Position, span, expand order and owning group of one expanded cell; column and row stay -1
     * until placed, and both spans start at 1.
     */
    private static class BoxAttributes implements FCloneable {
        private static final long serialVersionUID = 1L;
        protected int column = -1;
        protected int row = -1;
        protected int columnSpan = 1;
        protected int rowSpan = 1;
        /**
         * Transient, so a serialized copy loses its group and every method that delegates to it
         * then needs the group set again through setResultBox.
         */
        transient CellGroup resultBox;
        int resultType;

        BoxAttributes(CellGroup beBox) {
            resultBox = beBox;
        }

        public CellGroup getResultBox() {
            return resultBox;
        }

        public void setResultBox(CellGroup resultBox) {
            this.resultBox = resultBox;
        }

        /**
         * The next three getters delegate to the group and need a non-null resultBox.
         */
        public CellNode getLeftNeighbor() {
            return resultBox.getLeftNeighbor();
        }

        public CellNode getUpNeighbor() {
            return resultBox.getUpNeighbor();
        }

        public ColumnRow getColumnRow() {
            return resultBox.getColumnRow();
        }

        public int getColumn() {
            return column;
        }

        public void setColumn(int column) {
            this.column = column;
        }

        public int getColumnSpan() {
            return columnSpan;
        }

        public void setColumnSpan(int columnSpan) {
            this.columnSpan = columnSpan;
        }

        public int getRow() {
            return row;
        }

        public void setRow(int row) {
            this.row = row;
        }

        public int getRowSpan() {
            return rowSpan;
        }

        public void setRowSpan(int rowSpan) {
            this.rowSpan = rowSpan;
        }

        public void setResultType(int resultType) {
            this.resultType = resultType;
        }

        public int getResultType() {
            return resultType;
        }

        /**
         * Reads the value through group, BoxExpandBEB and template element, so it returns the
         * template's value, not the value stored in the cell.
         */
        public Object getTemplateValue() {
            return resultBox.getTemplateElement().getValue();
        }

        /**
         * Object.clone copies fields, so the clone keeps the same resultBox reference and copies
         * of the int fields.
         */
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Grid variant: GridCellGroup groups, GridCell cells and IndexedGridCell indexed
     * cells.
     */
    private static class FirstModeBoxFactory extends CellFactory {
        private FirstModeBoxFactory() {
        }

        public CellGroup newGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            return new GridCellGroup(leftNeighbor, upNeighbor);
        }

        public ExpandedCell newCell(Object value, CellGroup beBox) {
            return new GridCell(value, beBox);
        }

        public IndexedCell newIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedGridCell(indexes, value, beBox);
        }
    }

    /**
     * Analysis variant: AnalysisResultBox groups, AnalysisBoxElement cells and IndexedAnalysisCell
     * indexed cells.
     */
    private static class ThirdModeBoxFactory extends CellFactory {
        private ThirdModeBoxFactory() {
        }

        public CellGroup newGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            return new AnalysisResultBox(leftNeighbor, upNeighbor);
        }

        public ExpandedCell newCell(Object value, CellGroup beBox) {
            return new AnalysisBoxElement(value, beBox);
        }

        public IndexedCell newIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedAnalysisCell(indexes, value, beBox);
        }
    }

    /**
     * Form variant: FormCellGroup groups, FormBoxElement cells and IndexedFormCell indexed cells.
     */
    private static class FormCellFactory extends CellFactory {
        private FormCellFactory() {
        }

        public CellGroup newGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            return new FormCellGroup(leftNeighbor, upNeighbor);
        }

        public ExpandedCell newCell(Object value, CellGroup beBox) {
            return new FormBoxElement(value, beBox);
        }

        public IndexedCell newIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedFormCell(indexes, value, beBox);
        }
    }

    /**
     * One expansion instance of a template cell: boxes holds its resolved cells, children holds
     * dependent groups, and beb is the back reference that BoxExpandBEB sets when the group is
     * added to it.
     */
    private static class CellGroup extends ChartCell implements CellNode, BlockContainer {
        CellNode leftNeighbor;
        CellNode upNeighbor;
        BoxExpandBEB beb;
        String formulaKey;
        DataModel dataModel;
        ExpandedCell[] boxes;
        CellGroup[] children;

        CellGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            this.leftNeighbor = leftNeighbor;
            this.upNeighbor = upNeighbor;
        }

        public CellNode getLeftNeighbor() {
            return leftNeighbor;
        }

        /**
         * Returns the upper neighbour passed to the constructor.
         */
        public CellNode getUpNeighbor() {
            return upNeighbor;
        }

        /**
         * Location comes from the template element, so all groups under one BoxExpandBEB report
         * the same ColumnRow; beb must be set first.
         */
        public ColumnRow getColumnRow() {
            return beb.getLocation();
        }

        public ExpandedCell[] getCells() {
            return boxes;
        }

        /**
         * Splices newBox in place of the first child identical to oldBox; e.g. children [A,B,C]
         * with B replaced by [X,Y] becomes [A,X,Y,C] of length 3+2-1=4, and an empty newBox
         * removes B. Needs children to be non-null.
         */
        private void replaceChild(CellGroup oldBox, CellGroup[] newBox) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] == oldBox) {
                    if (newBox.length == 1) {
                        children[i] = newBox[0];
                    } else {
                        CellGroup[] temp = children;
                        children = new CellGroup[temp.length + newBox.length - 1];
                        System.arraycopy(temp, 0, children, 0, i);
                        System.arraycopy(newBox, 0, children, i, newBox.length);
                        System.arraycopy(temp, i + 1, children, i + newBox.length, temp.length - i - 1);
                    }
                    break;
                }
            }
        }

        /**
         * Makes length copies of each child subtree: slot 0 reuses the child itself and slots 1 to
         * length-1 are clones; cacheMap maps each child to its array, and map gathers every copy
         * per template element.
         */
        private void expandChildren(Map cacheMap, int length, Map map) {
            if (this.children == null) {
                return;
            }
            for (int i = 0; i < this.children.length; i++) {
                // A child already in cacheMap was copied earlier, for example when reached again,
                // so it is not copied twice.
                if (!cacheMap.containsKey(this.children[i])) {
                    CellGroup[] newBoxes = new CellGroup[length];
                    if (length > 0) {
                        newBoxes[0] = this.children[i];
                    }
                    for (int k = 1; k < length; k++) {
                        try {
                            // A cloned group gets a fresh children array of the same size with
                            // null slots, so the recursion below only walks the original child's
                            // children.
                            newBoxes[k] = (CellGroup) children[i].clone();
                        } catch (CloneNotSupportedException e) {
                            // On a clone failure the error is logged and the original child fills
                            // the slot, so the array can hold the same group more than once.
                            FRContext.getLogger().error(e.getMessage(), e);
                            newBoxes[k] = this.children[i];
                        }
                    }

                    cacheMap.put(children[i], newBoxes);
                    TemplateCellElement element = this.children[i].getTemplateElement();
                    // Copies are appended to the list for their template element, so groups from
                    // several parents end up in one list for that element.
                    List temp = (List) map.get(element);
                    if (temp == null) {
                        temp = new ArrayList();
                        map.put(element, temp);
                    }
                    temp.addAll(Arrays.asList(newBoxes));

                    // 接着递归算.
                    this.children[i].expandChildren(cacheMap, length, map);
                }
            }
        }

        /**
         * Finds this group by identity among its BoxExpandBEB's groups; returns -1 if it is not
         * there.
         */
        private int indexInParent() {
            int length = this.beb.resultBoxes.length;
            for (int i = 0; i < length; i++) {
                if (this.beb.resultBoxes[i] == this) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Computes boxes once and caches them; later calls return the same array. Needs the four
         * Calculator attributes to be set up before the first call.
         */
        protected ExpandedCell[] resolveBoxes(Calculator calculator) {
            if (boxes == null) {

                // The set holds groups whose resolution is in progress; meeting this group again
                // means its expansion depends on itself.
                Set set = (Set) calculator.getAttribute(CELL_KEY);
                if (set.contains(this)) {
                    throw new DeathCycleException("Death cycle exists at calculating " + getTemplateElement());
                }
                set.add(this);
                LinkedList counter = (LinkedList) calculator.getAttribute(ATTRIBUTE_KEY);
                counter.add(this);
                Map idxMap = (Map) calculator.getAttribute(INDEX_MAP_KEY);

                Object value = getTemplateElement().getValue();

                CellExpander processor = (CellExpander) calculator.getAttribute(PROCESSOR_KEY);

                // A DSColumn value is expanded as a data column, a SubReport value as a
                // sub-report, and any other value goes to createCells.
                if (value instanceof DSColumn) {
                    boxes = processor.expandColumn(this, (DSColumn) value);
                } else if (value instanceof SubReport) {
                    boxes = processor.expandSubReport(this, (SubReport) value);
                } else {
                    boxes = processor.createCells(this, value);
                }

                // With a multiple number m other than -1, NULL indexed cells are added until the
                // count is a multiple of m; e.g. 5 cells with m=3 gives 5%3=2, one cell is added,
                // 6 in all, while 6 cells give remainder 0 and the loop breaks at once.
                CellExpandAttr expandAttr = getTemplateElement().getCellExpandAttr();
                int m = expandAttr == null ? -1 : expandAttr.getMultipleNumber();
                if (m != -1) {
                    List ce = new ArrayList(boxes.length);
                    for (int i = 0; i < boxes.length; i++) {
                        ce.add(boxes[i]);
                    }
                    for (int i = boxes.length % m; i < m; i++) {
                        if (i <= 0) {
                            break;
                        }
                        ce.add(createIndexedCell(new int[0], Primitive.NULL, this));
                    }
                    boxes = (ExpandedCell[]) ce.toArray(new ExpandedCell[ce.size()]);
                }

                // Expand indexes are 1-based positions in the final array, padding included.
                for (int i = 0; i < boxes.length; i++) {
                    boxes[i].setExpandIndex(i + 1);
                }
                // Undoes the bookkeeping from the start of the method so that a later, separate
                // resolution of this group is not taken as a cycle.
                set.remove(this);
                counter.removeLast();
                idxMap.remove(this);
            }

            return boxes;
        }

        /**
         * Page-variant default; each subclass overrides it to return the indexed cell of its own
         * variant.
         */
        protected IndexedCell createIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedPageCell(indexes, value, beBox);
        }

        /**
         * Appends one cell and gives it the new count as its index; e.g. with 2 cells the array
         * grows to 3, the cell goes in the last slot and gets index 3. Null is ignored.
         */
        protected void addBox(ExpandedCell cellElement) {
            if (cellElement == null) {
                return;
            }
            if (boxes == null) {
                boxes = new ExpandedCell[]{cellElement};
            } else {
                ExpandedCell[] temp = boxes;
                boxes = new ExpandedCell[boxes.length + 1];
                System.arraycopy(temp, 0, boxes, 0, temp.length);
                boxes[this.boxes.length - 1] = cellElement;
            }
            cellElement.setExpandIndex(this.boxes.length);
        }

        /**
         * 算出这一组的格子, 见 resolveBoxes.
         */
        void calculate(Calculator calculator) {
            resolveBoxes(calculator);
        }

        ExpandedCell[] expandBoxes(Calculator calculator) {
            return resolveBoxes(calculator);
        }

        public ExpandedCell[] getChildCells() {
            return boxes;
        }

        /**
         * 行父块是左邻 (带着这一组随它的各行重复的格子), 列父块是上邻.
         */
        public BlockContainer getRowParent() {
            return (BlockContainer) leftNeighbor;
        }

        public BlockContainer getColumnParent() {
            return (BlockContainer) upNeighbor;
        }

        public ColumnRow getTemplateColumnRow() {
            return getColumnRow();
        }

        protected void addCell(ExpandedCell cell) {
            addBox(cell);
        }

        protected TemplateCellElement getElement() {
            return getTemplateElement();
        }

        protected TemplateCellElement getSourceCell() {
            return getTemplateElement();
        }

        protected TemplateCellElement getTemplateElement() {
            return beb.element;
        }

        /**
         * The children array is new and empty, so a clone shares no child slots with the original;
         * other fields are copied by the superclass clone.
         */
        public Object clone() throws CloneNotSupportedException {
            CellGroup result = (CellGroup) super.clone();
            if (children != null) {
                result.children = new CellGroup[children.length];
            }
            return result;
        }

        public String toString() {
            return new StringBuffer().append("BE:").append(beb.getLocation()).append("<").append(hashCode()).append(">").toString();
        }

        public AnalysisBox getBEB() {
            return beb;
        }

        /**
         * The base group has no analysis index or neighbour API; only AnalysisResultBox overrides
         * these four methods.
         */
        protected int getBEIndex() {
            throw new UnsupportedOperationException();
        }

        public NeighbourElement getLeftNE() {
            throw new UnsupportedOperationException();
        }

        public Iterator getResultBoxIterator() {
            throw new UnsupportedOperationException();
        }

        public int getResultBoxSize() {
            throw new UnsupportedOperationException();
        }

        public NeighbourElement getUpNE() {
            throw new UnsupportedOperationException();
        }
    }

    private static class GridCellGroup extends CellGroup {

        GridCellGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            super(leftNeighbor, upNeighbor);
        }

        protected IndexedCell createIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedGridCell(indexes, value, beBox);
        }
    }

    /**
     * Analysis-variant group that exposes its BoxExpandBEB's analysis and sort types, its
     * neighbours as NeighbourElements and its cells as result boxes.
     */
    private static class AnalysisResultBox extends CellGroup {

        public int getAnalysisType() {
            return getBEB().getAnalysisType();
        }

        public int getSortType() {
            return getBEB().getSortType();
        }

        AnalysisResultBox(CellNode leftNeighbor, CellNode upNeighbor) {
            super(leftNeighbor, upNeighbor);
        }

        /**
         * Reading does nothing; the neighbour tags that writeXML writes are not read back here.
         */
        public void readXML(XMLableReader reader) {
        }

        /**
         * Writes an LN tag with the left neighbour's column and row and a UN tag for the upper
         * neighbour, each only if that neighbour is non-null; both must be AnalyCellElement
         * instances.
         */
        public void writeXML(XMLPrintWriter writer) {
            AnalyCellElement ce = (AnalyCellElement) getLeftNE();
            if (ce != null) {
                writer.startTAG("LN")
                        .attr("col", ce.getColumn())
                        .attr("row", ce.getRow()).end();
            }
            ce = (AnalyCellElement) getUpNE();
            if (ce != null) {
                writer.startTAG("UN")
                        .attr("col", ce.getColumn())
                        .attr("row", ce.getRow()).end();
            }
        }

        /**
         * Starts at -1 and is returned by getBEIndex; nothing in this class assigns it.
         */
        protected int beIndex = -1;

        //没有进行解析.
        public Iterator getResultBoxIterator() {
            // Iterates the cells as they stand, without resolving them, and gives an empty
            // iterator while boxes is still null.
            ExpandedCell[] ces = getCells();
            return Arrays.asList((ces != null) ? ces : new Object[0]).iterator();
        }

        /**
         * Zero until the cells have been resolved or added.
         */
        public int getResultBoxSize() {
            ExpandedCell[] ces = getCells();
            return (ces != null) ? ces.length : 0;
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        protected IndexedCell createIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedAnalysisCell(indexes, value, beBox);
        }

        public NeighbourElement getLeftNE() {
            return (NeighbourElement) getLeftNeighbor();
        }

        public NeighbourElement getUpNE() {
            return (NeighbourElement) getUpNeighbor();
        }

        protected int getBEIndex() {
            return this.beIndex;
        }
    }

    private static class FormCellGroup extends CellGroup {

        FormCellGroup(CellNode leftNeighbor, CellNode upNeighbor) {
            super(leftNeighbor, upNeighbor);
        }

        protected IndexedCell createIndexedCell(int[] indexes, Object value, CellGroup beBox) {
            return new IndexedFormCell(indexes, value, beBox);
        }
    }

    /**
     * Per-template-cell holder of all CellGroup instances made for one TemplateCellElement, which
     * also serves as the AnalysisBox those groups return from getBEB.
     */
    private static class BoxExpandBEB extends AnalysisBox {
        CellGroup[] resultBoxes;
        TemplateCellElement element;

        /**
         * Sets each group's back reference before storing the array, so the array must be non-null
         * and the caller's array is kept as is, not copied.
         */
        BoxExpandBEB(CellGroup[] resultBoxes, TemplateCellElement beb) {
            for (int i = 0; i < resultBoxes.length; i++) {
                resultBoxes[i].beb = this;
            }

            setBoxArray(resultBoxes);
            element = beb;
        }

        /**
         * Grows the group array by one, puts the new group last and sets its back reference; null
         * is ignored and a missing array is created with one slot.
         */
        private void appendBox(CellGroup resultBoxE) {
            if (resultBoxE == null) {
                return;
            }
            if (resultBoxes == null) {
                resultBoxes = new CellGroup[1];
            } else {
                CellGroup[] temp = resultBoxes;
                resultBoxes = new CellGroup[resultBoxes.length + 1];
                System.arraycopy(temp, 0, resultBoxes, 0, temp.length);
            }
            resultBoxes[resultBoxes.length - 1] = resultBoxE;
            resultBoxE.beb = this;
        }

        private void addGroup(CellGroup group) {
            appendBox(group);
        }

        /**
         * 父格扩展后, 换成各父格子下复制出的全部组 (按父格子的先后).
         */
        private void attachGroups(CellGroup[] groups) {
            for (int i = 0; i < groups.length; i++) {
                groups[i].beb = this;
            }
            setBoxArray(groups);
        }

        private ColumnRow getLocation() {
            return ColumnRow.valueOf(element.getColumn(),
                    element.getRow());
        }

        private CellGroup[] getBoxArray() {
            return resultBoxes;
        }

        private void setBoxArray(CellGroup[] resultBoxes) {
            this.resultBoxes = resultBoxes;
        }

        public String toString() {
            return new StringBuffer().append("BEB[").append(getLocation()).append(":").append((resultBoxes == null) ? 0 : resultBoxes.length).append("]").toString();
        }

        public ChartCell[] getSonBoxElement() {
            return resultBoxes;
        }

        public int getColumnIndex() {
            return element.getColumn();
        }

        public int getRowIndex() {
            return element.getRow();
        }

        /**
         * Returns the template's expand direction, or 2 when the template element has no expand
         * attributes.
         */
        protected int getExpandDirection() {
            CellExpandAttr attr = element.getCellExpandAttr();
            if (attr == null) {
                return 2;
            }
            return attr.getDirection();
        }
    }

    /**
     * Orders Integer positions by the values stored at those positions, negated when ascending is
     * false; e.g. values {"b","a"} sort positions [0,1] ascending to [1,0].
     */
    private static final class ReverseObjectComparator implements Comparator {
        private Object[] values;
        private boolean ascending;

        ReverseObjectComparator(Object[] values, boolean ascending) {
            this.values = values;
            this.ascending = ascending;
        }

        public int compare(Object a, Object b) {
            int aa = ((Integer) a).intValue();
            int bb = ((Integer) b).intValue();
            int c = ComparatorUtils.compare(values[aa], values[bb]);
            return ascending ? c : -c;
        }
		private boolean isAscend;
    }

    /**
     * Orders Integer positions into rowIndexes by several formula keys in turn, each with its own
     * ascending flag, evaluating each formula at most once per position and key.
     */
    private final static class FormulaRowComparator implements Comparator {
        private ConditionalOrExpression[] expressions;
        private boolean[] ascending;
        private int[] rowIndexes;
        private Calculator calculator;
        private SingleRowNameSpace nameSpace;
        private Object[][] cache;

        FormulaRowComparator(ConditionalOrExpression[] expressions, boolean[] ascending,
                             int[] rowIndexes, Calculator calculator, SingleRowNameSpace nameSpace) {
            this.expressions = expressions;
            this.ascending = ascending;
            this.rowIndexes = rowIndexes;
            this.calculator = calculator;
            this.nameSpace = nameSpace;

            // One slot per expression and per position, so positions passed to compare must lie in
            // 0 to rowIndexes.length-1, not be raw row numbers.
            this.cache = new Object[expressions.length][rowIndexes.length];
        }

        /**
         * The first key that differs decides and only that key's direction is applied; positions
         * equal on every key compare as 0.
         */
        public int compare(Object a, Object b) {
            int aa = ((Integer) a).intValue();
            int bb = ((Integer) b).intValue();

            int result = 0;
            for (int i = 0; i < cache.length; i++) {
                result = ComparatorUtils.compare(evaluateAt(i, aa), evaluateAt(i, bb));
                if (result != 0) {
                    result = ascending[i] ? result : -result;
                    break;
                }
            }

            return result;
        }

        /**
         * Points the shared name space at the data row for this position, then evaluates the
         * formula; the name space keeps that row afterwards, and a null result leaves the slot
         * empty, so it is evaluated again on the next call.
         */
        private Object evaluateAt(int loc, int row) {
            Object result = cache[loc][row];
            if (result == null) {
                int r = rowIndexes[row];

                nameSpace.setRowIndex(r);

                try {
                    result = calculator.evalWithCellUnwrapped(expressions[loc]);
                } catch (UtilEvalError e) {
                    String expression = "error happens at calculate formula" + "\nformula expression is "
                            + expressions[loc] + "\nerror message is " + e.getMessage();
                    FRContext.getLogger().error(expression, e);
                    result = Primitive.NULL;
                }

                cache[loc][row] = result;
            }

            return result;
        }
    }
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
					isAscend = Boolean.TRUE.equals(CellExpander.this.calculator.evalWithCellUnwrapped(ps[2]));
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

		/**
		 * 把这一层在这个方向上扩展的各 CellSpan 排进 grid, 见 layoutSpans.
		 */
		public void expandGroups(List spans, CellGrid grid) {
			layoutSpans(spans, grid);
		}

		/**
		 * 模板上第 index 行 (列) 在 group 所在的位置对应结果的哪一行 (列), 见 indexOf.
		 */
		public int locateIndex(CellGroup group, int index, CellGrid grid) {
			return indexOf(group, index, grid);
		}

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
							CellGroup group = first.getCellGroup();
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
					ExpandNode child = (ExpandNode) children.get(i);
					CellGroup childGroup;
					if (parentAsFirst) {
						childGroup = CellExpander.this.cellFactory.createGroup((BlockContainer) cell, (BlockContainer) null);
					} else {
						childGroup = CellExpander.this.cellFactory.createGroup(null, cell);
					}
					BoxExpandBEB box = CellExpander.this.groupAt(child.location.getColumn(), child.location.getRow(), true);
					if (box != null) {
						ExpandedCell blank = CellExpander.this.cellFactory.createCell(Primitive.NULL, childGroup);
						childGroup.addCell(blank);
						childGroup.beb = box;
						childGroup.beb.addGroup(childGroup);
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

	static {
		ATTRIBUTE_KEY = "$$CellExpander.stack";
		CELL_KEY = "$$CellExpander.resolving";
		INDEX_MAP_KEY = "$$CellExpander.indexes";
		PROCESSOR_KEY = "$$CellExpander.processor";
		SENTINEL = new Object();
		PLACEHOLDER = new Object();
	}

	/**
	 * 取出过的数据集结果, 按数据集名 (带参数取的按 名字_$_序号, 见 loadModelWithParameters).
	 */
	private Map dataModelCache = new HashMap();
	/**
	 * 这张报表执行时的参数, 子报表设了继承时传给它.
	 */
	private Map ownerParameters = new HashMap();
	/**
	 * 结果格的位置到它来自的模板格的位置.
	 */
	private Map cellMap = new HashMap();

	/**
	 * 按当前所在的格子给出数据集的行: 计算器正在处理同一数据集的那些行时就是它们, 否则是与当前格
	 * (或组) 的左父, 上父对应的行, 都没有时全部行.
	 */
	private RowRangeProvider currentDataModelSource = new RowRangeProvider() {
		public int[] getRowIndexes(DataModel dm) {
			if (calculator.getCurrentRowsTableData() != null && calculator.getCurrentRowsTableData().getDataModel() == dm) {
				return calculator.getCurrentRowsTableData().getRows();
			}
			CellNode node = currentNode();
			if (node instanceof ExpandedCell) {
				int[] rows = matchingRowsOfCell((ExpandedCell) node, dm);
				if (rows != null) {
					return rows;
				}
			} else if (node instanceof CellGroup) {
				return matchingRowsOfNode((CellGroup) node, dm);
			}
			return super.getRowIndexes(dm);
		}
	};

	/**
	 * 把公式里的区域改写成扩展出的结果格 (以逗号分开); 没有扩展出格子的区域不变. 要记关联时,
	 * 每个被引用的结果格记下引用它的公式格 (attributeMap: 被引用格的位置到公式格位置的 List).
	 */
	private ExTool exTool = new ExTool() {
		public String ex(Calculator calculator, ColumnRowRange columnRowRange) {
			List boxes = exBoxs(columnRowRange);
			if (boxes.isEmpty()) {
				return columnRowRange.toString();
			}
			ColumnRow current = calculator.getCurrentColumnRow();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < boxes.size(); i++) {
				ExpandedCell cell = (ExpandedCell) boxes.get(i);
				ColumnRow cr = ColumnRow.valueOf(cell.getColumn(), cell.getRow());
				if (i > 0) {
					sb.append(',');
				}
				sb.append(cr);
				if (isCreateRelation() && current != null) {
					List dependents = (List) attributeMap.get(cr);
					if (dependents == null) {
						dependents = new ArrayList();
						attributeMap.put(cr, dependents);
					}
					if (!dependents.contains(current)) {
						dependents.add(current);
					}
				}
			}
			return sb.toString();
		}

		public List exBoxs(ColumnRowRange columnRowRange) {
			ExpandedCell[] cells = findRangeCells(columnRowRange);
			List list = new ArrayList();
			for (int i = 0; i < cells.length; i++) {
				if (cells[i] != null && !list.contains(cells[i])) {
					list.add(cells[i]);
				}
			}
			return list;
		}
	};

	/**
	 * 往下扩展时排格子的: 以行为主, 带头的是左邻 (没有时上邻), 补空格时空格是子组的左邻.
	 */
	private DirectionExpander rowLeadHelper = new DirectionExpander(CellHelper.ROW_LEAD_Helper,
			CellElementCaseHelper.ROW_LEAD_HELPER, ScanOrder.ROW, AxisAccessor.ROW, true) {
		protected ExpandedCell cellOf(CellGroup group) {
			if (group.leftNeighbor instanceof ExpandedCell) {
				return (ExpandedCell) group.leftNeighbor;
			}
			return group.upNeighbor instanceof ExpandedCell ? (ExpandedCell) group.upNeighbor : null;
		}

		protected ResultCellElement cellAt(PageBlock block, int index, int oppositeIndex) {
			return (ResultCellElement) block.getCellElement(oppositeIndex, index);
		}
	};

	/**
	 * 往右扩展时排格子的: 以列为主, 带头的是上邻 (没有时左邻).
	 */
	private DirectionExpander colLeadHelper = new DirectionExpander(CellHelper.COL_LEAD_HELPER,
			CellElementCaseHelper.COL_LEAD_HELPER, ScanOrder.COLUMN, AxisAccessor.COLUMN, false) {
		protected ExpandedCell cellOf(CellGroup group) {
			if (group.upNeighbor instanceof ExpandedCell) {
				return (ExpandedCell) group.upNeighbor;
			}
			return group.leftNeighbor instanceof ExpandedCell ? (ExpandedCell) group.leftNeighbor : null;
		}

		protected ResultCellElement cellAt(PageBlock block, int index, int oppositeIndex) {
			return (ResultCellElement) block.getCellElement(index, oppositeIndex);
		}
	};

	/**
	 * 数据集名 (以 = 开头时是算出名字的公式) 与已取出的结果 (还没取过时为 null).
	 */
	private Object[] resolveDataSource(String dsName) {
		String name = dsName;
		if (name != null && name.startsWith("=")) {
			try {
				Object value = calculator.evalWithCellUnwrapped(name.substring(1));
				name = value == null ? null : value.toString();
			} catch (UtilEvalError e) {
				FRContext.getLogger().error(e.getMessage(), e);
				name = null;
			}
		}
		return new Object[] {name, name == null ? null : dataModelCache.get(name)};
	}

	private Object[] sourceOf(String dsName) {
		return resolveDataSource(dsName);
	}

	/**
	 * 按名字取数据集的结果 (取过的不再取); 没有这个数据集或取不出时为 null.
	 */
	private DataModel loadDataModel(String dsName) {
		if (dsName == null) {
			return null;
		}
		DataModel model = (DataModel) dataModelCache.get(dsName);
		if (model == null) {
			model = createDataModel(dsName, calculator);
			if (model != null) {
				dataModelCache.put(dsName, model);
			}
		}
		return model;
	}

	/**
	 * 以 parameters 为参数 (先于这张报表的名字空间) 另取一次数据集的结果.
	 */
	private DataModel loadDataModelByMap(String dsName, Map parameters) {
		Calculator c = Calculator.createCalculator();
		c.setCurrentTableDataSource(calculator.getCurrentTableDataSource());
		c.pushNameSpace(new CalculatorNameSpace(calculator));
		c.pushNameSpace(ParameterMapNameSpace.create(parameters));
		return createDataModel(dsName, c);
	}

	private DataModel createDataModel(String dsName, Calculator c) {
		TableDataSource source = calculator.getCurrentTableDataSource();
		TableData tableData = source == null || dsName == null ? null : source.getTableData(dsName);
		if (tableData == null) {
			FRContext.getLogger().error("No table data named " + dsName + ".");
			return null;
		}
		try {
			return tableData.createDataModel(c);
		} catch (TableDataException e) {
			FRContext.getLogger().error(e.getMessage(), e);
			return null;
		}
	}

	private DataModel dataModelByName(String dsName) {
		return loadDataModel((String) resolveDataSource(dsName)[0]);
	}

	private DataModel getTableDataModel(String dsName) {
		return dataModelByName(dsName);
	}

	/**
	 * 正在计算的组的左邻, 没有时为 null.
	 */
	private BlockContainer getLeftNeighbor() {
		CellGroup group = currentGroup();
		return group == null ? null : (BlockContainer) group.leftNeighbor;
	}

	private Object resolveSheetReference(ExpandContext context, Atom atom, String sheetName) {
		return resolveReference(context, atom, sheetName);
	}

	private Object resolveBlockReference(ExpandConfig config, Atom atom, String blockName) {
		return config == null ? null : resolveReference(config.getBlockReference(), atom, blockName);
	}

	/**
	 * 分栏: 方向为 0 时把行分到几栏, 否则把列分到几栏, 见 DirectionExpander.splitIntoColumns.
	 */
	private PageBlock paginateBlock(PageBlock block, WorkSheetAttr attr) {
		DirectionExpander helper = attr.getDirection() == 0 ? rowLeadHelper : colLeadHelper;
		return helper.splitIntoColumns(block, attr, cellCases);
	}

	/**
	 * 算出报表页眉页脚里的公式 (结果为文字). 聚合报表的块 (extScroll) 不算: 页眉页脚属于整张聚合表.
	 */
	private void processReportHeaders(Report report, boolean extScroll) {
		if (report == null || extScroll) {
			return;
		}
		for (int i = ReportHF.DEFAULT_PAGE; i <= ReportHF.EVEN_PAGE; i++) {
			processHeaderFooter(report.getHeader(i));
			processHeaderFooter(report.getFooter(i));
		}
	}

	private void processHeaderFooter(ReportHF hf) {
		if (hf == null) {
			return;
		}
		List[] lists = new List[] {hf.getLeftList(), hf.getCenterList(), hf.getRightList()};
		for (int k = 0; k < lists.length; k++) {
			for (int i = 0; i < lists[k].size(); i++) {
				HFElement element = (HFElement) lists[k].get(i);
				if (element instanceof FormulaHFElement) {
					FormulaHFElement fe = (FormulaHFElement) element;
					Object value;
					try {
						value = calculator.evalWithCellUnwrapped(fe.getFormulaContent());
					} catch (UtilEvalError e) {
						FRContext.getLogger().error("error happens at calculating Report Header " + fe.getFormulaContent()
								+ ": " + e.getMessage(), e);
						value = "";
					}
					fe.setText(value == null ? "" : value.toString());
				}
			}
		}
	}

	/**
	 * 填报 (网格) 方式扩展出的格子: 位置, 跨度, 序号与所在的组记在 BoxAttributes 里.
	 */
	private static class GridCell extends AbstractWriteCellElement implements ExpandedCell {
		private static final long serialVersionUID = 1L;
		private BoxAttributes attributes;

		GridCell(Object value, CellGroup beBox) {
			this.value = value;
			attributes = new BoxAttributes(beBox);
		}

		public CellGroup getCellGroup() {
			return attributes.getResultBox();
		}

		public void setContext(CellGroup beBox) {
			attributes.setResultBox(beBox);
		}

		public CellNode getLeftNeighbor() {
			return attributes.getLeftNeighbor();
		}

		public CellNode getUpNeighbor() {
			return attributes.getUpNeighbor();
		}

		public ColumnRow getColumnRow() {
			return attributes.getColumnRow();
		}

		public ExpandedCell[] getCells() {
			return new ExpandedCell[] {this};
		}

		public int getColumn() {
			return attributes.getColumn();
		}

		public void setColumn(int i) {
			attributes.setColumn(i);
		}

		public int getColumnSpan() {
			return attributes.getColumnSpan();
		}

		public void setColumnSpan(int i) {
			attributes.setColumnSpan(i);
		}

		public int getRow() {
			return attributes.getRow();
		}

		public void setRow(int i) {
			attributes.setRow(i);
		}

		public int getRowSpan() {
			return attributes.getRowSpan();
		}

		public void setRowSpan(int i) {
			attributes.setRowSpan(i);
		}

		public void setExpandIndex(int i) {
			attributes.setResultType(i);
		}

		public int getOrder() {
			return attributes.getResultType();
		}

		public Object getCachedValue() {
			return attributes.getTemplateValue();
		}

		public boolean isExpanded() {
			return true;
		}

		public boolean isMerged() {
			return false;
		}

		public String toString() {
			if (getCellGroup() == null) {
				return new StringBuffer().append("CE:").append(getColumn()).append(",").append(getRow()).append("<").append(hashCode()).append(">").toString();
			}
			return new StringBuffer().append("CE:").append(getColumnRow()).append("<").append(hashCode()).append(">").toString();
		}

		public Object clone() throws CloneNotSupportedException {
			GridCell result = (GridCell) super.clone();
			if (this.attributes != null) {
				result.attributes = (BoxAttributes) this.attributes.clone();
			}
			return result;
		}
	}

	/**
	 * 沿一个方向读 CellSpan. buildSpans 建 CellSpan 时依次传入 结束列, 结束行, 起始列, 起始行,
	 * 所以它们分别在 endRow, endColumn, depth 与 count 里. ROW 以行为主 (起止是行, 复制品往下移),
	 * COLUMN 以列为主.
	 */
	private static abstract class ScanOrder {
		static final ScanOrder ROW = new ScanOrder() {
			int start(CellSpan span) {
				return span.count;
			}

			int end(CellSpan span) {
				return span.endColumn;
			}

			int rowOf(CellSpan span, int offset, int shift) {
				return span.row + offset + shift;
			}

			int columnOf(CellSpan span, int offset, int shift) {
				return span.column;
			}
		};

		static final ScanOrder COLUMN = new ScanOrder() {
			int start(CellSpan span) {
				return span.depth;
			}

			int end(CellSpan span) {
				return span.endRow;
			}

			int rowOf(CellSpan span, int offset, int shift) {
				return span.row;
			}

			int columnOf(CellSpan span, int offset, int shift) {
				return span.column + offset + shift;
			}
		};

		private final Comparator comparator = new Comparator() {
			public int compare(Object a, Object b) {
				return start((CellSpan) a) - start((CellSpan) b);
			}
		};

		/**
		 * 按起点从小到大.
		 */
		Comparator comparator() {
			return comparator;
		}

		abstract int start(CellSpan span);

		abstract int end(CellSpan span);

		/**
		 * 第 shift / 宽度 个复制品的行, offset 为前面各组插入的行数.
		 */
		abstract int rowOf(CellSpan span, int offset, int shift);

		abstract int columnOf(CellSpan span, int offset, int shift);
	}

	/**
	 * 沿一个方向读写 CellGrid: ROW 的单位是行 (cells[单位][另一方向]), COLUMN 的是列.
	 */
	private static abstract class AxisAccessor {
		static final AxisAccessor ROW = new AxisAccessor() {
			int[] sourceIndexes(CellGrid grid) {
				return grid.rowIndexes;
			}

			void insert(CellGrid grid, List inserts) {
				grid.expandRows(inserts);
			}

			int toGridIndex(CellGrid grid, int index, boolean first) {
				return grid.resolveRowIndex(index, first);
			}

			ExpandedCell get(ExpandedCell[][] cells, int index, int oppositeIndex) {
				return cells[index][oppositeIndex];
			}

			void set(ExpandedCell[][] cells, int index, int oppositeIndex, ExpandedCell cell) {
				cells[index][oppositeIndex] = cell;
			}
		};

		static final AxisAccessor COLUMN = new AxisAccessor() {
			int[] sourceIndexes(CellGrid grid) {
				return grid.columnIndexes;
			}

			void insert(CellGrid grid, List inserts) {
				grid.expandColumns(inserts);
			}

			int toGridIndex(CellGrid grid, int index, boolean first) {
				return grid.resolveColumnIndex(index, first);
			}

			ExpandedCell get(ExpandedCell[][] cells, int index, int oppositeIndex) {
				return cells[oppositeIndex][index];
			}

			void set(ExpandedCell[][] cells, int index, int oppositeIndex, ExpandedCell cell) {
				cells[oppositeIndex][index] = cell;
			}
		};

		/**
		 * 结果各单位来自模板的哪一单位.
		 */
		abstract int[] sourceIndexes(CellGrid grid);

		/**
		 * 插入复制的单位, 各项为 {插入处, 起, 止, 重复次数}, 见 CellGrid.expandRows.
		 */
		abstract void insert(CellGrid grid, List inserts);

		/**
		 * 模板第 index 单位在结果里的第一个 (first) 或最后一个.
		 */
		abstract int toGridIndex(CellGrid grid, int index, boolean first);

		abstract ExpandedCell get(ExpandedCell[][] cells, int index, int oppositeIndex);

		abstract void set(ExpandedCell[][] cells, int index, int oppositeIndex, ExpandedCell cell);
	}
}
