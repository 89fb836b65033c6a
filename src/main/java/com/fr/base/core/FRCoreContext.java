package com.fr.base.core;

public class FRCoreContext {

	private FRCoreContext() {
	}

	/**
	 * 先用当前线程的类加载器找类.
	 */
	public static Class classForName(String className) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return Class.forName(className, true, loader != null ? loader : FRCoreContext.class.getClassLoader());
	}
}
