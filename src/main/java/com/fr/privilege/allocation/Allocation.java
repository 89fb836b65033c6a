/*
 * Holds four independent lists of template fragments for one role, one per kind of access: view,
 * write, design and form. Each list is filled with its add method and read back by count and
 * index. Duplicates are kept, and each list keeps insertion order.
 */
package com.fr.privilege.allocation;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个角色可以查看、填报、设计和表单填写的模板.
 */
public class Allocation {

	private final List<FileFrag> views = new ArrayList<FileFrag>();
	private final List<FileFrag> writes = new ArrayList<FileFrag>();
	private final List<FileFrag> designs = new ArrayList<FileFrag>();
	private final List<FileFrag> forms = new ArrayList<FileFrag>();

	public void addView(FileFrag frag) {
		views.add(frag);
	}

	public void addWrite(FileFrag frag) {
		writes.add(frag);
	}

	public void addDesign(FileFrag frag) {
		designs.add(frag);
	}

	public void addForm(FileFrag frag) {
		forms.add(frag);
	}

	public int getViewCount() {
		return views.size();
	}

	/**
	 * The index must be between 0 and getViewCount() - 1; outside that range ArrayList throws
	 * IndexOutOfBoundsException. The other three getters follow the same rule.
	 */
	public FileFrag getView(int i) {
		return views.get(i);
	}

	public int getWriteCount() {
		return writes.size();
	}

	public FileFrag getWrite(int i) {
		return writes.get(i);
	}

	public int getDesignCount() {
		return designs.size();
	}

	public FileFrag getDesign(int i) {
		return designs.get(i);
	}

	public int getFormCount() {
		return forms.size();
	}

	public FileFrag getForm(int i) {
		return forms.get(i);
	}
}
