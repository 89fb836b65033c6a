/*
 * Owns one IconManager, created with it and returned by getIconManager.
 */
package com.fr.report.web;

/**
 * 控件的管理, 含控件图标.
 */
public class WidgetManager {

	private final IconManager iconManager = new IconManager();

	public IconManager getIconManager() {
		return iconManager;
	}
}
