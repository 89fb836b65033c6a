/*
 * Prints pages that are whole-sheet PNG images stored in a page-set XML. deXmlizable reads each
 * Page element into an instance that holds its paper setting and image text. The public
 * constructors instead point at a URL, and print then rereads the set from that URL whenever a new
 * page index is asked for. Only the last decoded image is kept.
 */
package com.fr.report;

import com.fr.base.xml.XMLReadable;
import com.fr.base.xml.XMLableReader;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 打印的页: 整张纸画成的图片, 连同纸张设置. 页集的 XML 为 &lt;PageSet&gt;, 每页一个
 * &lt;Page&gt;, 内含 &lt;PaperSetting&gt; (见 PaperSetting) 与 &lt;Image&gt; (整张纸的 PNG 图片,
 * Base64 编码).
 * <p>
 * 按地址建的页不把图片留在内存里: 打印第 pageIndex 页时 (pageIndex 从0起, 小于 total),
 * 从地址重新读页集, 画其中第 start + pageIndex 页.
 */
public class SinglePagePrintable implements Printable, PaperSettingGetter, XMLReadable {

	/**
	 * Number of page indexes this printable answers to. start is added to a page index to get the
	 * position inside the set read from url.
	 */
	private int total = 1;
	private URL url;
	private PaperSetting paperSetting = new PaperSetting();
	private int start = 0;
	/**
	 * 从 XML 读出的图片 (Base64), 按地址建的页为 null.
	 */
	private String imageData;
	/**
	 * 最近画过的一页, PrinterJob 常把同一页画不止一次.
	 */
	private int loadedIndex = -1;
	private Image loadedImage;

	private SinglePagePrintable() {
	}

	public SinglePagePrintable(int total, URL url, PaperSetting paperSetting, int start) {
		this.total = total;
		this.url = url;
		this.paperSetting = paperSetting;
		this.start = start;
	}

	public SinglePagePrintable(int total, URL url, PaperSetting paperSetting) {
		this(total, url, paperSetting, 0);
	}

	/**
	 * 读出页集里的各页, 读完关闭 in.
	 */
	public static SinglePagePrintable[] deXmlizable(InputStream in) throws Exception {
		final List pages = new ArrayList();
		try {
			XMLableReader reader = XMLableReader.create(in);
			// Only Page children are collected, in document order, and other children are ignored.
			// in is closed in finally, also when reading fails.
			reader.readXMLObject(new XMLReadable() {
				public void readXML(XMLableReader reader) {
					if (reader.isChildNode() && "Page".equals(reader.getTagName())) {
						SinglePagePrintable page = new SinglePagePrintable();
						reader.readXMLObject(page);
						pages.add(page);
					}
				}
			});
		} finally {
			in.close();
		}
		return (SinglePagePrintable[]) pages.toArray(new SinglePagePrintable[pages.size()]);
	}

	public PaperSetting getPaperSetting() {
		return paperSetting;
	}

	public void readXML(XMLableReader reader) {
		if (!reader.isChildNode()) {
			return;
		}
		if ("PaperSetting".equals(reader.getTagName())) {
			PaperSetting ps = new PaperSetting();
			reader.readXMLObject(ps);
			paperSetting = ps;
		} else if ("Image".equals(reader.getTagName())) {
			imageData = reader.getElementValue();
		}
	}

	/**
	 * 图片铺满整张纸 (页边距画在图片里).
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Out-of-range indexes are rejected before any loading, so no URL is opened for them.
		if (pageIndex < 0 || pageIndex >= total) {
			return NO_SUCH_PAGE;
		}
		Image image;
		try {
			image = loadImage(start + pageIndex);
		} catch (Exception e) {
			// Keeps the failure as the cause, since print may throw only PrinterException.
			PrinterException pe = new PrinterException(e.getMessage());
			pe.initCause(e);
			throw pe;
		}
		if (image == null) {
			return NO_SUCH_PAGE;
		}
		// Scales the image to the full page size in points, rounded: a width of 595.3 draws at
		// 595.
		g.drawImage(image, 0, 0, (int) Math.round(pageFormat.getWidth()), (int) Math.round(pageFormat.getHeight()), null);
		return PAGE_EXISTS;
	}

	private Image loadImage(int index) throws Exception {
		// Repeated calls for the same page reuse the decoded image; printing a different page
		// rereads and decodes again.
		if (index == loadedIndex) {
			return loadedImage;
		}
		String data;
		if (url == null) {
			// A page read from XML has no URL, so only index start has data, and start is 0 there.
			// With total 1, only page 0 prints.
			data = index == start ? imageData : null;
		} else {
			// Rereads the whole set each time: start 2 and pageIndex 1 take pages[3]. An index
			// past the end yields null, so print returns NO_SUCH_PAGE.
			SinglePagePrintable[] pages = deXmlizable(url.openStream());
			data = index < pages.length ? pages[index].imageData : null;
		}
		loadedImage = decodeImage(data);
		loadedIndex = index;
		return loadedImage;
	}

	private static Image decodeImage(String data) throws IOException {
		// Blank text means no image. The MIME decoder accepts Base64 split over several lines.
		// ImageIO.read returns null for unknown formats, which print also treats as no page.
		if (data == null || data.trim().length() == 0) {
			return null;
		}
		return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data.trim())));
	}
}
