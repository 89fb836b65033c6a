/*
 * Builds the JSON that the page's tree controls read. JQNode gives flat nodes whose children are
 * fetched later by id. QNode holds a whole tree sent at once, and createTreeNode links flat QNodes
 * through their parent ids before writing them. Node pairs a parent id with a dictionary entry and
 * compares on both, so it can key checks for repeated values under one parent.
 */
package com.fr.data.impl;

import com.fr.base.core.ComparatorUtils;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.data.Dictionary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 送给页面树控件的一个结点 (jQuery 树插件的结点格式): id, 实际值 value, 显示值 text,
 * 有没有子结点 hasChildren; complete 为 false 表示子结点还没送, 页面展开时再按 id 来取.
 */
public class JQNode {

	private String id;
	private Object value;
	private Object text;
	private boolean hasChildren;

	public JQNode(String id, Object value, Object text, boolean hasChildren) {
		this.id = id;
		this.value = value;
		this.text = text;
		this.hasChildren = hasChildren;
	}

	public JSONObject toJSONObject() throws JSONException {
		// complete is the opposite of hasChildren: a leaf is finished, while a node with children
		// tells the page to ask for them by id when it is expanded.
		return new JSONObject().put("id", id)
				.put("value", value)
				.put("text", text)
				.put("hasChildren", hasChildren)
				.put("complete", !hasChildren);
	}

	/**
	 * 按顺序把 JQNode 写成JSON数组.
	 */
	public static JSONArray toJSONArray(List nodes) throws JSONException {
		JSONArray ja = new JSONArray();
		// A null list gives an empty array.
		if (nodes != null) {
			for (Iterator it = nodes.iterator(); it.hasNext();) {
				ja.put(((JQNode) it.next()).toJSONObject());
			}
		}
		return ja;
	}

	/**
	 * 父结点 id 与字典的一对, 用来认出同一父结点下重复的值.
	 */
	public static class Node {

		private String parentId;
		private Dictionary.MV mv;

		public Node(String parentId, Dictionary.MV mv) {
			this.parentId = parentId;
			this.mv = mv;
		}

		public boolean equals(Object obj) {
			return obj instanceof Node
					&& ComparatorUtils.equals(this.parentId, ((Node) obj).parentId)
					&& ComparatorUtils.equals(this.mv, ((Node) obj).mv);
		}

		public int hashCode() {
			// Combines both hashes so that Nodes equal on parent id and entry hash alike; a null
			// part counts as 0.
			return 31 * (parentId == null ? 0 : parentId.hashCode()) + (mv == null ? 0 : mv.hashCode());
		}
	}

	/**
	 * 一次送齐的树的结点: 记着父结点 id, createTreeNode 由它把平铺的结点搭成树, 子结点放在 ChildNodes 里.
	 * showcheck 为是否显示复选框, checkstate 为选中状态 (0 未选, 1 选中, 2 部分选中).
	 */
	public static class QNode {

		private String id;
		private String parentId;
		private Object value;
		private Object text;
		private boolean showcheck;
		private int checkstate;
		private boolean complete;
		private boolean hasChildren;
		private List childNodes = new ArrayList();

		public QNode(String id, String parentId, Object value, Object text, boolean showcheck, int checkstate, boolean complete, boolean hasChildren) {
			this.id = id;
			this.parentId = parentId;
			this.value = value;
			this.text = text;
			this.showcheck = showcheck;
			this.checkstate = checkstate;
			this.complete = complete;
			this.hasChildren = hasChildren;
		}

		public JSONObject toJSONObject() throws JSONException {
			JSONObject jo = new JSONObject().put("id", id)
					.put("value", value)
					.put("text", text)
					.put("showcheck", showcheck)
					.put("checkstate", checkstate)
					.put("complete", complete)
					.put("hasChildren", hasChildren);
			// Leaves get no ChildNodes key; children are written recursively in their list order.
			if (!childNodes.isEmpty()) {
				JSONArray children = new JSONArray();
				for (int i = 0; i < childNodes.size(); i++) {
					children.put(((QNode) childNodes.get(i)).toJSONObject());
				}
				jo.put("ChildNodes", children);
			}
			return jo;
		}

		/**
		 * 把平铺的 QNode 按父结点 id 搭成树, 保持原来的顺序; 父结点不在表里的结点作根结点.
		 */
		public static JSONArray createTreeNode(List nodes) throws JSONException {
			JSONArray ja = new JSONArray();
			if (nodes == null) {
				return ja;
			}
			Map byId = new LinkedHashMap();
			for (Iterator it = nodes.iterator(); it.hasNext();) {
				QNode node = (QNode) it.next();
				// Clearing first lets the same nodes be linked again without children piling up
				// from an earlier call.
				node.childNodes.clear();
				// With duplicate ids the later node wins, so children attach to that node.
				byId.put(node.id, node);
			}
			List roots = new ArrayList();
			for (Iterator it = nodes.iterator(); it.hasNext();) {
				QNode node = (QNode) it.next();
				QNode parent = node.parentId == null ? null : (QNode) byId.get(node.parentId);
				// A node that names itself as parent, or whose parent id is null or not in the
				// list, becomes a root.
				if (parent != null && parent != node) {
					parent.childNodes.add(node);
				} else {
					roots.add(node);
				}
			}
			for (int i = 0; i < roots.size(); i++) {
				// Only roots are written here; each one carries its subtree through toJSONObject.
				ja.put(((QNode) roots.get(i)).toJSONObject());
			}
			return ja;
		}
	}
}
