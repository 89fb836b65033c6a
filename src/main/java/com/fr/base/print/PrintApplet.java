/*
 * Applet that reads a page set from the "url" parameter, picks the pages named by the "index"
 * parameter and prints them. It shows the print dialog first when "isShowDialog" is true. init
 * builds the pages array and then calls print, which does nothing if no pages were chosen. Loading
 * and parsing errors are shown in a message box instead of being thrown.
 */
package com.fr.base.print;

import com.fr.report.PaperSetting;
import com.fr.report.SinglePagePrintable;

import java.awt.print.PrinterException;
import java.net.URL;
import java.util.regex.Pattern;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

public class PrintApplet extends JApplet {
    private SinglePagePrintable[] pages;
    /**
     * Message shown when a requested page number is past the number of pages read from the url.
     */
    private static String OUT_OF_RANGE = "页码范围超出总页数，请重新输入";

    public PrintApplet() {
    }

    public void init() {
        try {
            // Boolean parsing gives true only for "true" in any letter case, and a missing
            // parameter gives false.
            boolean dialog = (new Boolean(this.getParameter("isShowDialog")));
            String paperParam = this.getParameter("index");

            URL url = new URL(this.getParameter("url"));
            SinglePagePrintable[] papers = SinglePagePrintable.deXmlizable(url.openStream());
            // "index" is either a page range "start-end", a single page number, or a non-positive value for all pages
            if (paperParam.indexOf("-") != -1) {
                String[] str = Pattern.compile("-").split(paperParam);
                // Page numbers are 1-based. For "2-4" with five pages, sta is 1 and end is 3, so
                // three pages are built, each given the count 3 and the start index 1.
                int sta = (Integer.parseInt(str[0]) - 1);
                int end = Integer.parseInt(str[1]) - 1;
                if (sta > papers.length - 1 || end > papers.length - 1) {
                    JOptionPane.showMessageDialog(null, OUT_OF_RANGE);
                } else if (sta >= 0 && end >= sta) {
                    pages = new SinglePagePrintable[end - sta + 1];
                    for(int i = 0; i < pages.length; ++i) {
                        PaperSetting ps = papers[sta + i].getPaperSetting();
                        pages[i] = new SinglePagePrintable(pages.length, url, ps, sta);
                    }
                }
            } else {
                // Only text without a minus sign reaches this branch, so "0" selects all pages,
                // while a negative number was already taken as a range above. For "3", sta is 2.
                if (Integer.parseInt(paperParam) > 0) {
                    int sta = (Integer.parseInt(paperParam) - 1);
                    if (sta > papers.length - 1) {
                        JOptionPane.showMessageDialog(null, OUT_OF_RANGE);
                        return;
                    }
                    pages = new SinglePagePrintable[1];
                    for(int i = 0; i < pages.length; ++i) {
                        PaperSetting ps = papers[sta + i].getPaperSetting();
                        pages[i] = new SinglePagePrintable(pages.length, url, ps, sta);
                    }
                } else {
                    // pages shares the array read from the url, so each entry is replaced in place
                    // with a page that carries the total count and the url.
                    pages = papers;
                    for(int i = 0; i < pages.length; ++i) {
                        PaperSetting ps = pages[i].getPaperSetting();
                        pages[i] = new SinglePagePrintable(pages.length, url, ps);
                    }
                }
            }
            this.print(dialog);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, " e=" + e.getMessage());
        }
    }

    public void print(boolean dialog) {
        if (this.pages != null) {
            try {
                PrintUtils.print(new SinglePageSet(this.pages), dialog);
            } catch (PrinterException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(null, e.getMessage());
            } catch (SecurityException e) {
                // A SecurityException whose message is "checkPrintJobAccess" is treated as a
                // cancel and only logged, and any other one is rethrown.
                if (!"checkPrintJobAccess".equals(e.getMessage())) {
                    throw e;
                }

                System.out.println("User cancel.");
            }

        }
    }
}
