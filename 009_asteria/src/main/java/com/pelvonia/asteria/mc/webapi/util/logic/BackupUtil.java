/*
 * Creates, lists and restores zip backups of the data directory's system/conf, data/keystore and
 * data/statistics folders, plus a backup info entry and any maintenance schedule files. backupAll
 * writes a temporary info file into the data directory, compresses the folder list with that file
 * and the existing .scx schedule files into a timestamped archive under data/backup, then deletes
 * the temporary file. deleteCurrentFiles removes the three folders, while unzip extracts those
 * three plus data/schedule from an archive, and both are synchronized on the class. Listing
 * filters the backup folder by the name pattern and reads each archive's own info entry.
 */
package com.pelvonia.asteria.mc.webapi.util.logic;

import com.pelvonia.asteria.flowmetrics.conf.FlowMetricsXconf;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.util.FileFilter;
import com.pelvonia.asteria.mc.webapi.util.configuration.Amx;
import com.pelvonia.asteria.mc.webapi.util.configuration.BackupInfoXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.MaintenanceXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.AmxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.MaintenanceXconfContents;
import com.pelvonia.asteria.monitor.Control;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.archive.Zip;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BackupUtil {
	
	private static final String SUFFIX_ZIP = ".zip";
	private static final String BACKUP = "backup";
	private static final String DIR_DATA = "data";
	private static final String DIR_SYSTEM = "system";
	private static final String DIR_CONF = "conf";
	private static final String DIR_BACKUP = "backup";
	private static final String SEPERATOR = "-";
	/**
	 * Name pattern handed to FileFilter: the literal prefix backup, a dash, eight digits with
	 * month and day digits range-limited, a dash, six digits with hour, minute and second digits
	 * range-limited, then .zip; getZipFileName builds names with the same prefix, separators and
	 * suffix.
	 */
	private static final String BACKUP_FILE_NAME_PATTERN = 
			 "backup"
			+ SEPERATOR
			+"[0-9][0-9][0-9][0-9]"
			+"[0-1][0-9]"
			+"[0-3][0-9]"
			+ SEPERATOR
			+"[0-2][0-9][0-5][0-9][0-5][0-9]"
			+ SUFFIX_ZIP;
	
	
	/**
	 * Makes one decompressPartial call per sub path, including data/schedule, taking the entries
	 * of that relative name into the same relative place under the data directory; an IOException
	 * stops the loop after any earlier folders have already been extracted.
	 */
	public static synchronized void unzip(File zipFile) throws IOException{
		
		for (String subPath : getSubPathList(true)) {
			Zip.decompressPartial(zipFile.getAbsolutePath(), 
					subPath, 
					PathManager.getDataDirPath() + PathManager.separator + subPath);
		}
	}
	
	/**
	 * Recursively deletes only the three folders from getSubPathList(false); data/schedule is not
	 * in that list, so its contents are left in place.
	 */
	public static synchronized void deleteCurrentFiles(){
		
		List<String> directoryList = getDirectoryList();
		for (String path : directoryList) {
			FileUtil.deleteRecursive(new File(path));
		}
	}

	/**
	 * Returns true only when every configured service except AccessControl and ManagementConsole
	 * reports Control.status 4; the first other status returns false, and an empty service list
	 * gives true.
	 */
	public static boolean isServicesStopped() throws ConfigurationException {
		
		for (Amx amx : ConfigurationUtils.getAmxList()) {
			AmxProcess process = amx.getAmxProcess();
			String name = process.getServiceName();
			if (name.equals("AccessControl")) {
				continue;
			} else if (name.equals("ManagementConsole")) {
				continue;
			}
			if (Control.status(name) != 4) {
				return false;
			}
		}
		return true;
	}
	
	public static synchronized File backupAll(final String comment) throws RestException{
		
		File xconfFile = getXconfFile();
		Date currentTime = new Date();
		// The same Date is used for the info file and the zip name, so the stored time and the
		// file name agree.
		createXconfFile(comment, currentTime, xconfFile);
		
		final String zipPath = getBackupDir() + PathManager.separator + getZipFileName(currentTime);
		int fileNumber = 0;
		try {											
			// The data directory plus a separator is passed as the base path, so entries are
			// stored relative to the data directory, which is the layout unzip reads back.
			fileNumber = Zip.compress(getFileListForCompress(), zipPath, PathManager.getDataDirPath() + File.separator, "");
		} catch (FileNotFoundException e) {				
			throw new RestException(5006);
		} finally {
			// Runs whether compression returns or throws, so the temporary info file never stays
			// in the data directory.
			xconfFile.delete();
		}
		final File zipFile = new File(zipPath);
		// A negative count from Zip.compress marks failure; any partly written archive is deleted
		// before error 5006 is raised.
		if (fileNumber < 0) {
			if (zipFile.exists()) {
				zipFile.delete();				
			}		
			throw new RestException(5006);
		}
		
		return zipFile;
	}

	/**
	 * Turns a ConfigurationException from writing the info file into a RestException that carries
	 * it as the cause.
	 */
	public static void createXconfFile(String comment, Date currentTime,
			File xconfFile) throws RestException {
		try {
			BackupInfoXconf.createBackupInfoXconf(xconfFile, comment, currentTime);
		} catch (ConfigurationException e) {
			throw new RestException(e);
		}
	}

	public static String getZipFileName(Date currentTime) {
		
		return BACKUP
				+ SEPERATOR 
				+ CommonUtils.formatTimeForFileName(currentTime) 
				+ SUFFIX_ZIP;
	}

	/**
	 * Resolves fileName inside the backup folder, creating that folder if absent, and returns null
	 * instead of throwing when the file is missing.
	 */
	public static File findFileByName(String fileName) throws RestException{
		
		File target = new File(getBackupDir(), fileName);
		if (target.exists()) {
			return target;
		}
		return null;
	}

	private static File getXconfFile() {
		return new File(PathManager.getDataDirPath(), BackupInfoXconf.ENTRY_FILE_NAME);
	}

	private static String[] getFileListForCompress() {

		// Holds the three folders, then the info file, then up to two schedule files, each added
		// only when its id is set and the .scx file exists.
		List<String> fileList = getDirectoryList();
		fileList.add(getXconfFile().getAbsolutePath());
		File scxFile = getLogMaintenanceScheduleFile();
		if (scxFile != null) {
			fileList.add(scxFile.getAbsolutePath());
		}
		scxFile = getMetricsMaintenanceScheduleFile();
		if (scxFile != null) {
			fileList.add(scxFile.getAbsolutePath());
		}
		
		return fileList.toArray(new String[0]);
	}

	private static List<String> getDirectoryList() {
		
		List<String> pathList = new ArrayList<String>();
		String parentPath = PathManager.getDataDirPath();
		for (String path : getSubPathList()) {
			pathList.add(parentPath + PathManager.separator + path);
		}
		
		return pathList;
	}

	private static List<String> getSubPathList() {
		
		return getSubPathList(false);
	}
	
	/**
	 * containShedule adds data/schedule; only unzip passes true, so backups hold just the
	 * individual schedule files while restores extract the whole schedule folder.
	 */
	private static List<String> getSubPathList(boolean containShedule) {
		
		List<String> pathList = new ArrayList<String>();
		pathList.add(DIR_SYSTEM + PathManager.separator + DIR_CONF);
		pathList.add(DIR_DATA + PathManager.separator + "keystore");
		pathList.add(DIR_DATA + PathManager.separator + "statistics");
		if (containShedule) {
			pathList.add(DIR_DATA + PathManager.separator + "schedule");
		}
		
		return pathList;
	}

	/**
	 * Any ConfigurationException while reading the maintenance settings yields null, which
	 * getFileListForCompress treats as no file to add.
	 */
	private static File getLogMaintenanceScheduleFile() {
		try {
			MaintenanceXconf maintenanceXconf = ConfigurationUtils.getMaintenanceXconf();
			MaintenanceXconfContents maintenanceContents = maintenanceXconf.getContents();
			return getScheduleFile(maintenanceContents.getScheduleId());
		} catch (ConfigurationException e) {
			return null;
		}
	}

	/**
	 * Same null-on-error rule, catching the ConfigurationException type from the other
	 * configuration package that FlowMetricsXconf uses.
	 */
	private static File getMetricsMaintenanceScheduleFile() {
		
		try {
			FlowMetricsXconf xconf = new FlowMetricsXconf();
			return getScheduleFile(xconf.getScheduleId());
		} catch (com.pelvonia.asteria.config.ConfigurationException e) {
			return null;
		}
	}
	
	/**
	 * Builds <system data path>/schedule/<id>.scx; a null or empty id, or a file that does not
	 * exist, gives null.
	 */
	private static File getScheduleFile(String scheduleId) {
		if (StringUtil.isEmpty(scheduleId)) {
			return null;
		}
		final String scheduleFilePath = PathManager.getSystemDataPath() + PathManager.separator
								+ "schedule" + PathManager.separator
								+ scheduleId + ".scx";
		File scxFile = new File(scheduleFilePath);
		return scxFile.exists() ? scxFile : null;
	}
	
	public static synchronized DataArray<DataMap> getBackupListInfo()
			throws ConfigurationException, RestException {
		
		DataArray<DataMap> mapArray = new DataMapArray();
		File dir = getBackupDir();
		if (!dir.exists()) {
			return mapArray;
		}
		
		// Reversing the name comparison sorts newest first because every matched name shares
		// fixed-width digit fields; for example a name ending 120000.zip comes before one ending
		// 110000.zip on the same date.
		File[] files = dir.listFiles(new FileFilter(BACKUP_FILE_NAME_PATTERN));
		Arrays.sort(files, new Comparator<File>(){

			@Override
			public int compare(File f1, File f2) {
				//Time descending order
				return f2.getName().compareTo(f1.getName());
			}
			
		});
		for (File file : files) {
			// Each name is checked again through isBackupFile, which applies the same pattern
			// against the backup folder.
			if (!isBackupFile(file.getName())) {
				continue;
			}
			BackupInfoXconf xconf = new BackupInfoXconf(file);
			mapArray.add(getBasicInfo(file, xconf));
		}
		
		return mapArray;
	}
	
	public static DataMap getBasicInfo(File file, BackupInfoXconf xconf){
		DataMap info = new DataMap();
		// Time and comment come from the archive's info entry, while file name and byte size come
		// from the archive file itself.
		info.putString("time", xconf.getTimeStamp());
		info.putString("fileName", file.getName());
		info.putNumber("fileSize", file.length());
		info.putString("comment", xconf.getComment());

		return info;
	}
	
	public static DataMap getDetailInfo(File zipFile)
			throws ConfigurationException {
		
		BackupInfoXconf xconf = new BackupInfoXconf(zipFile);
		DataMap info = getBasicInfo(zipFile, xconf);
		return info;
	}

	/**
	 * Creates data/backup on demand and raises 5008 with the folder path when mkdirs fails, so
	 * listing or looking up backups can create the folder as a side effect.
	 */
	public static File getBackupDir() throws RestException{
		File dir = new File(PathManager.getDataDirPath(), DIR_BACKUP);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new RestException(5008, dir.getAbsolutePath());
			}
		}
		return dir;
	}
	
	public static boolean isBackupFile(String fileName) throws RestException{
		return (new FileFilter(BACKUP_FILE_NAME_PATTERN))
					.accept(getBackupDir(), fileName);
	}
	
}
