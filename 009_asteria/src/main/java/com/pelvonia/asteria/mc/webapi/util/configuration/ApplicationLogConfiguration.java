/*
 * Translates log-setting entries to and from the web API's DataMap form. getBasicInfoList and
 * getDetailInfo read entries out into maps, and createEntry and updateEntry build entries from
 * request maps, with setAppenderTypeInfo choosing the appender class and its parameters. The date
 * and size type names map one-to-one onto the two appender class names. Sizes are numbers in the
 * API but text with an MB suffix in the entry.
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
import java.util.Map;

public class ApplicationLogConfiguration implements KeyConst {
	/**
	 * API-side type names; each pairs with the appender class constant below, and the read and
	 * write methods convert between the two.
	 */
	public static final String APPENDER_TYPE_DATE = "date";
	public static final String APPENDER_TYPE_SIZE = "size";

	public static final String APPENDER_CLASS_DATE =
    "com.pelvonia.asteria.log.DailyRollingFileAppender";
	public static final String APPENDER_CLASS_SIZE =
	"com.pelvonia.log.RollingFileAppender";

	private static final String PARAM_KEY_FILE_PATH    = "File";
	private static final String PARAM_KEY_FILE_SIZE   = "MaxFileSize";
	private static final String PARAM_KEY_FILE_NUMBER = "MaxBackupIndex";
	/**
	 * Key under which the level map stores the overall level; every other key in that map is a
	 * sub-category name with its own level.
	 */
	private static final String PARAM_KEY_LEVEL       = "";
	private static final String PARAM_KEY_APPEND      = "Append";
	private static final String LAYOUT1 = "[%d{yyyy-MM-dd'T'HH:mm:ss.SSS zzz}] %-5p [%c{1},%t] %m%n";
	private static final String LAYOUT2 = "[%r] %m";
	private static final String FILE_SIZE_UNIT = "MB";

    /**
     * Directory under the log base path that holds the per-entry files; both getApplicationLogPath
     * overloads read it.
     */
    public static String SUB_DIRECTORY = "application";



	/**
	 * Builds one summary map per entry, in array order; an appender class matching neither
	 * constant leaves type unset rather than failing.
	 */
	public static DataArray<DataMap> getBasicInfoList(LogSettingEntry[] entries) {

		DataArray<DataMap> logSettingArray = new DataMapArray();

		for(LogSettingEntry entry : entries){

			DataMap info = new DataMap();

		    info.putString("name", entry.getName());

			String appenderClassName = entry.getAppender();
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

	public static String getFilePath(LogSettingEntry entry) {

		return (String)entry.getAppenderParams().get(PARAM_KEY_FILE_PATH);
	}

	/**
	 * Size appenders also report fileSize and fileNumber, turned back from text to numbers;
	 * Integer.parseInt throws if MaxBackupIndex is absent or not an integer.
	 */
	public static DataMap getDetailInfo(LogSettingEntry entry) {

        DataMap info = new DataMap();
	    info.putString("name", entry.getName());
	    String appenderClassName = entry.getAppender();
	    if (APPENDER_CLASS_DATE.equals(appenderClassName)) {
	    	info.putString("type", APPENDER_TYPE_DATE);
	    } else if (APPENDER_CLASS_SIZE.equals(appenderClassName)) {
	    	info.putString("type", APPENDER_TYPE_SIZE);
	    	Map appenderMap = entry.getAppenderParams();
            info.putNumber("fileSize", getFileSizeNumber((String)appenderMap.get(PARAM_KEY_FILE_SIZE)));
            info.putNumber("fileNumber", Integer.parseInt((String)appenderMap.get(PARAM_KEY_FILE_NUMBER)));
	    }

	    // The PARAM_KEY_LEVEL entry becomes the top-level level, every other key becomes a
	    // name/level pair, and subCatagory is left out when there are none.
	    Map levelMap = entry.getLevels();
	    DataArray<DataMap> subCatagoryArray = new DataMapArray();
	    info.putString("level",(String)levelMap.get(PARAM_KEY_LEVEL));
	    for(Object key : levelMap.keySet()){
	    	if(!PARAM_KEY_LEVEL.equals(key)){
			    DataMap subCatagory = new DataMap();
			    subCatagory.putString("name", (String)key);
			    subCatagory.putString("level", (String) levelMap.get(key));
			    subCatagoryArray.add(subCatagory);
	    	}
		}

	    if(subCatagoryArray.size() > 0){
	    	info.putDataArray("subCatagory", subCatagoryArray);
	    }

	    return info;
    }

	/**
	 * Builds a fresh entry with appender settings from type, fixed layouts, and a level map of the
	 * overall level plus any sub-categories; a repeated sub-category name overwrites the earlier
	 * one.
	 */
	public static LogSettingEntry createEntry(DataMap configurationMap, String name) throws DataException, ConfigurationException {

		LogSettingEntry entry = new LogSettingEntry(name);

		String appenderType = configurationMap.getString("type", true);

		setAppenderTypeInfo(configurationMap, name, entry, appenderType);

		entry.setValue("layout1",LAYOUT1);
		entry.setValue("layout2",LAYOUT2);

		DataMap levelMap = new DataMap();
		levelMap.putString(PARAM_KEY_LEVEL,configurationMap.getString("level", true));

	    DataArray<DataMap> subCatagoryArray = configurationMap.getDataMapArray("subCatagory");
	    if(subCatagoryArray != null){
	    	for(DataMap subCatagory : subCatagoryArray.getList()){
	    		levelMap.putString(subCatagory.getString("name", true),subCatagory.getString("level", true));
			}
	    }

		entry.setParam("level", levelMap.getMap());

		return entry;
	}

	/**
	 * Starts from a copy of currentEntry and overlays only what the request supplies: with no type
	 * the appender settings are kept, and with no level the current overall level is kept. A
	 * subCatagory array replaces every existing sub-category, so an empty array clears them, while
	 * omitting it carries them over.
	 */
	public static LogSettingEntry updateEntry(DataMap configurationMap, String name, LogSettingEntry currentEntry) throws DataException, ConfigurationException
	 {

		LogSettingEntry entry = new LogSettingEntry(name);
		entry.assign(currentEntry);

		String appenderType = configurationMap.getString("type", true);

		if (appenderType != null) {
			setAppenderTypeInfo(configurationMap, name, entry, appenderType);
		}

		DataMap levelMap = new DataMap();
		Map currentLevelMap = entry.getLevels();

		if (configurationMap.getString("level") == null) {
			levelMap.putString(PARAM_KEY_LEVEL, (String)currentLevelMap.get(PARAM_KEY_LEVEL));
		} else {
			levelMap.putString(PARAM_KEY_LEVEL,configurationMap.getString("level"));
		}

	    DataArray<DataMap> subCatagoryArray = configurationMap.getDataMapArray("subCatagory");
	    if(subCatagoryArray == null){
	    	Iterator ite = currentLevelMap.keySet().iterator();
	        while(ite.hasNext()){
	            Object key = ite.next();
	            if(!PARAM_KEY_LEVEL.equals(key)){
	            	levelMap.putString((String)key, (String) currentLevelMap.get(key));
	            }
	        }
	    } else {
	    	for(DataMap subCatagory : subCatagoryArray.getList()){
	    		levelMap.putString(subCatagory.getString("name", true),subCatagory.getString("level", true));
			}
	    }

		entry.setParam("level", levelMap.getMap());

		return entry;
	}

	/**
	 * Always rewrites the file path from name. Date sets Append to true; size stores fileSize and
	 * fileNumber as text, so fileSize 10 gives MaxFileSize "10MB". Any other type sets no appender
	 * value and leaves only File in the parameter map.
	 */
	private static void setAppenderTypeInfo(DataMap configurationMap, String name,
			LogSettingEntry entry, String appenderType) throws DataException, ConfigurationException {
		DataMap appenderMap = new DataMap();
		appenderMap.putString(PARAM_KEY_FILE_PATH, getApplicationLogFilePath(name));

		if (appenderType.equals(APPENDER_TYPE_DATE)) {
			entry.setValue("appender",APPENDER_CLASS_DATE);
			appenderMap.putString(PARAM_KEY_APPEND, "true");
		} else if (appenderType.equals(APPENDER_TYPE_SIZE)) {
			entry.setValue("appender",APPENDER_CLASS_SIZE);
			appenderMap.putString(PARAM_KEY_FILE_SIZE, getFileSizeString(configurationMap.getNumber("fileSize", true)));
			appenderMap.putString(PARAM_KEY_FILE_NUMBER, configurationMap.getNumber("fileNumber", true).toString());
		}

		entry.setParam("appenderParam", appenderMap.getMap());

	}

	/**
	 * "10MB" gives 10, "10" without the suffix also gives 10, and an empty value gives 0.
	 */
	private static int getFileSizeNumber(String fileSize) {

		if(StringUtil.isEmpty(fileSize)) {
			return 0;
		}
		if(fileSize.endsWith(FILE_SIZE_UNIT)) {
			fileSize = fileSize.substring(0,  fileSize.length() - FILE_SIZE_UNIT.length());
		}

		return Integer.parseInt(fileSize);
	}

	private static String getFileSizeString(Number fileSize) {

		return fileSize + FILE_SIZE_UNIT;
	}

	/**
	 * With the fallback base path and name "app" this gives "./log/application/app.log".
	 */
	private static String getApplicationLogFilePath(String name) throws ConfigurationException {
		return getApplicationLogPath()+"/"+name+".log";
	}

	/**
	 * Falls back to ./log when the asmon log configuration has no log path; the configuration is
	 * read anew on each call.
	 */
	private static String getLogBasePath() throws ConfigurationException {
		String path = (ConfigurationUtils.getLogConfigurationAsmon().
				getContents().getLogPath());
		if(StringUtil.isEmpty(path)) {
			path = "./log";
		}
		return path;
	}

	private static String getApplicationLogPath() throws ConfigurationException {
        return getLogBasePath()+"/"+SUB_DIRECTORY;
    }

	/**
	 * Resolves the directory under a given log directory instead of the configured path, with a
	 * trailing separator.
	 */
	public static File getApplicationLogPath(File systemLogDirectory) {
		return new File(systemLogDirectory, SUB_DIRECTORY+PathManager.separator);
    }

}
