/*
 * Holds a sheet's page settings, plus one header and one footer for each type index from 0 to
 * ReportHF.EVEN_PAGE, and hands them to a result sheet. Index access is bounds-checked: a read out
 * of range gives null and a write out of range is ignored. copyWithReadOnlyAttr shares the
 * settings object, but it gives the target new header and footer containers whose elements are
 * cloned.
 */
package com.fr.report;

import com.fr.base.FRContext;
import com.fr.report.core.headerfooter.HFElement;

import java.util.List;

/**
 * 一张表的一般实现: 页面设置与五种页眉页脚 (见 ReportHF 的编号).
 */
public abstract class AbstractReport implements Report {

	private ReportSettings reportSettings;
	/**
	 * Sized EVEN_PAGE + 1 so that each type index from 0 through EVEN_PAGE has a slot.
	 */
	private ReportHF[] headers = new ReportHF[ReportHF.EVEN_PAGE + 1];
	private ReportHF[] footers = new ReportHF[ReportHF.EVEN_PAGE + 1];

	public ReportSettings getReportSettings() {
		return reportSettings;
	}

	public void setReportSettings(ReportSettings reportSettings) {
		this.reportSettings = reportSettings;
	}

	public ReportHF getHeader(int type) {
		return type < 0 || type >= headers.length ? null : headers[type];
	}

	public void setHeader(int type, ReportHF header) {
		if (type >= 0 && type < headers.length) {
			headers[type] = header;
		}
	}

	public ReportHF getFooter(int type) {
		return type < 0 || type >= footers.length ? null : footers[type];
	}

	public void setFooter(int type, ReportHF footer) {
		if (type >= 0 && type < footers.length) {
			footers[type] = footer;
		}
	}

	/**
	 * 把这张表不随计算变的属性 (页面设置, 页眉页脚) 交给结果表 target. 页眉页脚复制一份,
	 * 结果表算出其中的公式时不改这张表的.
	 */
	public void copyWithReadOnlyAttr(AbstractReport target) {
		target.setReportSettings(getReportSettings());
		// Every slot is written, so the target slot becomes null wherever this sheet has none, and
		// whatever the target held there is replaced.
		for (int i = 0; i < headers.length; i++) {
			target.setHeader(i, copyHF(getHeader(i)));
			target.setFooter(i, copyHF(getFooter(i)));
		}
	}

	/**
	 * 结果表 target 取得这张表除表格以外的东西: 页面设置与页眉页脚 (见 copyWithReadOnlyAttr).
	 */
	public void cloneWithOutBlock(AbstractResWorkSheet target) throws CloneNotSupportedException {
		copyWithReadOnlyAttr(target);
	}

	private static ReportHF copyHF(ReportHF hf) {
		if (hf == null) {
			return null;
		}
		ReportHF copy = new ReportHF();
		copyElements(hf.getLeftList(), copy.getLeftList());
		copyElements(hf.getCenterList(), copy.getCenterList());
		copyElements(hf.getRightList(), copy.getRightList());
		return copy;
	}

	private static void copyElements(List from, List to) {
		for (int i = 0; i < from.size(); i++) {
			HFElement element = (HFElement) from.get(i);
			// If an element cannot be cloned, the error is logged and the original element is
			// shared instead, so the copied list keeps the same length and order.
			try {
				to.add(element == null ? null : element.clone());
			} catch (CloneNotSupportedException e) {
				FRContext.getLogger().error(e.getMessage(), e);
				to.add(element);
			}
		}
	}
}
