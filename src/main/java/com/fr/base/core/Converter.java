package com.fr.base.core;

/**
 * 把一样东西转换成另一种形式 (如报表页转成 HTML 标签).
 */
public interface Converter {

	void convert();
}
