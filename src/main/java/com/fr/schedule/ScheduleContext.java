/*
 * Static holder for scheduling services shared across the program; it is never instantiated.
 */
package com.fr.schedule;

import com.fr.schedule.dao.JdbcDaoManager;
import com.fr.web.platform.entry.EntryManager;

import org.quartz.Scheduler;

/**
 * 定时调度与平台入口的上下文.
 */
public class ScheduleContext {

	private static EntryManager entryManager = new EntryManager();

	private ScheduleContext() {
	}

	public static EntryManager getEntryManager() {
		return entryManager;
	}

	// 定时调度: Quartz 的调度器与任务表的存取
	private static Scheduler scheduler;
	/**
	 * Created at class load, like entryManager, whereas the scheduler stays null until
	 * setScheduler is called.
	 */
	private static JdbcDaoManager jdbcDaoManager = new JdbcDaoManager();

	public static Scheduler getScheduler() {
		return scheduler;
	}

	public static void setScheduler(Scheduler scheduler) {
		ScheduleContext.scheduler = scheduler;
	}

	public static JdbcDaoManager getJdbcDaoManager() {
		return jdbcDaoManager;
	}
}
