/*
 * Describes a chart link action as JavaScript and turns it into the JSON config that the web side
 * reads. The setters fill the target, the pop flag and the size, and createJSONObject reads them
 * back out; the chart collection is held but never written to the JSON.
 */
package com.fr.report.js;

import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.chart.ChartCollection;
import com.fr.web.Repository;

/**
 * 图表联动: 点击图表时在另一个位置 (单元格 colRow 如 "B3", 或悬浮元素 floatName) 的图表里显示,
 * pop 时另弹出窗口. 扩展后记下那个位置的图表与它的大小 (像素).
 */
public class ChartHyperlink extends JavaScript {

	private String colRow;
	private String floatName;
	private boolean pop;
	private ChartCollection chartCollection;
	private int width;
	private int height;

	public String getColRow() {
		return colRow;
	}

	public void setColRow(String colRow) {
		this.colRow = colRow;
	}

	public String getFloatName() {
		return floatName;
	}

	public void setFloatName(String floatName) {
		this.floatName = floatName;
	}

	public boolean isPop() {
		return pop;
	}

	public void setPop(boolean pop) {
		this.pop = pop;
	}

	public ChartCollection getChartCollection() {
		return chartCollection;
	}

	public void setChartCollection(ChartCollection chartCollection) {
		this.chartCollection = chartCollection;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * "type" is always "chart". "colrow" and "floatname" are only added when set, so an unset
	 * target has no key. pop, width and height are always written, so a size that was never set
	 * goes out as 0.
	 */
	public JSONObject createJSONObject(Repository repo) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("type", "chart");
		if (colRow != null) {
			jo.put("colrow", colRow);
		}
		if (floatName != null) {
			jo.put("floatname", floatName);
		}
		jo.put("pop", pop);
		jo.put("width", width);
		jo.put("height", height);
		return jo;
	}
}
