package com.fr.report;

/**
 * 表单结果表 (FormRWorkSheet) 里的一块表格.
 */
public class FormBlock extends AbstractResultElementCase {
}
