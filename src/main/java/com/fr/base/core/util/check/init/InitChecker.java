/*
 * Reports that scheduling still needs setting up while ScheduleContext has no scheduler.
 */
package com.fr.base.core.util.check.init;

import com.fr.schedule.ScheduleContext;

/**
 * 定时调度是否还要初始化.
 */
public class InitChecker {

	private InitChecker() {
	}

	public static boolean needInit() {
		return ScheduleContext.getScheduler() == null;
	}
}
