package com.fr.base.core.util.license;

/**
 * 按注册版本开放的功能的名字, 用在 RegistEditionException 里说明用到了哪个功能.
 */
public class LicenseFeatures {

	/**
	 * 单元格引用里按父格定位 (如 A1[B1:2]).
	 */
	public static final String CELL_LOCATION = "CELL_LOCATION";

	private LicenseFeatures() {
	}
}
