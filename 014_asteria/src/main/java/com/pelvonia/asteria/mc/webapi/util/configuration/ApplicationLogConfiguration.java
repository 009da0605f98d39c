/*
 * Translates between log setting entries and the flat data maps that the web API exchanges for
 * application logs. Appender class names map to the short types "date" and "size". A size limit
 * travels as a number of megabytes in the maps but as a string such as "10MB" in the appender
 * parameters. When an appender type is given, the entry's log file is placed in the application
 * subdirectory of the configured log base path and named after the entry. The level map holds the
 * root level under PARAM_KEY_LEVEL and each sub-category level under its own name.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.logsetting.LogSettingEntry;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.KeyConst;
import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApplicationLogConfiguration implements KeyConst {
	public static final String APPENDER_TYPE_DATE = "date";
	public static final String APPENDER_TYPE_SIZE = "size";
	private static final String APPENDER_CLASS_DATE = "com.pelvonia.asteria.log.DailyRollingFileAppender";
	private static final String APPENDER_CLASS_SIZE = "org.apache.log4j.RollingFileAppender";
	private static final String PARAM_KEY_FILE_PATH = "File";
	private static final String PARAM_KEY_FILE_SIZE = "MaxFileSize";
	private static final String PARAM_KEY_FILE_NUMBER = "MaxBackupIndex";
	/**
	 * Key under which the root level is stored in a level map; every other key in that map names a
	 * sub-category.
	 */
	private static final String PARAM_KEY_LEVEL = "";
	private static final String PARAM_KEY_APPEND = "Append";
	private static final String LAYOUT1 = "[%d{yyyy-MM-dd'T'HH:mm:ss.SSS zzz}] %-5p [%c{1},%t] %m%n";
	private static final String LAYOUT2 = "[%r] %m";
	private static final String FILE_SIZE_UNIT = "MB";
	/**
	 * Subdirectory of the log base path that holds application logs; both path helpers below use
	 * it.
	 */
	public static String SUB_DIRECTORY = "application";

	public static DataArray<DataMap> getBasicInfoList(final LogSettingEntry[] entries) {
		DataArray<DataMap> logSettingArray = new DataMapArray();

		for (LogSettingEntry entry : entries) {
			DataMap info = new DataMap();
			info.putString("name", entry.getName());

			String appenderClassName = entry.getAppender();
			// An entry whose appender is neither of the two known classes gets no "type" key at
			// all.
			if (APPENDER_CLASS_DATE.equals(appenderClassName)) {
				info.putString("type", APPENDER_TYPE_DATE);
			} else if (APPENDER_CLASS_SIZE.equals(appenderClassName)) {
				info.putString("type", APPENDER_TYPE_SIZE);
			}

			info.putString("fileName", getFilePath(entry));

			logSettingArray.add(info);
		}

		return logSettingArray;
	}

	public static String getFilePath(final LogSettingEntry entry) {
		return (String) entry.getAppenderParams().get(PARAM_KEY_FILE_PATH);
	}

	@SuppressWarnings("unchecked")
	public static DataMap getDetailInfo(final LogSettingEntry entry) {
		DataMap info = new DataMap();
		info.putString("name", entry.getName());

		String appenderClassName = entry.getAppender();
		if (APPENDER_CLASS_DATE.equals(appenderClassName)) {
			info.putString("type", APPENDER_TYPE_DATE);
		} else if (APPENDER_CLASS_SIZE.equals(appenderClassName)) {
			info.putString("type", APPENDER_TYPE_SIZE);

			Map appenderMap = entry.getAppenderParams();

			// For example, a MaxFileSize of "10MB" becomes 10 and a MaxBackupIndex of "5" becomes
			// 5; a missing or non-numeric backup index makes parseInt throw NumberFormatException.
			info.putNumber("fileSize", getFileSizeNumber((String) appenderMap.get(PARAM_KEY_FILE_SIZE)));
			info.putNumber("fileNumber", Integer.parseInt((String) appenderMap.get(PARAM_KEY_FILE_NUMBER)));
		}

		Map levelMap = entry.getLevels();

		DataArray<DataMap> subCatagoryArray = new DataMapArray();

		info.putString("level", (String) levelMap.get(PARAM_KEY_LEVEL));

		for (Iterator i = levelMap.keySet().iterator(); i.hasNext();) {
			Object key = i.next();

			// The root level is already stored under "level", so only sub-category keys are listed
			// here.
			if (PARAM_KEY_LEVEL.equals(key) == false) {
				DataMap subCatagory = new DataMap();
				subCatagory.putString("name", (String) key);
				subCatagory.putString("level", (String) levelMap.get(key));

				subCatagoryArray.add(subCatagory);
			}
		}

		// When the entry has only a root level, the "subCatagory" key is left out rather than set
		// to an empty array.
		if (subCatagoryArray.size() > 0) {
			info.putDataArray("subCatagory", subCatagoryArray);
		}

		return info;
	}

	public static LogSettingEntry createEntry(final DataMap configurationMap, final String name) throws DataException, ConfigurationException {
		LogSettingEntry entry = new LogSettingEntry(name);

		String appenderType = configurationMap.getString("type", true);
		setAppenderTypeInfo(configurationMap, name, entry, appenderType);

		entry.setValue("layout1", ApplicationLogConfiguration.LAYOUT1);
		entry.setValue("layout2", ApplicationLogConfiguration.LAYOUT2);

		DataMap levelMap = new DataMap();

		levelMap.putString(PARAM_KEY_LEVEL, configurationMap.getString("level", true));

		DataArray<DataMap> subCatagoryArray = configurationMap.getDataMapArray("subCatagory");
		if (subCatagoryArray != null) {
			List<DataMap> list = subCatagoryArray.getList();

			for (DataMap subCatagory : list) {
				levelMap.putString(subCatagory.getString("name", true), subCatagory.getString("level", true));
			}
		}

		entry.setParam("level", levelMap.getMap());

		return entry;
	}

	@SuppressWarnings("unchecked")
	public static LogSettingEntry updateEntry(final DataMap configurationMap, final String name, final LogSettingEntry currentEntry)
			throws DataException, ConfigurationException {
		LogSettingEntry entry = new LogSettingEntry(name);
		// Copying the current entry keeps the settings the request leaves out; the appender is
		// rebuilt only when a type is given, while the level map is always rebuilt.
		entry.assign(currentEntry);

		String appenderType = configurationMap.getString("type", true);
		if (appenderType != null) {
			setAppenderTypeInfo(configurationMap, name, entry, appenderType);
		}

		DataMap levelMap = new DataMap();
		Map currentLevelMap = entry.getLevels();

		// level
		if (configurationMap.getString("level") == null) {
			levelMap.putString(PARAM_KEY_LEVEL, (String) currentLevelMap.get(PARAM_KEY_LEVEL));
		} else {
			levelMap.putString(PARAM_KEY_LEVEL, configurationMap.getString("level"));
		}

		// sub-catagory
		DataArray<DataMap> subCatagoryArray = configurationMap.getDataMapArray("subCatagory");
		// With no sub-category array the current sub-levels are carried over; with one, it
		// replaces them entirely, so any sub-category missing from the array is dropped.
		if (subCatagoryArray == null) {
			// not updated
			for (Iterator i = currentLevelMap.keySet().iterator(); i.hasNext();) {
				Object key = i.next();
				if (PARAM_KEY_LEVEL.equals(key) == false) {
					levelMap.putString((String) key, (String) currentLevelMap.get(key));
				}
			}
		} else {
			// updated
			List<DataMap> list = subCatagoryArray.getList();

			for (DataMap subCatagory : list) {
				levelMap.putString(subCatagory.getString("name", true), subCatagory.getString("level", true));
			}
		}

		entry.setParam("level", levelMap.getMap());

		return entry;
	}

	private static void setAppenderTypeInfo(final DataMap configurationMap, final String name, final LogSettingEntry entry, final String appenderType)
			throws DataException, ConfigurationException {
		DataMap appenderMap = new DataMap();

		// The file path is set for every type. For example, name "app1" with a base path of
		// "./log" gives "./log/application/app1.log".
		appenderMap.putString(PARAM_KEY_FILE_PATH, getApplicationLogFilePath(name));

		// A type other than "date" or "size" sets no appender class and leaves only the file path
		// in the parameters.
		if (appenderType.equals(APPENDER_TYPE_DATE)) {
			entry.setValue("appender", APPENDER_CLASS_DATE);

			appenderMap.putString(PARAM_KEY_APPEND, "true");

		} else if (appenderType.equals(APPENDER_TYPE_SIZE)) {
			entry.setValue("appender", APPENDER_CLASS_SIZE);

			appenderMap.putString(PARAM_KEY_FILE_SIZE, getFileSizeString(configurationMap.getNumber("fileSize", true)));
			appenderMap.putString(PARAM_KEY_FILE_NUMBER, configurationMap.getNumber("fileNumber", true).toString());
		}

		// This replaces the whole appender parameter map, so parameters of the previous appender
		// type do not survive an update.
		entry.setParam("appenderParam", appenderMap.getMap());
	}

	/**
	 * Parses the megabyte count from a MaxFileSize value: "10MB" and "10" both give 10, and null
	 * or empty gives 0. Any other suffix makes parseInt throw NumberFormatException.
	 */
	private static int getFileSizeNumber(final String fileSize) {
		if (StringUtil.isEmpty(fileSize)) {
			return 0;
		} else {
			String value = null;
			if (fileSize.endsWith(FILE_SIZE_UNIT)) {
				value = fileSize.substring(0, fileSize.length() - FILE_SIZE_UNIT.length());
			} else {
				value = fileSize;
			}

			return Integer.parseInt(value);
		}
	}

	private static String getFileSizeString(final Number fileSize) {
		// Inverse of getFileSizeNumber: 20 becomes "20MB".
		return fileSize + FILE_SIZE_UNIT;
	}

	private static String getApplicationLogFilePath(final String name) throws ConfigurationException {
		return getApplicationLogPath() + "/" + name + ".log";
	}

	private static String getLogBasePath() throws ConfigurationException {
		String path = ConfigurationUtils.getLogConfigurationAsmon().getContents().getLogPath();
		// An unset log path falls back to "./log", which is relative to the working directory.
		if (StringUtil.isEmpty(path)) {
			path = "./log";
		}

		return path;
	}

	private static String getApplicationLogPath() throws ConfigurationException {
		return getLogBasePath() + "/" + SUB_DIRECTORY;
	}
	/**
	 * File-based form of the application log directory, resolved under the given system log
	 * directory instead of the configured path.
	 */
	public static File getApplicationLogPath(final File systemLogDirectory) {
		return new File(systemLogDirectory, SUB_DIRECTORY + PathManager.separator);
	}
}
