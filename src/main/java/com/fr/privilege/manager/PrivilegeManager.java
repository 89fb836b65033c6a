package com.fr.privilege.manager;

import com.fr.base.EnvResource;
import com.fr.web.platform.NoControl;
import com.fr.web.platform.SimpleControl;

import java.util.Properties;

/**
 * 权限的设置: 文件系统入口的控制.
 */
public class PrivilegeManager implements EnvResource {

	private SimpleControl fsControl = new NoControl();

	public String fileName() {
		return "privilege.properties";
	}

	public SimpleControl getFSControl() {
		return fsControl;
	}

	public void setFSControl(SimpleControl fsControl) {
		this.fsControl = fsControl;
	}

	public void readProperties(Properties properties) {
	}

	public void writeProperties(Properties properties) {
	}
}
