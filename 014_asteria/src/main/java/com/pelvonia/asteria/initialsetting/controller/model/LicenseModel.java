/*
 * Holds one license key string, read by getLicenseKey and compared by LicenseService.
 */
package com.pelvonia.asteria.initialsetting.controller.model;

public class LicenseModel {

	private String key;

	public LicenseModel(String license) {
		key = license;
	}

	public String getLicenseKey() {
		return key;
	}
}
