/*
 * Mutable bean for one node of the permission tree, filled through setters and turned into JSON
 * for the page by toJSONArray. Each permission state is an int flag, 1 for granted and 0 for not.
 * The JSON keys for the states are shortened to view, design, write and form, while id, path, text
 * and hasChildren keep their field names.
 */
package com.fr.web.platform.core;

import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONObject;

import java.util.List;

/**
 * 权限树上的一个节点: 模板或目录, 及所选角色对它的查看、设计、填报、表单权限(1有, 0无).
 */
public class TTNode {

	private String id;
	private String path;
	private String text;
	private int viewState;
	private int designState;
	private int writeState;
	private int formState;
	private boolean hasChildren;

	public void setId(String id) {
		this.id = id;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getViewState() {
		return viewState;
	}

	public void setViewState(int viewState) {
		this.viewState = viewState;
	}

	public int getDesignState() {
		return designState;
	}

	public void setDesignState(int designState) {
		this.designState = designState;
	}

	public int getWriteState() {
		return writeState;
	}

	public void setWriteState(int writeState) {
		this.writeState = writeState;
	}

	public int getFormState() {
		return formState;
	}

	public void setFormState(int formState) {
		this.formState = formState;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	/**
	 * 节点列表给页面的树.
	 */
	public static JSONArray toJSONArray(List list) {
		// Reads the fields directly, so it needs no getters for id, path, text or hasChildren; an
		// element that is not a TTNode raises ClassCastException, and an empty list gives an empty
		// array.
		JSONArray ja = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			TTNode n = (TTNode) list.get(i);
			ja.put(new JSONObject().put("id", n.id).put("path", n.path).put("text", n.text)
					.put("view", n.viewState).put("design", n.designState).put("write", n.writeState)
					.put("form", n.formState).put("hasChildren", n.hasChildren));
		}
		return ja;
	}
}
