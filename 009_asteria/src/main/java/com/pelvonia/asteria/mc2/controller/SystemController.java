/*
 * Serves the system settings screens and their JSON actions. Page handlers store menu keys and
 * values, then either call a backend API and render a template or render the template directly.
 * Action handlers read request parameters and answer with renderJsonSuccess or renderJsonError. A
 * replaced license key is written through LicenseUtil, ALM is reloaded, and the key's product type
 * then decides whether a flow-ctrl launcher is copied from the versioned archive directory into
 * the system bin directory or removed. The contract handlers read the root domain's attribute map,
 * change it and post the whole map back, while resetSettings deletes most files under the data
 * conf directory before SystemService rebuilds the settings.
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
import com.pelvonia.asteria.monitor.net.ContractClient;
import com.pelvonia.asteria.monitor.net.LicenseClient;
import com.pelvonia.asteria.monitor.util.contract.ContractUtil;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SystemController extends ControllerBase {

	private static final String API_DOMAIN_ATTRIBUTE_SET = "/account/domain/attribute/set";
	private static final String API_SERVER_INFO = "/server/info/show";
	private static final String PARAM_KEY = "key";
	private static final String PARAM_PATH = "path";
	private static final String PARAM_ACCOUNT = "account";
	private static final String PARAM_PASSWORD = "password";
	private static final String PARAM_CONTRACT_ID = "contractId";
	/**
	 * Sent to the page in place of the stored contract password; setContract treats a submitted
	 * value equal to this mask as unchanged and keeps the stored password.
	 */
	private static final String DEFAULT_MASKED_PASSWORD = "****************";
	/**
	 * Owner read, write and execute, group and others read and execute; applied to the copied
	 * flow-ctrl launcher on systems that are not Windows.
	 */
	private static final String PERMISSION_755 = "rwxr-xr-x";

	public static final String ROOT_DOMAIN = "/";
	public static final String KEY_DOMAIN = "domain";
	public static final String API_DOMAIN_ATTRIBUTE_GET = "/account/domain/attribute/get";
	public static final String KEY_ATTRIBUTE = "attribute";

	public SystemController() {
		store("topMenu", TopMenu.system);
	}

	/**
	 * The JVM path comes from the bootstrap properties; if they cannot be read the handler answers
	 * with a JSON error and never calls the server info API.
	 */
	public void server() throws McException {
		store("firstMenu", SystemMenu.server);
		try {
			store("jvmPath", getJvmPath());
		} catch (IOException e) {
			renderJsonError("Failed to get java path.");
			return;
		}
		ApiGet get = new ApiGet(API_SERVER_INFO);
		callApi(get, "/system/server.vm");
	}

	public void license() throws McException {
		store("firstMenu", SystemMenu.license);
		store("licenseKey", LicenseUtil.readLicenseKey());
		store("hasLicenseSubscription", LicenseUtil.hasSubscriptionLicense());
		ApiGet get = new ApiGet(API_SERVER_INFO);
		callApi(get, "/system/license.vm");
	}

	/**
	 * Only the root domain with the system_contract role sees contract data; any other session
	 * gets noPermission with success true, so the page renders without an error. The stored
	 * password is never sent, since both password fields always get the mask.
	 */
	public void contract() throws McException {
		store("firstMenu", SystemMenu.contract);

		if (canDisplayContract()) {
			ApiGet get = new ApiGet(API_DOMAIN_ATTRIBUTE_GET);
			get.addParameter(KEY_DOMAIN, ROOT_DOMAIN);
			ApiResponse response = get.execute(getRequestInfo(), getSessionId(), getLocale());
			if (response.isNecesaryLogout()) {
				throw new NotLoginException();
			}
			// Stays false if the authorization check throws, so a failed check shows as invalid
			// authentication instead of failing the page.
			boolean isAuthenticationValid = false;
			try {
				UpdateProperties updateProperties = new UpdateProperties();
				AuthorizationClient client = new AuthorizationClient(updateProperties.getAuthorizationUrl());
				isAuthenticationValid = client.execute(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			DataMap dataMap = response.getData().getDataMap(KEY_ATTRIBUTE);
			store("isAuthenticationValid", isAuthenticationValid);
			store("contractAccount", dataMap.getString("contract_account_name"));
			store("contractPassword", DEFAULT_MASKED_PASSWORD);
			store("defaultPassword", DEFAULT_MASKED_PASSWORD);
			String contractId = dataMap.getString("contract_id");
			// A missing contract id becomes an empty string so the template always gets a value.
			store("contractId", contractId == null ? "" : contractId);
			store("success", response.isSuccess());
		} else {
			store("noPermission", true);
			store("success", true);
		}
		render("/system/contract.vm");
	}

	private boolean canDisplayContract() {
		if (getDomain().equals(ROOT_DOMAIN)
				&& getRole().hasRole("system_contract")) {
			return true;
		}
		return false;
	}

	public void restore() throws McException {
		store("firstMenu", SystemMenu.restore);
		store("success", true);
		render("/system/restore.vm");
	}

	/**
	 * The asu password is read before deleteConfFiles runs, and its original value goes into the
	 * SystemModel that SystemService processes to recreate the settings; any failure is reported
	 * as a JSON error carrying the exception text.
	 */
	public void resetSettings() {
		try {
			Password asuPassword = PasswordUtil.getAsuPassword();
			deleteConfFiles();
			BootstrapProperties props = new BootstrapProperties();
			SystemModel model = new SystemModel(props.getDataDir(), props.getPortBase(),
					asuPassword.getOriginalPassword(), null);
			new SystemService(model, true).process(null);
			renderJsonSuccess();
		} catch (Exception e) {
			e.printStackTrace();
			renderJsonError(e.toString());
		}
	}

	/**
	 * The key is parsed first, so a string LicenseKey rejects is never written; only after a
	 * successful write and reload is the flow-ctrl launcher adjusted to the new key's product
	 * type.
	 */
	public void replaceLicense() {
		String key = getParamString(PARAM_KEY);
		LicenseKey licenseKey;
		try {
			licenseKey = new LicenseKey(key);
		} catch (LicenseException e) {
			renderJsonError("Invalid license.");
			return;
		}

		try {
			LicenseUtil.addLicenseKey(key);
			ALM.reload();
			renderJsonSuccess();
			manageFlowCtrlFile(licenseKey);
		} catch (IOException e) {
			e.printStackTrace();
			renderJsonError("Failed to write.");
		}
	}

	/**
	 * The launcher is kept only for product types aws or awe, and only when the archive directory
	 * for the running version exists; in every other case an existing launcher is deleted. For
	 * those two types an existing launcher is left as it is; otherwise the archive copy is placed
	 * in the bin directory. If the archive has no copy, a stack trace is printed and nothing is
	 * copied.
	 */
	private void manageFlowCtrlFile(LicenseKey key) throws IOException {
		String type = key.getProductType();
		File flowCtrlFile = getFlowCtrlFile();
		File flowCtrlArchiveDir = getFlowCtrlArchiveDir();

		if (flowCtrlArchiveDir == null || (!Objects.equals(type, "aws") && !Objects.equals(type, "awe"))) {

			if (flowCtrlFile.exists()) {
				Files.deleteIfExists(flowCtrlFile.toPath());
			}
			return;
		}

		if (flowCtrlFile.exists()) {
			return;
		}
		File archiveFile = getArchiveFile(flowCtrlArchiveDir);
		if (archiveFile.exists()) {
			Files.copy(archiveFile.toPath(), flowCtrlFile.toPath());
		} else {
			FileNotFoundException exception = new FileNotFoundException(archiveFile.toString());
			exception.printStackTrace();
			return;
		}
		// Files.setPosixFilePermissions is not supported by the default Windows file system, so
		// permissions are set only elsewhere.
		if (!osIsWindows()) {
			setPermission(flowCtrlFile, PERMISSION_755);
		}
	}

	private void setPermission(File file, String permission) throws IOException {
		Path path = file.toPath();
		Set<PosixFilePermission> permissions = PosixFilePermissions.fromString(permission);
		Files.setPosixFilePermissions(path, permissions);
	}

	/**
	 * The bin file and the archive file use this same name, so both lookups agree on the
	 * platform's variant.
	 */
	private String getFlowCtrlFileName() {
		return osIsWindows() ? "flow-ctrl.bat" : "flow-ctrl";
	}

	private File getFlowCtrlFile() {
		return new File(PathManager.getSystemBinPath(), getFlowCtrlFileName());
	}

	private File getArchiveFile(File archiveDir) {
		return new File(archiveDir, getFlowCtrlFileName());
	}

	/**
	 * Builds the archives path plus major, build and core/server/bin from version parts 1 and 2;
	 * for example, parts 5 and 12 give archives/5/12/core/server/bin. Returns null when that
	 * directory is absent, and manageFlowCtrlFile then removes the launcher.
	 */
	private File getFlowCtrlArchiveDir() {
		String major = ProductInfo.getVersion(1);
		String build = ProductInfo.getVersion(2);
		File archiveDir = new File(
				PathManager.getSystemArchivesPath() + File.separator + major + File.separator + build
						+ File.separator + "core/server/bin");
		if (archiveDir.exists()) {
			return archiveDir;
		}
		return null;
	}

	private boolean osIsWindows() {
		return System.getProperty("os.name").toLowerCase().contains("win");
	}

	/**
	 * Fetches a key from the license service. The LicenseKey constructor is called only to
	 * validate it. The key is written and ALM reloaded only when it differs from the stored one,
	 * so a repeated fetch writes nothing. A null result is reported as unauthorized or a server
	 * error.
	 */
	public void getLicense() {
		try {
			String license = getLicenseViaLicenseApi(false);
			if (license != null) {
				new LicenseKey(license);
				String currentLicense = LicenseUtil.readLicenseKey();
				if (!currentLicense.equals(license)) {
					LicenseUtil.addLicenseKey(license);
					ALM.reload();
				}
				renderJsonSuccess();
			} else {
				renderJsonError("Unauthorized or Internal Server Error");
			}
		} catch (IOException | HttpClientException e) {
			e.printStackTrace();
			renderJsonError("Failed to get a license.");
		} catch (LicenseException e) {
			e.printStackTrace();
			renderJsonError("Invalid license.");
		}
	}

	/**
	 * Messages of IllegalArgumentException are passed to the page unchanged, while I/O failures
	 * get a fixed message.
	 */
	public void changeJvmPath() {
		String path = getParamString(PARAM_PATH);
		try {
			setJvmPath(path);
		} catch (IllegalArgumentException e) {
			renderJsonError(e.getMessage());
			return;
		} catch (IOException e) {
			renderJsonError("Failed to write.");
			return;
		}
		renderJsonSuccess();
	}

	/**
	 * Reads the full root-domain attribute map and posts it back with the three contract fields
	 * replaced, so the map's other attributes are kept. The password is stored through
	 * Password.getPassword only when it is non-empty and not the mask; submitting nothing or the
	 * mask keeps the stored one.
	 */
	public void setContract() throws NotLoginException {
		String account = getParamString(PARAM_ACCOUNT);
		String password = getParamString(PARAM_PASSWORD);
		String contractId = getParamString(PARAM_CONTRACT_ID);
		try {
			ApiGet get = new ApiGet(API_DOMAIN_ATTRIBUTE_GET);
			get.addParameter(KEY_DOMAIN, ROOT_DOMAIN);
			ApiResponse getResponse = get.execute(getRequestInfo(), getSessionId(), getLocale());
			if (getResponse.isNecesaryLogout()) {
				throw new NotLoginException();
			}
			DataMap dataMap = getResponse.getData().getDataMap(KEY_ATTRIBUTE);
			dataMap.putString("contract_account_name", account);
			if (!StringUtil.isEmpty(password) && !password.equals(DEFAULT_MASKED_PASSWORD)) { 
				dataMap.putString("contract_account_password",
						new Password(password.toCharArray()).getPassword());
			}
			dataMap.putString("contract_id", contractId);
			Map<String, Object> attributeMap = new HashMap<>();
			// The JSON body has the form of a single attribute key holding the map's contents.
			attributeMap.put(KEY_ATTRIBUTE, dataMap.getMap());
			ApiPost post = new ApiPost(API_DOMAIN_ATTRIBUTE_SET);
			post.addParameter(KEY_DOMAIN, ROOT_DOMAIN);
			post.setJsonBody(new GsonBuilder().create().toJson(attributeMap));
			ApiResponse postResponse = post.execute(getRequestInfo(), getSessionId(), getLocale());
			if (postResponse.isNecesaryLogout()) {
				throw new NotLoginException();
			}
			if (postResponse.isSuccess()) {
				renderJsonSuccess();
			} else {
				renderJsonError(postResponse.getData().getString("message"));
			}
		} catch (ApiCallException e) {
			renderJsonError(e.getMessage());
		}
	}

	/**
	 * Authorization must pass first. After that, an empty stored contract id counts as success,
	 * while a non-empty one must be found by the contract check service. When authorization fails,
	 * the error is classed by whether its message starts with 401.
	 */
	public void checkContract() {
		try {
			UpdateProperties updateProperties = new UpdateProperties();
			AuthorizationClient client = new AuthorizationClient(updateProperties.getAuthorizationUrl());
			boolean ret = client.execute(true);
			if (ret) {
				String contractId = ContractUtil.getContractInformation().getContractId();
				if (StringUtil.isEmpty(contractId)) {
					renderJsonSuccess();
				} else {
					ContractClient contractClient = new ContractClient(updateProperties.getContractCheckUrl());
					if (contractClient.existsContractNumber(false)) {
						renderJsonSuccess();
					} else {
						renderJsonError("Invalid Contract ID.");
					}
				}
			} else {
				String errorMessage = client.getErrorMessage();
				if (errorMessage.startsWith(String.valueOf(401))) {
					renderJsonError("Unauthorized");
				} else {
					renderJsonError("Internal Server Error");
				}
			}
		} catch (Exception e) {
			renderJsonError(e.getMessage());
		}
	}

	private String getJvmPath() throws IOException {
		return new BootstrapProperties().getJavaPath();
	}

	/**
	 * Does nothing when the path equals the current one; otherwise JavaPathChanger is given the
	 * new path and the canonical parent of the install path.
	 */
	private void setJvmPath(String path) throws IOException {
		if (getJvmPath().equals(path)) {
			return;
		}
		JavaPathChanger changer = new JavaPathChanger();
		File installDir = new File(PathManager.getInstallPath()).getParentFile();
		changer.initialize(path, installDir.getCanonicalPath());
		changer.process();
	}

	private String getLicenseViaLicenseApi(boolean raiseException) throws IOException, HttpClientException {
		LicenseClient client = new LicenseClient(new UpdateProperties().getLicenseUrl());
		String license = client.execute(true);
		if (license == null && raiseException) {
			throw new IllegalStateException(client.getErrorMessage());
		}
		return license;
	}

	/**
	 * Walks the data conf tree, including subdirectories, and deletes every file except
	 * server.xconf, asconnections.xconf and asproxies.xconf; directories stay. maintenance.xconf
	 * is deleted only after its scheduled job, if any, is removed from the external scheduler. If
	 * reading that configuration or removing the schedule fails, the file is kept and the walk
	 * goes on.
	 */
	private void deleteConfFiles() throws IOException {
		Path directory = Paths.get(PathManager.getDataConfPath());
		Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				String fileName = file.getFileName().toString();
				boolean doDelete = false;
				if (!fileName.equals("server.xconf") && !fileName.equals("asconnections.xconf")
						&& !fileName.equals("asproxies.xconf")) {
					if (fileName.equals("maintenance.xconf")) {
						try {
							MaintenanceXconf maintenanceXconf = ConfigurationUtils.getMaintenanceXconf();
							String scheduleId = maintenanceXconf.getContents().getScheduleId();
							if (!StringUtil.isEmpty(maintenanceXconf.getContents().getScheduleId())) {
								@SuppressWarnings("resource")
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
				}
				if (doDelete) {
					Files.delete(file);
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

}
