/*
 * Static helpers for joining strings and copying values of unknown type.
 */
package com.fr.base.core;

/**
 * 基本的常用方法.
 */
public class BaseCoreUtils {

	private BaseCoreUtils() {
	}

	/**
	 * 以 separator 连接各个字符串.
	 */
	public static String join(String[] strings, String separator) {
		return String.join(separator, strings);
	}

	/**
	 * 复制一个值: 数组逐个元素复制, 能复制的 (Cloneable, 有 public clone) 调它的 clone,
	 * 其余 (如 String, Number 等不可变的值) 原样返回. null 给 null.
	 */
	public static Object cloneObject(Object object) throws CloneNotSupportedException {
		if (object == null) {
			return null;
		}
		if (object instanceof Object[]) {
			// Copies the array shallowly first, then replaces each element with its own copy, so
			// nested Object arrays are copied at every depth.
			Object[] array = ((Object[]) object).clone();
			for (int i = 0; i < array.length; i++) {
				array[i] = cloneObject(array[i]);
			}
			return array;
		}
		if (object instanceof Cloneable) {
			try {
				// Found by reflection because the Cloneable interface does not make clone
				// callable.
				java.lang.reflect.Method method = object.getClass().getMethod("clone");
				return method.invoke(object);
			} catch (NoSuchMethodException e) {
				// With no accessible public clone, the same instance comes back uncopied.
				return object;
			} catch (IllegalAccessException e) {
				return object;
			} catch (java.lang.reflect.InvocationTargetException e) {
				// Failures inside clone come out as CloneNotSupportedException; any other cause
				// keeps only its text.
				if (e.getCause() instanceof CloneNotSupportedException) {
					throw (CloneNotSupportedException) e.getCause();
				}
				throw new CloneNotSupportedException(String.valueOf(e.getCause()));
			}
		}
		return object;
	}
}
