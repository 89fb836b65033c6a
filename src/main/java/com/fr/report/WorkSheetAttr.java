package com.fr.report;

import com.fr.base.xml.XMLReadable;
import com.fr.base.xml.XMLableReader;

/**
 * 表的分栏设置: 把扩展后从 startIndex 到 endIndex (原模板的行或列号, 从0起; 为负时到头或到尾)
 * 的一段切成几栏. direction 为 0 时按行切, 各栏左右并排; 为 1 时按列切, 各栏上下叠放; 为 2 时不分栏.
 * 每栏 maxCount 行 (列); maxCount 不大于0时按 count 栏平分. indexsToCopy 是每栏都要重复的行 (列),
 * 以逗号分开, 从1起. showBlank 时最后一栏不满的部分以空格子补齐.
 * XML: &lt;WorkSheetAttr direction="0" start="1" end="20" maxCount="10" count="0" copy="1"
 * showBlank="true"/&gt;.
 */
public class WorkSheetAttr implements XMLReadable {

	private int direction = 2;
	private int startIndex = -1;
	private int endIndex = -1;
	private int maxCount = -1;
	private int count = -1;
	private String indexsToCopy = "";
	private boolean showBlank = false;

	public int getDirection() {
		return direction;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public int getCount() {
		return count;
	}

	public String getIndexsToCopy() {
		return indexsToCopy;
	}

	public boolean isShowBlank() {
		return showBlank;
	}

	public void readXML(XMLableReader reader) {
		if (reader.isChildNode()) {
			return;
		}
		direction = reader.getAttrAsInt("direction", 2);
		startIndex = reader.getAttrAsInt("start", -1);
		endIndex = reader.getAttrAsInt("end", -1);
		maxCount = reader.getAttrAsInt("maxCount", -1);
		count = reader.getAttrAsInt("count", -1);
		indexsToCopy = reader.getAttrAsString("copy", "");
		showBlank = "true".equals(reader.getAttr("showBlank"));
	}
}
