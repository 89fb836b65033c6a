/*
 * Subclass of org.json's array. Its parsing and getters throw this package's unchecked
 * JSONException, and its put methods return this type so calls can be chained.
 */
package com.fr.base.core.json;

import java.util.Collection;
import java.util.Map;

/**
 * JSON 数组, 交给 org.json; 取值的错误以本包的 JSONException 抛出.
 */
public class JSONArray extends org.json.JSONArray {

	public JSONArray() {
		super();
	}

	public JSONArray(String source) throws JSONException {
		// Parses with org.json first, so bad text becomes JSONException, then fills this array
		// from the parsed list.
		super(parse(source).toList());
	}

	private static org.json.JSONArray parse(String source) {
		try {
			return new org.json.JSONArray(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray put(Object value) {
		super.put(value);
		return this;
	}

	public JSONArray put(boolean value) {
		super.put(value);
		return this;
	}

	public JSONArray put(int value) {
		super.put(value);
		return this;
	}

	public JSONArray put(long value) {
		super.put(value);
		return this;
	}

	public JSONArray put(double value) throws JSONException {
		super.put(value);
		return this;
	}

	public JSONArray put(Collection value) {
		super.put(value);
		return this;
	}

	public JSONArray put(Map value) {
		super.put(value);
		return this;
	}

	public String getString(int index) throws JSONException {
		try {
			return super.getString(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			// Round-trips through text so the result is this package's JSONObject; changing it
			// does not change the array.
			return new JSONObject(super.getJSONObject(index).toString());
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}
}
