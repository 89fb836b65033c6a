/*
 * Subclass of org.json's object that parses text into itself and wraps every org.json error from
 * its getters in this package's unchecked JSONException. Getters that return nested objects or
 * arrays give this package's types, rebuilt from text, so callers can cast to them. The put
 * methods return this for chaining.
 */
package com.fr.base.core.json;

import java.util.Collection;
import java.util.Map;

/**
 * JSON 对象, 交给 org.json; 取值的错误以本包的 JSONException 抛出.
 */
public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
		super();
	}

	public JSONObject(String source) throws JSONException {
		// Parses with org.json first, so parse errors arrive as JSONException, then copies the
		// result in through its map form.
		super(parse(source).toMap());
	}

	private static org.json.JSONObject parse(String source) {
		try {
			return new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject put(String key, Object value) throws JSONException {
		super.put(key, value);
		return this;
	}

	public JSONObject put(String key, boolean value) throws JSONException {
		super.put(key, value);
		return this;
	}

	public JSONObject put(String key, int value) throws JSONException {
		super.put(key, value);
		return this;
	}

	public JSONObject put(String key, long value) throws JSONException {
		super.put(key, value);
		return this;
	}

	public JSONObject put(String key, double value) throws JSONException {
		super.put(key, value);
		return this;
	}

	public JSONObject put(String key, Collection value) throws JSONException {
		super.put(key, value);
		return this;
	}

	public JSONObject put(String key, Map value) throws JSONException {
		super.put(key, value);
		return this;
	}

	public Object get(String key) throws JSONException {
		try {
			Object v = super.get(key);
			// Values nested by org.json are of the plain org.json types; for {"a":[1,2]}, get("a")
			// returns a new JSONArray parsed from "[1,2]".
			if (v instanceof org.json.JSONArray && !(v instanceof JSONArray)) {
				return new JSONArray(v.toString());
			}
			// Values already of this package's types, and scalars, are returned as stored.
			return v instanceof org.json.JSONObject && !(v instanceof JSONObject) ? new JSONObject(v.toString()) : v;
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(String key) throws JSONException {
		try {
			return super.getString(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int getInt(String key) throws JSONException {
		try {
			// Fails with JSONException when the key is missing or its value cannot be read as a
			// number.
			return super.getInt(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public long getLong(String key) throws JSONException {
		try {
			return super.getLong(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(String key) throws JSONException {
		try {
			// Returns a copy parsed from text, so changing it does not change this object.
			return new JSONObject(super.getJSONObject(key).toString());
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		try {
			return new JSONArray(super.getJSONArray(key).toString());
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}
}
