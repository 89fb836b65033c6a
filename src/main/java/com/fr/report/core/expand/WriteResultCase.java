package com.fr.report.core.expand;

import com.fr.report.AbstractResultElementCase;
import com.fr.report.WriteBlock;

/**
 * 填报时扩展出的结果表格 (填报结果表 WriteReport 里的那一块).
 */
public class WriteResultCase extends AbstractResultElementCase implements WriteBlock {
}
