/*
 * Holds the selection options of a dropdown tree and round-trips them through one TreeAttr XML
 * node. readXML reads each attribute and falls back to the defaults the fields start with;
 * writeXML writes all eight. The two cascade flags have no separate setters: setCascade changes
 * both together, and only readXML can set them apart. equals compares every field, while hashCode
 * uses only three of them.
 */
package com.fr.data.impl;

import com.fr.base.core.ComparatorUtils;
import com.fr.base.xml.XMLPrintWriter;
import com.fr.base.xml.XMLable;
import com.fr.base.xml.XMLableReader;

/**
 * 下拉树的属性: 是否多选, 多选的值是数组还是用起始符、分隔符、结束符连成的字符串, 勾选时是否
 * 父带子 (father2son) 与子带父 (son2father), 是否 Ajax 逐层加载. 写成一个 TreeAttr 结点, 属性都写出.
 */
public class TreeAttr implements XMLable, Cloneable {

	private boolean multipleSelection;
	private String delimiter = ",";
	private String startSymbol = "";
	private String endSymbol = "";
	private boolean returnArray = true;
	private boolean father2son = true;
	private boolean son2father = true;
	private boolean ajax = false;

	public TreeAttr() {
		// Single selection by default.
		this(false);
	}

	public TreeAttr(boolean multipleSelection) {
		this.multipleSelection = multipleSelection;
	}

	public boolean isMultipleSelection() {
		return multipleSelection;
	}

	public void setMultipleSelection(boolean multipleSelection) {
		this.multipleSelection = multipleSelection;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getStartSymbol() {
		return startSymbol;
	}

	public void setStartSymbol(String startSymbol) {
		this.startSymbol = startSymbol;
	}

	public String getEndSymbol() {
		return endSymbol;
	}

	public void setEndSymbol(String endSymbol) {
		this.endSymbol = endSymbol;
	}

	public boolean isReturnArray() {
		return returnArray;
	}

	public void setReturnArray(boolean returnArray) {
		this.returnArray = returnArray;
	}

	/**
	 * 两个方向都级联时为 true.
	 */
	public boolean isCascade() {
		// False when either direction is off, for example father2son true and son2father false
		// after reading XML.
		return father2son && son2father;
	}

	/**
	 * 同时设两个方向的级联.
	 */
	public void setCascade(boolean cascade) {
		// Setting both flags makes isCascade return the given value.
		this.father2son = cascade;
		this.son2father = cascade;
	}

	public boolean isFather2son() {
		return father2son;
	}

	public boolean isSon2father() {
		return son2father;
	}

	public boolean isAjax() {
		return ajax;
	}

	public void setAjax(boolean ajax) {
		this.ajax = ajax;
	}

	/**
	 * 读当前结点 (TreeAttr) 的属性, 没有的属性取默认值.
	 */
	public void readXML(XMLableReader reader) {
		multipleSelection = readBoolean(reader, "multipleSelection", false);
		// A missing attribute takes the default given here, which matches the field's initial
		// value.
		delimiter = reader.getAttrAsString("delimiter", ",");
		startSymbol = reader.getAttrAsString("startSymbol", "");
		endSymbol = reader.getAttrAsString("endSymbol", "");
		returnArray = readBoolean(reader, "returnArray", true);
		father2son = readBoolean(reader, "father2son", true);
		son2father = readBoolean(reader, "son2father", true);
		ajax = readBoolean(reader, "ajax", false);
	}

	private static boolean readBoolean(XMLableReader reader, String name, boolean defaultValue) {
		String value = reader.getAttr(name);
		// Boolean.valueOf accepts "true" in any case, so " TRUE " reads as true while "yes" or "1"
		// reads as false; only an absent attribute takes the default.
		return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}

	public void writeXML(XMLPrintWriter writer) {
		// All eight attributes are written, including those still at their defaults.
		writer.startTAG("TreeAttr")
				.attr("multipleSelection", String.valueOf(multipleSelection))
				.attr("delimiter", delimiter)
				.attr("startSymbol", startSymbol)
				.attr("endSymbol", endSymbol)
				.attr("returnArray", String.valueOf(returnArray))
				.attr("father2son", String.valueOf(father2son))
				.attr("son2father", String.valueOf(son2father))
				.attr("ajax", String.valueOf(ajax))
				.end();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TreeAttr)) {
			return false;
		}
		TreeAttr other = (TreeAttr) obj;
		return multipleSelection == other.multipleSelection
				&& ComparatorUtils.equals(delimiter, other.delimiter)
				&& ComparatorUtils.equals(startSymbol, other.startSymbol)
				&& ComparatorUtils.equals(endSymbol, other.endSymbol)
				&& returnArray == other.returnArray
				&& father2son == other.father2son
				&& son2father == other.son2father
				&& ajax == other.ajax;
	}

	public int hashCode() {
		// Uses only multipleSelection, ajax and delimiter, a subset of the fields that equals
		// compares.
		return (multipleSelection ? 1 : 0) + (ajax ? 2 : 0) + (delimiter == null ? 0 : 31 * delimiter.hashCode());
	}

	public Object clone() throws CloneNotSupportedException {
		// A shallow copy is enough because the fields are booleans and immutable Strings.
		return super.clone();
	}
}
