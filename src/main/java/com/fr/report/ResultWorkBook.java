/*
 * Collects the result sheets of one workbook run and pages them as a single book.
 * generateReportPageSet pages each sheet with its own paper setting, then wraps the per-sheet page
 * sets in a BookPageSet, which numbers their pages one after another.
 */
package com.fr.report;

import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

/**
 * 模板工作簿执行后的结果: 各张结果表.
 */
public class ResultWorkBook implements PageWorkBook {

	/**
	 * Holds ResultReport objects in the order they were added, and that order is also the page
	 * order.
	 */
	private final List reports = new ArrayList();

	public void addReport(ResultReport report) {
		reports.add(report);
	}

	public int getReportCount() {
		return reports.size();
	}

	public ResultReport getResultReport(int index) {
		return (ResultReport) reports.get(index);
	}

	/**
	 * 各表按各自的纸张设置 (paperSettings 与表一一对应) 分页, 依次接成一个页集.
	 */
	public PageSet generateReportPageSet(List paperSettings) {
		List sets = new ArrayList();
		for (int i = 0; i < reports.size(); i++) {
			// paperSettings is matched to sheets by index, so it needs at least as many entries as
			// there are sheets; otherwise get throws IndexOutOfBoundsException.
			sets.add(((ResultReport) reports.get(i)).generateReportPageSet((PaperSetting) paperSettings.get(i)));
		}
		return new BookPageSet(sets);
	}

	private static class BookPageSet extends PageSet {

		private final List sets;

		BookPageSet(List sets) {
			this.sets = sets;
		}

		public int size() {
			int size = 0;
			for (int i = 0; i < sets.size(); i++) {
				size += ((PageSet) sets.get(i)).size();
			}
			return size;
		}

		public Printable getPrintable(int index) {
			// Turns a book-wide index into a sheet-local one by subtracting each earlier sheet's
			// size. With sizes 3 and 5, index 4 skips the first set, becomes 1, and is page 1 of
			// the second set. A negative or too large index gives null.
			for (int i = 0; i < sets.size() && index >= 0; i++) {
				PageSet set = (PageSet) sets.get(i);
				if (index < set.size()) {
					return set.getPrintable(index);
				}
				index -= set.size();
			}
			return null;
		}

		public ReportPage getPage(int index) {
			for (int i = 0; i < sets.size() && index >= 0; i++) {
				PageSet set = (PageSet) sets.get(i);
				if (index < set.size()) {
					return set.getPage(index);
				}
				index -= set.size();
			}
			return null;
		}

		/**
		 * Builds a new book from each sheet's traversing case, keeping the sheet order.
		 */
		public PageSet getTraversingCase() {
			List cases = new ArrayList();
			for (int i = 0; i < sets.size(); i++) {
				cases.add(((PageSet) sets.get(i)).getTraversingCase());
			}
			return new BookPageSet(cases);
		}

		public void release() {
			for (int i = 0; i < sets.size(); i++) {
				((PageSet) sets.get(i)).release();
			}
		}
	}
}
