/*
 * Finds log files of configured types on disk and zips them for download. The constructor loads
 * the settings once and keeps their map from type name to file item, which every later lookup
 * reads. Any type passed to isConsole, getLogFileList or getFile must be a key of that map, since
 * its item is used without a null check; isTypeValid and getAvailableFileTypes let callers check
 * first. A date selects one file through getFile, while an empty date lists every file matching
 * the type's pattern or fixed name, all under the log directory read from LogConf on each call.
 */
package com.pelvonia.asteria.mc.webapi.log;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.configuration.LogConf;
import com.pelvonia.asteria.mc.webapi.resource.ErrorInfo;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.util.FileFilter;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.MCSettingsConf;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.archive.Zip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class LogManager {
	/**
	 * Resolved inside the download directory by getZipFile, so every zip call writes to the same
	 * path.
	 */
	private static final String ZIP_FILE = "logFiles.zip";
	private Map<String, LogFileItem> _map = null;
	private MCSettingsConf _conf = null;

	public LogManager() throws ConfigurationException {
		_conf = ConfigurationUtils.getMCSettingsConf();
		_map = _conf.getContents().getFileItemMap();
	}

	public boolean isConsole(String type) {
		return _map.get(type).isConsole();
	}

	public List<File> getLogFileList(String type, String date) throws RestException {
		// Checked only when assertions are enabled; with them off an empty type goes straight to
		// the map lookup.
		assert !StringUtil.isEmpty(type);

		List<File> result = new ArrayList<File>();

		LogFileItem logFileInfo = _map.get(type);

		if (StringUtil.isEmpty(date)) {
			result.addAll(getLogFileListByName(logFileInfo.getFixedName(), logFileInfo.getFileNamePattern()));
		} else {
			File target = getFile(type, date);
			if (target != null) {
				result.add(target);
			}
		}

		return result;
	}

	public List<File> getLogFileList(String type) throws RestException {
		return getLogFileList(type, "");
	}

	/**
	 * A known type yields just itself, an empty type yields all configured types sorted, and any
	 * other value yields an empty list. Example: with types app and sys, "" gives [app, sys] and
	 * "x" gives [].
	 */
	public List<String> getAvailableFileTypes(String type) {
		List<String> result = new ArrayList<String>();

		if (_map.containsKey(type)) {
			result.add(type);
		} else if (StringUtil.isEmpty(type)) {
			result.addAll(_map.keySet());
			Collections.sort(result);
		}

		return result;
	}

	public File getFile(String type, String date) throws RestException {
		String fixedName = _map.get(type).getFixedName();

		File target = getFileByNameFormat(fixedName, date);
		if (target == null) {
			throw new RestException(ErrorInfo.NOT_FOUND_LOG, fixedName + "." + date);
		}

		return target;
	}

	/**
	 * 날짜를 이용해 로그 파일을 검색한다. 오늘 날짜이면 고정 파일이름을,
	 * 그 외에는 고정 파일이름 뒤에 날짜를 붙인 파일이름을 사용한다.
	 * 
	 * 날짜를 붙인 파일을 찾지 못하면 고정 파일이름으로 찾아본다.
	 */
	private File getFileByNameFormat(String fixedFileName, String date) throws RestException {
		String fileName;
		// The date must use the format CommonUtils.formatDate produces, or today's request never
		// maps to the live undated file.
		if (CommonUtils.formatDate(new Date()).equals(date)) {
			fileName = fixedFileName;
		} else {
			// Example: fixed name app.log with date D gives app.log.D.
			fileName = fixedFileName + "." + date;
		}

		File logDirectory = getLogFileDirectory();
		File file = new File(logDirectory, fileName);
		// The containment check keeps a date holding dot segments from reaching a file outside the
		// log directory.
		if (isInDirectory(logDirectory, file) && file.exists() && file.isFile()) {
			return file;
		}

		// If a dated name missed, the undated fixed file is returned instead, so a request for a
		// past day can yield the current log.
		if (!file.getName().equals(fixedFileName)) {
			file = new File(getLogFileDirectory(), fixedFileName);
			if (file.exists() && file.isFile()) {
				return file;
			}
		}

		return null;
	}

	private static boolean isInDirectory(File directory, File file) {
		Path base = directory.toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		// Paths are compared after normalizing, and the directory itself does not count as inside.
		// Example: base /logs and target /logs/a/../b becomes /logs/b, which passes.
		return target.startsWith(base) && !target.equals(base);
	}

	public static File getLogFileDirectory() throws RestException {
		try {
			LogConf logConf = new LogConf();

			File systemLogPath = new File(logConf.getSystemLogPath());
			// A relative path is taken under the data directory; parse or read failures become
			// FILE_READ.
			return systemLogPath.isAbsolute() ? systemLogPath :
					new File(PathManager.getDataDirPath(), systemLogPath.getPath());

		} catch (SAXException | IOException e) {
			throw new RestException(ErrorInfo.FILE_READ, e);
		}
	}

	public boolean isTypeValid(String requestParamType) {
		// An empty type is accepted because getAvailableFileTypes treats it as all types.
		return StringUtil.isEmpty(requestParamType) ? true : _map.containsKey(requestParamType);
	}

	public boolean zip(List<File> fileList) throws RestException {
		try {
			String today = getTodayString();
			File[] fileArray = fileList.toArray(new File[fileList.size()]);
			// Passes log- plus today's date as the name argument; any exception, including from
			// getCanonicalPath, becomes ZIPPING.
			return Zip.zipFiles(fileArray, "log-" + today, getZipFile().getCanonicalPath());
		} catch (Exception e) {
			throw new RestException(ErrorInfo.ZIPPING, e);
		}
	}

	public String getTodayString() {
		return CommonUtils.formatDate(new Date());
	}

	public File getZipFile() throws IOException {
		File downloadDir = CommonUtils.getDownloadDir();
		String zipFilePath = downloadDir.toPath().resolve(ZIP_FILE).toString();
		return new File(zipFilePath);
	}

	public List<File> getLogFileListByName(String fixedFileName, String fileNamePattern) throws RestException {
		// Example: app.log.YYYYMMDD becomes app.log.[0-9][0-9][0-9][0-9][0-1][0-9][0-3][0-9]; the
		// inserted text holds no letters, so later replacements never alter earlier ones.
		String pattern = fileNamePattern
				.replaceAll("YYYY", "[0-9][0-9][0-9][0-9]")
				.replaceAll("MM", "[0-1][0-9]")
				.replaceAll("DD", "[0-3][0-9]");
		FileFilter filter = new FileFilter(pattern);
		// Adds the undated current log to the dated matches.
		filter.addIncludeFileName(fixedFileName);	
		File[] logFiles = getLogFileDirectory().listFiles(filter);

		// listFiles returns null when the directory is missing or cannot be read.
		if (logFiles == null) {
			return new ArrayList<File>();
		} else {
			return Arrays.asList(logFiles);
		}
	}
}
