/*
 * Prints the PDF among a task's generated files and is persisted in fr_schedule_print through
 * OBJECT_MAPPER with its id and printer name. getFilesToDealWith narrows the files to at most one
 * PDF, which doFileAction then sends to the chosen print service.
 */
package com.fr.schedule.output;

import com.fr.base.FRContext;
import com.fr.schedule.dao.FieldMapper;
import com.fr.schedule.dao.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Types;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

/**
 * 把生成的文件送到指定名字(为空时缺省)的打印机.
 */
public class PrintRWorkbookAction extends AbstractOutputFileAction {

	public final static String TABLE_NAME = "fr_schedule_print";

	/**
	 * -1 means not yet saved; JdbcDaoManager inserts the row and assigns an id when it is
	 * negative.
	 */
	private long id = -1;
	private String printerName = null;

	public final static ObjectMapper OBJECT_MAPPER = new ObjectMapper(TABLE_NAME, new FieldMapper[]{
			new FieldMapper("id", Types.INTEGER, "id"),
			new FieldMapper("printerName", Types.VARCHAR, "printerName")
	});

	public File[] getFilesToDealWith(File[] files) {
		File pdf = getPdfFromOutputFile(files);
		return pdf == null ? new File[0] : new File[] {pdf};
	}

	public void doFileAction(File[] files) {
		// The default printer is used unless a service named exactly printerName exists; if
		// several services share that name, the last one wins. With no default printer and no
		// match, nothing is printed.
		PrintService service = PrintServiceLookup.lookupDefaultPrintService();
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		for (int i = 0; printerName != null && i < services.length; i++) {
			if (printerName.equals(services[i].getName())) {
				service = services[i];
			}
		}
		for (int i = 0; service != null && i < files.length; i++) {
			try {
				FileInputStream in = new FileInputStream(files[i]);
				try {
					// Each file is sent as a PDF byte stream; a failure on one file is logged and
					// the remaining files are still tried.
					service.createPrintJob().print(new SimpleDoc(in, DocFlavor.INPUT_STREAM.PDF, null), null);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				FRContext.getLogger().error(e.getMessage(), e);
			}
		}
	}
}
