package com.fr.base.core.util.support.feature;

/**
 * 公式引擎可选的功能是否打开. 用系统属性 "fr.support.功能名" (true 或 false) 改, 不写时为默认值.
 */
public class FeatureSupport {

	private FeatureSupport() {
	}

	/**
	 * 公式里直接写数据集的列 (如 ds1.name) 取当前格对应的那些行的值, 默认打开.
	 */
	public static boolean isAnDSColumnSupported() {
		return isEnabled("andscolumn", true);
	}

	private static boolean isEnabled(String name, boolean enabledByDefault) {
		String value = System.getProperty("fr.support." + name);
		return value == null || value.trim().length() == 0 ? enabledByDefault : Boolean.valueOf(value.trim()).booleanValue();
	}
}
