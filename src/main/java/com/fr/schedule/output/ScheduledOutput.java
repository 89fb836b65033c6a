/*
 * Describes where a scheduled task's results go and in what form. It is persisted in
 * fr_schedule_output, with its file action list stored by id in another table. exportReportFiles
 * writes each requested format into a directory; PDF is the only built-in format. It is produced
 * by painting each page to a JPEG in paintPages and wrapping the images in a minimal PDF through
 * writePDF and PDFWriter. createJSONConfig and analyzeJSON convert to and from the page's JSON,
 * and analyzeJSON loads the stored output first when an id is given.
 */
package com.fr.schedule.output;

import com.fr.base.FRContext;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.base.unit.INCH;
import com.fr.report.PageSet;
import com.fr.report.PageWorkBook;
import com.fr.report.PaperSetting;
import com.fr.report.PaperSettingGetter;
import com.fr.report.core.ReportUtils;
import com.fr.schedule.ScheduleContext;
import com.fr.schedule.dao.FieldMapper;
import com.fr.schedule.dao.IdFieldMapper;
import com.fr.schedule.dao.ObjectMapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 定时任务的输出: 文件存放的目录, 导出的格式, 对文件的处理.
 */
public class ScheduledOutput {

	public final static String TABLE_NAME = "fr_schedule_output";

	/**
	 * -1 until saved; saveOrUpdate replaces it with the id of the inserted row.
	 */
	private long id = -1;
	private String folder = null;
	/**
	 * Format names as entered; exportReportFiles splits them at commas, semicolons or whitespace.
	 */
	private String formats = null;
	/**
	 * Saved through IdFieldMapper, so saving this output also saves the list and stores its id in
	 * actionListId.
	 */
	private FileActionList fileActionList = null;

	public final static ObjectMapper OBJECT_MAPPER = new ObjectMapper(TABLE_NAME, new FieldMapper[]{
			new FieldMapper("id", Types.INTEGER, "id"),
			new FieldMapper("folder", Types.VARCHAR, "folder"),
			new FieldMapper("formats", Types.VARCHAR, "formats"),
			new IdFieldMapper(FileActionList.class, "fileActionList", Types.BIGINT, "actionListId")
	});

	public long getId() {
		return id;
	}

	public String getFormats() {
		return formats;
	}

	/**
	 * 没给目录时放在环境目录的 schedule/output 下.
	 */
	public FileRepository getFileRepository() {
		// A relative folder resolves against the process working directory, not the environment
		// path.
		return new FileRepository(folder != null ? new File(folder) : new File(FRContext.getCurrentEnv().getPath(), "schedule/output"));
	}

	/**
	 * 把结果按 formats (逗号或空白分开, 如 "pdf") 里的各格式导出到 dir 下, 文件名为 fileName 加格式的后缀.
	 * 没有导出器的格式记下错误后跳过.
	 */
	public File[] exportReportFiles(PageWorkBook workBook, String fileName, File dir) throws Exception {
		List files = new ArrayList();
		// Trimming stops leading or trailing whitespace from producing empty entries; for example
		// " PDF, .pdf;xls" splits into PDF, .pdf and xls. The first two both export the same file
		// again, and the file is listed twice.
		String[] formatArray = formats == null ? new String[0] : formats.trim().split("[,;\\s]+");
		for (int i = 0; i < formatArray.length; i++) {
			String format = formatArray[i].toLowerCase();
			if (format.startsWith(".")) {
				format = format.substring(1);
			}
			// Empty entries come from a leading separator such as ",pdf" or from a lone "."; they
			// are skipped.
			if (format.length() == 0) {
				continue;
			}
			if ("pdf".equals(format)) {
				File file = new File(dir, fileName + ".pdf");
				exportPDF(workBook, file);
				files.add(file);
			} else {
				// Unsupported formats produce no file, so the returned array can be shorter than
				// the format list, or empty.
				FRContext.getLogger().error("[Schedule] No exporter for the format '" + format + "' is built in.");
			}
		}
		return (File[]) files.toArray(new File[files.size()]);
	}

	/**
	 * 每页画成 144dpi 的图 (JPEG), 一页一图写成 PDF; 页的大小与方向取自各表的纸张设置.
	 */
	private static void exportPDF(PageWorkBook workBook, File file) throws IOException {
		// The stream is closed even when painting fails, which leaves a partial file behind.
		OutputStream out = new FileOutputStream(file);
		try {
			exportPDF(workBook, out);
		} finally {
			out.close();
		}
	}

	public static void exportPDF(PageWorkBook workBook, OutputStream out) throws IOException {
		// Scale 2 turns 72 points per inch into 144 pixels per inch. JPEG is required because
		// writePDF embeds the bytes under the DCTDecode filter.
		writePDF(paintPages(workBook, 2, "jpeg"), out);
	}

	/**
	 * 各页按各表的纸张设置画成 scale 倍 (72dpi 为 1) 的图, 每页画完就编码成 imageFormat (如 "png"):
	 * 每页一个 {纸张设置 (可为 null), PageFormat, 图的宽高 int[2], 编码后的图 byte[]}.
	 */
	public static List paintPages(PageWorkBook workBook, double scale, String imageFormat) throws IOException {
		List paperSettings = new ArrayList();
		// Each result report contributes one paper setting, in report order, so the page set can
		// page each sheet with its own paper.
		for (int i = 0; i < workBook.getReportCount(); i++) {
			paperSettings.add(ReportUtils.getReportSettings(workBook.getResultReport(i)).getPaperSetting());
		}
		// The page set is walked by index and must be released, which the finally below does even
		// when painting fails.
		PageSet pageSet = workBook.generateReportPageSet(paperSettings).getTraversingCase();
		List pages = new ArrayList();
		try {
			// Starting format for pages that bring no paper setting: a default PaperSetting with
			// zero margins.
			PageFormat pageFormat = new PaperSetting().modifyPageFormat(new PageFormat(), new INCH(0), new INCH(0));
			for (int i = 0; i < pageSet.size(); i++) {
				Printable printable = pageSet.getPrintable(i);
				// A null printable ends the walk early, even if size() reported more pages.
				if (printable == null) {
					break;
				}
				// A page brings its own paper only if its printable implements PaperSettingGetter.
				// Otherwise pageFormat keeps the value set for an earlier page, so the page
				// inherits the last known paper.
				PaperSetting paperSetting = printable instanceof PaperSettingGetter ? ((PaperSettingGetter) printable).getPaperSetting() : null;
				if (paperSetting != null) {
					pageFormat = paperSetting.modifyPageFormat(pageFormat, new INCH(0), new INCH(0));
				}
				// Pixel sizes round up; for example an A4 width of 595.28 points at scale 2 gives
				// ceil(1190.56) = 1191 pixels.
				BufferedImage image = new BufferedImage((int) Math.ceil(pageFormat.getWidth() * scale),
						(int) Math.ceil(pageFormat.getHeight() * scale), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				// The background is filled white first, since a TYPE_INT_RGB image starts black
				// and the page need not paint every pixel.
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				// Scaling the graphics lets the printable draw in points while the image holds
				// scale pixels per point.
				g.scale(scale, scale);
				int result;
				try {
					result = printable.print(g, pageFormat, i);
				} catch (java.awt.print.PrinterException e) {
					// Printer errors are rethrown as IOException so that callers handle a single
					// checked type.
					throw new IOException(e.getMessage(), e);
				} finally {
					g.dispose();
				}
				// Pages that answer NO_SUCH_PAGE are dropped, so the result can hold fewer entries
				// than the page set.
				if (result == Printable.PAGE_EXISTS) {
					ByteArrayOutputStream encoded = new ByteArrayOutputStream();
					// Each page is encoded at once, so the list holds compressed bytes rather than
					// raw images. If ImageIO has no writer for imageFormat it writes nothing and
					// the page's bytes are empty.
					ImageIO.write(image, imageFormat, encoded);
					pages.add(new Object[] {paperSetting, pageFormat, new int[] {image.getWidth(), image.getHeight()}, encoded.toByteArray()});
				}
			}
		} finally {
			pageSet.release();
		}
		return pages;
	}

	/**
	 * PDF: 1 目录, 2 页树, 每页依次为 页, 内容, 图 (pages 为 paintPages 画成 JPEG 的页).
	 */
	private static void writePDF(List pages, OutputStream out) throws IOException {
		PDFWriter pdf = new PDFWriter(out);
		pdf.write("%PDF-1.4\n");
		StringBuffer kids = new StringBuffer();
		for (int i = 0; i < pages.size(); i++) {
			// Page i is object 3+3i, its content stream 3+3i+1 and its image 3+3i+2. For example,
			// two pages give kids "3 0 R 6 0 R ", and the second page uses 6, 7 and 8.
			kids.append(3 + i * 3).append(" 0 R ");
		}
		// Objects are written in number order, which trailer relies on when it lists offsets by
		// their position in its list.
		pdf.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
		pdf.object(2, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
		for (int i = 0; i < pages.size(); i++) {
			Object[] page = (Object[]) pages.get(i);
			PageFormat pageFormat = (PageFormat) page[1];
			// The MediaBox is in points, taken from the page format, so each PDF page keeps its
			// painted paper size and orientation.
			double[] size = {pageFormat.getWidth(), pageFormat.getHeight()};
			int[] pixels = (int[]) page[2];
			byte[] jpeg = (byte[]) page[3];
			int n = 3 + i * 3;
			pdf.object(n, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + size[0] + " " + size[1] + "] /Contents " + (n + 1)
					+ " 0 R /Resources << /XObject << /Im0 " + (n + 2) + " 0 R >> >> >>");
			// In PDF an image is drawn into the unit square, so cm stretches it to the full page
			// size before Do paints it.
			byte[] content = ("q " + size[0] + " 0 0 " + size[1] + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
			pdf.stream(n + 1, "<< /Length " + content.length + " >>", content);
			// Width and Height are the pixel counts from paintPages. The JPEG bytes are stored
			// unchanged for the reader to decode through DCTDecode.
			pdf.stream(n + 2, "<< /Type /XObject /Subtype /Image /Width " + pixels[0] + " /Height " + pixels[1]
					+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length + " >>", jpeg);
		}
		// Size counts object 0 plus objects 1 to 2+3n; for example one page gives 6.
		pdf.trailer(3 + pages.size() * 3);
	}

	/**
	 * Writes PDF objects in sequence while counting bytes, so the cross-reference table can give
	 * each object's byte offset.
	 */
	private static class PDFWriter {
		private final OutputStream out;
		private final List offsets = new ArrayList();
		/**
		 * Bytes written so far; it matches the stream only because every write goes through
		 * write(byte[]).
		 */
		private long position = 0;

		PDFWriter(OutputStream out) {
			this.out = out;
		}

		void write(String text) throws IOException {
			write(text.getBytes(StandardCharsets.US_ASCII));
		}

		void write(byte[] bytes) throws IOException {
			out.write(bytes);
			position += bytes.length;
		}

		void object(int number, String dictionary) throws IOException {
			// The offset is recorded before the header because the cross-reference entry must
			// point at "n 0 obj".
			offsets.add(Long.valueOf(position));
			write(number + " 0 obj\n" + dictionary + "\nendobj\n");
		}

		void stream(int number, String dictionary, byte[] data) throws IOException {
			offsets.add(Long.valueOf(position));
			// The /Length in dictionary must equal data.length for readers to find endstream;
			// callers compute it from the same array.
			write(number + " 0 obj\n" + dictionary + "\nstream\n");
			write(data);
			write("\nendstream\nendobj\n");
		}

		void trailer(int size) throws IOException {
			// startxref must give the offset of the xref keyword, so it is captured before the
			// table is written.
			long xref = position;
			// Entry 0 is the head of the free list; the following entries are numbered from 1 in
			// the order the objects were written.
			StringBuffer sb = new StringBuffer("xref\n0 " + size + "\n0000000000 65535 f \n");
			for (int i = 0; i < offsets.size(); i++) {
				String offset = String.valueOf(offsets.get(i));
				// Offsets are zero-padded to ten digits, for example 1234 becomes 0000001234, so
				// each entry is 20 bytes including the final space and newline.
				sb.append("0000000000".substring(offset.length())).append(offset).append(" 00000 n \n");
			}
			sb.append("trailer\n<< /Size " + size + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
			write(sb.toString());
		}
	}

	public FileActionList getOutputFileActionList() {
		return fileActionList;
	}

	/**
	 * 从存下的各个处理重建列表.
	 */
	public void synFileActionList() {
		if (fileActionList == null) {
			return;
		}
		// The list is emptied and refilled from its four stored slots in a fixed order: email,
		// FTP, print, then class action. Empty slots are left out.
		fileActionList.clear();
		Object[] actions = {fileActionList.getEmailNotification(), fileActionList.getFtpTransmission(),
				fileActionList.getPrintRWorkbookAction(), fileActionList.getClassOutputFileAction()};
		for (int i = 0; i < actions.length; i++) {
			if (actions[i] != null) {
				fileActionList.addFileAction(actions[i]);
			}
		}
	}

	public JSONObject createJSONConfig() throws JSONException {
		JSONObject jo = new JSONObject().put("id", id).put("folder", folder).put("formats", formats);
		// Only the email, FTP and class actions are written; the print action has no key in this
		// JSON.
		if (fileActionList != null && fileActionList.getEmailNotification() != null) {
			jo.put("email", fileActionList.getEmailNotification().createJSONConfig());
		}
		if (fileActionList != null && fileActionList.getFtpTransmission() != null) {
			jo.put("ftp", fileActionList.getFtpTransmission().createJSONConfig());
		}
		if (fileActionList != null && fileActionList.getClassOutputFileAction() != null) {
			jo.put("classAction", fileActionList.getClassOutputFileAction().createJSONConfig());
		}
		return jo;
	}

	public static ScheduledOutput analyzeJSON(JSONObject jo) {
		ScheduledOutput output = null;
		// A stored id reuses that output, so its id and its saved action list are kept and later
		// saves update the same rows. An unknown id, or none, starts a new output with id -1.
		if (jo.has("id")) {
			output = (ScheduledOutput) ScheduleContext.getJdbcDaoManager().load(ScheduledOutput.class, jo.getLong("id"));
		}
		if (output == null) {
			output = new ScheduledOutput();
		}
		// Missing keys clear the field instead of keeping the stored value; for example, leaving
		// out "formats" sets formats to null.
		output.folder = jo.has("folder") ? jo.getString("folder") : null;
		output.formats = jo.has("formats") ? jo.getString("formats") : null;
		// Reusing the stored list keeps its id, so saving updates that row instead of inserting a
		// new one.
		FileActionList list = output.fileActionList == null ? new FileActionList() : output.fileActionList;
		// The email, FTP and class slots are each replaced, and a missing key sets the slot to
		// null; the print slot keeps what was stored.
		list.setEmailNotification(jo.has("email") ? EmailNotification.analyzeJSON(jo.getJSONObject("email")) : null);
		list.setFtpTransmission(jo.has("ftp") ? FTPTransmission.analyzeJSON(jo.getJSONObject("ftp")) : null);
		list.setClassOutputFileAction(jo.has("classAction") ? ClassOutputFileAction.analyzeJSON(jo.getJSONObject("classAction")) : null);
		output.fileActionList = list;
		return output;
	}
}
