/*
 * Tests how ComboBox, ButtonGroup and TreeEditor turn dictionary entries into JSON for a request:
 * filtering, startIndex/limitIndex paging, removal of repeats and empty texts, tree search that
 * leaves no variables behind in the calculator, and cloning. A fixed dictionary supplies
 * value/text pairs. A dynamic proxy stands in for the servlet request and answers only
 * getParameter from a map. Helpers flatten the returned JSON into compact strings for comparison.
 */
package com.fr.report.web.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fr.base.core.json.JSONArray;
import com.fr.data.Dictionary;
import com.fr.data.impl.TreeNodeAttr;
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
		/**
		 * Each row is a {value, text} pair; rows become entries in array order, duplicates
		 * included.
		 */
		private final Object[][] pairs;

		FixedDictionary(Object[][] pairs) {
			this.pairs = pairs;
		}

		/**
		 * The calculator is ignored, so the same entries come back on every call.
		 */
		protected List createEntryList(Calculator calculator) {
			List list = new ArrayList();
			for (int i = 0; i < pairs.length; i++) {
				list.add(new Dictionary.MV(pairs[i][0], pairs[i][1]));
			}
			return list;
		}
	}

	/**
	 * Every method other than getParameter returns null, so the widgets under test see only single
	 * request parameters.
	 */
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
			// Renders each item as "value=text;" so a whole list compares as one string, for
			// example "1=Beijing;2=Shanghai;".
			sb.append(ja.getJSONObject(i).getString("value")).append('=').append(ja.getJSONObject(i).getString("text")).append(';');
		}
		return sb.toString();
	}

	/**
	 * Takes org.json's JSONArray because that is what TreeEditor returns. Children under
	 * ChildNodes are rendered in parentheses, for example "North(Shop 1;);".
	 */
	private static String tree(org.json.JSONArray ja) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ja.length(); i++) {
			sb.append(ja.getJSONObject(i).getString("text"));
			if (ja.getJSONObject(i).has("ChildNodes")) {
				sb.append('(').append(tree(ja.getJSONObject(i).getJSONArray("ChildNodes"))).append(')');
			}
			sb.append(';');
		}
		return sb.toString();
	}

	private static Map parameters(String... keysAndValues) {
		Map parameters = new HashMap();
		// Arguments alternate key and value; an odd count would throw on the missing last value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			parameters.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return parameters;
	}

	/**
	 * Each argument is one tree level: layer i becomes the dictionary of TreeNodeAttr i, so two
	 * layers give regions with shops under each.
	 */
	private static TreeEditor treeEditor(Object[][]... layers) {
		TreeNodeAttr[] attrs = new TreeNodeAttr[layers.length];
		for (int i = 0; i < layers.length; i++) {
			attrs[i] = new TreeNodeAttr();
			attrs[i].setDictionary(new FixedDictionary(layers[i]));
		}
		TreeEditor tree = new TreeEditor();
		tree.setTreeNodeAttr(attrs);
		return tree;
	}

	@Test
	void testComboBoxGivesTheDictionaryItems() throws Exception {
		ComboBox combo = new ComboBox();
		combo.setDictionary(new FixedDictionary(new Object[][] { { "1", "Beijing" }, { "2", "Shanghai" }, { Double.valueOf(3), "Nanjing" } }));

		JSONArray ja = combo.createJSONData(new ReportSessionIDInfor("s1", new HashMap()), Calculator.createCalculator(), request(new HashMap()));
		// The Double 3 value is rendered as "3", not "3.0".
		assertEquals("1=Beijing;2=Shanghai;3=Nanjing;", items(ja));

		// filter 不分大小写地比值与显示值, 再跳过 startIndex 项取 limitIndex 项
		Map parameters = new HashMap();
		parameters.put("filter", "aN");
		parameters.put("startIndex", "1");
		parameters.put("limitIndex", "5");
		ja = combo.createJSONData(new ReportSessionIDInfor("s1", new HashMap()), Calculator.createCalculator(), request(parameters));
		// "aN" matches Shanghai and Nanjing but not Beijing. startIndex 1 skips Shanghai, and the
		// limit of 5 keeps the one item left.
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
		// Without removeRepeat, only the entry b with an empty text is dropped; the duplicate a
		// stays.
		assertEquals("a=A;a=A;c=C;", items(ja));

		group.setRemoveRepeat(true);
		ja = group.createJSONData(new ReportSessionIDInfor("s1", new HashMap()), Calculator.createCalculator(), request(new HashMap()));
		assertEquals("a=A;c=C;", items(ja));
	}

	@Test
	void testComboBoxPagesCountRepeatedItems() throws Exception {
		ComboBox combo = new ComboBox();
		combo.setDictionary(new FixedDictionary(new Object[][] { { "a", "A" }, { "a", "A" }, { "b", "B" }, { "c", "C" } }));

		JSONArray ja = combo.createJSONData(new ReportSessionIDInfor("s1", new HashMap()), Calculator.createCalculator(), request(parameters("startIndex", "1", "limitIndex", "2")));
		// startIndex 1 skips only the first "a", so the second "a" counts as an item and the page
		// of 2 is a and b, not b and c.
		assertEquals("a=A;b=B;", items(ja));
	}

	@Test
	void testTreeEditorPagingAndRepeatedNodes() throws Exception {
		TreeEditor tree = treeEditor(new Object[][] { { "N", "North" }, { "S", "South" } }, new Object[][] { { "1", "Shop 1" }, { "2", "Shop 2" } });
		ReportSessionIDInfor session = new ReportSessionIDInfor("s1", new HashMap());

		// "Shop" matches only second-level nodes. With a limit of 1, the first matching branch,
		// North, comes back without its children.
		assertEquals("North;", tree(tree.createJSONData(session, Calculator.createCalculator(), request(parameters("filter", "Shop", "startIndex", "0", "limitIndex", "1")))));
		// 不带分页的搜索与整棵树都不沿用上次的分页
		assertEquals("North(Shop 1;Shop 2;);South(Shop 1;Shop 2;);", tree(tree.createJSONData(session, Calculator.createCalculator(), request(parameters("filter", "Shop")))));
		// A paged search runs just before an unfiltered request, which must still return the whole
		// tree.
		tree.createJSONData(session, Calculator.createCalculator(), request(parameters("filter", "Shop", "startIndex", "0", "limitIndex", "1")));
		assertEquals("North(Shop 1;Shop 2;);South(Shop 1;Shop 2;);", tree(tree.createJSONData(session, Calculator.createCalculator(), request(new HashMap()))));

		// 不去重时重复的结点也算在 startIndex 里
		tree = treeEditor(new Object[][] { { "N", "North" }, { "N", "North" }, { "S", "South" } });
		// "o" matches North, North and South. startIndex 1 skips the first North, leaving the
		// duplicate and South.
		assertEquals("North;South;", tree(tree.createJSONData(session, Calculator.createCalculator(), request(parameters("filter", "o", "startIndex", "1", "limitIndex", "5")))));
		tree.setAjax(true);
		// In ajax mode the same skip applies to loading the first level without a filter.
		assertEquals("North;South;", tree(tree.createJSONData(session, Calculator.createCalculator(), request(parameters("startIndex", "1", "limitIndex", "5")))));

		// 去重时重复结点的子结点不再单独出现
		tree = treeEditor(new Object[][] { { "N", "North" }, { "N", "North" } }, new Object[][] { { "1", "Shop 1" } });
		tree.setRemoveRepeat(true);
		// Both North entries would bring Shop 1, but with removeRepeat only one North appears,
		// with a single child.
		assertEquals("North(Shop 1;);", tree(tree.createJSONData(session, Calculator.createCalculator(), request(new HashMap()))));
	}

	@Test
	void testTreeEditorSearchLeavesNoNameSpaces() throws Exception {
		TreeEditor tree = treeEditor(new Object[][] { { "N", "North" } }, new Object[][] { { "1", "Shop 1" } }, new Object[][] { { "x", "Apple" } });
		Map sessionParameters = new HashMap();
		sessionParameters.put("area", "East");
		Calculator calculator = Calculator.createCalculator();

		// Three levels: searching "Apple" returns the path North, then Shop 1, then Apple.
		assertEquals("North(Shop 1(Apple;););", tree(tree.createJSONData(new ReportSessionIDInfor("s1", sessionParameters), calculator, request(parameters("filter", "Apple", "reload", "true")))));
		// Neither the session parameter area nor the value of a level on the path ("1") may be
		// left defined in the calculator after the search.
		assertNull(calculator.resolveVariable("area"));
		assertNull(calculator.resolveVariable("1"));
	}

	@Test
	void testTreeEditorCloneHasItsOwnTreeAttr() throws Exception {
		TreeEditor tree = new TreeEditor();
		// Changing the clone's delimiter and multiple selection must leave the original's
		// defaults, "," and false, unchanged.
		TreeEditor copy = (TreeEditor) tree.clone();
		copy.setDelimiter(";");
		copy.setMultipleSelection(true);
		assertEquals(",", tree.getDelimiter());
		assertFalse(tree.isMultipleSelection());
	}
}
