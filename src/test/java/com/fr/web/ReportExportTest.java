/*
 * Shows a template over HTTP, takes the session id from the page, and exports that session as PDF
 * and as a serialized page set. The page set is then printed the way the print applet does, and an
 * unknown session must give 404.
 */
package com.fr.web;

import static com.fr.web.TestServer.get;
import static com.fr.web.TestServer.getBytes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fr.base.print.PrintUtils;
import com.fr.base.print.SinglePageSet;
import com.fr.report.SinglePagePrintable;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportExportTest {

	private static int count(String text, String part) {
		// Counts occurrences of part, quoted so that regex characters in it are literal. For
		// example, a two-page PDF holds "/Type /Page " twice, and the trailing space keeps "/Type
		// /Pages" from counting.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	void aShownReportExportsAsPdfAndAsThePageSetThePrintAppletPrints(@TempDir Path printDir) throws Exception {
		// The session id is read from the data-sessionid attribute of the rendered page.
		Matcher m = Pattern.compile("data-sessionid=\"([^\"]+)\"").matcher(get("reportlet=report/long.cpt", 200));
		assertTrue(m.find());
		String session = "op=export&sessionID=" + m.group(1);

		assertEquals(2, count(new String(getBytes(session + "&format=pdf", 200), "ISO-8859-1"), "/Type /Page "));

		SinglePagePrintable[] read = SinglePagePrintable.deXmlizable(new ByteArrayInputStream(getBytes(session + "&format=pageset", 200)));
		assertEquals(2, read.length);
		// as PrintApplet with index 0: every page, each fetched again from the url when printed
		URL url = new URL(TestServer.url(session + "&format=pageset"));
		SinglePagePrintable[] pages = new SinglePagePrintable[read.length];
		for (int i = 0; i < pages.length; i++) {
			// Each page is built from the page count, the export URL and the paper setting read
			// from the exported set, not from the read page's content.
			pages[i] = new SinglePagePrintable(pages.length, url, read[i].getPaperSetting());
		}
		System.setProperty("print.dir", printDir.toString());
		PrintUtils.print(new SinglePageSet(pages), false);
		assertEquals(2, count(new String(Files.readAllBytes(printDir.resolve("printer.ps")), "ISO-8859-1"), "\n%%Page:"));

		// The error text is readable because read takes the error stream for status 400 and above.
		assertTrue(get("op=export&sessionID=none&format=pdf", 404).contains("does not exist"));
	}
}
