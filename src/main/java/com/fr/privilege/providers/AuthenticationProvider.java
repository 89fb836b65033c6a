/*
 * The base class for authentication kinds; uType gives the number saved as "type" in
 * privilege.properties. The shown listAuthorities takes its roles from the PrivilegeManager's
 * current template control.
 */
package com.fr.privilege.providers;

import com.fr.base.FRContext;
import com.fr.privilege.authority.Authority;
import com.fr.privilege.authority.AuthorityAllocation;
import com.fr.privilege.authority.AuthorityControl;
import com.fr.privilege.authority.Control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 一种认证方式, 种类 uType 决定设置页面显示哪一种.
 */
public abstract class AuthenticationProvider {

	public abstract int uType();

	/**
	 * 可分配权限的角色: 模板权限设置中已有的角色.
	 */
	public Authority[] listAuthorities() throws Exception {
		List<Authority> list = new ArrayList<Authority>();
		Control c = FRContext.getPrivilegeManager().getControl();
		// Any control other than AuthorityControl gives an empty array, not null. Otherwise the
		// roles come back in the control's insertion order.
		if (c instanceof AuthorityControl) {
			Iterator it = ((AuthorityControl) c).authorityAllocationIterator();
			while (it.hasNext()) {
				list.add(((AuthorityAllocation) ((Map.Entry) it.next()).getValue()).getAuthority());
			}
		}
		return list.toArray(new Authority[list.size()]);
	}
}
