package com.fr.report;

/**
 * 填报的结果表格: 扩展出的格子可以按行插入与删除.
 */
public interface WriteBlock extends ResultElementCase {
}
