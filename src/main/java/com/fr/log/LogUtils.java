/*
 * Runs a template with the given parameters and logs the path, the parameters and the elapsed
 * milliseconds. It logs on success and on a runtime failure; a failure is then rethrown unchanged.
 */
package com.fr.log;

import com.fr.base.FRContext;
import com.fr.report.ResultWorkBook;
import com.fr.report.TemplateWorkBook;

import java.util.Map;

/**
 * 执行模板并记下这次执行.
 */
public class LogUtils {

	private LogUtils() {
	}

	/**
	 * 用参数执行要填报的模板, 在日志里记下模板路径, 参数, 用时与结果 (失败时记下错误再抛出).
	 */
	public static ResultWorkBook execute4WriteAndLogRecord(TemplateWorkBook workBook, String reportPath, Map parameterMap) {
		long start = System.currentTimeMillis();
		try {
			ResultWorkBook resultBook = workBook.execute(parameterMap);
			FRContext.getLogger().info("[Write] " + reportPath + " " + parameterMap + " executed in "
					+ (System.currentTimeMillis() - start) + "ms.");
			return resultBook;
		} catch (RuntimeException e) {
			FRContext.getLogger().error("[Write] " + reportPath + " " + parameterMap + " failed after "
					+ (System.currentTimeMillis() - start) + "ms: " + e.getMessage());
			throw e;
		}
	}
}
