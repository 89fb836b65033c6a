package com.fr.report.web.ui;

/**
 * 编辑单元格值的控件 (文本框, 下拉框等), 有别于按钮一类只做动作的控件.
 */
public abstract class FieldEditor extends Widget {
}
