/*
 * Loads classes through the thread's context loader and hands out copies of the local licence
 * bytes.
 */
package com.fr.base.core;

public class FRCoreContext {

	// 本机的授权信息, 本机没有授权文件时为空
	private static final byte[] LICENCE_BYTES = new byte[0];

	private FRCoreContext() {
	}

	/**
	 * 先用当前线程的类加载器找类.
	 */
	public static Class classForName(String className) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Falls back to this class's loader when the thread has none; initialize is true, so
		// static initializers run.
		return Class.forName(className, true, loader != null ? loader : FRCoreContext.class.getClassLoader());
	}

	/**
	 * 本机授权信息的字节, 无授权时返回空数组.
	 */
	public static byte[] getBytes() {
		// Returns a clone so callers cannot change the shared array.
		return LICENCE_BYTES.clone();
	}
}
