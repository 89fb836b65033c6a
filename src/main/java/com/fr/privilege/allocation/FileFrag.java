/*
 * An immutable path plus a folder flag for one assigned template or directory; only the path can
 * be read back.
 */
package com.fr.privilege.allocation;

/**
 * 分配给角色的一个模板或目录, 路径相对于 reportlets.
 */
public class FileFrag {

	private final String path;
	private final boolean folder;

	public FileFrag(String path, boolean folder) {
		this.path = path;
		this.folder = folder;
	}

	public String getPath() {
		return path;
	}
}
