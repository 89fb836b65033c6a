package com.fr.report.core;

/**
 * 用到了这个版本没有注册的功能. feature 是那个功能的名字, message 说明在哪里用到.
 */
public class RegistEditionException extends RuntimeException {

	private final String feature;
	private final boolean dialog;

	/**
	 * @param feature 未注册的功能
	 * @param dialog  是否要弹出提示框 (在服务器上为 false, 只记日志)
	 * @param message 用到它的地方
	 */
	public RegistEditionException(String feature, boolean dialog, String message) {
		super(feature + ": " + message);
		this.feature = feature;
		this.dialog = dialog;
	}

	public String getFeature() {
		return feature;
	}

	public boolean isDialog() {
		return dialog;
	}
}
