/*
 * Serves the system pages and JSON actions of the management console: server information, license,
 * contract account, restore and the Java path. Page handlers store menu and view values and then
 * either call the server info API into a template or render a template directly. Action handlers
 * end by rendering a JSON success or error. License changes write the key through LicenseUtil and
 * then reload ALM. Contract data is kept as attributes of the root domain "/" and is read with the
 * attribute get API before any set. A settings reset deletes most files under the data conf
 * directory and rebuilds the settings from bootstrap properties.
 */
package com.pelvonia.asteria.mc2.controller;

import com.google.gson.GsonBuilder;
import com.pelvonia.asteria.flowengine2.schedule.ExternalSchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerClient;
import com.pelvonia.asteria.flowengine2.schedule.SchedulerException;
import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.initialsetting.controller.model.SystemModel;
import com.pelvonia.asteria.initialsetting.controller.service.SystemService;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.license.LicenseKey;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.MaintenanceXconf;
import com.pelvonia.asteria.mc.webapi.util.logic.PasswordUtil;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.net.ApiCallException;
import com.pelvonia.asteria.mc2.net.ApiGet;
import com.pelvonia.asteria.mc2.net.ApiPost;
import com.pelvonia.asteria.mc2.net.ApiResponse;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.mc2.servlet.NotLoginException;
import com.pelvonia.asteria.mc2.util.BootstrapProperties;
import com.pelvonia.asteria.mc2.util.JavaPathChanger;
import com.pelvonia.asteria.monitor.UpdateProperties;
import com.pelvonia.asteria.monitor.net.AuthorizationClient;
import com.pelvonia.asteria.monitor.net.LicenseClient;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

public class SystemController extends ControllerBase {
	public static final String ROOT_DOMAIN = "/";
	public static final String KEY_DOMAIN = "domain";
	private static final String API_DOMAIN_ATTRIBUTE_SET = "/account/domain/attribute/set";
	public static final String API_DOMAIN_ATTRIBUTE_GET = "/account/domain/attribute/get";
	private static final String API_SERVER_INFO = "/server/info/show";
	public static final String KEY_ATTRIBUTE = "attribute";
	private static final String PARAM_KEY = "key";
	private static final String PARAM_PATH = "path";
	private static final String PARAM_ACCOUNT = "account";
	private static final String PARAM_PASSWORD = "password";
	/**
	 * Attribute keys under which the contract account name and its converted password are saved on
	 * the root domain.
	 */
	public static final String ATTRIBUTE_KEY_CONTRACT_ACCOUNT_NAME = "contract_account_name";
	public static final String ATTRIBUTE_KEY_CONTRACT_ACCOUNT_PASSWORD = "contract_account_password";

	public SystemController() {
		store("topMenu", TopMenu.system);
	}

	
	public void server() throws McException {
		store("firstMenu", SystemMenu.server);
		try {
			store("jvmPath", getJvmPath());
		} catch (IOException e) {
			// If the Java path cannot be read from the bootstrap properties, the request ends with
			// a JSON error, so no server page is rendered.
			renderJsonError("Failed to get java path.");
			return;
		}

		ApiGet api = new ApiGet(API_SERVER_INFO);
		callApi(api, "/system/server.vm");
	}


	public void license() throws McException {
		store("firstMenu", SystemMenu.license);
		
		store("licenseKey", LicenseUtil.readLicenseKey());
		store("aboveStandard", hasLicenseAboveStandard());
		
		ApiGet api = new ApiGet(API_SERVER_INFO);
		callApi(api, "/system/license.vm");
	}


	public void contract() throws McException {
		store("firstMenu", SystemMenu.contract);

		// Users who fail canDisplayContract get the page with noPermission set and success stored
		// as true, and no API call is made.
		if(canDisplayContract()) {
			ApiGet api = new ApiGet(API_DOMAIN_ATTRIBUTE_GET);
			api.addParameter(KEY_DOMAIN, ROOT_DOMAIN);
			// Only the account name attribute is requested; the password attribute is not read for
			// this page.
			api.addParameter(KEY_ATTRIBUTE, ATTRIBUTE_KEY_CONTRACT_ACCOUNT_NAME);
			ApiResponse resp = api.execute(getRequestInfo(), getSessionId(), getLocale());
			// A response that requires logout becomes a NotLoginException, which leaves this
			// method before any contract values are stored.
			if(resp.isNecesaryLogout()) {
				throw new NotLoginException();
			}
			
			DataMap dataMap = resp.getData().getDataMap(KEY_ATTRIBUTE);
			
			store("contractAccount", dataMap.getString(ATTRIBUTE_KEY_CONTRACT_ACCOUNT_NAME));
			store("success", resp.isSuccess());
		} else {
			store("noPermission", true);
			store("success", true);
		}
		
		render("/system/contract.vm");
	}


	private boolean canDisplayContract() {
		// only administrators or operators of the root domain may view the contract
		if(getDomain().equals("/")) {
			// Example: an operator in domain "/sub" gets false, while an operator or administrator
			// in "/" gets true.
			if(getRole().isAdmin() || getRole().isOperator()) {
				return true;
			}
		}
		return false;
	}

	
	public void restore() throws McException {
		store("firstMenu", SystemMenu.restore);
		store("success", true);
		render("/system/restore.vm");
	}


	public void resetSettings() {
		try {
			// The ASU password is read before the conf files are deleted and is passed into the
			// rebuilt SystemModel, so the reset keeps it.
			Password asuPassword = PasswordUtil.getAsuPassword();

			deleteConfFiles();

			BootstrapProperties props = new BootstrapProperties();
			SystemModel model = new SystemModel(props.getDataDir(), props.getPortBase(), asuPassword.getOriginalPassword(), null);
			SystemService service = new SystemService(model, true);
			service.process(null);

			renderJsonSuccess();
		} catch (Exception e) {
			e.printStackTrace();
			renderJsonError(e.toString());
		}
	}


	public void replaceLicense() {
		String licenseKey = getParamString(PARAM_KEY);

		try {
			// The key is parsed only to validate it, and a LicenseException rejects it before
			// anything is written.
			new LicenseKey(licenseKey);
		} catch(LicenseException e) {
			renderJsonError("Invalid license.");
			return;
		}

		try {
			// The key is written first and ALM is reloaded afterwards, so the reload sees the new
			// key; a write failure skips the reload.
			LicenseUtil.addLicenseKey(licenseKey);
			ALM.reload();
			renderJsonSuccess();
		} catch (IOException e) {
			e.printStackTrace();
			renderJsonError("Failed to write.");
			return;
		}
	}
	
	
	public void getLicense() {
		try {
			// With false, a missing key comes back as null rather than as an
			// IllegalStateException, and is reported below as an error.
			String newLicenseKey = getLicenseViaLicenseApi(false);
			if(newLicenseKey != null) {
				new LicenseKey(newLicenseKey);	//validation
				String oldLicenseKey = LicenseUtil.readLicenseKey();
				// An unchanged key is neither rewritten nor reloaded, but the call still reports
				// success.
				if(!oldLicenseKey.equals(newLicenseKey)) {
					LicenseUtil.addLicenseKey(newLicenseKey);
					ALM.reload();
				}
				renderJsonSuccess();
			} else {
				renderJsonError("Unauthorized or Internal Server Error");
			}
		} catch (IOException | HttpClientException e) {
			e.printStackTrace();
			renderJsonError("Failed to get a license.");
			return;
		}
		catch (LicenseException e) {
			e.printStackTrace();
			renderJsonError("Invalid license.");
			return;
		}
	}


	public void changeJvmPath() {
		String jvmPath = getParamString(PARAM_PATH);

		try {
			setJvmPath(jvmPath);
		} catch (IllegalArgumentException e) {
			renderJsonError(e.getMessage());
			return;
		} catch (IOException e) {
			renderJsonError("Failed to write.");
			return;
		}

		renderJsonSuccess();
	}

	
	public void setContract() {
		String account = getParamString(PARAM_ACCOUNT);
		String password = getParamString(PARAM_PASSWORD);
		try {
			ApiGet getApi = new ApiGet(API_DOMAIN_ATTRIBUTE_GET);
			getApi.addParameter(KEY_DOMAIN, ROOT_DOMAIN);
			// No attribute parameter is sent, so the whole attribute map of the root domain is
			// fetched; the two contract keys are overwritten in it and the full map is posted
			// back, so the other attributes are kept.
			ApiResponse getResponse = getApi.execute(getRequestInfo(), getSessionId(), getLocale());
			if(getResponse.isNecesaryLogout()) {
				throw new NotLoginException();
			}
			
			DataMap dataMap = getResponse.getData().getDataMap(KEY_ATTRIBUTE);
			
			dataMap.putString(ATTRIBUTE_KEY_CONTRACT_ACCOUNT_NAME, account);
			dataMap.putString(ATTRIBUTE_KEY_CONTRACT_ACCOUNT_PASSWORD, new Password(password.toCharArray()).getPassword());
			
			Map<String, Object> attributeMap = new HashMap<String, Object>();
			// The body wraps the map under the attribute key, as in
			// {"attribute":{"contract_account_name":"acc",...}}.
			attributeMap.put(KEY_ATTRIBUTE, dataMap.getMap());
			
			ApiPost setApi = new ApiPost(API_DOMAIN_ATTRIBUTE_SET);
			setApi.addParameter(KEY_DOMAIN, ROOT_DOMAIN);
			setApi.setJsonBody(new GsonBuilder().create().toJson(attributeMap));
			ApiResponse setResponse = setApi.execute(getRequestInfo(), getSessionId(), getLocale());
			if(setResponse.isNecesaryLogout()) {
				throw new NotLoginException();
			}
			
			if (setResponse.isSuccess()) {
				renderJsonSuccess();
			} else {
				// On failure, the API's message field is passed on as the error text.
				renderJsonError(setResponse.getData().getString("message"));
			}
			
		} catch (ApiCallException | NotLoginException e) {
			renderJsonError(e.getMessage());
		}
	}

	
	public void checkContract() {
		try {
			AuthorizationClient authorizationClient = new AuthorizationClient(new UpdateProperties().getAuthorizationUrl());
			boolean ret = authorizationClient.execute(true);
			if(ret != false) {
				renderJsonSuccess();
			} else {
				String errMSg = authorizationClient.getErrorMessage();
				// Failures are told apart by the prefix of the error message: one that starts with
				// "401" (HTTP_UNAUTHORIZED) is reported as Unauthorized, and any other as Internal
				// Server Error.
				if(errMSg.startsWith(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
					renderJsonError("Unauthorized");
				} else {
					renderJsonError("Internal Server Error");
				}
			}
		} catch (IOException | HttpClientException e) {
			renderJsonError(e.getMessage());
		}
	}

	
	//privates

	private String getJvmPath() throws IOException {
		BootstrapProperties bootstrapProperties = new BootstrapProperties();
		return bootstrapProperties.getJavaPath();
	}


	private void setJvmPath(String newPath) throws IOException {
		// Nothing is written when the path is unchanged; otherwise JavaPathChanger gets the new
		// path and the canonical parent directory of the install path.
		if(getJvmPath().equals(newPath)) {
			return;
		}

		JavaPathChanger changer = new JavaPathChanger();
		File installDir = new File(PathManager.getInstallPath()).getParentFile();
		changer.initialize(newPath, installDir.getCanonicalPath());
		changer.process();
	}


	private String getLicenseViaLicenseApi(boolean raiseException) throws IOException, HttpClientException {
		LicenseClient client = new LicenseClient(new UpdateProperties().getLicenseUrl());
		String key =  client.execute(true);
		// A null key becomes an IllegalStateException carrying the client's error message only
		// when raiseException is true.
		if(key == null && raiseException) {
			throw new IllegalStateException(client.getErrorMessage());
		}
		return key;
	}


	// Deletes the configuration files except server, connection and proxy settings;
	// the maintenance schedule is removed before its file is deleted.
	private void deleteConfFiles() throws IOException {
		// walkFileTree recurses into subdirectories, but only visitFile deletes, so directories
		// remain and the name checks apply at every depth.
		Path directory = Paths.get(PathManager.getDataConfPath());
		Files.walkFileTree(directory,
				new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
							throws IOException {
						String fileName = file.getFileName().toString();
						boolean doDelete = false;
						// These three files are matched by name only and are kept.
						if(fileName.equals("server.xconf") || fileName.equals("asconnections.xconf") || fileName.equals("asproxies.xconf")) {
							//skip
						} else if(fileName.equals("maintenance.xconf")) {
							try {
								MaintenanceXconf maintenanceXconf = ConfigurationUtils.getMaintenanceXconf();
								String scheduleId = maintenanceXconf.getContents().getScheduleId();
								// A schedule is removed only when an id is set; if reading the
								// conf or removing the schedule fails, doDelete stays false and
								// maintenance.xconf is kept.
								if(!StringUtil.isEmpty(maintenanceXconf.getContents().getScheduleId())){
									SchedulerClient client = new ExternalSchedulerClient();
									client.remove(scheduleId);
								}
								doDelete = true;
							} catch (ConfigurationException | SchedulerException e) {
								e.printStackTrace();
							}
						} else {
							doDelete = true;
						}

						if(doDelete) {
							Files.delete(file);
						}

						// CONTINUE lets the walk go on after every file, whether it was deleted or
						// kept.
						return FileVisitResult.CONTINUE;
					}
				}
				);
	}
}
