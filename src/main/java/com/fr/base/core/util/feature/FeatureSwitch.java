package com.fr.base.core.util.feature;

/**
 * 可以开关的功能. 各功能有默认的开关, 可用系统属性 "fr.feature.功能名小写" (true 或 false) 改,
 * 如 -Dfr.feature.frozen=false 关掉冻结行列.
 */
public enum FeatureSwitch {

	/**
	 * 网页上冻结行列 (冻结的行与列不随内容滚动).
	 */
	FROZEN(true);

	private final boolean enabledByDefault;

	FeatureSwitch(boolean enabledByDefault) {
		this.enabledByDefault = enabledByDefault;
	}

	public boolean isEnabled() {
		String value = System.getProperty("fr.feature." + name().toLowerCase());
		return value == null || value.trim().length() == 0 ? enabledByDefault : Boolean.valueOf(value.trim()).booleanValue();
	}
}
