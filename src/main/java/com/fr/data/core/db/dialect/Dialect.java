package com.fr.data.core.db.dialect;

/**
 * 一种数据库的方言: 定时调度的任务表用的 Quartz 代理类.
 */
public class Dialect {

	private final String quartzDelegateClass;

	public Dialect(String quartzDelegateClass) {
		this.quartzDelegateClass = quartzDelegateClass;
	}

	public String quartzDelegateClass() {
		return quartzDelegateClass;
	}
}
