/*
 * Contract for handling a task's generated files: getFilesToDealWith selects the files and
 * doFileAction acts on them.
 */
package com.fr.schedule.output;

import java.io.File;

/**
 * 对定时任务生成的文件做的处理.
 */
public interface OutputFileAction {

	/**
	 * No-op action that selects no files and does nothing with them.
	 */
	OutputFileAction EMPTY_ACTION = new OutputFileAction() {
		public File[] getFilesToDealWith(File[] files) {
			return new File[0];
		}

		public void doFileAction(File[] files) {
		}
	};

	File[] getFilesToDealWith(File[] files);

	void doFileAction(File[] files);
}
