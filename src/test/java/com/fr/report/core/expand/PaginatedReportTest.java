/*
 * Builds a one-sheet template from inline XML: a repeated header row, a data row expanded from a
 * 70-row embedded table, and a SUM total. It then checks how PaginatedReport and PaginatedReport2
 * cut it into pages: the page count, the repeated header, the totals, consistent numbering when a
 * page is fetched out of order, highlight evaluation, and counting after release.
 */
package com.fr.report.core.expand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fr.base.xml.XMLableReader;
import com.fr.report.CellElement;
import com.fr.report.ClippedReportPage;
import com.fr.report.PageSet;
import com.fr.report.TemplateCellElement;
import com.fr.report.TemplateWorkBook;
import com.fr.report.highlight.Highlight;
import com.fr.report.highlight.HighlightGroup;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class PaginatedReportTest {

	private static TemplateWorkBook template() throws Exception {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 70; i++) {
			// Rows 0 to 29 are East and 30 to 69 are West. Each amount equals its row index, so
			// all 70 sum to 69 × 70 / 2 = 2415.
			rows.append("<R>" + (i < 30 ? "East" : "West") + "," + i + "</R>");
		}
		// RepeatRows from 0 to 0 repeats row 0 (Region, Amount) at the top of each page, and B3
		// sums the expanded B2 column.
		String xml = "<WorkBook><TableData name=\"ds1\" class=\"Embedded\"><Columns>region,amount</Columns>" + rows
				+ "</TableData><Report name=\"s\"><RepeatRows headerFrom=\"0\" headerTo=\"0\"/>"
				+ "<C c=\"0\" r=\"0\"><O>Region</O></C><C c=\"1\" r=\"0\"><O>Amount</O></C>"
				+ "<C c=\"0\" r=\"1\"><O t=\"DSColumn\" ds=\"ds1\" column=\"region\"/></C>"
				+ "<C c=\"1\" r=\"1\"><O t=\"DSColumn\" ds=\"ds1\" column=\"amount\"/></C>"
				+ "<C c=\"1\" r=\"2\"><O t=\"Formula\">=SUM(B2)</O></C></Report></WorkBook>";
		TemplateWorkBook wb = new TemplateWorkBook();
		XMLableReader.create(new ByteArrayInputStream(xml.getBytes("UTF-8"))).readXMLObject(wb);
		return wb;
	}

	private static Object lastValue(PageSet pages, int index) {
		// Takes the first clipped part of the page and returns the value of the last cell its
		// iterator yields, which on the last page is the total cell.
		ClippedReportPage page = pages.getPage(index).getPages()[0];
		Object value = null;
		for (Iterator it = page.cellIterator(); it.hasNext();) {
			value = ((CellElement) it.next()).getValue();
		}
		return value;
	}

	@Test
	void seventyRowsAreCutIntoPagesWithTheHeaderRepeatedAndTheTotalAtTheEnd() throws Exception {
		PageSet pages = new PaginatedReport(template().getTemplateReport(0), new HashMap()).generateReportPageSet(null);
		// Page 1 is the last of two, and its total is 2415, the sum of all 70 amounts.
		assertEquals(2415, ((Number) lastValue(pages, 1)).intValue());
		assertEquals("Region", ((CellElement) pages.getPage(1).getPages()[0].cellIterator().next()).getValue());
		assertNull(pages.getPage(2));
		assertEquals(2, pages.size());
	}

	@Test
	void rowsPerPageCutsThreePagesAndEachTotalSumsItsOwnPage() throws Exception {
		PageSet pages = new PaginatedReport2(template().getTemplateReport(0), new HashMap(), 25).generateReportPageSet(null);
		// With 25 rows per page, the last page holds rows 50 to 69, whose amounts sum to (50 + 69)
		// × 20 / 2 = 1190, so each page's total covers only its own rows.
		assertEquals(1190, ((Number) lastValue(pages, 2)).intValue());
		assertNull(pages.getPage(3));
		assertEquals(3, pages.size());
	}

	@Test
	void aPageFetchedOutOfOrderIsNumberedAsInOrder() throws Exception {
		PaginatedReport report = new PaginatedReport(template().getTemplateReport(0), new HashMap());
		// Two page sets come from one report: jumped asks for page 1 directly, while inOrder asks
		// for page 0 first. Both must report the same total page count.
		PageSet jumped = report.generateReportPageSet(null);
		PageSet inOrder = report.generateReportPageSet(null);
		inOrder.getPage(0);
		assertEquals(inOrder.getPage(1).getPages()[0].getTotalPages(), jumped.getPage(1).getPages()[0].getTotalPages());
	}

	@Test
	void highlightsSeeTheValueOfTheirOwnCell() throws Exception {
		TemplateWorkBook wb = template();
		List seen = new ArrayList();
		((TemplateCellElement) wb.getTemplateReport(0).getDefaultBlock().getCellElement(1, 1)).setHighlightGroup(
				new HighlightGroup(new Highlight[] {(cell, calculator) -> seen.add(calculator.resolveVariable("$$$"))}));
		new PaginatedReport(wb.getTemplateReport(0), new HashMap()).generateReportPageSet(null).getPage(1);
		// The highlight runs once per expanded B2 cell, so entry 69 belongs to the 70th row, and
		// $$$ there must resolve to that cell's amount, 69.
		assertEquals(Integer.valueOf(69), seen.get(69));
	}

	@Test
	void pagesCountedAgainAfterReleaseAreNotDoubled() throws Exception {
		PageSet pages = new PaginatedReport2(template().getTemplateReport(0), new HashMap(), 25).generateReportPageSet(null);
		// Counting once, releasing, then counting again must still give 3 pages, not 6.
		pages.size();
		pages.release();
		assertEquals(3, pages.size());
	}
}
