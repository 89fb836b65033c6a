package com.fr.base;

/**
 * 数组的常用方法.
 */
public class ArrayUtils {

	private ArrayUtils() {
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * 先 a 后 b 的新数组, 元素类型随 a (a 为 null 时随 b).
	 */
	public static Object[] addAll(Object[] a, Object[] b) {
		if (a == null) {
			return b == null ? null : b.clone();
		}
		if (b == null) {
			return a.clone();
		}
		Object[] result = (Object[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
