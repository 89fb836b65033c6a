/*
 * Reads and writes files under one environment directory. Templates come from its reportlets
 * folder, and each EnvResource is kept as a properties file under resources, named by its
 * fileName. FRContext passes each settings object through readResource when it switches
 * environment.
 */
package com.fr.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 报表环境: 一个目录, 下有 reportlets (模板) 和 resources (设置).
 */
public class Env {

	public static final String REPORTLETS = "reportlets";
	public static final String RESOURCES = "resources";

	private final File path;

	public Env(File path) {
		this.path = path;
	}

	public File getPath() {
		return path;
	}

	public File getReportletsFolder() {
		return new File(path, REPORTLETS);
	}

	/**
	 * 读 reportlets 下的模板文件 (如 "sales.cpt").
	 */
	public com.fr.report.TemplateWorkBook readTemplateWorkBook(String tplPath) throws Exception {
		// The stream opened here is closed by the static reader, even when parsing fails.
		return readTemplateWorkBook(new FileInputStream(new File(getReportletsFolder(), tplPath)));
	}

	/**
	 * 从流里读模板, 读完关闭流.
	 */
	public static com.fr.report.TemplateWorkBook readTemplateWorkBook(InputStream in) throws Exception {
		com.fr.report.TemplateWorkBook workBook = new com.fr.report.TemplateWorkBook();
		// The XML reader fills the workbook in place; it is returned after the stream is closed.
		try {
			com.fr.base.xml.XMLableReader.create(in).readXMLObject(workBook);
		} finally {
			in.close();
		}
		return workBook;
	}

	/**
	 * 保存一种设置.
	 */
	public void writeResource(EnvResource resource) throws Exception {
		Properties properties = new Properties();
		resource.writeProperties(properties);
		File file = new File(new File(path, RESOURCES), resource.fileName());
		// Creates the resources folder on the first save so the stream can be opened.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			// The resource's class name is written as the file's header comment.
			properties.store(out, resource.getClass().getName());
		} finally {
			out.close();
		}
	}

	/**
	 * 读回一种设置, 没有保存过时不动.
	 */
	public void readResource(EnvResource resource) throws Exception {
		File file = new File(new File(path, RESOURCES), resource.fileName());
		// When the file is missing, the resource keeps its current values, which act as defaults.
		if (!file.isFile()) {
			return;
		}
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		// The properties are handed over only after the stream is closed.
		resource.readProperties(properties);
	}

	/**
	 * 列出环境中一个目录 (如 reportlets) 下的文件和目录, 按名字排序.
	 */
	public com.fr.base.dav.FileNode[] listFile(String envPath) {
		File[] files = new File(path, envPath).listFiles();
		// A missing folder, or a path that is not a folder, yields an empty array rather than
		// null.
		if (files == null) {
			return new com.fr.base.dav.FileNode[0];
		}
		// File sorts by path name, and whether case matters depends on the platform.
		java.util.Arrays.sort(files);
		com.fr.base.dav.FileNode[] nodes = new com.fr.base.dav.FileNode[files.length];
		for (int i = 0; i < files.length; i++) {
			// Node paths keep the envPath prefix, e.g. "reportlets" and "a.cpt" give
			// "reportlets/a.cpt".
			nodes[i] = new com.fr.base.dav.FileNode(envPath + "/" + files[i].getName(), files[i].isDirectory());
		}
		return nodes;
	}
}
