package com.fr.report.core.expand;

/**
 * 一次扩展的设置.
 */
public class ExpandSettings {
}
