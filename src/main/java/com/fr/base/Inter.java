/*
 * Looks up display text by key in the default locale's bundle.
 */
package com.fr.base;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 界面文字的国际化, 取自 com/fr/base/locale/fr*.properties, 没有的键原样返回.
 */
public class Inter {

	private static final String BUNDLE = "com.fr.base.locale.fr";

	private Inter() {
	}

	public static String getLocText(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE).getString(key);
		} catch (MissingResourceException e) {
			// A missing bundle and a missing key both return the key itself.
			return key;
		}
	}
}
