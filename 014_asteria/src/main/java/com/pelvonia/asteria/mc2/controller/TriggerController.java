/*
 * Renders the trigger settings page for one trigger type after checking the license that type
 * requires. index fills one DataMap from the trigger list API and then from the trigger status
 * API, and shows the data only when both calls succeed. TriggerLicenseProvider maps a request type
 * to a license name through a fixed table and a properties resource that is loaded once when the
 * class is initialized.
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
	private static final String TYPE_SOAP = "soap";
	private static final String TYPE_FTP = "ftp";
	private static final String TYPE_MAIL = "mail";
	private static final String TYPE_QUEUE = "queue";
	private static final String TYPE_SCHEDULE = "schedule";

	private static final String TYPE_SCHEDULE_ONETIME = "oneTime";
	private static final String TYPE_SCHEDULE_INTERVAL = "interval";
	private static final String TYPE_SCHEDULE_DAILY = "daily";
	private static final String TYPE_SCHEDULE_WEEKLY = "weekly";
	private static final String TYPE_SCHEDULE_MONTHLY = "monthly";

	public TriggerController() {
		store("topMenu", TopMenu.settings);
		store("firstMenu", SettingsMenu.trigger);
	}
	

	public void index() throws McException {
		// The type defaults to url and also picks the template; for example, ftp gives
		// /settings/trigger/ftp.vm.
		String type = getParamString("type", TYPE_URL);
		store("secondMenu", type);

		String template = "/settings/trigger/" + type + ".vm";
		String license = new TriggerLicenseProvider().getLicenseString(type);

		if(hasLicense(license)) {
			DataMap data = new DataMap();
			Map<String, String> params = new HashMap<>();
			params.put("type", type);
			ApiResponse resp =  getDataResponse(data, "/trigger/list", params);
			if(resp.isSuccess()) {
				// The status call runs only after the list call succeeds, and it writes into the
				// same DataMap.
				resp = getDataResponse(data, "/trigger/status/all/get");
			}

			if(!resp.isSuccess()){
				// A failure whose code is 5106 sets noDisplayMessage; the template is rendered in
				// either case, but data is stored only on success.
				if(resp.getData().getNumber("code", 0).intValue() == 5106) {
					store("noDisplayMessage", true);
				}
			}

			if(resp.isSuccess()) {
				store("data", data);
				store("success", true);
			}
			render(template);
		} else {
			renderNoLicense(template);
		}
	}

	public static class TriggerLicenseProvider {

		private static final Map<String, String> TRIGGER_LICENSE_MAP;
		private static final Map<String, String> PARAM_TYPE_MAP;
		static {
			Map<String, String> paramType = new HashMap<>();
			paramType.put(TriggerController.TYPE_URL, "url");
			paramType.put(TriggerController.TYPE_FTP, "ftp");
			paramType.put(TriggerController.TYPE_MAIL, "pop");
			paramType.put(TriggerController.TYPE_QUEUE, "queue");
			paramType.put(TriggerController.TYPE_SOAP, "soap");
			PARAM_TYPE_MAP = Collections.unmodifiableMap(paramType);

			// Any failure while loading the resource is printed and leaves the map empty, which
			// makes getLicenseString throw on every call.
			Map<String, String> map = new HashMap<>();
			try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/pelvonia/asteria/license/TriggerLicense.properties");) {
				Properties props = new Properties();
				props.load(is);

				props.forEach((k, v) -> {
					@SuppressWarnings("unused")
					String s = map.put((String)k, (String)v);
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
			TRIGGER_LICENSE_MAP = Collections.unmodifiableMap(map);
		}


		public String getLicenseString(String triggerType) {
			if(TRIGGER_LICENSE_MAP.size() == 0){
				throw new IllegalStateException("Failed to initialize TriggerLicenseProvider");
			}

			// schedule has no entry in PARAM_TYPE_MAP, so its lookup key is null, no license is
			// found and it falls back to plan-core; mail is looked up as pop.
			String type = PARAM_TYPE_MAP.get(triggerType);
			String license = TRIGGER_LICENSE_MAP.get(type);

			if(license == null) {
				license = "plan-core";
			}
			return license;
		}

	}
}
