/*
 * Handles the update pages and JSON actions for product versions, patches and adapters. Archive
 * installs follow one sequence: an .asar file is uploaded or downloaded into the system archives
 * folder, AsarUtil expands it, adapter releases are recorded in the adapter CSV, SystemUpdateUtil
 * applies the update, and the archives are deleted. JSON actions log a failure and return the
 * exception text as the error, except apply, which returns the text without logging it. Release
 * data is serialized with a Gson chosen by the lang parameter, while the shared static Gson
 * handles plain lists and maps.
 */
package com.pelvonia.asteria.mc2.controller;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.mc.webapi.UploadManager;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc2.McException;
import com.pelvonia.asteria.mc2.servlet.ControllerBase;
import com.pelvonia.asteria.mc2.util.ApiServerUtil;
import com.pelvonia.asteria.mc2.util.SystemUpdateUtil;
import com.pelvonia.asteria.monitor.net.AsarUtil;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsv;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsvInfo;
import com.pelvonia.asteria.monitor.util.json.Release;
import com.pelvonia.asteria.monitor.util.releasejson.ReleaseJsonUtil;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UpdateController extends ControllerBase {
	private static final String PARAMETER_TYPE = "type";
	
	private static final String PARAMETER_LANGUAGE = "lang";
	private static final String PARAMETER_NAME = "name";
	private static final String PARAMETER_BUILD = "build";
	private static final String PARAMETER_VERSION = "version";

	/**
	 * Gson instances are thread-safe, so this one static instance can serve all requests.
	 */
	private static Gson _gson = new Gson();

	public UpdateController() {
		store("topMenu", TopMenu.system);
		store("firstMenu", SystemMenu.update);
	}

	public void version() throws McException {
		store("secondMenu", UpdateMenu.version);
		renderForNoCallApiView("/system/update/version.vm");
	}

	public void versionList() {
		try {
			String lang = getParamString(PARAMETER_LANGUAGE);
			// Version information is read for the version from getMajorVersion and serialized with
			// the Gson for the requested language.
			renderJsonSuccess(ReleaseJsonUtil.getGson(lang).toJsonTree(SystemUpdateUtil.readVersionInfo(getMajorVersion())));
		} catch (IOException e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		}
	}

	public void patch() throws McException {
		store("secondMenu", UpdateMenu.patch);
		renderForNoCallApiView("/system/update/patch.vm");
	}

	public void adapter() throws McException {
		store("secondMenu", UpdateMenu.adapter);
		renderForNoCallApiView("/system/update/adapter.vm");
	}

	public void apply(){
		try {
			SystemUpdateUtil.doUpdateVersion();
			renderJsonSuccess();
		} catch (IOException e) {
			renderJsonError(e.toString());
		}
	}

	public void patchList() {
		try {
			String lang = getParamString(PARAMETER_LANGUAGE);
			renderJsonSuccess(ReleaseJsonUtil.getGson(lang).toJsonTree(ReleaseJsonUtil.readReleaseJsonPatch()));
		} catch (IOException e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		}
	}

	public void uploadPatch(){
		try {
			// When uploadAsarFile returns false it has already rendered the error, so the action
			// just ends.
			if (!uploadAsarFile()) return;
			AsarUtil.expandAsars();
			SystemUpdateUtil.doUpdatePatch();
			AsarUtil.deleteAsars();
			renderJsonSuccess();
		} catch (IOException e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		} catch (Exception e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		}
	}

	public void localAdaptersInfos() {
		JsonObject obj = new JsonObject();
		String lang = getParamString(PARAMETER_LANGUAGE);
		try {
			// Installed and downloaded adapter lists are converted through a List<AdapterCsvInfo>
			// type token; the response also carries release data, the major version and whether an
			// adapter update is pending.
			obj.add("installedAdapters", SystemUpdateUtil.fromJsonListToArray(SystemUpdateUtil.getInstalledAdapters(), new TypeToken<List<AdapterCsvInfo>>(){}.getType()));
			obj.add("downloadedAdapters", SystemUpdateUtil.fromJsonListToArray(SystemUpdateUtil.getDownloadedNewAdapters(), new TypeToken<List<AdapterCsvInfo>>(){}.getType()));
			obj.add("releaseJsons", ReleaseJsonUtil.getGson(lang).toJsonTree(ReleaseJsonUtil.readReleaseJsonInstalledAdapters()));
			obj.addProperty("version", getMajorVersion());
			obj.addProperty("willApply", SystemUpdateUtil.isUpdateAdapters());
			renderJsonSuccess(obj);
		} catch (JsonSyntaxException | IOException e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		}
	}


	public void getServerAdapterList() throws McException {
		try {
			// The adapter list query combines the major version, the language, the license plan
			// and the type parameter.
			renderJsonSuccess(_gson.toJsonTree(ApiServerUtil.getAdapterList(getMajorVersion(), getParamString(PARAMETER_LANGUAGE), LicenseUtil.getLicensePlan(), getParamString(PARAMETER_TYPE))));
		} catch (Exception e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		}
	}

	public void uploadAdapter(){
		try {
			if (!uploadAsarFile()) return;
			List<Release> releases = AsarUtil.expandAsars();
			// Expanded releases are recorded with the DOWNLOADED_UPLOAD status before the adapters
			// are applied; downloadAdapter follows the same steps with DOWNLOADED_DOWNLOAD.
			AdapterCsv.updateDownloadAdapterCsv(releases, AdapterCsvInfo.Status.DOWNLOADED_UPLOAD);
			SystemUpdateUtil.doUpdateAdapters();
			AsarUtil.deleteAsars();
			renderJsonSuccess();
		} catch (IOException | McException e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		} catch (Exception e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		}
	}


	public void applyAllAdapters() {
		try {
			SystemUpdateUtil.doUpdateAdapters();
			renderJsonSuccess();
		} catch (IOException e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		}
	}


	public void downloadAdapter() throws McException {
		try {
			ApiServerUtil.downloadAdapter(getParamString(PARAMETER_VERSION), getParamString(PARAMETER_BUILD), getParamString(PARAMETER_NAME), getParamString(PARAMETER_TYPE), LicenseUtil.getLicensePlan());
			List<Release> releases = AsarUtil.expandAsars();
			AdapterCsv.updateDownloadAdapterCsv(releases, AdapterCsvInfo.Status.DOWNLOADED_DOWNLOAD);
			SystemUpdateUtil.doUpdateAdapters();
			AsarUtil.deleteAsars();
			renderJsonSuccess();
		} catch (Exception e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		}
	}

	public void checkLicenses() {
		// Only POST requests are handled; for any other method nothing is rendered here.
		if (HttpMethod.POST.name().equalsIgnoreCase(getRequest().getMethod())) {
			try {
				String body = getRequest().getReader().lines().collect(Collectors.joining(System.lineSeparator()));
				// The body is a JSON object of integer license bits keyed by string, such as
				// {"x":3}; the bits are saved to the adapter CSV before they are checked.
				Map<String, Integer> licenseBitMap = _gson.fromJson(body, new TypeToken<Map<String, Integer>>(){}.getType());
				AdapterCsv.updateAdapterLicenseBits(licenseBitMap);
				renderJsonSuccess(_gson.toJsonTree(SystemUpdateUtil.checkLicenses(licenseBitMap)));
			}
			catch (IOException e) {
				getLogger().error(e.getMessage(), e);
				renderJsonError(e.toString());
			}
		}
	};

	private boolean uploadAsarFile() throws IOException {
		UploadManager uploadManager = new UploadManager(getRequest(), PathManager.getTempUploadFolderPath().toFile(), true, false);
		try {
			uploadManager.initialize();
			File uploadFile = uploadManager.getUploadFile("fileData", true);
			// A file without the .asar suffix is deleted and rejected, and the method returns
			// false.
			if(uploadFile.getName().endsWith(".asar")) {
				File destFile = new File(PathManager.getSystemArchivesPath(), uploadFile.getName());
				try {
					// REPLACE_EXISTING lets the upload overwrite an archive of the same name.
					Files.move(uploadFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					// When the move fails, the temporary upload is deleted and the message of
					// RestException 5010, built from the file name and target folder, is rethrown
					// as an IOException.
					uploadFile.delete();
					String destFolder = "";
					try {
						destFolder = destFile.getParentFile().getCanonicalPath();
					} catch (IOException ioex) {
						// If the canonical path cannot be resolved, the plain parent path is used
						// in the message.
						destFolder = destFile.getParent();
					}
					RestException re = new RestException(5010, uploadFile.getName(), destFolder, e);
					throw new IOException(re.getMessage(), e);
				}
				return true;
			} else {
				uploadFile.delete();
				renderJsonError("Wrong file type!");
				return false;
			}
		} catch (RestException e) {
			// Upload parsing errors are rendered here and turned into false, so callers stop.
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
			return false;
		} finally {
			// terminate runs on every exit, including the rendered-error and thrown-exception
			// paths.
			uploadManager.terminate();
		}
	}


	private String getMajorVersion() {
		return ProductInfo.getVersion(1);
	}
}
