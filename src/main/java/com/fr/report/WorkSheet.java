package com.fr.report;

/**
 * 模板的一张普通表 (不是聚合报表): 分栏的设置 (getWorkSheetAttr, 没有时为 null) 与填报设置.
 */
public interface WorkSheet extends TemplateReport {

	WorkSheetAttr getWorkSheetAttr();
}
