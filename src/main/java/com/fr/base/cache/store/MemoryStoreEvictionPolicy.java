package com.fr.base.cache.store;

/**
 * 内存中的缓存满了时先移出哪一项: 最久未用, 最少用, 最先放入.
 */
public enum MemoryStoreEvictionPolicy {
	LRU, LFU, FIFO
}
