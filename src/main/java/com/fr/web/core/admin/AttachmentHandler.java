/*
 * Keeps binary attachments in a static disk-backed cache keyed by a generated id, and serves them
 * to requests whose op name starts with "attach_". handle dispatches on the exact op name. Upload
 * stores the first uploaded file and answers with its config. Download and image read an entry by
 * id, and release removes one. Progress and aftersub read and clear an upload percentage kept in
 * the session. Ids only come from createAttachment, so an entry must be created before it can be
 * downloaded, shown or released. Entries stay in the cache until release or removeAttachment drops
 * them.
 */
package com.fr.web.core.admin;

import com.fr.base.BaseUtils;
import com.fr.base.FRContext;
import com.fr.base.cache.DiskCacheMap;
import com.fr.base.core.UUID;
import com.fr.base.core.json.JSONObject;
import com.fr.util.Base64;
import com.fr.web.Browser;
import com.fr.web.cluster.ClusterService;
import com.fr.web.core.Attachment;
import com.fr.web.core.WebUtils;
import com.fr.web.core.upload.SmartFile;
import com.fr.web.core.upload.SmartFiles;
import com.fr.web.core.upload.SmartUpload;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 附件上传模块。
 * 
 */

public class AttachmentHandler extends BaseWebHandler {

	/**
	 * Built on the first getInstance call; the private constructor makes getInstance the only way
	 * to obtain an instance.
	 */
	private static AttachmentHandler instance = null;

	//附件对象
	private static Map attachments = new DiskCacheMap();

	/**
	 * Exact op names that handle compares against; any other "attach_" name passes accept but
	 * handle does nothing with it.
	 */
	private final static String UPLOAD_OP = "attach_upload";
	private final static String DOWNLOAD_OP = "attach_download";
	private final static String IMAGE_OP = "attach_image";
	private final static String RELEASE_OP = "attach_release";
	private final static String PROGRESS_OP = "attach_progress";
	private final static String AFTERSUB_OP = "attach_aftersub";

	private AttachmentHandler() {
	}

	/**
	 * 单例模式.
	 */
	public static AttachmentHandler getInstance() {
		if (instance == null) {
			instance = new AttachmentHandler();
		}
		return instance;
	}

	/**
	 * 能否接受指定的路径。
	 */
	public boolean accept(String url) {
		return url.startsWith("attach_");
	}
	
	/**
	 * 处理Web请求结果。
	 */
	public void handle(HttpServletRequest req, HttpServletResponse res, String url) throws Exception {
		if (UPLOAD_OP.equals(url)) {
			upload(req, res);
		} else if (DOWNLOAD_OP.equals(url)) {
			download(req, res);
		} else if (IMAGE_OP.equals(url)) {
			writeImage(req, res);
		} else if (RELEASE_OP.equals(url)) {
			release(req);
		} else if (PROGRESS_OP.equals(url)) {
			progress(req, res);
		} else if(AFTERSUB_OP.equals(url)) {
			afterSubmit(req);
		}
	}

	/**
	 * Create an Attachment for the image.
	 * @param image The Image Object.
	 * @return Return the Attachment.
	 */
	static public Attachment createAttachment(Image image) {
		// Encodes the image as PNG in memory, so it is stored like an upload, with type "image"
		// and the fixed name attach.png.
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		BaseUtils.writeImage(image, "png", bao);
		byte[] buff = bao.toByteArray();
		return createAttachment("image", "attach.png", buff);
	}

	//创建Attchment
	static public Attachment createAttachment(String tagType, String tagName, byte[] content) {
		// A random UUID makes ids unique; with clustering on, the service name is prefixed, so a
		// service named node1 gives "node1_" followed by the UUID.
		String id = UUID.randomUUID().toString();
		//集群环境需要服务信息
		if(FRContext.getClusterConfigManager().isUseCluster()) {
			ClusterService service = FRContext.getClusterConfigManager().getSelfService();
			// Without a self service or its name, the plain UUID is used.
			if(service != null && service.getServiceName() != null) {
				id = new StringBuffer().append(service.getServiceName()).append("_").append(id).toString();
			}
		}
		Attachment attach = new Attachment(id, tagType, tagName, content);
		// Stored before returning, so the id in the returned object can be looked up at once.
		attachments.put(id, attach);
		return attach;
	}

	static public Attachment getAttachment(String id) {
		// Returns null for an id that was never created or was already released.
		return (Attachment) attachments.get(id);
	}

	//删除Attachment
	static public void removeAttachment(String id) {
		attachments.remove(id);
	}

	/**
	 * 将上传的文件保存为Attachment
	 * 
	 * @throws Exception
	 */
	private static void upload(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		ServletContext context = req.getSession().getServletContext();
		SmartUpload mySmartUpload = new SmartUpload();
		//初始化
		mySmartUpload.initialize(context, req, res);
		//上传
		mySmartUpload.upload();
		//获得从客户端上传的文件
		SmartFiles smartfiles = mySmartUpload.getFiles();
		// With no uploaded file nothing is created and the response body stays empty.
		if (smartfiles.getSize() == 0l) {
			return;
		}
		// Only the first file is kept; a content type containing "image", such as image/png, gives
		// type "image", while application/pdf gives "other".
		SmartFile smartfile = smartfiles.getFile(0);
		Attachment attach = createAttachment(smartfile.getContentType().indexOf("image") >= 0 ? "image" : "other",
				smartfile.getFileName(), smartfile.getBytes());
		//向客户端发送配置文件
		PrintWriter pw = WebUtils.createPrintWriter(res);
		// The client receives the text from toConfig for the new attachment.
		pw.print(attach.toConfig());		
		pw.flush();
		pw.close();
	}

	/**
	 * 下载附件
	 */
	private static void download(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String id = WebUtils.getHTTPRequestParameter(req, "id");
		// A missing id or an unknown one ends the request with nothing written.
		if (id != null) {
			Attachment attach = getAttachment(id);
			if (attach != null) {
				byte[] content = attach.getBytes();
				res.setHeader("Pragma", "No-cache");
				res.setHeader("Cache-Control", "max-age=180");
				String filename = attach.getFilename();
				
				// The file name is encoded for the requesting browser, using the original case.
				res.setHeader("Content-disposition", "attachment; filename=" 
						+ Browser.resolve(req).getEncodedFileName4Download(filename));
				// Lower-casing is only for the suffix checks below, so "Report.PDF" is served as
				// application/pdf while the header keeps the original name.
				filename = filename.toLowerCase();
				
				if (filename.endsWith(".pdf")) {
					res.setContentType("application/pdf");
					res.setHeader("extension", "pdf");
 				} else if (filename.endsWith(".xls")) {
					res.setContentType("application/x-excel");
					res.setHeader("extension", "xls");
 				} else if (filename.endsWith(".doc")) {
					res.setContentType("application/msword");
					res.setHeader("extension", "doc");
				} else if (filename.endsWith(".svg")) {
					res.setContentType("image/svg+xml");
					res.setHeader("extension", "svg");
				} else if (filename.endsWith(".csv")) {
					res.setContentType("application/octet-stream");
					res.setHeader("extension", "csv");
				} else if (filename.endsWith(".txt")) {
					res.setContentType("application/octet-stream");
					res.setHeader("extension", "txt");
				}else {
					// Any suffix not listed above falls back to this generic download type and
					// sends no extension header.
					res.setContentType("application/x-msdownload");
				}
				
				OutputStream servletOS = res.getOutputStream();
				servletOS.write(content);
				servletOS.flush();
				servletOS.close();
			}
		}
	}

	private static void writeImage(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Caching headers are set before the id check, so every response from this op is
		// cacheable; 1000*60*60*24 ms equals the 86400 seconds in max-age.
		res.setHeader("Cache-Control", "max-age=86400");
		res.setDateHeader("Expires", System.currentTimeMillis() + 1000*60*60*24);
		
		String id = WebUtils.getHTTPRequestParameter(req, "id");
		if (id != null) {
            byte[] contents = null;
			// Three sources: ids starting with "icon_name_" come from the icon manager,
			// "toolbar-image.png" is the combined toolbar image, and anything else is an
			// attachment id.
			if(id.startsWith("icon_name_")){
				contents = FRContext.getWidgetManager().getIconManager().getIconImage4Web(WebUtils.createServletURL(req), id);
			}else if (id.equals("toolbar-image.png")) {
				contents = FRContext.getWidgetManager().getIconManager().getAllInOneImageBytes(WebUtils.createServletURL(req));
			} else {
				Attachment attach = getAttachment(id);
				if (attach != null) {
					contents = attach.getBytes();
				}
			}
			// An unknown id gives an empty body rather than an error.
			contents = (contents == null ? new byte[0] : contents);
			
			String format = WebUtils.getHTTPRequestParameter(req, "format");
			// For format=base64 the bytes become Base64 text and no content type is set;
			// ISO-8859-1 maps each character to one byte.
			if ("base64".equals(format)) {
				contents = Base64.encode(contents).getBytes("ISO-8859-1");
			} else {
				res.setContentType("image/png");
			}
			
			OutputStream os = res.getOutputStream();
			// Failures while writing, flushing or closing are swallowed, so these steps never
			// throw out of this method.
			try {
				os.write(contents);
			} catch (Exception ex) {
			}
		    
            try {
            		os.flush();
            		os.close();
            } catch (Exception ex) {
            }
		}
	}
	
	private static void release(HttpServletRequest req) throws Exception {
		String id = WebUtils.getHTTPRequestParameter(req, "id");
		if (id != null) {
			// Removing an unknown id does nothing, so repeated releases are harmless.
			removeAttachment(id);
		}
	}
	
	private static void progress(HttpServletRequest req, HttpServletResponse res) throws Exception {
		// Prints the session creation time to standard output on every progress call.
		System.out.println(new StringBuffer().append("Progress Session Time = ").append(req.getSession().getCreationTime()).toString());
		// The percentage is read from the session as a Double; when it is absent the response is
		// empty.
		Object value = req.getSession().getAttribute("uploadPercentage");
		if(value == null) return;
		
		double percent = ((Double) value).doubleValue();
		
		PrintWriter pw = WebUtils.createPrintWriter(res);
		// Written as JSON, for example {"uploadPercentage":42.5}.
		pw.print(new JSONObject().put("uploadPercentage", percent));
		pw.flush();
		pw.close();
	}
	
	private static void afterSubmit(HttpServletRequest req) throws Exception {
		// Clearing the attribute makes later progress calls return nothing until a new percentage
		// is stored.
		req.getSession().removeAttribute("uploadPercentage");
	}
}
