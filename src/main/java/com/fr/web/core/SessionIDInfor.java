/*
 * Abstract session contract: a parameter map for execution, plus named attributes to read and
 * store.
 */
package com.fr.web.core;

import java.util.Map;

/**
 * 一次Web会话的信息: 执行用的参数与会话里存的属性 (如控件加载树时记下的各层的值).
 */
public abstract class SessionIDInfor {

	/**
	 * 执行报表与计算控件数据时用的参数, 参数名到值.
	 */
	public abstract Map getParameterMap4Execute();

	public abstract Object getAttribute(String name);

	public abstract void setAttribute(String name, Object value);
}
