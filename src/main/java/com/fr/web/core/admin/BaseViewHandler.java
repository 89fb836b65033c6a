/*
 * Base for view handlers. The op of a request is passed to process as the view name, and
 * writeReportContent renders a whole result report into one div. Rendering pushes the session's
 * parameters into a calculator and lets subclasses link cells. It then writes either one table or
 * four frozen panes and sizes the div to the full table. Subclasses change the output by
 * overriding the create, prepare, customize and size hooks.
 */
package com.fr.web.core.admin;

import com.fr.base.ColumnRow;
import com.fr.base.core.html.Tag;
import com.fr.report.ElementCase;
import com.fr.report.Report;
import com.fr.report.ResultReport;
import com.fr.report.script.Calculator;
import com.fr.report.script.ParameterMapNameSpace;
import com.fr.web.Repository;
import com.fr.web.core.HTMLWriter;
import com.fr.web.core.WebPageReportCase;
import com.fr.web.core.chwriter.CellHtmlWriter;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * View请求处理的基类, 每个处理单例接受一组view, 并可把一张结果表整张写成网页内容.
 * 子类改写各个 create/customize 方法改变写出的样子.
 */
public abstract class BaseViewHandler extends BaseWebHandler {

	/**
	 * 能否处理指定的view.
	 */
	public abstract boolean accept(String viewName);

	/**
	 * 处理View请求.
	 *
	 * @param sessionID 表示Session的唯一标示
	 */
	public abstract void process(HttpServletRequest request, HttpServletResponse response, String viewName, String sessionID) throws Exception;

	/**
	 * 分派 servlet 把 op 当作 view 名, 请求参数 sessionID 为 Session 标示.
	 */
	public void handle(HttpServletRequest req, HttpServletResponse res, String op) throws Exception {
		// The session id comes only from the request parameter, not from attributes, and may be
		// null.
		process(req, res, op, req.getParameter("sessionID"));
	}

	/**
	 * 把结果表的表格整张写成一个 div 输出到 out: 冻结格有效时分成冻结的四块, 否则写成一个表格.
	 */
	protected void writeReportContent(PrintWriter out, ResultReport report, int reportIndex, Repository repository) throws Exception {
		ElementCase block = report.getDefaultBlock();
		CellHtmlWriter cellWriter = createCellWriter(repository, reportIndex, report);

		// The calculator gets the current report, and it gets the execution parameters as a name
		// space only when session info exists.
		Calculator calculator = Calculator.createCalculator();
		calculator.setCurrentReport(report);
		if (repository.getSessionIDInfor() != null) {
			calculator.pushNameSpace(ParameterMapNameSpace.create(repository.getSessionIDInfor().getParameterMap4Execute()));
		}
		// Runs before any table is written, so relations set here are already on the cell writer
		// when cells are written.
		dealWithTreeRelation(cellWriter, calculator);

		Tag contentTag = new Tag("div");
		// customizeTag runs after prepareTag, so subclass settings are applied after the class and
		// relative position.
		prepareTag(contentTag, repository);
		customizeTag(contentTag);

		WebPageReportCase reportCase = new WebPageReportCase(block);
		HTMLWriter writer = createHTMLWriter();
		ColumnRow frozen = getFreezeColumnRow(report);
		// Only a frozen cell that ColumnRow.validate accepts splits the page into panes; otherwise
		// a single table is written.
		if (ColumnRow.validate(frozen)) {
			contentTag.cls("frozen-page");
			writer.writeFrozenContentWithCenterCornerNW(contentTag, reportCase, frozen, reportIndex, cellWriter, repository,
					new Tag("div"), new Tag("div"), new Tag("div"), new Tag("div"));
		} else {
			contentTag.sub(writer.writeJSReport(reportCase, reportIndex, cellWriter, repository));
		}

		// Sums every column and row in pixels, the same totals the tables use, so the div fits the
		// full page even when it is split into panes.
		int resolution = repository.getResolution();
		int width = 0;
		for (int i = 0; i < reportCase.getColumnCount(); i++) {
			width += reportCase.getColumnWidth(i).toPixI(resolution);
		}
		int height = 0;
		for (int i = 0; i < reportCase.getRowCount(); i++) {
			height += reportCase.getRowHeight(i).toPixI(resolution);
		}
		setAutoSize(contentTag, width, height);

		out.write(contentTag.toString());
	}

	/**
	 * 写单元格用的 CellHtmlWriter.
	 */
	protected CellHtmlWriter createCellWriter(Repository repository, int reportIndex, Report ws) {
		return new CellHtmlWriter(repository, reportIndex);
	}

	/**
	 * 写表格用的 HTMLWriter.
	 */
	protected HTMLWriter createHTMLWriter() {
		return HTMLWriter.getInstance();
	}

	/**
	 * 冻结的格子, 默认不冻结 (null).
	 */
	protected ColumnRow getFreezeColumnRow(Report rw) {
		return null;
	}

	/**
	 * 写表格前调用, 可整理单元格之间 (如树节点) 的关系.
	 */
	protected void dealWithTreeRelation(CellHtmlWriter cellWriter, Calculator calculator) {
	}

	/**
	 * 内容 div 的初始设置.
	 */
	protected void prepareTag(Tag cellTag, Repository repository) {
		initTag(cellTag, repository);
		cellTag.css("position", "relative");
	}

	/**
	 * 内容 div 的共同设置: class 与浏览器需要时的溢出隐藏.
	 */
	protected void initTag(Tag cellTag, Repository repository) {
		cellTag.cls("report-content");
		// Overflow is hidden only when the browser resolved from the request asks for it.
		if (repository.getBrowser().shouldSetOverflowAsHiddenOnSheetContainer()) {
			cellTag.css("overflow", "hidden");
		}
	}

	/**
	 * 子类对内容 div 的其他设置.
	 */
	protected void customizeTag(Tag cellTag) {
	}

	/**
	 * 内容 div 的大小, 默认为表格的宽高 (像素).
	 */
	protected void setAutoSize(Tag divTag, int width, int height) {
		divTag.css("width", width + "px").css("height", height + "px");
	}
}
