/*
 * Immutable holder for one uploaded file's name, content type and bytes; the constructor is
 * package-private and is called by SmartUpload.
 */
package com.fr.web.core.upload;

/**
 * 上传的一个文件.
 */
public class SmartFile {

	private final String fileName;
	private final String contentType;
	private final byte[] bytes;

	SmartFile(String fileName, String contentType, byte[] bytes) {
		this.fileName = fileName;
		// A null content type defaults to application/octet-stream.
		this.contentType = contentType == null ? "application/octet-stream" : contentType;
		this.bytes = bytes;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
