package com.fr.report.core;

import com.fr.report.script.Calculator;

/**
 * 填报提交时逐个扩展出的格子做的事.
 */
public interface DBWritable {

	/**
	 * 对第 index 个扩展出的格子做一次; calculator 的当前格已是那一格.
	 */
	interface Action {
		void run(int index, Calculator calculator) throws Exception;
	}
}
