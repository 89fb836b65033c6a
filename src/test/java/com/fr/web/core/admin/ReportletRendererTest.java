/*
 * Requests reportlets through the test server and checks the HTML: cells of an expanded template,
 * page counts, error pages for missing table data or a missing template, and form widgets with
 * their dictionary items.
 */
package com.fr.web.core.admin;

import static com.fr.web.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReportletRendererTest {

	/**
	 * Splitting with limit -1 keeps trailing empty pieces, so there is one more piece than there
	 * are matches: "a|b|" split on "|" gives "a", "b" and "" (3 pieces), and count returns 2.
	 * Pattern.quote makes characters such as "." match literally.
	 */
	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void templateRowsExpandWithTheirRowFormulaAndTotals() throws Exception {
		// The rate=10 parameter reaches the template, whose cells are found by the id prefix plus
		// the cell name.
		String page = get("reportlet=report/rate.cpt&rate=10", 200);
		assertEquals(1, count(page, "class=\"page\""));
		assertTrue(page.contains("id=\"r-0-A3\" style=\"overflow:hidden;\"><div>B</div>"), page);
		assertTrue(page.contains("id=\"r-0-C3\" style=\"overflow:hidden;\"><div>20</div>"), page);
		assertTrue(page.contains("id=\"r-0-B5\" style=\"overflow:hidden;\"><div>6</div>"), page);
		assertTrue(page.contains("id=\"r-0-C5\" style=\"overflow:hidden;\"><div>60</div>"), page);
		// This template is expected to break onto two pages.
		assertEquals(2, count(get("reportlet=report/long.cpt", 200), "class=\"page\""));
	}

	@Test
	void missingTableDataOrTemplateAnswersAnErrorPage() throws Exception {
		assertTrue(get("reportlet=report/missing.cpt", 500).contains("The table data nosuch"));
		assertTrue(get("reportlet=report/none.cpt", 500).contains("does not exist"));
	}

	@Test
	void formShowsTheWidgetsWithTheirDictionaryItems() throws Exception {
		String page = get("reportlet=report/widgets.cpt&op=form", 200);
		assertTrue(page.contains("data-xtype=\"combo\""), page);
		assertTrue(page.contains("<li data-value=\"N\">North</li><li data-value=\"S\">South</li><li data-value=\"E\">East</li>"), page);
		// The same items appear again in a tree, with two shops nested under North.
		assertTrue(page.contains("<li data-value=\"N\">North<ul><li data-value=\"1\">Shop 1</li><li data-value=\"2\">Shop 2</li></ul></li>"), page);
		assertTrue(page.contains("data-xtype=\"radiogroup\""), page);
		assertTrue(page.contains("<li data-value=\"true\">Yes</li><li data-value=\"false\">No</li>"), page);
	}
}
