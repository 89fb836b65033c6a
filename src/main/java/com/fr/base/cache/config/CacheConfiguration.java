/*
 * Holds one cache's settings as a plain bean: at most 10000 items in memory, LRU eviction, and 120
 * seconds of idle and live time, unless a setter changes them.
 */
package com.fr.base.cache.config;

import com.fr.base.cache.store.MemoryStoreEvictionPolicy;

/**
 * 一种缓存的设置: 内存中最多的项数, 移出策略, 空闲和存活的秒数.
 */
public class CacheConfiguration {

	private int maxElementsInMemory = 10000;
	private MemoryStoreEvictionPolicy memoryStoreEvictionPolicy = MemoryStoreEvictionPolicy.LRU;
	private long timeToIdleSeconds = 120;
	private long timeToLiveSeconds = 120;

	public int getMaxElementsInMemory() {
		return maxElementsInMemory;
	}

	public void setMaxElementsInMemory(int maxElementsInMemory) {
		this.maxElementsInMemory = maxElementsInMemory;
	}

	public MemoryStoreEvictionPolicy getMemoryStoreEvictionPolicy() {
		return memoryStoreEvictionPolicy;
	}

	public void setMemoryStoreEvictionPolicy(String policy) {
		// Takes the policy by name, trimmed and upper-cased, so " lfu " selects LFU; a name that
		// matches no constant makes valueOf throw IllegalArgumentException.
		this.memoryStoreEvictionPolicy = MemoryStoreEvictionPolicy.valueOf(policy.trim().toUpperCase());
	}

	public long getTimeToIdleSeconds() {
		return timeToIdleSeconds;
	}

	public void setTimeToIdleSeconds(long timeToIdleSeconds) {
		this.timeToIdleSeconds = timeToIdleSeconds;
	}

	public long getTimeToLiveSeconds() {
		return timeToLiveSeconds;
	}

	public void setTimeToLiveSeconds(long timeToLiveSeconds) {
		this.timeToLiveSeconds = timeToLiveSeconds;
	}
}
