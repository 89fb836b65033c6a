package com.fr.report.script;

/**
 * 计算器查找名字的地方: 单元格 (ColumnRow), 区域 (ColumnRowRange), 参数 ("$name").
 */
public interface NameSpace {

	/**
	 * 不认识这个名字时给 null, 计算器再问下一个名字空间.
	 */
	Object getVariable(Object name, Calculator calculator);
}
