package com.fr.web.platform.entry;

import com.fr.base.EnvResource;
import com.fr.base.FRContext;
import com.fr.base.core.json.JSONArray;
import com.fr.base.core.json.JSONObject;
import com.fr.privilege.authentication.Authentication;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

/**
 * 平台的入口: 文件系统首页的设置, 以及环境的 reportlets 目录下的入口树.
 */
public class EntryManager implements EnvResource {

	private boolean showFSHome = false;
	private String fsHome;
	private boolean showFSBanner = true;
	private String fsTitle;

	public String fileName() {
		return "entry.properties";
	}

	public boolean isShowFSHome() {
		return showFSHome;
	}

	public String getFsHome() {
		return fsHome;
	}

	public boolean isShowFSBanner() {
		return showFSBanner;
	}

	public String getFsTitle() {
		return fsTitle;
	}

	public void readProperties(Properties properties) {
		showFSHome = Boolean.valueOf(properties.getProperty("showFSHome", String.valueOf(showFSHome))).booleanValue();
		fsHome = properties.getProperty("fsHome", fsHome);
		showFSBanner = Boolean.valueOf(properties.getProperty("showFSBanner", String.valueOf(showFSBanner))).booleanValue();
		fsTitle = properties.getProperty("fsTitle", fsTitle);
	}

	public void writeProperties(Properties properties) {
		properties.setProperty("showFSHome", String.valueOf(showFSHome));
		properties.setProperty("showFSBanner", String.valueOf(showFSBanner));
		if (fsHome != null) {
			properties.setProperty("fsHome", fsHome);
		}
		if (fsTitle != null) {
			properties.setProperty("fsTitle", fsTitle);
		}
	}

	/**
	 * 给登录用户看的入口树: reportlets 下的目录和文件.
	 */
	public static JSONArray getFSEntrys(Authentication au) throws Exception {
		File root = FRContext.getCurrentEnv().getReportletsFolder();
		return listEntrys(root, "");
	}

	private static JSONArray listEntrys(File folder, String path) throws Exception {
		JSONArray ja = new JSONArray();
		File[] files = folder.listFiles();
		if (files == null) {
			return ja;
		}
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			String entryPath = path + "/" + files[i].getName();
			JSONObject jo = new JSONObject().put("id", entryPath).put("text", files[i].getName());
			if (files[i].isDirectory()) {
				jo.put("isParent", true).put("children", listEntrys(files[i], entryPath));
			} else {
				jo.put("isParent", false).put("reportlet", entryPath)
						.put("filepath", files[i].getAbsolutePath()).put("filename", files[i].getName());
			}
			ja.put(jo);
		}
		return ja;
	}
}
