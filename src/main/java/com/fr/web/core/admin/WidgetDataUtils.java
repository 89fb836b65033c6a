package com.fr.web.core.admin;

/**
 * 控件数据的常用方法, 同 com.fr.web.core.widget.WidgetDataUtils (方法与 DependenceNameSpace 都继承自它).
 */
public class WidgetDataUtils extends com.fr.web.core.widget.WidgetDataUtils {

	private WidgetDataUtils() {
	}
}
