package com.pelvonia.asteria.mc2.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsv;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsvInfo;
import com.pelvonia.asteria.monitor.util.releasejson.ReleaseJsonUtil;
import com.pelvonia.asteria.monitor.util.releasejson.VersionJsonInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 시스템 Update Utility 클래스
 */
public class SystemUpdateUtil {

	private static Gson _gson;

	static {
		_gson = new Gson();
	}

	/**
	 * 설치된 adapter 목록
	 * @return
	 * @throws IOException
	 */
	public static List<AdapterCsvInfo> getInstalledAdapters() throws IOException {
		return AdapterCsv.getInstalledAdapters();
	}

	/**
	 * 다운로드된 archive 에 포함된 adapter 목록
	 * @return
	 * @throws IOException
	 */
	public static List<AdapterCsvInfo> getDownloadedAdapters() throws IOException {
		return AdapterCsv.getDownloadedAdapters();
	}


	/**
	 * 다운로드된 archive 에 포함된 Adapter 중에서
	 * 설치된 Adapter 보다 신규 Build 혹은 신규 Adapter 항목
	 * @return
	 * @throws IOException
	 */
	public static List<AdapterCsvInfo> getDownloadedNewAdapters() throws IOException {

		List<AdapterCsvInfo> result = new ArrayList<AdapterCsvInfo>();

		Map<String, String> buildMap = new HashMap<String, String>();

		// Installed builds are keyed by adapter id, and each later downloaded entry is compared
		// against this map.
		for (AdapterCsvInfo info : getInstalledAdapters()) {
			buildMap.put(info.getId(), info.getBuild());
		}

		for (AdapterCsvInfo info : getDownloadedAdapters()) {

			// Internal Adapter는 version업데이트시에만 업데이트 처리.(build업데이트 시에는 처리하지 않는다)
			if (info.getType() == AdapterCsvInfo.Type.INTERNAL) {
				continue;
			}

			// The map is updated with each accepted build. If the download list holds an id twice,
			// the later entry is added only when newer than the one already accepted.
			if (buildMap.containsKey(info.getId())) {			// 이미 설치된 adapter
				if (info.isLaterThan(buildMap.get(info.getId()))) {
					buildMap.put(info.getId(), info.getBuild());
					result.add(info);
				}
			}
			else {
				buildMap.put(info.getId(), info.getBuild());
				result.add(info);							// 새로 추가된 adapter
			}
		}

		return result;
	}

	/**
	 * List<T> 를 Gson JsonArray 로 변환  (Array or List 내부 item이 String 이 아닌 경우에 사용)
	 *
	 * @param type json array 에서 가져올 값의 형식
	 * @return JsonArray
	 */
	public static JsonArray fromJsonListToArray(List<? extends Object> list, Type type) {
		// The tree must come out as an array. getAsJsonArray throws if the type does not describe
		// a list or array.
		return _gson.toJsonTree(list, type).getAsJsonArray();
	}

	/**
	 * 업데이트 version 정보들을 읽어서 가져옴
	 * @param currentVersion 현재 운영 중인 버전 이후로 정보 수집
	 * @return version info list
	 * @throws IOException
	 */
	public static List<VersionJsonInfo> readVersionInfo(String currentVersion) throws IOException {

		Path startPath = Paths.get(PathManager.getSystemArchivesPath());

		return ReleaseJsonUtil.getVersionJsons(startPath, currentVersion);
	}

	/**
	 * 업데이터 프로퍼티 파일을 읽음
	 * @return UpdaterProps
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private static UpdaterProps getUpdaterProperties() throws FileNotFoundException, IOException {
		// updater.properties is read from boot/bin under the parent of PathManager's install path.
		return new UpdaterProps(new File(PathManager.getInstallPath()).getParentFile());
	}

	/**
	 * 자동업데이트(버전) 수행 예약함
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static void doUpdateVersion() throws FileNotFoundException, IOException {

		UpdaterProps props = getUpdaterProperties();

		// Only type and execute survive, because write() rewrites the file with just these two
		// keys.
		props.setExecute(UpdaterProps.EXECUTE_VALUE_ALL);
		props.setType(UpdaterProps.TYPE_VALUE_VERSION);
		props.write();
	}

	/**
	 * 자동업데이트(패치) 수행 예약함
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void doUpdatePatch() throws FileNotFoundException, IOException {

		UpdaterProps props = getUpdaterProperties();

		props.setExecute(UpdaterProps.EXECUTE_VALUE_ALL);
		props.setType(UpdaterProps.TYPE_VALUE_BUILD);
		props.write();
	}

	/**
	 * Adapter 업데이트 수행 예약함
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void doUpdateAdapters() throws FileNotFoundException, IOException {

		// This writes the same values as doUpdatePatch, so isUpdateAdapters is also true after a
		// patch is booked.
		UpdaterProps props = getUpdaterProperties();

		props.setExecute(UpdaterProps.EXECUTE_VALUE_ALL);
		props.setType(UpdaterProps.TYPE_VALUE_BUILD);
		props.write();
	}

	public static boolean isUpdateAdapters() throws FileNotFoundException, IOException {
		UpdaterProps props = getUpdaterProperties();
		// This is true only when the execute list contains "all" and type is exactly "build".
		return props.isExecuteUpdate(UpdaterProps.EXECUTE_VALUE_ALL) && (props.getType().equals(UpdaterProps.TYPE_VALUE_BUILD));
	}

	public static Map<String, Boolean> checkLicenses(Map<String, Integer> licenseBitMap) {

		Map<String, Boolean> booleanMap = new HashMap<String, Boolean>();

		for (Map.Entry<String, Integer> entry : licenseBitMap.entrySet()) {
			// -1 and -2 count as licensed without calling ALM.check. Any other value goes to
			// ALM.check, and a LicenseException maps it to false.
			if (entry.getValue() == -1 || entry.getValue() == -2 ) {
				booleanMap.put(entry.getKey(), Boolean.TRUE);
			}
			else {
				try {
					ALM.check(entry.getValue());
					booleanMap.put(entry.getKey(), Boolean.TRUE);
				} catch (LicenseException e) {
					booleanMap.put(entry.getKey(), Boolean.FALSE);
				}
			}
		}
		return booleanMap;
	}

}
