/*
 * An immutable pair of an environment path and whether it names a directory.
 */
package com.fr.base.dav;

/**
 * 报表环境中的一个文件或目录, 路径相对于环境目录 (如 reportlets/demo/a.cpt).
 */
public class FileNode {

	private final String envPath;
	private final boolean directory;

	public FileNode(String envPath, boolean directory) {
		this.envPath = envPath;
		this.directory = directory;
	}

	public String getEnvPath() {
		return envPath;
	}

	public boolean isDirectory() {
		return directory;
	}

	public String getName() {
		// "reportlets/demo/a.cpt" gives "a.cpt"; a path with no '/' is returned whole, and a path
		// ending in '/' gives "".
		return envPath.substring(envPath.lastIndexOf('/') + 1);
	}
}
