/*
 * Helpers for writing report content as tags. They paint a background into an image that becomes a
 * tag's background, pack a hyperlink group as JSON for the page script, and turn a cell value into
 * an img or a text div. Images go through the repository, so they become cached data URIs.
 */
package com.fr.web.core;

import com.fr.base.background.Background;
import com.fr.base.core.GraphHelper;
import com.fr.base.core.html.Tag;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONException;
import com.fr.base.core.json.JSONObject;
import com.fr.report.js.NameJavaScript;
import com.fr.report.js.NameJavaScriptGroup;
import com.fr.web.Repository;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * 写网页标签的常用方法.
 */
public class HTMLWriterUtils {

	private HTMLWriterUtils() {
	}

	/**
	 * 把背景画成 dim 大小的图片作标签的背景. repeat 为 true 时图片在标签里平铺, fixed 为 true
	 * 时背景不随内容滚动.
	 */
	public static void writeBackground(Tag tag, Background background, ReportBackgroundDimension dim,
			boolean repeat, Repository repo, boolean fixed) {
		// Nothing is written for a missing background, a missing size, or a zero or negative size.
		if (background == null || dim == null || dim.width <= 0 || dim.height <= 0) {
			return;
		}
		// ARGB keeps the transparent parts of the background transparent in the PNG.
		BufferedImage image = GraphHelper.createBufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		background.paint(g2d, new Rectangle2D.Double(0, 0, dim.width, dim.height));
		g2d.dispose();
		repo.writeTagBackground(tag, image);
		// Set after writeTagBackground's no-repeat, so tiling and a fixed background are decided
		// here.
		if (repeat) {
			tag.css("background-repeat", "repeat");
		}
		if (fixed) {
			tag.css("background-attachment", "fixed");
		}
	}

	/**
	 * 一组超链接写成交给 FR.doHyperlink 的 JSON: {"items":[{"name":名字,"action":动作}, ...]},
	 * 动作由各超链接的 JavaScript 给出, 没有动作的超链接不写.
	 */
	public static String writeJSLinkContent(NameJavaScriptGroup group, Repository repo) throws JSONException {
		JSONArray items = new JSONArray();
		for (int i = 0; i < group.size(); i++) {
			NameJavaScript link = group.getNameHyperlink(i);
			// Links that are null or have no JavaScript are dropped, so items can be shorter than
			// the group.
			if (link == null || link.getJavaScript() == null) {
				continue;
			}
			JSONObject item = new JSONObject();
			item.put("name", link.getName());
			item.put("action", link.getJavaScript().createJSONObject(repo));
			items.put(item);
		}
		JSONObject jo = new JSONObject();
		jo.put("items", items);
		return jo.toString();
	}

	/**
	 * 一个值写成的标签: 图片写成 img (地址由 repo 给出), 其他的写成文字, null 为空的 div.
	 */
	public static Tag createValueTag(Object value, int width, int height, Repository repo) {
		if (value instanceof Image) {
			return new Tag("img").attr("src", repo.createImageURI((Image) value))
					.css("width", width + "px").css("height", height + "px");
		}
		Tag tag = new Tag("div");
		// A null value gives an empty div rather than the text null.
		if (value != null) {
			tag.text(String.valueOf(value));
		}
		return tag;
	}
}
