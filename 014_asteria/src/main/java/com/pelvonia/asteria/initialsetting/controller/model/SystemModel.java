/*
 * Carries the data directory, port base, ASU password and proxy settings collected during initial
 * setup.
 */
package com.pelvonia.asteria.initialsetting.controller.model;

import com.pelvonia.asteria.initialsetting.controller.ControllerUtil;

public class SystemModel {

	private String dataDir;
	private int port;
	private String asuPassword;
	private ProxyModel proxy;

	public SystemModel(String dataDir, int port, String asuPassword, ProxyModel proxy) {
		this.dataDir = dataDir;
		this.port = port;
		this.asuPassword = asuPassword;
		this.proxy = proxy;
	}

	public String getDataDir() {
		// Appends "/" when neither separator ends the path and stores it back in the field, so
		// "/opt/data" becomes "/opt/data/" before normalizePath.
		if (!dataDir.endsWith("/") && !dataDir.endsWith("\\")) {
			dataDir = dataDir + "/";
		}
		return ControllerUtil.normalizePath( dataDir );
	}

	public int getPort() {
		return port;
	}

	public String getAsuPassword() {
		return asuPassword;
	}

	public ProxyModel getProxy() {
		return proxy;
	}
}
