/*
 * Renders the trigger settings page for one of four trigger types, falling back to url for an
 * unknown type. The nested provider maps a type to a required license plan read once, at class
 * load, from a properties resource. index checks that plan against the current license, then fills
 * one DataMap from the trigger list API and the status API before rendering.
 */
package com.pelvonia.asteria.mc2.controller;

import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiResponse;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TriggerController extends ControllerBase {

	private static final String TYPE_URL = "url";
	private static final String TYPE_FTP = "ftp";
	private static final String TYPE_MAIL = "mail";
	private static final String TYPE_QUEUE = "queue";

	public TriggerController() {
		store("topMenu", TopMenu.settings);
		store("firstMenu", SettingsMenu.trigger);
	}

	public void index() throws McException {
		String type = getParamString("type", TYPE_URL);
		if (!isKnownType(type)) {
			type = TYPE_URL;
		}
		store("secondMenu", type);
		String templatePath = "/settings/trigger/" + type + ".vm";

		String requiredLicense = new TriggerLicenseProvider().getLicenseString(type);

		if (hasTriggerLicense(requiredLicense)) {
			DataMap dataMap = new DataMap();
			Map<String, String> params = new HashMap<>();
			params.put("type", type);
			ApiResponse response = getDataResponse(dataMap, "/trigger/list", params);
			if (response.isSuccess()) {
				// The status call runs only after the list call succeeds and adds to the same
				// dataMap; its response then decides the outcome.
				response = getDataResponse(dataMap, "/trigger/status/all/get");
			}
			// Code 5106 from a failed call sets noDisplayMessage; data and success are stored only
			// when both calls succeeded.
			if (!response.isSuccess() && response.getData().getNumber("code", 0).intValue() == 5106) {
				store("noDisplayMessage", true);
			}
			if (response.isSuccess()) {
				store("data", dataMap);
				store("success", true);
			}
			render(templatePath);
		} else {
			renderNoLicense(templatePath);
		}
	}

	private boolean isKnownType(String type) {
		return TYPE_URL.equals(type) || TYPE_FTP.equals(type)
				|| TYPE_MAIL.equals(type) || TYPE_QUEUE.equals(type);
	}

	/**
	 * Any plan not named here, including plan-core, counts as licensed.
	 */
	private boolean hasTriggerLicense(String requiredLicense) {

		if (requiredLicense.equals("plan-coreplus")) {
			return hasLicenseAboveCoreplus();
		}

		if (requiredLicense.equals("plan-coredoubleplus")) {
			return hasLicenseAboveCoredoubleplus();
		}

		if (requiredLicense.equals("plan-standard")) {
			return hasLicenseAboveStandard();
		}

		if (requiredLicense.equals("plan-enterprise")) {
			return hasLicenseAboveStandard();
		}

		return true;
	}

	public static class TriggerLicenseProvider {

		private static final Map<String, String> TRIGGER_LICENSE_MAP;
		private static final Map<String, String> PARAM_TYPE_MAP;

		static {
			Map<String, String> paramMap = new HashMap<>();
			paramMap.put("url", TYPE_URL);
			paramMap.put("ftp", TYPE_FTP);
			// The mail type is looked up in the properties under pop, not mail.
			paramMap.put("mail", "pop");
			paramMap.put("queue", TYPE_QUEUE);
			PARAM_TYPE_MAP = Collections.unmodifiableMap(paramMap);
			Map<String, String> map = new HashMap<>();
			try (InputStream is = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("com/pelvonia/asteria/license/TriggerLicense.properties")) {
				Properties props = new Properties();
				props.load(is);
				props.forEach((key, value) -> {
					map.put((String) key, (String) value);
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			TRIGGER_LICENSE_MAP = Collections.unmodifiableMap(map);
		}

		public String getLicenseString(String triggerType) {
			if (TRIGGER_LICENSE_MAP.size() == 0) {
				throw new IllegalStateException("Failed to initialize TriggerLicenseProvider");
			}
			String license = TRIGGER_LICENSE_MAP.get(PARAM_TYPE_MAP.get(triggerType));
			// A type with no entry, including one absent from PARAM_TYPE_MAP, falls back to
			// plan-core, which hasTriggerLicense accepts.
			if (license == null) {
				license = "plan-core";
			}
			return license;
		}
	}

}
