/*
 * Ordered list of the files from one upload, filled by SmartUpload and read by index.
 */
package com.fr.web.core.upload;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次上传中的所有文件.
 */
public class SmartFiles {

	private final List files = new ArrayList();

	void addFile(SmartFile file) {
		files.add(file);
	}

	/**
	 * 文件的总字节数.
	 */
	public long getSize() {
		// Summed as a long so that several large files cannot overflow int; an empty list gives 0.
		long size = 0;
		for (int i = 0; i < files.size(); i++) {
			size += getFile(i).getBytes().length;
		}
		return size;
	}

	public SmartFile getFile(int index) {
		return (SmartFile) files.get(index);
	}
}
