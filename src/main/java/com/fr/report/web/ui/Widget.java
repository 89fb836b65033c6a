/*
 * Base for web widgets: subclasses name their page type and extend the JSON config, the data and
 * the XML handling. Because readXML and writeXML do nothing here, subclasses call super first and
 * then handle their own attributes and nodes.
 */
package com.fr.report.web.ui;

import com.fr.base.FCloneable;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLable;
import com.fr.base.xml.XMLableReader;
import com.fr.report.script.Calculator;
import com.fr.web.Repository;
import com.fr.web.core.SessionIDInfor;

import javax.servlet.http.HttpServletRequest;

/**
 * 网页上的控件: createJSONConfig 给页面生成控件的JSON配置, createJSONData 回答页面取控件数据
 * (如下拉框的选项) 的请求. 控件存成XML时, 它的结点由容器写, writeXML 只写结点里的内容.
 */
public abstract class Widget implements XMLable, FCloneable {

	/**
	 * 页面上控件的类型名.
	 */
	public abstract String getXType();

	/**
	 * 控件的JSON配置: type 为控件类型, ID 不为 null 时 id 为它的文字.
	 */
	public JSONObject createJSONConfig(Object ID, Repository repository, Calculator calculator) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("type", getXType());
		if (ID != null) {
			jo.put("id", ID.toString());
		}
		return jo;
	}

	/**
	 * 页面请求的控件数据; 这里没有数据, 子类往返回的数组里加.
	 */
	public JSONArray createJSONData(SessionIDInfor sessionIDInfor, Calculator calculator, HttpServletRequest req) throws Exception {
		return new JSONArray();
	}

	public void readXML(XMLableReader reader) {
	}

	public void writeXML(XMLPrintWriter writer) {
	}

	/**
	 * 同一类的控件相等, 子类再比自己的属性.
	 */
	public boolean equals(Object obj) {
		// Equality requires the exact same class, so a subclass equals calls this and then
		// compares its own fields; hashCode, based on the class, stays consistent with it.
		return obj != null && obj.getClass() == this.getClass();
	}

	public int hashCode() {
		return this.getClass().hashCode();
	}

	/**
	 * Object.clone copies fields shallowly, so mutable fields stay shared with the copy unless a
	 * subclass copies them.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
