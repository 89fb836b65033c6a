/*
 * Parses a multipart request with commons-fileupload and keeps each named file part as a
 * SmartFile. initialize must be called before upload, because upload reads the stored context and
 * request. getFiles returns the one collection that upload fills. While parsing, a progress
 * listener writes the percentage read into the HTTP session under uploadPercentage.
 */
package com.fr.web.core.upload;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * multipart/form-data 的上传, 由 commons-fileupload 解析; 进度记在会话的 uploadPercentage.
 */
public class SmartUpload {

	private ServletContext context;
	private HttpServletRequest request;
	private final SmartFiles files = new SmartFiles();

	public void initialize(ServletContext context, HttpServletRequest request, HttpServletResponse response) {
		this.context = context;
		this.request = request;
	}

	public void upload() throws Exception {
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// When the container's temp dir is a File, parts spilled to disk go there; otherwise the
		// factory's default applies.
		Object tempDir = context.getAttribute(ServletContext.TEMPDIR);
		if (tempDir instanceof File) {
			factory.setRepository((File) tempDir);
		}
		ServletFileUpload upload = new ServletFileUpload(factory);
		final HttpSession session = request.getSession();
		upload.setProgressListener(new ProgressListener() {
			public void update(long bytesRead, long contentLength, int item) {
				// commons-fileupload passes -1 when the length is unknown, which skips the update
				// and avoids dividing by zero; 512 of 2048 bytes records 25.0.
				if (contentLength > 0) {
					session.setAttribute("uploadPercentage", new Double(bytesRead * 100.0 / contentLength));
				}
			}
		});
		List items = upload.parseRequest(request);
		for (Iterator it = items.iterator(); it.hasNext();) {
			FileItem item = (FileItem) it.next();
			// Form fields, and file inputs left empty with no file name, are skipped.
			if (!item.isFormField() && item.getName() != null && item.getName().length() > 0) {
				// File.getName keeps only the last path segment under the server's separator
				// rules, so "docs/a.txt" becomes "a.txt"; item.get() loads the whole file into
				// memory.
				files.addFile(new SmartFile(new File(item.getName()).getName(), item.getContentType(), item.get()));
			}
		}
	}

	public SmartFiles getFiles() {
		return files;
	}
}
