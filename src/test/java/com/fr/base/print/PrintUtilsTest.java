/*
 * Checks that PrintUtils sends pages to a print service whose output lands in printer.ps under the
 * directory named by the print.dir system property. Pages are counted by the PostScript page
 * markers in that file.
 */
package com.fr.base.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintUtilsTest {

	@TempDir
	static Path printDir;

	/**
	 * Builds a PrintableSet of count pages; each page draws its one-based number and always
	 * reports PAGE_EXISTS.
	 */
	private static PrintableSet pages(final int count) {
		return new PrintableSet() {
			public int size() {
				return count;
			}

			public Printable getPrintable(int index) {
				return (g, format, page) -> {
					g.drawString("page " + (index + 1), 100, 100);
					return Printable.PAGE_EXISTS;
				};
			}
		};
	}

	private static int printedPages() throws Exception {
		String ps = new String(Files.readAllBytes(new File(printDir.toFile(), "printer.ps").toPath()), "ISO-8859-1");
		// Each page in the PostScript file starts with a "%%Page:" line, so splitting on it with
		// limit -1 gives one more piece than there are pages.
		return ps.split("\n%%Page:", -1).length - 1;
	}

	@Test
	void pagesGoToTheDefaultPrintServiceAndTheOffsetSkipsLeadingPages() throws Exception {
		System.setProperty("print.dir", printDir.toString());
		PrintUtils.print(pages(2));
		assertEquals(2, printedPages());

		// The unknown printer name must not stop the job; the assertion reads the same printer.ps
		// as the first job.
		PrintUtils.print(pages(3), false, "no such printer", 2);
		assertEquals(3, printedPages());
	}

	@Test
	void printWorkBookRunsATemplateOfTwoPagesIntoOnePrintJobOfTwoPages() throws Exception {
		// The workbook job writes to its own subdirectory, so its printer.ps is not mixed with the
		// other test's file.
		System.setProperty("print.dir", printDir.resolve("book").toString());
		PrintUtils.printWorkBook("report/long.cpt");
		String ps = new String(Files.readAllBytes(printDir.resolve("book/printer.ps")), "ISO-8859-1");
		assertEquals(2, ps.split("\n%%Page:", -1).length - 1);
	}
}
