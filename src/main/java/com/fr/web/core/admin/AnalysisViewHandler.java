/*
 * Serves the multidimensional-analysis web views of a report session: it renders the report, sorts
 * the rows or columns of an analysis block by a clicked cell's values, and builds and applies
 * per-box filters. process checks a license flag that is computed once when the class loads,
 * resolves the session, and dispatches on the view name. handleFilterInfo builds the filter items
 * for a box on first request and caches them in a session attribute keyed by the box object.
 * handleFilter and handleFilterItems only read that cache, so they answer "Wrong Submit Info!" or
 * an empty result until handleFilterInfo has run for the box. Sorting moves cell elements and
 * rewrites sizes, mapping arrays and filter marks, while filtering adjusts per-row or per-column
 * counters and per-cell filter states before asking the block to recalculate.
 */
package com.fr.web.core.admin;

import com.fr.analysis.core.AnalysisRWorkSheet;
import com.fr.analysis.core.CommonBEB;
import com.fr.analysis.core.FilterInfo;
import com.fr.base.ArrayUtils;
import com.fr.base.ColumnRow;
import com.fr.base.StringUtils;
import com.fr.base.core.ComparatorUtils;
import com.fr.base.core.FRCoreContext;
import com.fr.base.core.FT;
import com.fr.base.core.RSADecode;
import com.fr.base.core.html.Tag;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONObject;
import com.fr.base.core.list.IntList;
import com.fr.base.unit.UNIT;
import com.fr.data.core.Compare;
import com.fr.report.AnalyCellElement;
import com.fr.report.ElementCase;
import com.fr.report.Report;
import com.fr.report.ReportPage;
import com.fr.report.ResultReport;
import com.fr.report.cellElement.Formula;
import com.fr.report.core.expand.AnalysisBox;
import com.fr.report.core.expand.ChartCell;
import com.fr.report.core.expand.NeighbourElement;
import com.fr.report.script.Calculator;
import com.fr.report.script.Primitive;
import com.fr.web.Repository;
import com.fr.web.core.ErrorHandlerHelper;
import com.fr.web.core.HTMLWriter;
import com.fr.web.core.ReportSessionIDInfor;
import com.fr.web.core.TreeHTMLWriter;
import com.fr.web.core.WebUtils;
import com.fr.web.core.chwriter.CellHtmlWriter;
import com.fr.web.core.chwriter.ViewCellWriter;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 多维分析联动处理方法
 *
 */
public class AnalysisViewHandler extends BaseViewHandler {

    // 是否授权
    private static boolean analysisLicensed = false;

    static {
        // The decoded bytes land in out. If decoding throws, out stays empty, the JSON parse below
        // fails, and analysisLicensed keeps its default of false.
        byte[] bytes = FRCoreContext.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            RSADecode.decode(bytes, out);
        } catch (Exception e) {
            // 解密出错时忽略
        }
        try {
            JSONObject jo = new JSONObject(new String(out.toByteArray(), "UTF-8"));
            // The flag is true only when the "deadline" millisecond value lies after the current
            // time. It is evaluated once at class load, so a deadline that passes while the class
            // stays loaded is not noticed.
            analysisLicensed = jo.getLong("deadline") > Calendar.getInstance().getTimeInMillis();
        } catch (Exception e) {
            // 授权信息无法解析时保持默认值
        }
    }

    // 搜索栏属性存储在session中的关键字
    private static final String FILTER_INFO_KEY = "fr_analy_filterinfo";

    // 默认的升降序约定
    public static final String DEF_SORT_KEY = "fr_analy_defsort";

    // 用来表示Boolean.TRUE
    public static final Object TRUE_VALUE = new Boolean(true);

    // 单例模式
    private static AnalysisViewHandler INSTANCE = new AnalysisViewHandler();

    // 空值标记
    public static final NullMarker NULL_VALUE = new NullMarker();

    /**
     * 私有化构造函数
     */
    private AnalysisViewHandler() {
    }

    /**
     * 获得AnalysisViewHandler的实例
     *
     * @return AnalysisViewHandler的实例
     */
    public static AnalysisViewHandler getInstance() {
        // Every caller shares this one object. The class has no instance fields, so no request
        // state is kept on it.
        return INSTANCE;
    }

    /**
     * 能否处理
     */
    public boolean accept(String viewName) {
        // Any name with the "view_" prefix is accepted, but process acts on only five names. Any
        // other such name falls through and writes nothing to the response.
        return viewName.startsWith("view_");
    }

    /**
     * 处理多维分析View请求
     *
     * @param request   HttpServletRequest
     * @param response  HttpServletReponse
     * @param viewName  View名称
     * @param sessionID 表示Session的唯一标示
     * @throws Exception 发生异常，异常会默认处理
     */
    public void process(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, String viewName, String sessionID) throws Exception {
        // The license check comes before the session lookup, so an unlicensed deployment never
        // touches session data.
        if (!analysisLicensed) {
            // 未授权无法使用
            PrintWriter out = WebUtils.createPrintWriter(response);
            out.print("This edition dosen't support analysis, please buy a enterprise edition!");
            out.flush();
            out.close();
            return;
        }
        // A null result means the session id is unknown or has expired, and that is reported
        // through the shared error handler.
        ReportSessionIDInfor ra = ReportSessionUtils.getSessionIDInfor(sessionID);
        if (ra == null) {
            ErrorHandlerHelper.getErrorHandler().error(request, response, "Reportlet SessionID: \"" + sessionID + "\" time out.");
            return;
        }
        // Each branch writes and closes the response itself, so nothing may be written after this
        // dispatch.
        if ("view_content".equals(viewName)) {
            writeContent(request, response, ra);
        } else if ("view_sort".equals(viewName)) {
            writeSortResult(request, response, ra);
        } else if ("view_dofilter".equals(viewName)) {
            handleFilter(request, response, ra);
        } else if ("view_getfilterinfo".equals(viewName)) {
            handleFilterInfo(request, response, ra);
        } else if ("view_getfilteritem".equals(viewName)) {
            handleFilterItems(request, response, ra);
        }
    }

    /**
     * 输出报表内容
     */
    private void writeContent(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, ReportSessionIDInfor ra) throws Exception {
        // reportIndex is required. A missing or non-numeric value makes parseInt throw
        // NumberFormatException, which propagates out of process.
        int reportIndex = Integer.parseInt(WebUtils.getHTTPRequestParameter(request, "reportIndex"));
        ResultReport rw = ra.getReport2Show(reportIndex);
        // When recal=true, the report is recalculated with the session's execution parameters
        // before it is rendered.
        if ("true".equals(request.getParameter("recal"))) {
            rw.recalculate(ra.getParameterMap4Execute());
        }

        PrintWriter out = WebUtils.createPrintWriter(response);

        // writeReportContent comes from the base class and calls back into the hook methods below
        // (createCellWriter, prepareTag, dealWithTreeRelation and the rest) while it writes.
        this.writeReportContent(out, rw, reportIndex, new Repository(request, ra, ReportPage.WEB_RESOLUTION));
        out.flush();
        out.close();
    }

    protected CellHtmlWriter createCellWriter(Repository repository, int reportIndex, Report ws) {
        // The writer is told whether the sheet is an analysis sheet, so one writer class serves
        // both kinds of report.
        return new ViewCellWriter(repository, reportIndex, ws instanceof AnalysisRWorkSheet);
    }

    /**
     * Left empty on purpose: this handler adds no extra attributes to cell tags.
     */
    protected void customizeTag(Tag cellTag) {
    }

    /**
     * The freeze position is read from the default block's page attributes. It is null when those
     * attributes are absent.
     */
    protected ColumnRow getFreezeColumnRow(Report rw) {
        ElementCase ec = rw.getDefaultBlock();
        return ec.getReportPageAttr() == null ? null : ec.getReportPageAttr().getFreezeColumnRow();
    }

    protected void prepareTag(Tag cellTag, Repository repository) {
        // Tag preparation is delegated unchanged to the inherited initTag.
        initTag(cellTag, repository);
    }

    /**
     * The cast holds because createCellWriter above always returns a ViewCellWriter.
     */
    protected void dealWithTreeRelation(CellHtmlWriter cellWriter, Calculator calculator) {
        ((ViewCellWriter) cellWriter).dealWithAllTreeNodeRelation(calculator);
    }

    protected void setAutoSize(Tag divTag, int width, int height) {
        // The width and height passed in are ignored, and the div is sized by its content.
        divTag.css("width", "auto").css("height", "auto");
    }

    /**
     * 输出排序的结果
     */
    private void writeSortResult(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, ReportSessionIDInfor ra) throws Exception {
        PrintWriter out = WebUtils.createPrintWriter(response);

        // The client gets only a plain "success" or "failure" word. The sorted content must be
        // fetched again through view_content.
        out.write(this.doSort(request, ra) ? "success" : "failure");

        out.flush();
        out.close();
    }

    /**
     * 对分析块进行行列排序
     *
     * @param ws      sheet
     * @param aceCell 表头
     * @param asc     排序
     * @param horizon 水平垂直排序
     * @return boolean 是否排序成功
     */
    private boolean sortCells(AnalysisRWorkSheet ws, AnalyCellElement aceCell, int asc, boolean horizon) {
        // ceb is the analysis box that produced the clicked cell. When horizon is true, rows are
        // reordered; otherwise columns are.
        AnalysisBox ceb = aceCell.getBoxElement().getBEB();

        // 横向排序按左表头, 纵向按上表头
        AnalysisBox cltb = (horizon ? ceb.getLeftLeadBEB() : ceb.getUpLeadBEB());
        // Without a lead header box there is nothing to sort by, and the caller answers "failure".
        if (cltb == null) {
            return false;
        }

        // 表头第一个元素的左节点或上节点
        NeighbourElement leftLead = (horizon ? cltb.getSonBoxElement()[0].getLeftNE() : cltb.getSonBoxElement()[0].getUpNE());
        // Only data cells that share the clicked cell's neighbour on the other axis are sorted.
        // For a row sort, these are the cells under the same column header as the clicked cell.
        NeighbourElement leadNe = (horizon ? aceCell.getUpNE() : aceCell.getLeftNE());

        Map groupMap;
        if (leftLead == null) {
            // 如果无左节点，所有元素归为一组
            groupMap = new HashMap(1);
            SpanGroup sg = new SpanGroup();
            // A fresh Object is used as the key because the single group is never looked up, only
            // iterated.
            groupMap.put(new Object(), sg);

            // 从元素到表头的路径
            IntList path = this.buildPath(ceb, cltb);
            ChartCell[] cells = ceb.getSonBoxElement();
            for (int i = 0; i < cells.length; i++) {
                ChartCell cache = cells[i];
                if (cache != null) {
                    Iterator it = cache.getResultBoxIterator();
                    while (it.hasNext()) {
                        AnalyCellElement ae = (AnalyCellElement) it.next();
                        if (ae == null) {
                            continue;
                        }
                        NeighbourElement temp = (horizon ? ae.getUpNE() : ae.getLeftNE());
                        if (temp != leadNe) {
                            continue;
                        }
                        AnalyCellElement leadCell = this.walkPath(ae, path);
                        FT rowRange = new FT(-1, -1);
                        FT columnRange = new FT(-1, -1);
                        List spanCells = new ArrayList(8);
                        // collectSpan gathers the header cell and all its descendants, together
                        // with the row and column ranges they occupy. All of them move as one
                        // block.
                        this.collectSpan(leadCell, rowRange, columnRange, spanCells);
                        sg.entries.add(new SpanEntry(ae, spanCells, rowRange, columnRange));
                        // minStart becomes the smallest start row (or column) in the group, which
                        // is where the sorted entries will be laid out from. Because the entries
                        // are contiguous, the group refills exactly the band it occupied before.
                        FT target = (horizon ? rowRange : columnRange);
                        if (target.from < sg.minStart) {
                            sg.minStart = target.from;
                        }
                    }
                }
            }
        } else {
            IntList path = this.buildPath(ceb, cltb);
            groupMap = this.createGroupMap(((AnalyCellElement) leftLead).getBoxElement().getBEB());
            ChartCell[] cells = ceb.getSonBoxElement();
            for (int i = 0; i < cells.length; i++) {
                ChartCell cache = cells[i];
                if (cache != null) {
                    Iterator it = cache.getResultBoxIterator();
                    while (it.hasNext()) {
                        AnalyCellElement ae = (AnalyCellElement) it.next();
                        if (ae == null) {
                            continue;
                        }
                        NeighbourElement temp = (horizon ? ae.getUpNE() : ae.getLeftNE());
                        if (temp != leadNe) {
                            continue;
                        }
                        AnalyCellElement leadCell = this.walkPath(ae, path);
                        // The group is chosen by the header cell's outer neighbour, so sorting
                        // never moves an entry out of its parent group. Header cells whose
                        // neighbour is not a key from createGroupMap are skipped and stay where
                        // they are.
                        SpanGroup sg = (SpanGroup) groupMap.get(horizon ? leadCell.getLeftNE() : leadCell.getUpNE());
                        if (sg == null) {
                            continue;
                        }

                        FT rowRange = new FT(-1, -1);
                        FT columnRange = new FT(-1, -1);
                        List spanCells = new ArrayList(8);
                        this.collectSpan(leadCell, rowRange, columnRange, spanCells);
                        sg.entries.add(new SpanEntry(ae, spanCells, rowRange, columnRange));

                        FT target = (horizon ? rowRange : columnRange);
                        if (target.from < sg.minStart) {
                            sg.minStart = target.from;
                        }
                    }
                }
            }
        }

        Iterator it = groupMap.keySet().iterator();
        List groupList = new ArrayList(groupMap.size());
        while (it.hasNext()) {
            SpanGroup sg = (SpanGroup) groupMap.get(it.next());

            // 每组分别排序
            Collections.sort(sg.entries, new ElementOrderComparator(asc == 0 ));
            groupList.add(sg);
        }

        // 记录新的值，后面统一设置
        int size = horizon ? ws.getAnalyBlock().getRowCount() : ws.getAnalyBlock().getColumnCount();
        UNIT[] sizeValues = new UNIT[size];
        int[] offsetValue = new int[size];
        // For a column sort, the mapping array is taken from the default result block, while the
        // filter marks come from the analysis block.
        int[] mappings = horizon ? ws.getAnalyBlock().getRowMappingArray() : ws.getDefaultResultBlock().getColumnMappingArray();
        // The filter marks are moved along with the rows or columns, so active filters stay
        // attached to the same data after sorting.
        int[] oldMappings = horizon ? ws.getAnalyBlock().getRowFilterMarks() : ws.getAnalyBlock().getColumnFilterMarks();

        int[] filterMarks = null;
        if (oldMappings != null) {
            filterMarks = new int[size];
        }
        for (int i = 0; i < groupList.size(); i++) {
            SpanGroup sg = (SpanGroup) groupList.get(i);
            List entries = sg.entries;
            int cstart = sg.minStart;
            for (int j = 0; j < entries.size(); j++) {
                SpanEntry se = (SpanEntry) entries.get(j);
                // Worked example: a group has minStart 5 and entries whose row ranges are [7,8)
                // and then [5,7) after sorting. The first entry gets offset 5-7=-2 and moves to
                // row 5, and cstart becomes 6. The second entry gets offset 6-5=+1 and moves to
                // rows 6 and 7.
                int offset = cstart - (horizon ? se.rowRange.from : se.columnRange.from);
                List elements = se.cells;
                for (int k = 0; k < elements.size(); k++) {
                    AnalyCellElement ae = (AnalyCellElement) elements.get(k);
                    // The element is removed before its row or column changes and is re-added
                    // afterwards, so the block's position index matches the new coordinates.
                    ws.getAnalyBlock().removeCellElement(ae);
                    if (horizon) {
                        ae.setRow(ae.getRow() + offset);
                    } else {
                        ae.setColumn(ae.getColumn() + offset);
                    }
                    ws.getAnalyBlock().addCellElement(ae, true);
                }

                FT oldRange = horizon ? se.rowRange : se.columnRange;
                for (int k = oldRange.from; k < oldRange.to; k++) {
                    sizeValues[k + offset] = (horizon ? ws.getAnalyBlock().getRealRowHeight(k) : ws.getAnalyBlock().getRealColumnWidth(k));
                    // Values are stored plus one, so that 0 in the temporary array means "no entry
                    // landed here".
                    offsetValue[k + offset] = mappings[k] + 1;
                    if (oldMappings != null) {
                        filterMarks[k + offset] = oldMappings[k] + 1;
                    }
                }
                // The next entry starts right after the rows or columns this entry occupied.
                cstart += oldRange.to - oldRange.from;
            }
        }

        for (int i = 0; i < sizeValues.length; i++) {
            // Slots that no entry landed on keep their current size, mapping and filter mark.
            if (sizeValues[i] != null) {
                if (horizon) {
                    ws.setRowHeight(i, sizeValues[i]);
                } else {
                    ws.setColumnWidth(i, sizeValues[i]);
                }
            }


            if (offsetValue[i] > 0) {
                // This undoes the plus-one shift that was applied when the values were collected.
                mappings[i] = offsetValue[i] - 1;
            }

            if (filterMarks != null && filterMarks[i] > 0) {
                oldMappings[i] = filterMarks[i] - 1;
            }
        }

        return true;
    }

    private boolean doSort(HttpServletRequest request, ReportSessionIDInfor ra) throws Exception {
        // All five parameters are required. A missing or non-numeric value throws
        // NumberFormatException, which propagates out of process.
        int asc = Integer.parseInt(request.getParameter("st"));
        int horizon = Integer.parseInt(request.getParameter("dir"));
        int column = Integer.parseInt(request.getParameter("col"));
        int row = Integer.parseInt(request.getParameter("row"));
        int reportIndex = Integer.parseInt(request.getParameter("reportIndex"));
        AnalysisRWorkSheet ws = (AnalysisRWorkSheet) ra.getReport2Show(reportIndex);
        // The cell is looked up by column first and then row.
        AnalyCellElement aceCell = ws.getAnalyBlock().getAnalyCellElement(column, row);
        AnalysisBox ceb = aceCell.getBoxElement().getBEB();
        if (ceb.getAnalysisType() <= 0) {
            // 表头表尾无分析块无需排序
            return false;
        }

        // Sort type 0 always reorders rows and 1 always reorders columns. Type 2 follows dir: 0
        // for rows, 1 for columns. Any other combination returns true without moving anything.
        if (ceb.getSortType() == 0 ||
                (ceb.getSortType() == 2 && horizon == 0)) {
            return this.sortCells(ws, aceCell, asc, true);
        } else if (ceb.getSortType() == 1 ||
                (ceb.getSortType() == 2 && horizon == 1)) {
            return this.sortCells(ws, aceCell, asc, false);
        }
        return true;
    }

    // 收集元素的外包
    private void collectSpan(AnalyCellElement ae, FT rowRange, FT columnRange, List cells) {

        // The ranges grow to the union of [start, start+span) over the element and all its
        // descendants, with -1 meaning "not set yet". For example, a cell at row 3 with span 2 and
        // a child at row 5 with span 1 give the row range [3,6).
        if (columnRange.from == -1 || columnRange.from > ae.getColumn()) {
            columnRange.from = ae.getColumn();
        }

        if (columnRange.to == -1 || columnRange.to < ae.getColumn() + ae.getColumnSpan()) {
            columnRange.to = ae.getColumn() + ae.getColumnSpan();
        }

        if (rowRange.from == -1 || rowRange.from > ae.getRow()) {
            rowRange.from = ae.getRow();
        }

        if (rowRange.to == -1 || rowRange.to < ae.getRow() + ae.getRowSpan()) {
            rowRange.to = ae.getRow() + ae.getRowSpan();
        }
        // The element is added before its descendants, so the list is in pre-order with the header
        // cell first.
        cells.add(ae);
        for (int i = 0; i < ae.getSonBoxCESize(); i++) {
            this.collectSpan(ae.getSonBoxCE(i), rowRange, columnRange, cells);
        }
    }

    // 以分析块中的每个单元格为键建立分组
    private Map createGroupMap(AnalysisBox box) {
        // The keys are the element objects of the outer box, matched against the neighbour objects
        // returned by getLeftNE or getUpNE in sortCells. An empty box yields an empty map, so
        // every lookup misses and the sort moves nothing but still reports success.
        Map groupMap = new HashMap();
        ChartCell[] cells = box.getSonBoxElement();
        if (!ArrayUtils.isEmpty(cells)) {
            for (int i = 0; i < cells.length; i++) {
                ChartCell cache = cells[i];
                if (cache != null) {
                    Iterator it = cache.getResultBoxIterator();
                    while (it.hasNext()) {
                        AnalyCellElement ae = (AnalyCellElement) it.next();
                        if (ae == null) {
                            continue;
                        }
                        groupMap.put(ae, new SpanGroup());
                    }
                }
            }
        }
        return groupMap;
    }

    /**
     * 每组数据的排序组合
     */
    private static class SpanGroup {

        // 包含的元素集合
        private List entries = new ArrayList(8);

        // 最小合并位置
        private int minStart = Integer.MAX_VALUE;
    }

    /**
     * 数据项之间的排序比较逻辑
     */
    private static class ElementOrderComparator implements Comparator {
        // true when ascending;
        private boolean ascending = true;

        public ElementOrderComparator(boolean ascending) {
            this.ascending = ascending;
        }

        /**
         * Entries are ordered by the value of their data cell, not their header cell. For
         * formulas, the computed result is compared rather than the formula object. Non-entry
         * arguments count as equal.
         */
        public int compare(Object o1, Object o2) {
            if (!(o1 instanceof SpanEntry) || !(o2 instanceof SpanEntry)) {
                return 0;
            }
            Object v1 = ((SpanEntry) o1).element.getValue();
            Object v2 = ((SpanEntry) o2).element.getValue();
            if (v1 instanceof Formula) {
                v1 = ((Formula) v1).getResult();
            }
            if (v2 instanceof Formula) {
                v2 = ((Formula) v2).getResult();
            }

            int result = ComparatorUtils.compare(v1, v2);
            return ascending ? result : 0 - result;
        }
    }

    /**
     * 组内的一个排序项
     */
    private static class SpanEntry {
        // 获得这组数据对应代表的元素
        private AnalyCellElement element;
        // 包含的上下文元素数组
        private List cells;
        // 占用的行
        private FT rowRange;
        // 占用的列
        private FT columnRange;

        public SpanEntry(AnalyCellElement element, List cells, FT rowRange, FT columnRange) {
            this.element = element;
            this.cells = cells;
            this.rowRange = rowRange;
            this.columnRange = columnRange;
        }
    }

    /**
     * This throws when leadBox cannot be reached through the left or up parent links, and the
     * exception propagates to the request.
     */
    private IntList buildPath(AnalysisBox box, AnalysisBox leadBox) {
        IntList result = new IntList();
        if (this.findPath(box, leadBox, result, 0)) {
            return result;
        }
        throw new RuntimeException("LEADBOX do not match the current one!");
    }

    /**
     * This is a depth-first search that tries the left parent before the up parent. A failed
     * branch leaves its step in the buffer, but the next insert at the same position pushes that
     * stale step further right. On success, everything from position last onward is cut off.
     * Example: if left parent L is a dead end and up parent U is the target, the buffer goes [0],
     * then [1,0], and finally [1] at the match.
     */
    private boolean findPath(AnalysisBox start, AnalysisBox leadBox, IntList buffer, int last) {
        if (start == leadBox) {
            // 清空上一次路径
            for (int i = buffer.size() - 1; i >= last; i--) {
                buffer.remove(i);
            }
            return true;
        }

        // 左节点
        if (start.getLeftParBEB() != null) {
            buffer.add(last, 0);
            if (this.findPath(start.getLeftParBEB(), leadBox, buffer, last + 1)) {
                return true;
            }
        }

        // 上节点
        if (start.getUpParBEB() != null) {
            buffer.add(last, 1);
            if (this.findPath(start.getUpParBEB(), leadBox, buffer, last + 1)) {
                return true;
            }
        }

        return false;
    }

    private AnalyCellElement walkPath(AnalyCellElement ae, IntList path) {
        for (int i = 0; i < path.size(); i++) {
            // Step 0 moves to the left neighbour and step 1 to the up neighbour, mirroring the
            // parent links chosen in findPath.
            if (path.get(i) == 0) {
                ae = (AnalyCellElement) ae.getLeftNE();
            } else {
                ae = (AnalyCellElement) ae.getUpNE();
            }
        }
        return ae;
    }

    private void handleFilter(HttpServletRequest request, HttpServletResponse response, ReportSessionIDInfor ra) throws Exception {
        // A null box means the clicked cell is not in a filterable analysis box (types 1 or 2).
        AnalysisBox ceb = this.getFilterBox(request, ra);
        int reportIndex = Integer.parseInt(request.getParameter("reportIndex"));
        AnalysisRWorkSheet ws = (AnalysisRWorkSheet) ra.getReport2Show(reportIndex);
        JSONObject jo = new JSONObject();
        PrintWriter out = WebUtils.createPrintWriter(response);

        if (ceb == null) {
            jo.put("error", "Wrong Submit Info!");
            jo.write(out);
            out.flush();
            out.close();
            return;
        }

        Map fiMap = (Map) ra.getAttribute(FILTER_INFO_KEY);
        if (fiMap == null) {
            jo.put("error", "Wrong Submit Info!");
            jo.write(out);
            out.flush();
            out.close();
            return;
        }
        // This reads the items that handleFilterInfo cached for this very box object.
        FilterItem[] fitems = (FilterItem[]) fiMap.get(ceb);
        ColumnRow cr = ColumnRow.valueOf(ceb.getColumnIndex(), ceb.getRowIndex());

        if (fitems == null) {
            jo.put("error", "Wrong Submit Info!");
            jo.write(out);
            out.flush();
            out.close();
            return;
        }

        // In list mode, info is a JSON array of item indices to filter. Otherwise, info is a JSON
        // object that may carry a "compare" condition.
        boolean islist = Boolean.valueOf(request.getParameter("islist")).booleanValue();
        String info = request.getParameter("info");

        if (islist) {

            // Only sort type 0 filters rows. Sort types 1 and 2 both filter columns.
            boolean horizon = ceb.getSortType() == 0;
            // Each entry of the filter-marks array counts how many active filters hide that row or
            // column. A filter adds one when applied and removes one when withdrawn, so several
            // boxes can filter the same line.
            int[] oldProcessMarks = horizon ? ws.getAnalyBlock().getRowFilterMarks() : ws.getAnalyBlock().getColumnFilterMarks();
            if (oldProcessMarks != null) {
                int[] oldMarks = new int[horizon ? ws.getAnalyBlock().getRowCount() : ws.getAnalyBlock().getColumnCount()];
                // markFiltered withdraws the items that are currently selected. It lowers their
                // cells' filter states, clears their selection, and sets oldMarks to 1 on each
                // line they covered, so each line's counter drops by one at most.
                this.markFiltered(fitems, ceb, oldMarks, horizon, false);
                // 取消之前的
                for (int i = 0; i < oldMarks.length; i++) {
                    if (oldMarks[i] == 1) {
                        oldProcessMarks[i]--;
                    }
                }
            }

            // 标记过滤住状态
            int[] filterMarks = new int[horizon ? ws.getAnalyBlock().getRowCount() : ws.getAnalyBlock().getColumnCount()];
            int[] filterItems = null;
            // A blank info value selects nothing, which clears the list filter for this box.
            if (StringUtils.isNotBlank(info)) {
                // The indices refer to positions in the cached item array, matching the "value"
                // field that handleFilterInfo sent to the client.
                JSONArray ja = new JSONArray(info);
                filterItems = new int[ja.length()];
                for (int i = 0; i < ja.length(); i++) {
                    filterItems[i] = ja.getInt(i);
                }
                this.applyFilterItems(fitems, ceb, filterMarks, filterItems, horizon, false);
            }

            // On the first filter along this axis, the 0/1 array itself becomes the counter array.
            if (oldProcessMarks == null) {
                if (horizon) {
                    ws.getAnalyBlock().setRowFilterMarks(filterMarks);
                } else {
                    ws.getAnalyBlock().setColumnFilterMarks(filterMarks);
                }
            } else {
                for (int i = 0; i < filterMarks.length; i++) {
                    if (filterMarks[i] == 1) {
                        oldProcessMarks[i]++;
                    }
                }
            }

            FilterInfo fi = ws.getAnalyBlock().getFilterInfo(cr);
            if (fi != null) {
                // A list filter drops any compare condition stored for this box, so the two modes
                // do not both stay recorded.
                fi.setCompare(null);
            }
            jo.put("success", true);
        } else {

            Compare newCompare = null;
            // 比较条件
            if (StringUtils.isNotBlank(info)) {
                JSONObject jsonObject = new JSONObject(info);
                if (jsonObject.get("compare") != null) {
                    newCompare = new Compare();
                    newCompare.parseJSON(jsonObject.getJSONObject("compare"));
                }
            }

            // The box's FilterInfo is keyed by its column and row and is created on the first
            // compare filter.
            FilterInfo fi = ws.getAnalyBlock().getFilterInfo(cr);
            if (fi == null) {
                fi = new FilterInfo();
                ws.getAnalyBlock().addFilterInfo(cr, fi);
            }
            fi.setCompare(newCompare);
            boolean horizon = ceb.getSortType() == 0;
            int[] oldProcessMarks = horizon ? ws.getAnalyBlock().getRowFilterMarks() : ws.getAnalyBlock().getColumnFilterMarks();
            if (oldProcessMarks != null) {
                int[] oldMarks = new int[horizon ? ws.getAnalyBlock().getRowCount() : ws.getAnalyBlock().getColumnCount()];
                // Passing comparing=true also clears the results of formula cells as they are
                // unfiltered.
                this.markFiltered(fitems, ceb, oldMarks, horizon, true);
                // 取消之前的标记
                for (int i = 0; i < oldMarks.length; i++) {
                    if (oldMarks[i] == 1) {
                        oldProcessMarks[i]--;
                    }
                }
            }

            // 公式项需要重新计算后再比较
            if (newCompare != null && fitems.length > 0 && fitems[0].value instanceof FormulaKey) {
                this.recalculateBoxCells(ceb, ws, ra.getParameterMap4Execute());
            }

            // 标记过滤住状态
            int[] filterMarks = new int[horizon ? ws.getAnalyBlock().getRowCount() : ws.getAnalyBlock().getColumnCount()];
            this.applyCompare(fitems, ceb, filterMarks, newCompare, horizon);

            if (oldProcessMarks == null) {
                if (horizon) {
                    ws.getAnalyBlock().setRowFilterMarks(filterMarks);
                } else {
                    ws.getAnalyBlock().setColumnFilterMarks(filterMarks);
                }
            } else if (newCompare != null) {
                for (int i = 0; i < filterMarks.length; i++) {
                    if (filterMarks[i] == 1) {
                        oldProcessMarks[i]++;
                    }
                }
            }
            jo.put("success", true);

        }
        //筛选结束后重新计算,并返回行或者列的索引集合
	    IntList ils = ws.getAnalyBlock().recalculate4Filter(ra.getParameterMap4Execute());
	    JSONArray indexArray = new JSONArray();
        for (int i = 0; i < ils.size(); i++) {
            indexArray.put(ils.get(i));
        }
        jo.put("sidxs", indexArray);
        jo.write(out);
        out.flush();
        out.close();
    }

    private void recalculateBoxCells(AnalysisBox ceb, AnalysisRWorkSheet ws, Map parameterMap) {
        // The iterator yields every non-null result cell of the box's son boxes, so only those
        // cells are recalculated.
        CellIterator iterator = new CellIterator(ceb);
        ws.getAnalyBlock().recalculateSpecialCells(parameterMap, iterator);
    }

    /**
     * 遍历一个分析块下属各块里的所有单元格
     */
    private static class CellIterator implements Iterator {

        private ChartCell[] boxes;

        private int boxIndex = 0;
        private int cellIndex = 0;
        private AnalyCellElement[] cells = null;
        private AnalyCellElement current;

        public CellIterator(AnalysisBox ceb) {
            this.boxes = ceb.getSonBoxElement();
            // The constructor advances once up front, so hasNext is correct before the first call
            // to next.
            this.advance();
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public Object next() {
            return this.nextElement();
        }

        /**
         * After the last element this returns null and does not throw.
         */
        public AnalyCellElement nextElement() {
            AnalyCellElement result = current;
            this.advance();
            return result;
        }

        /**
         * The result cells of one son box are copied into an array the first time that box is
         * visited. Nulls are skipped, and cells is reset when the array is used up so the next box
         * loads its own array. current becomes null once every box has been passed.
         */
        private void advance() {
            while (this.boxIndex < this.boxes.length) {
                ChartCell charCache = this.boxes[this.boxIndex];
                if (charCache != null) {
                    if (this.cells == null) {
                        this.cells = new AnalyCellElement[charCache.getResultBoxSize()];
                        Iterator it = charCache.getResultBoxIterator();
                        int i = 0;
                        while (it.hasNext()) {
                            this.cells[i] = (AnalyCellElement) it.next();
                            i++;
                        }
                    }

                    while (this.cellIndex < this.cells.length) {
                        AnalyCellElement temp = this.cells[this.cellIndex];
                        if (temp == null) {
                            this.cellIndex++;
                        } else {
                            this.current = temp;
                            this.cellIndex++;
                            return;
                        }
                    }
                    this.cells = null;
                }
                this.cellIndex = 0;
                this.boxIndex++;
            }
            this.current = null;
        }

        /**
         * 不支持删除
         */
        public void remove() {
            // The iterator is read-only: removal is not supported.
            throw new UnsupportedOperationException();
        }
    }

    private FilterItem[] buildFilterItems(AnalysisBox ceb, ReportSessionIDInfor ra) throws UnsupportedOperationException {
        ChartCell[] boxes = ceb.getSonBoxElement();
        // The lead header sits on the left for sort type 0 and on top otherwise, matching the axis
        // that handleFilter uses.
        AnalysisBox cltb = (ceb.getSortType() == 0) ? ceb.getLeftLeadBEB() : ceb.getUpLeadBEB();
        if (cltb == null) {
            return new FilterItem[0];
        }
        IntList path = this.buildPath(ceb, cltb);
        Map elementMap = new HashMap();
        // Only CommonBEB boxes restore a previous selection, taken from each cell's self-filter
        // flag.
        boolean processMarked = ceb instanceof CommonBEB;
        Map processMap = null;
        if (processMarked) {
            processMap = new HashMap();
        }
        if (!ArrayUtils.isEmpty(boxes)) {
            for (int i = 0; i < boxes.length; i++) {
                ChartCell cache = boxes[i];
                if (cache != null) {
                    Iterator it = cache.getResultBoxIterator();
                    while (it.hasNext()) {
                        AnalyCellElement ae = (AnalyCellElement) it.next();
                        Object value = ae.getValue();

                        Object item = value;
                        if (item instanceof Formula) {
                            item = ((Formula) item).getResult();
                        }

                        // Only plain values can be grouped. Any other type throws
                        // UnsupportedOperationException, and the callers turn it into an "error"
                        // field in their JSON reply.
                        if (item == null || item instanceof Primitive || item instanceof String || item instanceof Number
                                || item instanceof Boolean || item instanceof Date || item instanceof java.sql.Date) {
                        } else {
                            throw new UnsupportedOperationException("Unsupported Value Type : " + value.getClass().getName());
                        }

                        // All empty cells share one marker key. FilterItemComparator and
                        // applyCompare turn the marker back into null.
                        if (value == null) {
                            value = NULL_VALUE;
                        }

                        List v;

                        // FormulaKey compares by identity and keeps the inherited hashCode, so
                        // every formula cell becomes its own item even when two results match.
                        if (value instanceof Formula) {
                            // 公式单独处理,每个占一个位置
                            v = new ArrayList(1);
                            // 按引用区分的封装,相同结果的公式不会被合并
                            value = new FormulaKey((Formula) value);
                            elementMap.put(value, v);
                        } else {
                            v = (List) elementMap.get(value);
                            if (v == null) {
                                v = new ArrayList(4);
                                elementMap.put(value, v);
                            }
                        }

                        if (processMarked && ae.isSelfFilter()) {
                            processMap.put(value, TRUE_VALUE);
                        }

                        // The stored elements are the header cells reached through the path, not
                        // the data cells. Filtering therefore hides each header's whole span.
                        v.add(this.walkPath(ae, path));
                    }
                }
            }
        }

        Iterator it = elementMap.keySet().iterator();
        FilterItem[] items = new FilterItem[elementMap.size()];
        int j = 0;
        while (it.hasNext()) {
            Object value = it.next();
            List container = (List) elementMap.get(value);
            items[j] = new FilterItem(value, (AnalyCellElement[]) container.toArray(new AnalyCellElement[container.size()]));
            // 标记被过滤项
            if (processMarked && processMap.get(value) != null) {
                items[j].selected = true;
            }
            j++;
        }
        // 按值升序排列
        Arrays.sort(items, FilterItemComparator.getInstance());
        return items;
    }

    /**
     * 值排序比较
     */
    private static class FilterItemComparator implements Comparator {

        private final static FilterItemComparator INSTANCE = new FilterItemComparator();

        private static FilterItemComparator getInstance() {
            return INSTANCE;
        }

        private FilterItemComparator() {
        }

        /**
         * The null marker is turned back into null before comparing, so empty values sort as
         * ComparatorUtils orders null.
         */
        public int compare(Object arg0, Object arg1) {
            if (!(arg0 instanceof FilterItem) || !(arg1 instanceof FilterItem)) {
                return 0;
            }
            Object v1 = ((FilterItem) arg0).value;
            if (v1 == NULL_VALUE) {
                v1 = null;
            }
            Object v2 = ((FilterItem) arg1).value;
            if (v2 == NULL_VALUE) {
                v2 = null;
            }
            return ComparatorUtils.compare(v1, v2);
        }
    }

    @SuppressWarnings({"unchecked",})
    private void markFiltered(FilterItem[] items, AnalysisBox ceb, int[] marks, boolean columnAxe, boolean comparing) {
        for (int i = 0; i < items.length; i++) {
            // Only selected items are withdrawn. Their selection is cleared, so a second call has
            // no effect.
            if (!items[i].selected) {
                continue;
            }
            this.markElements(items[i].elements, ceb, marks, columnAxe, false, comparing);
            items[i].selected = false;
        }
    }

    /**
     * marks is a 0/1 array: overlapping elements set a line to 1 only once. columnAxe=true spans
     * rows and false spans columns.
     */
    private void markElements(AnalyCellElement[] elements, AnalysisBox ceb, int[] marks, boolean columnAxe, boolean filtered, boolean comparing) {
        for (int i = 0; i < elements.length; i++) {
            AnalyCellElement ce = elements[i];
            FT range = new FT(-1, -1);
            this.updateFilterState(ce, range, ceb, columnAxe, filtered, comparing);
            for (int j = range.from; j < range.to; j++) {
                marks[j] = 1;
            }
        }
    }

    @SuppressWarnings({"unchecked",})
    private void applyFilterItems(FilterItem[] items, AnalysisBox ceb, int[] marks, int[] processitems, boolean columnAxe, boolean comparing) {
        for (int i = 0; i < processitems.length; i++) {
            // The indices come from the client and must lie within the items array. Each chosen
            // item has its cells' filter states raised, and the item is flagged as selected.
            this.markElements(items[processitems[i]].elements, ceb, marks, columnAxe, true, comparing);
            items[processitems[i]].selected = true;
        }
    }

    @SuppressWarnings({"unchecked",})
    private void applyCompare(FilterItem[] items, AnalysisBox ceb, int[] marks, Compare compare, boolean horizon) {
        // A null condition marks nothing and selects nothing.
        if (compare == null) {
            return;
        }

        for (int i = 0; i < items.length; i++) {
            Object value = items[i].value;
            if (value == NULL_VALUE) {
                value = null;
            }
            // A formula item is evaluated against the formula object itself, not its unwrapped
            // result.
            if (value instanceof FormulaKey) {
                value = ((FormulaKey) value).formula;
            }
            // Items that satisfy the condition stay visible. Only failing items have their cells
            // filtered and are flagged as selected.
            if (compare.eval(value)) {
                // compare， do nothing
                continue;
            }
            AnalyCellElement[] elements = items[i].elements;
            for (int j = 0; j < elements.length; j++) {
                AnalyCellElement ae = elements[j];
                FT range = new FT(-1, -1);
                this.updateFilterState(ae, range, ceb, horizon, true, false);
                for (int k = range.from; k < range.to; k++) {
                    marks[k] = 1;
                }
            }
            items[i].selected = true;
        }
    }

    private void updateFilterState(AnalyCellElement ce, FT range, AnalysisBox ceb, boolean columnAxe, boolean filtered, boolean comparing) {
        // flState counts how many filters hide this cell. Filtering adds one, and unfiltering
        // subtracts one but never goes below zero.
        int filterState = ce.getFlState();
        // update currentBox
        if (filtered) {
            ce.setFlState(filterState + 1);
            // selfFilter is set only on cells of the box being filtered. Descendant cells in other
            // boxes just have their counter changed.
            if (ce.getBoxElement().getBEB() == ceb) {
                ce.setSelfFilter(true);
            }
        } else {
            if (filterState != 0) {
                ce.setFlState(filterState - 1);
            }
            if (ce.getBoxElement().getBEB() == ceb) {
                ce.setSelfFilter(false);
            }
            if (comparing && ((ce.getValue() instanceof Formula))) {
                // 清空公式
                Formula formula = (Formula) ce.getValue();
                formula.setResult(null);
            }
        }
        // The range is the union over the cell and its descendants. For example, a cell at row 2
        // with span 1 and a child at row 3 with span 2 give [2,5), so rows 2, 3 and 4 get marked.
        if (!columnAxe) {
            if (range.from == -1 || range.from > ce.getColumn()) {
                range.from = ce.getColumn();
            }
            if (range.to == -1 || range.to < ce.getColumn() + ce.getColumnSpan()) {
                range.to = ce.getColumn() + ce.getColumnSpan();
            }
        } else {
            if (range.from == -1 || range.from > ce.getRow()) {
                range.from = ce.getRow();
            }
            if (range.to == -1 || range.to < ce.getRow() + ce.getRowSpan()) {
                range.to = ce.getRow() + ce.getRowSpan();
            }
        }

        for (int i = 0; i < ce.getSonBoxCESize(); i++) {
            this.updateFilterState(ce.getSonBoxCE(i), range, ceb, columnAxe, filtered, comparing);
        }
    }

    private AnalysisBox getFilterBox(HttpServletRequest request, ReportSessionIDInfor ra) {
        int column = Integer.parseInt(request.getParameter("col"));
        int row = Integer.parseInt(request.getParameter("row"));
        int reportIndex = Integer.parseInt(request.getParameter("reportIndex"));
        AnalysisRWorkSheet ws = (AnalysisRWorkSheet) ra.getReport2Show(reportIndex);
        // The box is looked up by column first and then row.
        AnalysisBox ceb = ws.getAnalyBlock().getBEB(column, row);
        // Only analysis types 1 and 2 can be filtered. Any other type makes the callers reply
        // "Wrong Submit Info!".
        if (ceb.getAnalysisType() <= 0 ||
                ceb.getAnalysisType() > 2) {
            ceb = null;
        }
        return ceb;
    }

    // 获得当前筛选项目
    private void handleFilterItems(HttpServletRequest request, HttpServletResponse response, ReportSessionIDInfor ra) throws Exception {
        AnalysisBox ceb = this.getFilterBox(request, ra);
        JSONObject jo = new JSONObject();
        PrintWriter out = WebUtils.createPrintWriter(response);

        if (ceb == null) {
            jo.put("error", "Wrong Submit Info!");
            jo.write(out);
            out.flush();
            out.close();
            return;
        }

        try {
            Map fiMap = (Map) ra.getAttribute(FILTER_INFO_KEY);
            // When nothing is cached yet, the reply is an empty JSON object with no error.
            if (fiMap != null) {
                FilterItem[] fitems = (FilterItem[]) fiMap.get(ceb);
                if (!ArrayUtils.isEmpty(fitems)) {
                    JSONArray ja = new JSONArray();
                    // "fitems" lists the indices of the items currently selected.
                    for (int i = 0, len = fitems.length; i < len; i++) {
                        if (fitems[i].selected) {
                            ja.put(i);
                        }
                    }
                    jo.put("fitems", ja);

                    // 需要显示出有公式对应的筛选项，那么按照顺序显示
                    if (fitems[0].value instanceof FormulaKey) {
                        JSONArray itemsArray = new JSONArray();
                        for (int i = 0; i < fitems.length; i++) {
                            FilterItem item = fitems[i];
                            Object text = item.value;
                            if (text instanceof FormulaKey) {
                                text = ((FormulaKey) text).formula.getResult();
                            }
                            itemsArray.put(new JSONObject().put("value", i).put("text", text).put("count", item.elements.length));
                        }
                        jo.put("items", itemsArray);
                    }
                }
            }

        } catch (UnsupportedOperationException e) {
            jo.put("error", e.getMessage());
        }
        jo.write(out);
        out.flush();
        out.close();
    }

    private void handleFilterInfo(HttpServletRequest request, HttpServletResponse response, ReportSessionIDInfor ra) throws Exception {
        AnalysisBox ceb = this.getFilterBox(request, ra);
        int reportIndex = Integer.parseInt(request.getParameter("reportIndex"));
        AnalysisRWorkSheet ws = (AnalysisRWorkSheet) ra.getReport2Show(reportIndex);
        JSONObject jo = new JSONObject();
        PrintWriter out = WebUtils.createPrintWriter(response);

        if (ceb == null) {
            jo.put("error", "Wrong Submit Info!");
            jo.write(out);
            out.flush();
            out.close();
            return;
        }

        Map fiMap = (Map) ra.getAttribute(FILTER_INFO_KEY);
        if (fiMap == null) {
            // The session map is created on first use and holds the items of every box keyed by
            // box object.
            fiMap = new HashMap();
            ra.setAttribute(FILTER_INFO_KEY, fiMap);
        }
        try {
            FilterItem[] fitems = (FilterItem[]) fiMap.get(ceb);
            if (fitems == null) {
                // The items are cached only when building succeeds. If buildFilterItems throws,
                // nothing is stored and the next request tries again. Once cached, the items are
                // reused even after the report is recalculated.
                fitems = this.buildFilterItems(ceb, ra);
                // 缓存
                fiMap.put(ceb, fitems);
            }
            // Boxes with more than 100 distinct items get no item list, and the client is told to
            // use compare mode instead.
            if (fitems.length > 100) {
                jo.put("islist", false);
            } else {
                jo.put("islist", true);
                JSONArray itemsArray = new JSONArray();
                for (int i = 0; i < fitems.length; i++) {
                    FilterItem item = fitems[i];
                    Object text = item.value;
                    if (text instanceof FormulaKey) {
                        text = ((FormulaKey) text).formula.getResult();
                    }
                    // value is the array index the client sends back, and count is the number of
                    // header cells that share the value.
                    itemsArray.put(new JSONObject().put("value", i).put("text", text).put("count", item.elements.length));
                }
                jo.put("items", itemsArray);
            }
            // 比较属性
            ColumnRow cr = ColumnRow.valueOf(ceb.getColumnIndex(), ceb.getRowIndex());
            FilterInfo fi = ws.getAnalyBlock().getFilterInfo(cr);
            // The stored condition is returned so the client can show the current compare setting.
            if (fi != null && fi.getCompare() != null) {
                jo.put("compare", fi.getCompare().createJSON());
            }
        } catch (UnsupportedOperationException e) {
            jo.put("error", e.getMessage());
        }

        jo.write(out);
        out.flush();
        out.close();
    }

    @SuppressWarnings({"unchecked",})
    private static class FilterItem {

        // value is the grouping key: a plain value, the null marker, or a FormulaKey. selected
        // tracks whether this item's filter is currently applied.
        private Object value;
        private boolean selected = false;
        private AnalyCellElement[] elements;

        private FilterItem(Object value, AnalyCellElement[] elements) {
            super();
            this.value = value;
            this.elements = elements;
        }
    }

    private static class NullMarker {
        public String toString() {
            // The marker prints as "NULL" wherever it is turned into text.
            return "NULL";
        }
    }

    private static class FormulaKey {

        private Formula formula;

        private FormulaKey(Formula formula) {
            this.formula = formula;
        }

        public boolean equals(Object o) {
            // Identity equality keeps each formula cell distinct. The inherited hashCode stays
            // consistent with it.
            return o == this;
        }
    }

    protected HTMLWriter createHTMLWriter() {
        // Content is rendered with the tree writer instance obtained with the false argument.
        return TreeHTMLWriter.getInstance(false);
    }

}
