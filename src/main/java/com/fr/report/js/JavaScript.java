package com.fr.report.js;

import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.report.parameter.Parameter;
import com.fr.web.Repository;

/**
 * 超链接上点击时执行的一段动作. 网页端把它写成 JSON 交给 FR.doHyperlink 执行.
 */
public abstract class JavaScript implements Cloneable {

	/**
	 * 给网页端的配置: 至少有 "type" 说是哪种动作, 其余为这种动作自己的属性.
	 */
	public abstract JSONObject createJSONObject(Repository repo) throws JSONException;

	/**
	 * 动作带的参数, 其中的公式在报表计算时算出. 这里没有参数, 带参数的动作改写它.
	 */
	public Parameter[] getParameters() {
		return new Parameter[0];
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
