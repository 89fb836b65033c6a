package com.fr.report;

/**
 * 分页预览的结果单元格.
 */
public abstract class AbstractPageCellElement extends AbstractCellElement {
}
