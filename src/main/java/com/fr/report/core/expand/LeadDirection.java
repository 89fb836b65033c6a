/*
 * Lays expanded cells out along one axis, rows or columns, by binding a CellHelper, a
 * CellElementCaseHelper, a LeadIndexer and a LeadLocator for that axis. layout first files each
 * cell under its context lead and its template index and records how far each lead's dependants
 * reach; layoutRange then walks the template indices, recursing into one band per lead copy,
 * writing the result-to-template mapping and placing cells through the locator. extendCells
 * measures how far a placed cell must stretch over its dependants, and copySizes copies row
 * heights or column widths through the mapping. The two factories differ in which parent leads and
 * in the argument order of block lookups.
 */
package com.fr.report.core.expand;

import com.fr.base.core.list.IntList;
import com.fr.report.AbstractResultElementCase;
import com.fr.report.CellCase;
import com.fr.report.CellElement;
import com.fr.report.CellElementCaseHelper;
import com.fr.report.CellHelper;
import com.fr.report.PageBlock;
import com.fr.report.ResultCellElement;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateElementCase;
import com.fr.report.cellElement.CellExpandAttr;
import com.fr.report.core.DynamicUnitList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 沿一个方向 (行或列) 排扩展出的格子. 这一方向上往这边扩展的格子是 "带头格", 别的格子的上下文是沿
 * 父格链 (先这一方向的父格, 没有带头格时再另一方向) 找到的最近的带头格. 排时模板的各行 (列) 依次给出:
 * 一行上有上下文里的带头格时, 带头格的每一格占一段, 段里按那一格为上下文递归排它覆盖的模板行
 * (它本身与以它为上下文的格子占到的行); 没有时这一模板行给出一行. 不是带头格的格子放在它的模板行在
 * 它上下文里给出的第一行, 跨到它占的模板行给出的最后一行.
 * 例: A1 往下扩展出 3 格, B1 以 A1 为左父格 (不扩展), 则结果 3 行, 每行一个 A 与一个 B.
 */
public abstract class LeadDirection {

	/**
	 * One shared key for cells that have no context lead; it is also the context that layoutRange
	 * starts from.
	 */
	private static final Object ROOT = new Object();

	protected final CellHelper cellHelper;
	protected final CellElementCaseHelper caseHelper;
	protected final LeadIndexer indexer;
	protected final LeadLocator locator;
	protected final boolean rowDirection;

	public LeadDirection(CellHelper cellHelper, CellElementCaseHelper caseHelper, LeadIndexer indexer, LeadLocator locator, boolean rowDirection) {
		this.cellHelper = cellHelper;
		this.caseHelper = caseHelper;
		this.indexer = indexer;
		this.locator = locator;
		this.rowDirection = rowDirection;
	}

	/**
	 * 带动这一组在这一方向上重复的格子, 没有时为 null.
	 */
	public abstract ElementCaseExecutor.ExpandedCell getLeadCell(CellGroup group);

	/**
	 * 结果表格上这一方向第 i 个, 另一方向第 j 个位置上的格子.
	 */
	public abstract ResultCellElement getResultCell(PageBlock block, int i, int j);

	/**
	 * 行方向的一般做法: 带头格是组的左父格, 没有时是上父格; 结果格按 (列 j, 行 i) 取.
	 */
	public static LeadDirection createRowDirection() {
		return new LeadDirection(CellHelper.ROW_LEAD_Helper, CellElementCaseHelper.ROW_LEAD_HELPER, LeadIndexer.ROW, LeadLocator.ROW, true) {
			public ElementCaseExecutor.ExpandedCell getLeadCell(CellGroup group) {
				// The row parent leads, then the column parent; anything that is not an
				// ElementCaseExecutor.ExpandedCell gives null.
				Object lead = group.rowBox != null ? group.rowBox : group.columnBox;
				return lead instanceof ElementCaseExecutor.ExpandedCell ? (ElementCaseExecutor.ExpandedCell) lead : null;
			}

			public ResultCellElement getResultCell(PageBlock block, int i, int j) {
				// PageBlock is addressed column first, so the row index i goes second.
				return (ResultCellElement) block.getCellElement(j, i);
			}
		};
	}

	/**
	 * 列方向的一般做法: 带头格是组的上父格, 没有时是左父格; 结果格按 (列 i, 行 j) 取.
	 */
	public static LeadDirection createColumnDirection() {
		return new LeadDirection(CellHelper.COL_LEAD_HELPER, CellElementCaseHelper.COL_LEAD_HELPER, LeadIndexer.COLUMN, LeadLocator.COLUMN, false) {
			public ElementCaseExecutor.ExpandedCell getLeadCell(CellGroup group) {
				// The column parent leads, then the row parent; anything that is not an
				// ElementCaseExecutor.ExpandedCell gives null.
				Object lead = group.columnBox != null ? group.columnBox : group.rowBox;
				return lead instanceof ElementCaseExecutor.ExpandedCell ? (ElementCaseExecutor.ExpandedCell) lead : null;
			}

			public ResultCellElement getResultCell(PageBlock block, int i, int j) {
				// Here i is the column, so it goes first.
				return (ResultCellElement) block.getCellElement(i, j);
			}
		};
	}

	public boolean isRowDirection() {
		return rowDirection;
	}

	public LeadIndexer getIndexer() {
		return indexer;
	}

	/**
	 * 把各格子 (ExpandCell) 在这一方向上排好 (定位置与跨度), 返回映射: 第 i 个是结果的第 i 行 (列)
	 * 来自模板的哪一行 (列). templateCount 是模板这一方向的行 (列) 数. 找不到上下文的格子不动.
	 */
	public int[] layout(List cells, int templateCount) {
		// Context lead (or ROOT) to template index to the cells at that index; identity keys keep
		// separate expanded copies of the same template cell apart.
		Map byContext = new IdentityHashMap();
		// Template cell of each lead to the last template index reached by any cell under it, so a
		// lead's band covers dependants placed below its own span.
		Map extents = new IdentityHashMap();
		for (int i = 0, count = cells.size(); i < count; i++) {
			ExpandCell cell = (ExpandCell) cells.get(i);
			TemplateCellElement element = templateOf(cell);
			// Cells without a group or template cell are left where they are.
			if (element == null) {
				continue;
			}
			Object context = contextOf(cell);
			Object key = context == null ? ROOT : context;
			Map atIndex = (Map) byContext.get(key);
			if (atIndex == null) {
				atIndex = new HashMap();
				byContext.put(key, atIndex);
			}
			Integer index = Integer.valueOf(indexer.getIndex(element));
			List list = (List) atIndex.get(index);
			if (list == null) {
				list = new ArrayList();
				atIndex.put(index, list);
			}
			list.add(cell);
			// 各层带头格的模板格要覆盖到它上下文里格子占到的最后一行 (列).
			int end = indexer.getIndex(element) + indexer.getSpan(element) - 1;
			// Every ancestor lead is widened, not only the nearest; e.g. a cell at row 4 whose
			// context is B (row 2), itself under A (row 0), sets both A and B to reach at least
			// row 4.
			for (Object c = context; c != null; c = contextOf(c)) {
				TemplateCellElement lead = templateOf(c);
				Integer old = (Integer) extents.get(lead);
				if (old == null || old.intValue() < end) {
					extents.put(lead, Integer.valueOf(end));
				}
			}
		}
		IntList out = new IntList();
		// Starts at the top level over the whole template range; out receives one template index
		// per result row, so an empty template gives an empty mapping.
		layoutRange(byContext, extents, ROOT, 0, templateCount - 1, out);
		return out.toArray();
	}

	private void layoutRange(Map byContext, Map extents, Object context, int from, int to, IntList out) {
		Map atIndex = (Map) byContext.get(context);
		// starts[u - from] holds the first result row made for template index u, plus one closing
		// slot, so a non-lead cell's span is the difference of two entries.
		int[] starts = new int[to - from + 2];
		int t = from;
		while (t <= to) {
			starts[t - from] = out.size();
			List here = atIndex == null ? null : (List) atIndex.get(Integer.valueOf(t));
			List leads = new ArrayList();
			TemplateCellElement primary = null;
			for (int i = 0, count = here == null ? 0 : here.size(); i < count; i++) {
				ExpandCell cell = (ExpandCell) here.get(i);
				if (isLead(cell)) {
					leads.add(cell);
					TemplateCellElement element = templateOf(cell);
					// Among the leads on this index, the one with the smallest index on the other
					// axis drives the bands.
					if (primary == null || cellHelper.getOppositeIndex(element) < cellHelper.getOppositeIndex(primary)) {
						primary = element;
					}
				}
			}
			// No lead here, so this template index yields exactly one result row.
			if (primary == null) {
				out.add(t);
				t++;
				continue;
			}
			// The band runs over the primary's own span, widened to its recorded extent and
			// clipped to this range; e.g. row 2, span 1, extent 4 covers rows 2 to 4.
			int end = indexer.getIndex(primary) + indexer.getSpan(primary) - 1;
			Integer extent = (Integer) extents.get(primary);
			if (extent != null && extent.intValue() > end) {
				end = extent.intValue();
			}
			end = Math.min(end, to);
			int bandStart = out.size();
			List bands = new ArrayList();
			for (int i = 0; i < leads.size(); i++) {
				ExpandCell lead = (ExpandCell) leads.get(i);
				if (templateOf(lead) == primary) {
					int start = out.size();
					// Each expanded copy of the primary gets its own band, laid out with that copy
					// as context, so the rows of the band repeat once per copy.
					layoutRange(byContext, extents, lead, t, end, out);
					locator.place(lead, start, out.size() - start);
					bands.add(new int[] {start, out.size() - start});
				}
			}
			// 同一行上别的带头格: 第 k 格放在第 k 段, 段不够时在后面另排.
			Map counters = new IdentityHashMap();
			for (int i = 0; i < leads.size(); i++) {
				ExpandCell lead = (ExpandCell) leads.get(i);
				TemplateCellElement element = templateOf(lead);
				if (element == primary) {
					continue;
				}
				Integer k = (Integer) counters.get(element);
				int n = k == null ? 0 : k.intValue();
				counters.put(element, Integer.valueOf(n + 1));
				if (n < bands.size()) {
					int[] band = (int[]) bands.get(n);
					locator.place(lead, band[0], band[1]);
				} else {
					// Copies beyond the primary's band count get a new band that covers only their
					// own template span.
					int start = out.size();
					layoutRange(byContext, extents, lead, t, Math.min(to, indexer.getIndex(element) + indexer.getSpan(element) - 1), out);
					locator.place(lead, start, out.size() - start);
				}
			}
			// Template indices inside the band start at the first result row mapped to them, or at
			// the band start when none is, so cells there are placed inside the band.
			for (int u = t + 1; u <= end; u++) {
				starts[u - from] = bandStart;
				for (int p = bandStart; p < out.size(); p++) {
					if (out.get(p) == u) {
						starts[u - from] = p;
						break;
					}
				}
			}
			t = end + 1;
		}
		// Closing entry, so a cell reaching index to can read its end as starts[to + 1].
		starts[to - from + 1] = out.size();
		for (int u = from; atIndex != null && u <= to; u++) {
			List here = (List) atIndex.get(Integer.valueOf(u));
			for (int i = 0, count = here == null ? 0 : here.size(); i < count; i++) {
				ExpandCell cell = (ExpandCell) here.get(i);
				if (isLead(cell)) {
					continue;
				}
				// A non-lead cell runs from the first row of its index to the first row of the
				// index after its span, clipped to the range; e.g. starts[u] = 0 and starts[u + 1]
				// = 3 with span 1 give 3 rows, and never fewer than 1.
				int last = Math.min(u + indexer.getSpan(templateOf(cell)), to + 1);
				int start = starts[u - from];
				locator.place(cell, start, Math.max(1, starts[last - from] - start));
			}
		}
	}

	/**
	 * 格子在这一方向上的上下文: 沿这一方向的父格链找最近的带头格, 找不到时沿另一方向的父格链找.
	 */
	protected Object contextOf(Object cell) {
		CellGroup group = groupOf(cell);
		if (group == null) {
			return null;
		}
		// The walk stops at the first parent that is not an expanded cell, so such a parent ends
		// the chain without a lead.
		for (Object p = indexer.getParentBox(group); groupOf(p) != null; p = parentOf(p, true)) {
			if (isLead(p)) {
				return p;
			}
		}
		// Only reached when the same-direction chain holds no lead.
		for (Object p = indexer.getOtherParentBox(group); groupOf(p) != null; p = parentOf(p, false)) {
			if (isLead(p)) {
				return p;
			}
		}
		return null;
	}

	private Object parentOf(Object cell, boolean sameDirection) {
		CellGroup group = groupOf(cell);
		if (group == null) {
			return null;
		}
		return sameDirection ? indexer.getParentBox(group) : indexer.getOtherParentBox(group);
	}

	/**
	 * 格子的模板格往这一方向扩展.
	 */
	protected boolean isLead(Object cell) {
		TemplateCellElement element = templateOf(cell);
		CellExpandAttr attr = element == null ? null : element.getCellExpandAttr();
		// Compares with the axis value from LeadIndexer; a cell without a template cell or expand
		// attribute is never a lead.
		return attr != null && attr.getDirection() == indexer.getDirection();
	}

	/**
	 * 扩展出的格子 (ElementCaseExecutor 或 ExpandElementCase 的) 所属的组, 不是扩展出的格子时为 null.
	 */
	private static CellGroup groupOf(Object cell) {
		if (cell instanceof ElementCaseExecutor.ExpandedCell) {
			return ((ElementCaseExecutor.ExpandedCell) cell).getCellGroup();
		}
		if (cell instanceof ExpandElementCase.ExpandableCell) {
			return ((ExpandElementCase.ExpandableCell) cell).getCellGroup();
		}
		return null;
	}

	private static TemplateCellElement templateOf(Object cell) {
		CellGroup group = groupOf(cell);
		return group == null ? null : group.getTemplateElement();
	}

	/**
	 * 扩展后 cell 在这一方向上的跨度: 模板上它占 start 到 end, 扩展后要盖住以它为上下文的格子中模板位置
	 * 也在这一段里的那些所占到的最后一行 (列); 没有这样的格子时为 end - start + 1.
	 */
	public int extendCells(CellElement cell, CellCase grid, int start, int end) {
		int index = cellHelper.getIndex(cell);
		// last starts at the result index the template span alone reaches; e.g. index 7 with start
		// 2 and end 4 gives 9.
		int last = index + (end - start);
		// Scans every cell of the grid once per call.
		for (Iterator it = grid.cellIterator(); it.hasNext();) {
			Object o = it.next();
			if (!(o instanceof CellElement) || o == cell) {
				continue;
			}
			CellElement other = (CellElement) o;
			TemplateCellElement element = templateOf(other);
			// Only cells whose template index lies within start..end can widen the span.
			if (element == null || indexer.getIndex(element) < start || indexer.getIndex(element) > end) {
				continue;
			}
			// The given cell counts as an ancestor anywhere up the other cell's context chain, and
			// then last grows to that cell's last result index.
			for (Object c = contextOf(other); c != null; c = contextOf(c)) {
				if (c == cell) {
					last = Math.max(last, cellHelper.getIndex(other) + cellHelper.getSpan(other) - 1);
					break;
				}
			}
		}
		return last - index + 1;
	}

	/**
	 * 结果表格这一方向上的大小 (行高或列宽) 照映射取模板的, 并记下映射.
	 */
	public void copySizes(TemplateElementCase templateCase, AbstractResultElementCase ec, int[] mapping) {
		// mapping[i] is the template index of result index i, so result sizes follow the order
		// layout produced.
		DynamicUnitList source = indexer.getSizeList(templateCase);
		DynamicUnitList target = caseHelper.getSizeList(ec);
		for (int i = 0; i < mapping.length; i++) {
			target.set(i, source.get(mapping[i]));
		}
		locator.setMapping(ec, mapping);
	}
}
