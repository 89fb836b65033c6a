/*
 * Base for output file actions. Its helpers pick one file of a given type from the files a task
 * produced, and clone is made public so that actions can be copied.
 */
package com.fr.schedule.output;

import java.io.File;

/**
 * 输出处理的基类: 从生成的文件中按类型取出一个.
 */
public abstract class AbstractOutputFileAction implements OutputFileAction, Cloneable {

	protected File getCprFromOutputFile(File[] files) {
		return getFileBySuffix(files, new String[] {".cpr"});
	}

	protected File getPdfFromOutputFile(File[] files) {
		return getFileBySuffix(files, new String[] {".pdf"});
	}

	protected File getWordFromOutputFile(File[] files) {
		return getFileBySuffix(files, new String[] {".doc", ".docx"});
	}

	protected File getExcelFromOutputFile(File[] files) {
		return getFileBySuffix(files, new String[] {".xls", ".xlsx"});
	}

	/**
	 * Matching ignores case, so REPORT.PDF counts as .pdf. A null array and null entries are
	 * skipped, and no match gives null. The first file in array order wins, even if a later file
	 * matches an earlier suffix.
	 */
	private static File getFileBySuffix(File[] files, String[] suffixes) {
		for (int i = 0; files != null && i < files.length; i++) {
			for (int j = 0; files[i] != null && j < suffixes.length; j++) {
				if (files[i].getName().toLowerCase().endsWith(suffixes[j])) {
					return files[i];
				}
			}
		}
		return null;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
