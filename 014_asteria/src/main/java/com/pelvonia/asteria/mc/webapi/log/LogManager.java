/*
 * Finds, lists and zips log files for the log types configured in the MC settings. The constructor
 * loads a map from type key to LogFileItem once, and every per-type lookup reads that map. A type
 * passed to isConsole, getLogFileList or getFile must be one of its keys, and isTypeValid is the
 * check for that. File paths resolve under getLogFileDirectory. A date selects one dated file, and
 * an empty date selects every file that matches the fixed name or the type's pattern. Files
 * collected this way can then be passed to zip, which writes them to one archive in the download
 * directory.
 */
package com.pelvonia.asteria.mc.webapi.log;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.configuration.LogConf;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class LogManager {
	/**
	 * The archive name is fixed, so every zip call writes to the same path in the download
	 * directory.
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

	/**
	 * With a non-empty date the result holds the single file returned by getFile, which throws
	 * 4007 instead of returning nothing. With an empty date it holds the pattern listing, copied
	 * into a growable list.
	 */
	public List<File> getLogFileList(String type, String date) throws RestException {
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
	 * A known type gives a one-element list. An empty type gives all configured keys, sorted. An
	 * unknown non-empty type gives an empty list.
	 */
	public List<String> getAvailableFileTypes(String type) {
		List<String> result = new ArrayList<String>();
		if (_map.containsKey(type)) {
			result.add(type);
		} else if (StringUtil.isEmpty(type)){
			result.addAll(_map.keySet());
			Collections.sort(result);
		}
		return result;
	}
	
	public File getFile(String type, String date) throws RestException {
		String fixedName = _map.get(type).getFixedName();
		File target = getFileByNameFormat(fixedName, date);		
		if (target == null) {
			// The error argument is the name that was looked up, fixed name plus '.' plus date.
			throw new RestException(4007, fixedName + '.' + date);
		}
		return target;
	}
	
	/**
	 * Today's date (compared with the same CommonUtils.formatDate output) maps to the undated
	 * current file; any other date d maps to fixedName.d. For fixed name app.log, a past date d
	 * looks for app.log.d and, if that is absent, falls back to app.log.
	 */
	private File getFileByNameFormat(String fixedFileName, String date) throws RestException {
		String fileName = CommonUtils.formatDate(new Date()).equals(date) ? fixedFileName : fixedFileName + '.' + date;
		File logDir = getLogFileDirectory();
		File file = new File(logDir, fileName);
		// The name is built from a caller-supplied date, so a date containing path segments such
		// as ../ could point outside the log directory; such names give null and so error 4007.
		if (!isInDirectory(logDir, file)) {
			return null;
		}
		if (file.exists() && file.isFile()) {
			return file;
		} else if (!file.getName().equals(fixedFileName)) {
			file = new File(getLogFileDirectory(), fixedFileName);
			if (file.exists() && file.isFile()) {
				return file;
			}
		}
		return null;
	}
	
	/**
	 * Compares normalized absolute paths with Path.startsWith, which matches whole name elements,
	 * so logs2/x is not inside logs. Symbolic links are not resolved.
	 */
	private static boolean isInDirectory(File dir, File file) {
		return file.toPath().toAbsolutePath().normalize()
				.startsWith(dir.toPath().toAbsolutePath().normalize());
	}
	
	/**
	 * The log configuration is read on every call. A relative system log path is taken as relative
	 * to the data directory, and read or parse failures become error 5001.
	 */
	public static File getLogFileDirectory() throws RestException {
		try {
			LogConf logConf = new LogConf();
			File systemLogPath = new File(logConf.getSystemLogPath());
			return systemLogPath.isAbsolute() 
					? systemLogPath : new File(PathManager.getDataDirPath(), systemLogPath.getPath());
		} catch (SAXException | IOException e) {
			throw new RestException(5001, e);
		}
	}

	public boolean isTypeValid(String requestParamType) {
		// An empty type is accepted because it means all types (see getAvailableFileTypes).
		return StringUtil.isEmpty(requestParamType) ? true : _map.containsKey(requestParamType);
	}

	public boolean zip(List<File> fileList) throws RestException {
		try {
			String today = getTodayString();
			File[] fileArray = fileList.toArray(new File[fileList.size()]);
			// Any exception, including a failure to resolve the canonical path, becomes error
			// 5006. The boolean from Zip.zipFiles is passed back as is.
			return Zip.zipFiles(fileArray, "log-" + today, getZipFile().getCanonicalPath());
		} catch (Exception e) {
			throw new RestException(5006, e);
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

	/**
	 * The placeholders become digit classes, so app-YYYYMMDD.log turns into
	 * app-[0-9][0-9][0-9][0-9][0-1][0-9][0-3][0-9].log. The fixed name is added to the filter
	 * separately because the current file carries no date.
	 */
	public List<File> getLogFileListByName(String fixedFileName, String fileNamePattern) throws RestException {
		String pattern = fileNamePattern.replaceAll("YYYY", "[0-9][0-9][0-9][0-9]")
				.replaceAll("MM", "[0-1][0-9]").replaceAll("DD", "[0-3][0-9]");
		
		FileFilter filter = new FileFilter(pattern);
		filter.addIncludeFileName(fixedFileName);
		File[] logFiles = getLogFileDirectory().listFiles(filter);
		
		// File.listFiles returns null when the directory is missing or cannot be read, so this
		// gives an empty list instead.
		if (logFiles == null) {
			return new ArrayList<File>();
		}
		
		// Arrays.asList gives a fixed-size list, so callers that need to add entries must copy it.
		return Arrays.asList(logFiles);
	}
}
