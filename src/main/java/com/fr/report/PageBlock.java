package com.fr.report;

/**
 * 分页结果表 (PageRWorkSheet) 里的一块表格: 扩展得到的格子按纸张大小分到各页.
 */
public class PageBlock extends AbstractResultElementCase {
}
