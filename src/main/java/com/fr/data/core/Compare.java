/*
 * Evaluates one comparison of a value against a stored operand, chosen by the op code. For the
 * ordering ops, a numeric-looking string is converted to a number when the other side is a number.
 * If either side is still not a number, both are compared as text. The text ops compare the
 * toString forms of both sides.
 */
package com.fr.data.core;

import com.fr.base.core.ComparatorUtils;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;

/**
 * 一个值与给定值的比较条件, 如 "大于 100", "包含 abc". 以 JSON 交换:
 * {"op": 比较方式 (下面的常量), "value": 给定值}.
 */
public class Compare {

	public static final int EQUALS = 0;
	public static final int NOT_EQUALS = 1;
	public static final int GREATER_THAN = 2;
	public static final int GREATER_THAN_OR_EQUALS = 3;
	public static final int LESS_THAN = 4;
	public static final int LESS_THAN_OR_EQUALS = 5;
	public static final int CONTAINS = 6;
	public static final int NOT_CONTAINS = 7;
	public static final int STARTS_WITH = 8;
	public static final int ENDS_WITH = 9;

	private int op = EQUALS;
	private Object value;

	/**
	 * 值 v 满足条件时为 true. 大小比较时 v 与给定值中一个是数字, 另一个是数字样的文字时按数值比较.
	 * 例: op 为 GREATER_THAN, value 为 "100" 时, eval(150) 为 true, eval(null) 为 false.
	 */
	public boolean eval(Object v) {
		switch (op) {
		case EQUALS:
			return compareValue(v) == 0;
		case NOT_EQUALS:
			return compareValue(v) != 0;
		case GREATER_THAN:
			// The ordering ops reject a null value before comparing. EQUALS and NOT_EQUALS pass
			// null on to compareValue.
			return v != null && compareValue(v) > 0;
		case GREATER_THAN_OR_EQUALS:
			return v != null && compareValue(v) >= 0;
		case LESS_THAN:
			return v != null && compareValue(v) < 0;
		case LESS_THAN_OR_EQUALS:
			return v != null && compareValue(v) <= 0;
		case CONTAINS:
			return text(v).indexOf(text(value)) >= 0;
		case NOT_CONTAINS:
			return text(v).indexOf(text(value)) < 0;
		case STARTS_WITH:
			return text(v).startsWith(text(value));
		case ENDS_WITH:
			return text(v).endsWith(text(value));
		default:
			return false;
		}
	}

	private int compareValue(Object v) {
		Object given = value;
		// Only the non-number side is converted. For example, operand '100' against value 150
		// becomes 100.0 and is then compared as a number.
		if (v instanceof Number && !(given instanceof Number)) {
			given = toNumber(given);
		} else if (given instanceof Number && !(v instanceof Number)) {
			Object n = toNumber(v);
			if (n instanceof Number) {
				v = n;
			}
		}
		// If conversion failed, the two sides still differ in kind and are compared as text. For
		// example, 150 against 'abc' compares '150' with 'abc'.
		if ((v instanceof Number) != (given instanceof Number)) {
			return ComparatorUtils.compare(text(v), text(given));
		}
		return ComparatorUtils.compare(v, given);
	}

	/**
	 * 能读成数字的文字换成数字, 其余原样.
	 */
	private static Object toNumber(Object o) {
		if (o instanceof String) {
			try {
				return Double.valueOf(((String) o).trim());
			} catch (NumberFormatException e) {
				return o;
			}
		}
		return o;
	}

	private static String text(Object o) {
		return o == null ? "" : o.toString();
	}

	/**
	 * 从 {"op": .., "value": ..} 读出条件; 没有 op 时为等于, 没有 value 时给定值为 null.
	 */
	public void parseJSON(JSONObject jo) throws JSONException {
		// An op outside 0 to 9 is kept as read and makes eval always return false.
		op = jo.has("op") ? jo.getInt("op") : EQUALS;
		value = jo.has("value") && !jo.isNull("value") ? jo.get("value") : null;
	}

	public JSONObject createJSON() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("op", op);
		// A null operand is left out of the JSON, and parseJSON reads that back as null.
		if (value != null) {
			jo.put("value", value);
		}
		return jo;
	}
}
