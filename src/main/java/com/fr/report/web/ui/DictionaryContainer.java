/*
 * Implemented by widgets whose options come from a dictionary they hold.
 */
package com.fr.report.web.ui;

import com.fr.data.Dictionary;

/**
 * 从数据字典取选项的控件.
 */
public interface DictionaryContainer {

	Dictionary getDictionary();

	void setDictionary(Dictionary dictionary);
}
