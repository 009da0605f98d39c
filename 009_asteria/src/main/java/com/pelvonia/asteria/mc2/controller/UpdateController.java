/*
 * Serves the system update pages and their JSON endpoints. Three handlers render the version,
 * patch and adapter templates, and the others list release information, apply a version, patch or
 * adapter update, and check adapter licenses. Patch and adapter installs follow one sequence:
 * obtain .asar archives, either uploaded through uploadAsarFile into the system archives folder or
 * downloaded through ApiServerUtil, then expand them, run the update and delete the archives. The
 * constructor stores the top and first menu entries, and each page handler adds its own second
 * menu entry before rendering. Failures are caught and returned as a JSON error.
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
import java.lang.reflect.Type;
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
	 * Shared Gson with default settings, used where no language-specific Gson from ReleaseJsonUtil
	 * is needed.
	 */
	private static Gson _gson = new Gson();
	
	
	/**
	 * Stores the top and first menu selections common to the update pages; each page action adds
	 * the second-level menu.
	 */
	public UpdateController() {
		store("topMenu", TopMenu.system);
		store("firstMenu", SystemMenu.update);
	}
	
	
	public void version() throws McException {
		store("secondMenu", UpdateMenu.version);

		store("success", true);
		render("/system/update/version.vm");
	}
	
	public void versionList() {
		try {
			String lang = getParamString(PARAMETER_LANGUAGE);
			// The lang parameter selects the Gson that serializes the release data, and the
			// version info is read for the major version only.
			renderJsonSuccess(ReleaseJsonUtil.getGson(lang).toJsonTree(SystemUpdateUtil.readVersionInfo(getMajorVersion())));
		} catch (IOException e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		}
	}
	
	public void patch() throws McException {
		store("secondMenu", UpdateMenu.patch);

		store("success", true);
		render("/system/update/patch.vm");
	}
	
	public void adapter() throws McException {
		store("secondMenu", UpdateMenu.adapter);

		store("success", true);
		render("/system/update/adapter.vm");
	}	
	
	public void apply() {
		try {
			// Code 3001 is logged before the update and 3002 after it; if doUpdateVersion throws,
			// 3002 is skipped and the exception text becomes the JSON error.
			logInfo(3001);
			
			SystemUpdateUtil.doUpdateVersion();
			logInfo(3002);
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
	
	public void uploadPatch() {
		try {
			logInfo(3003);
			
			String fileName;
			try {
				// uploadAsarFile has already rendered the "Wrong file type!" error before throwing
				// IllegalArgumentException, so only the log entry with the file name is written
				// here.
				fileName = uploadAsarFile();
			} catch (IllegalArgumentException e) {
				logError(3011, e.getMessage());
				return;
			}
			// A null name means uploadAsarFile caught a RestException and has already rendered the
			// error response.
			if (fileName == null)
				return;

			// Archives are expanded before the patch is applied and removed only after it
			// succeeds; if doUpdatePatch throws, deleteAsars is not reached.
			AsarUtil.expandAsars();
			
			SystemUpdateUtil.doUpdatePatch();
			
			AsarUtil.deleteAsars();
			
			logInfo(3004, fileName);
			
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
			// Combines the installed and downloaded adapter lists, the release JSONs of installed
			// adapters in the requested language, the major version and the willApply flag into
			// one JSON object.
			obj.add("installedAdapters", SystemUpdateUtil.fromJsonListToArray(SystemUpdateUtil.getInstalledAdapters(),new TypeToken<List<AdapterCsvInfo>>() {}.getType()));
			obj.add("downloadedAdapters", SystemUpdateUtil.fromJsonListToArray(SystemUpdateUtil.getDownloadedNewAdapters(),new TypeToken<List<AdapterCsvInfo>>() {}.getType()));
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
			// Passes the major version, language, license plan and type parameter to ApiServerUtil
			// and returns its adapter list serialized with the default Gson.
			renderJsonSuccess(_gson.toJsonTree(
				ApiServerUtil.getAdapterList(getMajorVersion(), getParamString(PARAMETER_LANGUAGE), LicenseUtil.getLicensePlan(), getParamString(PARAMETER_TYPE))
			));
		} catch (Exception e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		}
	}

	public void uploadAdapter() {
		try {
			logInfo(3007);
			
			String fileName;
			try {
				fileName = uploadAsarFile();
			} catch (IllegalArgumentException e) {
				logError(3011, e.getMessage());
				return;
			}
			if (fileName == null)
				return;

			// Each expanded release is recorded in the adapter CSV with status DOWNLOADED_UPLOAD
			// before doUpdateAdapters runs, whereas downloadAdapter records DOWNLOADED_DOWNLOAD.
			List<Release> list = AsarUtil.expandAsars();
			AdapterCsv.updateDownloadAdapterCsv(list, AdapterCsvInfo.Status.DOWNLOADED_UPLOAD);

			SystemUpdateUtil.doUpdateAdapters();
			
			AsarUtil.deleteAsars();
			
			logInfo(3008, fileName);
			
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
			logInfo(3009);
			
			SystemUpdateUtil.doUpdateAdapters();
			
			logInfo(3010);
			
			renderJsonSuccess();
		} catch (IOException e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		}
	}
	
	public void downloadAdapter() throws McException {
		try {
			logInfo(3005);
			
			// Fetches the adapter named by the build, name and type parameters for the major
			// version and license plan; the returned file name is used only in the completion log.
			String fileName = ApiServerUtil.downloadAdapter(
				ProductInfo.getVersion(1), 
				getParamString(PARAMETER_BUILD), 
				getParamString(PARAMETER_NAME),
				getParamString(PARAMETER_TYPE),
				LicenseUtil.getLicensePlan()
			);			

			// Same expand, record, update and delete sequence as uploadAdapter.
			List<Release> list = AsarUtil.expandAsars();
			AdapterCsv.updateDownloadAdapterCsv(list,AdapterCsvInfo.Status.DOWNLOADED_DOWNLOAD);

			SystemUpdateUtil.doUpdateAdapters();
			
			AsarUtil.deleteAsars();
			
			logInfo(3006,fileName);
			
			renderJsonSuccess();
		} catch (Exception e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		}
	}
	
	@SuppressWarnings("serial")
	public void checkLicenses() {
		// Only a POST request is processed.
		if (HttpMethod.POST.name().equalsIgnoreCase(getRequest().getMethod()))
			try {
				// The whole body is joined into one JSON string mapping string keys to integer
				// license bits, for example {"x":3}.
				String body = getRequest().getReader().lines().collect(Collectors.joining(System.lineSeparator()));

				Map<String, Integer> licenseBitMap = _gson.fromJson(body, (Type) new TypeToken<Map<String, Integer>>(){}.getType());
				
				// The bits are written to the adapter CSV before checkLicenses evaluates the same
				// map, and its result is returned as JSON.
				AdapterCsv.updateAdapterLicenseBits(licenseBitMap);
				
				renderJsonSuccess(_gson.toJsonTree(
					SystemUpdateUtil.checkLicenses(licenseBitMap)
				));
			} catch (IOException e) {
				getLogger().error(e.getMessage(), e);
				renderJsonError(e.toString());
			}
	}
	
	private String uploadAsarFile() throws IOException {
		// The file is first received into the temporary upload folder and moved into the archives
		// folder only after the extension check.
		UploadManager manager = new UploadManager(getRequest(), PathManager.getTempUploadFolderPath().toFile(), true, false);
		
		try {
			manager.initialize();
			// Takes the part named fileData; a name not ending in ".asar" is rejected
			// case-sensitively, so "x.ASAR" fails, and the file is deleted before the error is
			// rendered.
			File uploadFile = manager.getUploadFile("fileData", true);
			if (!uploadFile.getName().endsWith(".asar")) {
				uploadFile.delete();
				
				renderJsonError("Wrong file type!");
				throw new IllegalArgumentException(uploadFile.getName());
			}

			File destFile = new File(PathManager.getSystemArchivesPath(), uploadFile.getName());
			try {
				// REPLACE_EXISTING lets a re-upload with the same archive name overwrite the
				// earlier copy. On failure the temp file is deleted and the error names the
				// destination folder, canonical when it resolves, otherwise the plain parent path.
				Files.move(uploadFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				uploadFile.delete();
				
				String destFolder = "";
				try {
					destFolder = destFile.getParentFile().getCanonicalPath();
				} catch (IOException ioex) {
					destFolder = destFile.getParent();
				}
				
				RestException re = new RestException(5010, uploadFile.getName(), destFolder, e);
				throw new IOException(re.getMessage(), e);
			}
				
			return uploadFile.getName();

		} catch (RestException e) {
			getLogger().error(e.getMessage(), e);
			renderJsonError(e.toString());
		} finally {
			// terminate runs on every exit path, including the thrown IllegalArgumentException and
			// IOException.
			manager.terminate();
		}

		return null;
	}

	/**
	 * Major version taken as ProductInfo.getVersion(1), shared by the release info, adapter list
	 * and adapter info responses.
	 */
	private String getMajorVersion() {
		return ProductInfo.getVersion(1);
	}
}
