/*
 * Serializable value for one uploaded attachment: its id, type, file name and raw bytes, all set
 * once in the constructor. toConfig describes it to the browser as JSON and leaves the bytes out.
 */
package com.fr.web.core;

import com.fr.base.core.json.JSONObject;

import java.io.Serializable;

/**
 * 一个上传的附件: 标识、类型(image 或 other)、文件名和内容.
 */
public class Attachment implements Serializable {

	private final String id;
	private final String type;
	private final String filename;
	private final byte[] bytes;

	public Attachment(String id, String type, String filename, byte[] bytes) {
		this.id = id;
		this.type = type;
		this.filename = filename;
		this.bytes = bytes;
	}


	public String getFilename() {
		return filename;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * 发给浏览器的配置.
	 */
	public String toConfig() throws Exception {
		return new JSONObject().put("attach_id", id).put("attach_type", type).put("filename", filename).toString();
	}
}
