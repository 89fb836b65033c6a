package com.fr.schedule;

import com.fr.web.platform.entry.EntryManager;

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
}
