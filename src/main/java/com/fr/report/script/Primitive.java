package com.fr.report.script;

/**
 * 公式里的特殊值. NULL 表示 "没有值" (如引用的区域里一格也没有), 与 Java 的 null 区分:
 * 名字空间给出 null 是 "不认识这个名字", 给出 NULL 是 "认识, 但没有值".
 */
public final class Primitive {

	public static final Primitive NULL = new Primitive("NULL");

	private final String name;

	private Primitive(String name) {
		this.name = name;
	}

	public String toString() {
		return "";
	}

	public String getName() {
		return name;
	}
}
