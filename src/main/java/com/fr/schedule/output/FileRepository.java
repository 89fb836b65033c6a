/*
 * Builds the output directory path for one run of a task under a root folder.
 */
package com.fr.schedule.output;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 定时任务输出文件的目录: 根目录/任务名/执行时间.
 */
public class FileRepository {

	private File folder;

	public FileRepository(File folder) {
		this.folder = folder;
	}

	public File getTaskTimeDirFile(String taskName, Date time) {
		// Only builds the path and creates nothing; runs within the same second resolve to the
		// same directory.
		return new File(new File(folder, taskName), new SimpleDateFormat("yyyyMMddHHmmss").format(time));
	}
}
