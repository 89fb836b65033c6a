package com.fr.report.web.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fr.base.core.json.JSONArray;
import com.fr.data.Dictionary;
import com.fr.report.script.Calculator;
import com.fr.web.core.ReportSessionIDInfor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class ComboBoxTest {

	/**
	 * 给定的几对值.
	 */
	static class FixedDictionary extends Dictionary {
		private final Object[][] pairs;

		FixedDictionary(Object[][] pairs) {
			this.pairs = pairs;
		}

		protected List createEntryList(Calculator calculator) {
			List list = new ArrayList();
			for (int i = 0; i < pairs.length; i++) {
				list.add(new Dictionary.MV(pairs[i][0], pairs[i][1]));
			}
			return list;
		}
	}

	private static HttpServletRequest request(Map parameters) {
		return (HttpServletRequest) Proxy.newProxyInstance(ComboBoxTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
					if ("getParameter".equals(method.getName())) {
						return parameters.get(args[0]);
					}
					return null;
				});
	}

	private static String items(JSONArray ja) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ja.length(); i++) {
			sb.append(ja.getJSONObject(i).getString("value")).append('=').append(ja.getJSONObject(i).getString("text")).append(';');
		}
		return sb.toString();
	}

	@Test
	void testComboBoxGivesTheDictionaryItems() throws Exception {
		ComboBox combo = new ComboBox();
		combo.setDictionary(new FixedDictionary(new Object[][] { { "1", "Beijing" }, { "2", "Shanghai" }, { Double.valueOf(3), "Nanjing" } }));

		JSONArray ja = combo.createJSONData(new ReportSessionIDInfor("s1", new HashMap()), Calculator.createCalculator(), request(new HashMap()));
		assertEquals("1=Beijing;2=Shanghai;3=Nanjing;", items(ja));

		// filter 不分大小写地比值与显示值, 再跳过 startIndex 项取 limitIndex 项
		Map parameters = new HashMap();
		parameters.put("filter", "aN");
		parameters.put("startIndex", "1");
		parameters.put("limitIndex", "5");
		ja = combo.createJSONData(new ReportSessionIDInfor("s1", new HashMap()), Calculator.createCalculator(), request(parameters));
		assertEquals("3=Nanjing;", items(ja));
	}

	@Test
	void testButtonGroupRemovesRepeatsAndEmptyTexts() throws Exception {
		ButtonGroup group = new ButtonGroup() {
			public String getXType() {
				return "radiogroup";
			}
		};
		group.setDictionary(new FixedDictionary(new Object[][] { { "a", "A" }, { "b", "" }, { "a", "A" }, { "c", "C" } }));

		JSONArray ja = group.createJSONData(new ReportSessionIDInfor("s1", new HashMap()), Calculator.createCalculator(), request(new HashMap()));
		assertEquals("a=A;a=A;c=C;", items(ja));

		group.setRemoveRepeat(true);
		ja = group.createJSONData(new ReportSessionIDInfor("s1", new HashMap()), Calculator.createCalculator(), request(new HashMap()));
		assertEquals("a=A;c=C;", items(ja));
	}
}
