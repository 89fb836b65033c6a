/*
 * A mutable pair that links a role to the templates assigned to it. The no-argument constructor
 * leaves both fields null until the setters run.
 */
package com.fr.privilege.authority;

import com.fr.privilege.allocation.Allocation;

/**
 * 分配给一个角色的模板.
 */
public class AuthorityAllocation {

	private Authority authority;
	private Allocation allocation;

	public AuthorityAllocation() {
	}

	public AuthorityAllocation(Authority authority, Allocation allocation) {
		this.authority = authority;
		this.allocation = allocation;
	}

	public Authority getAuthority() {
		return authority;
	}

	public void setAuthority(Authority authority) {
		this.authority = authority;
	}

	public Allocation getAllocation() {
		return allocation;
	}

	public void setAllocation(Allocation allocation) {
		this.allocation = allocation;
	}
}
