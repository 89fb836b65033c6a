/*
 * Lets a printable page report the paper setting it prints on.
 */
package com.fr.report;

/**
 * 自带纸张设置的可打印页.
 */
public interface PaperSettingGetter {

	PaperSetting getPaperSetting();
}
