/*
 * Converts values computed for widgets into forms the page can use, and wraps the widget values
 * the page sends back as a formula namespace. convertValue unwraps calculator values, then handles
 * null, dates, floating-point numbers and FArrays case by case. toValueString renders that result
 * as text and is also applied to each array element, so nested arrays are flattened recursively.
 * The protected constructor lets the admin subclass extend this class.
 */
package com.fr.web.core.widget;

import com.fr.base.core.json.JSONObject;
import com.fr.report.script.AbstractNameSpace;
import com.fr.report.script.Calculator;
import com.fr.report.script.NameSpace;
import com.fr.report.script.ParameterMapNameSpace;
import com.fr.report.script.core.FArray;
import com.fr.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 控件给页面送数据时的常用方法: 把字典里的值换成页面用的值, 以及页面送来的依赖控件的值.
 */
public class WidgetDataUtils {

	protected WidgetDataUtils() {
	}

	/**
	 * 值在页面上的文字, 见 convertValue; null 为空串.
	 */
	public static String toValueString(Object value, HttpServletRequest req) {
		return Utils.objectToString(convertValue(value, req));
	}

	/**
	 * 把值换成能放进JSON送给页面的值: 单元格换成它的值, null 为空串, 日期写成
	 * yyyy-MM-dd (有时分秒时 yyyy-MM-dd HH:mm:ss), 整数值的小数换成整数, 数组以逗号连接; 其余不变.
	 */
	public static Object convertValue(Object value, HttpServletRequest req) {
		value = Calculator.unwrap(value);
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			Calendar c = Calendar.getInstance();
			c.setTime((Date) value);
			// Time is printed only if the hour, minute or second is nonzero in the default time
			// zone; milliseconds are ignored, so midnight plus 500 ms prints the date only.
			boolean hasTime = c.get(Calendar.HOUR_OF_DAY) != 0 || c.get(Calendar.MINUTE) != 0 || c.get(Calendar.SECOND) != 0;
			// A new SimpleDateFormat is built per call, since that class is not thread-safe.
			return new SimpleDateFormat(hasTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format((Date) value);
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			// NaN and infinities keep their string forms "NaN" and "Infinity"; every other value
			// goes through Calculator.toResultNumber.
			return Double.isNaN(d) || Double.isInfinite(d) ? value.toString() : Calculator.toResultNumber(d);
		}
		if (value instanceof FArray) {
			FArray array = (FArray) value;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				// Each element is converted recursively, and elements are joined by commas with no
				// spaces.
				sb.append(toValueString(array.elementAt(i), req));
			}
			return sb.toString();
		}
		// Strings, integer types and any other type are returned unchanged.
		return value;
	}

	/**
	 * 页面送来的依赖控件的值 (参数 dependence, JSON对象: 控件名到值) 作名字空间, 公式里的
	 * $name 与 name 都找控件 name (不分大小写). 没有或不是JSON对象时什么都不认识.
	 */
	public static class DependenceNameSpace extends AbstractNameSpace {

		private final NameSpace values;

		public DependenceNameSpace(String dependence) {
			Map map = new HashMap();
			// Null or blank input leaves the map empty.
			if (dependence != null && dependence.trim().length() > 0) {
				try {
					map.putAll(new JSONObject(dependence).toMap());
				} catch (RuntimeException e) {
					// 不是JSON对象, 当作没有依赖值
				}
			}
			// Built once; every getVariable call delegates to it.
			this.values = ParameterMapNameSpace.create(map);
		}

		public Object getVariable(Object name, Calculator calculator) {
			return values.getVariable(name, calculator);
		}
	}
}
