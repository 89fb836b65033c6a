/*
 * Serves widget icons from the icons folder of the current environment, either one png by id or
 * all of them joined side by side into one image.
 */
package com.fr.report.web;

import com.fr.base.BaseUtils;
import com.fr.base.FRContext;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * 控件图标: 环境的 resources/icons 目录下的 png 文件, 网页上以 icon_name_文件名 取用.
 */
public class IconManager {

	public static final String ICON_PREFIX = "icon_name_";

	private File[] iconFiles() {
		File[] files = new File(FRContext.getCurrentEnv().getPath(), "resources/icons").listFiles();
		files = files == null ? new File[0] : files;
		// Sorting fixes the order, so each icon's offset in the combined image stays the same
		// between calls.
		Arrays.sort(files);
		return files;
	}

	/**
	 * 一个图标的 png 内容, 没有时为 null.
	 */
	public byte[] getIconImage4Web(String servletURL, String id) throws Exception {
		// The prefix is optional and ".png" is added when missing, so "icon_name_add" and "add"
		// both map to add.png. Returns null when no such file exists.
		String name = id.startsWith(ICON_PREFIX) ? id.substring(ICON_PREFIX.length()) : id;
		File file = new File(new File(FRContext.getCurrentEnv().getPath(), "resources/icons"), name.endsWith(".png") ? name : name + ".png");
		return file.isFile() ? java.nio.file.Files.readAllBytes(file.toPath()) : null;
	}

	/**
	 * 所有图标横排在一张 png 中.
	 */
	public byte[] getAllInOneImageBytes(String servletURL) throws Exception {
		File[] files = iconFiles();
		BufferedImage[] images = new BufferedImage[files.length];
		// Height starts at 1 and width is raised to 1 below because a BufferedImage cannot be
		// zero-sized, as happens with an empty folder.
		int width = 0, height = 1;
		for (int i = 0; i < files.length; i++) {
			// Files ImageIO cannot read yield null and are skipped both in sizing and in drawing,
			// so the x offsets stay consistent.
			images[i] = ImageIO.read(files[i]);
			if (images[i] != null) {
				width += images[i].getWidth();
				height = Math.max(height, images[i].getHeight());
			}
		}
		BufferedImage all = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = all.getGraphics();
		for (int i = 0, x = 0; i < images.length; i++) {
			if (images[i] != null) {
				g.drawImage(images[i], x, 0, null);
				x += images[i].getWidth();
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BaseUtils.writeImage(all, "png", out);
		return out.toByteArray();
	}
}
