/*
 * STAND-IN: not part of the project's own code. This machine has no printer, so this lookup
 * (registered in stubs/META-INF/services/javax.print.PrintServiceLookup) offers the JDK's
 * PostScript stream print service as the default print service. Every job is written to
 * <print.dir>/printer.ps (system property print.dir, default env/print).
 */
package com.fr.base.print;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

public class PostScriptFileLookup extends PrintServiceLookup {

	private PrintService service;
	private String dirName;

	private synchronized PrintService service() {
		String name = System.getProperty("print.dir", "env/print");
		if (service == null || !name.equals(dirName)) {
			try {
				dirName = name;
				File dir = new File(name);
				dir.mkdirs();
				service = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
						DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0]
						.getPrintService(new FileOutputStream(new File(dir, "printer.ps"), true));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return service;
	}

	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		List list = new ArrayList();
		if (flavor == null || service().isDocFlavorSupported(flavor)) {
			list.add(service());
		}
		return (PrintService[]) list.toArray(new PrintService[list.size()]);
	}

	public PrintService[] getPrintServices() {
		return new PrintService[]{service()};
	}

	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	public PrintService getDefaultPrintService() {
		return service();
	}
}
