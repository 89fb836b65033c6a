/*
 * Reads and writes a named field by reflection, searching the object's class and then each of its
 * superclasses.
 */
package com.fr.base;

import java.lang.reflect.Field;

/**
 * 读写对象(含父类)中的私有字段.
 */
public class ReflectionUtils {

	private ReflectionUtils() {
	}

	public static Object getPrivateFieldValue(Object obj, String fieldName) {
		try {
			return findField(obj.getClass(), fieldName).get(obj);
		} catch (IllegalAccessException e) {
			// Access failures are rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	public static void setPrivateFieldValue(Object obj, String fieldName, Object value) {
		try {
			findField(obj.getClass(), fieldName).set(obj, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field findField(Class cls, String fieldName) {
		// The nearest declaration wins, so a field in a subclass is found before a same-named
		// field in its superclass.
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// 再找父类
			}
		}
		// Reached only when no class up to Object declares the field.
		throw new IllegalArgumentException("No field " + fieldName + " in " + cls.getName());
	}
}
