/*
 * Printing helpers that send a set of Printable pages to a printer through java.awt.print. The
 * main print method picks a print service by name or falls back to the default, and can show the
 * print dialog first. It then builds a Book whose page formats come from each page's paper setting
 * and the printer's printable-area offset, and prints it, clearing the report page cache before
 * and after. printWorkBook runs a template with parameters and passes the resulting page set to
 * print. The other methods list installed printer names and work out the drawable area of a paper
 * setting.
 */
package com.fr.base.print;

import com.fr.base.FRContext;
import com.fr.base.unit.FU;
import com.fr.base.unit.INCH;
import com.fr.base.unit.UNIT;
import com.fr.report.Margin;
import com.fr.report.PaperSetting;
import com.fr.report.PaperSettingGetter;
import com.fr.report.PaperSize;
import com.fr.report.ReportSettings;
import com.fr.report.SingleReportCache;
import com.fr.report.TemplateWorkBook;
import com.fr.report.core.ReportUtils;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

public class PrintUtils {

    private PrintUtils() {
    }

    /**
     * Runs the template with an empty parameter map.
     */
    public static boolean printWorkBook(String tpl) {
        return PrintUtils.printWorkBook(tpl, new HashMap());
    }

    /**
     * Reads the template from the current environment, executes it with param_map, lays out pages
     * using the workbook's paper settings and prints without a dialog. Any exception is printed
     * and turns into false.
     */
    public static boolean printWorkBook(String tpl, Map param_map) {
        try {
            TemplateWorkBook workBook = FRContext.getCurrentEnv().readTemplateWorkBook(tpl);
            PrintUtils.print(workBook.execute(param_map).generateReportPageSet(ReportUtils.getPaperSettingListFromWorkBook(workBook)).getTraversingCase(), false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The shorter overloads forward to the four-argument print with no printer name, so the
     * default service is used, and with an offset of 0.
     */
    public static void print(PrintableSet printableSet, boolean anAsk) throws PrinterException {
        print(printableSet, anAsk, null);
    }

    public static void print(PrintableSet printableSet) throws PrinterException {
        print(printableSet, false, null);
    }

    public static void print(PrintableSet printableSet, boolean anAsk, String printer)
            throws PrinterException {
        print(printableSet, anAsk, printer, 0);
    }

    public static void print(PrintableSet printableSet, boolean anAsk, String printer, int printOffset)
            throws PrinterException {
        PrintService printService = null;

        // The name must match a service name exactly. Services are looked up for auto-sensed
        // input-stream documents, and an unmatched name falls back to the default service below.
        if (printer != null) {
            PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);

            for(int i = 0; i < services.length; ++i) {
                PrintService service = services[i];
                if (printer.equals(service.getName())) {
                    printService = service;
                    break;
                }
            }
        }

        if (printService == null) {
            printService = PrintServiceLookup.lookupDefaultPrintService();
        }

        PrinterJob pj = PrinterJob.getPrinterJob();
        // When there is no default service either, the job keeps the service it was created with.
        if (printService != null) {
            pj.setPrintService(printService);
        }

        // Cancelling the dialog returns without printing anything.
        if (anAsk && !pj.printDialog()) {
            return;
        }

        UNIT padx;
        UNIT pady;
        // With 25400 units per inch, MediaPrintableArea.getX and getY give the left and top edges
        // of the printer's printable area in inches. These are passed to each paper setting as
        // padding.
        MediaPrintableArea printableArea = (MediaPrintableArea)pj.getPrintService().getDefaultAttributeValue(MediaPrintableArea.class);
        padx = new INCH(printableArea == null ? 0 : printableArea.getX(MediaPrintableArea.INCH));
        pady = new INCH(printableArea == null ? 0 : printableArea.getY(MediaPrintableArea.INCH));

        // pageFormat carries over from page to page. A Printable without a paper setting reuses
        // the format of the page before it, or the job's default page if it comes first.
        PageFormat pageFormat = pj.defaultPage();
        Book pag = new Book();
        int okPrint = 0;

        // the first printOffset pages are skipped
        for(int i = 0; i < printableSet.size(); ++i) {
            Printable p = printableSet.getPrintable(i);
            if (p == null) {
                break;
            }

            if (okPrint < printOffset) {
                ++okPrint;
            } else {
                if (p instanceof PaperSettingGetter) {
                    PaperSetting paperSetting = ((PaperSettingGetter)p).getPaperSetting();
                    pageFormat = paperSetting.modifyPageFormat(pageFormat, (INCH)padx, (INCH)pady);
                }

                // validatePage fits the format to what the chosen printer supports before the page
                // is appended.
                pageFormat = pj.validatePage(pageFormat);
                pag.append(p, pageFormat);
            }
        }

        SingleReportCache.clearReportPageCache();
        pj.setPageable(pag);
        pj.print();
        SingleReportCache.clearReportPageCache();
    }

    /**
     * Returns the name of every service that accepts auto-sensed input-stream documents with no
     * extra attributes, in lookup order. The array is empty when none are found.
     */
    public static String[] getSystemPrinterNameArray() {
        ArrayList printerNameList = new ArrayList();
        DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
        HashPrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        PrintService[] pservices = PrintServiceLookup.lookupPrintServices(flavor, aset);

        for(int i = 0; i < pservices.length; ++i) {
            PrintService temp = pservices[i];
            printerNameList.add(temp.getName());
        }

        return (String[])printerNameList.toArray(new String[printerNameList.size()]);
    }

    /**
     * Returns the drawable width and height in FU. With a null paper setting both are 2147483647,
     * and rs is not read.
     */
    public static UNIT[] getPaperPaintWidthAndHeight(PaperSetting ps, ReportSettings rs) {
        long paintAbleW;
        long paintAbleH;
        if (ps == null) {
            paintAbleW = Integer.MAX_VALUE;
            paintAbleH = Integer.MAX_VALUE;
        } else {
            PaperSize paperSize = ps.getPaperSize();
            Margin margin = ps.getMargin();
            UNIT orignW = paperSize.getWidth();
            UNIT orignH = paperSize.getHeight();
            // Orientation 1 swaps the paper's width and height before the margins are subtracted.
            if (ps.getOrientation() == 1) {
                orignW = paperSize.getHeight();
                orignH = paperSize.getWidth();
            }

            paintAbleW = orignW.toFU() - margin.getLeft().toFU() - margin.getRight().toFU();
            // Height also loses the report header and footer. For example, 1000 FU of paper with
            // top and bottom margins of 50 and a header and footer of 100 each leaves 700, and rs
            // must be non-null here.
            paintAbleH = orignH.toFU() - margin.getTop().toFU() - margin.getBottom().toFU() - rs.getHeaderHeight().toFU() - rs.getFooterHeight().toFU();
        }

        return new UNIT[]{FU.getInstance(paintAbleW), FU.getInstance(paintAbleH)};
    }
}
