package com.fr.privilege.authority;

/**
 * 模板的权限控制, 种类的 ID 决定设置页面显示哪一种.
 */
public abstract class Control {

	public abstract int getID();
}
