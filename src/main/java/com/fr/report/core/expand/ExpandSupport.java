package com.fr.report.core.expand;

/**
 * 扩展时可用的辅助功能.
 */
public class ExpandSupport {
}
