package com.fr.base;

import java.util.Properties;

/**
 * 保存在报表环境的 resources 目录下的一种设置.
 */
public interface EnvResource {

	/**
	 * 在 resources 目录下的文件名.
	 */
	String fileName();

	void readProperties(Properties properties);

	void writeProperties(Properties properties);
}
