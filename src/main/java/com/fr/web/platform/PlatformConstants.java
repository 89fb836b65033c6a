/*
 * Groups fixed strings the platform sends back; Success holds the reply for a completed save.
 */
package com.fr.web.platform;

/**
 * 平台的常量.
 */
public interface PlatformConstants {

	/**
	 * 操作成功时的回答.
	 */
	interface Success {
		String DATA_SAVE_INFO = "success";
	}
}
