package com.pelvonia.asteria.mc.webapi.util.logic;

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
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.AmxProcess;
import com.pelvonia.asteria.monitor.Control;
import com.pelvonia.asteria.util.archive.Zip;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Backup과 Restore 기능을 위한 여러 메소드가 포함된 클래스 
 */
public class BackupUtil {
	private static final String SUFFIX_ZIP = ".zip";
	private static final String BACKUP = "backup";

	//디렉토리 명
	private static final String DIR_DATA = "data";
	private static final String DIR_CONF = "conf";
	private static final String DIR_BACKUP = "backup";       

	private static final String SEPERATOR = "-";
	private static final String DIR_SERVICES = "services";
	
	//백업파일명 패턴을 위한 상수(yyyymmdd-hhmmss)
	private static final String BACKUP_FILE_NAME_PATTERN 
		= BACKUP+SEPERATOR
			+"[0-9][0-9][0-9][0-9]"+
			"[0-1][0-9]"+
			"[0-3][0-9]"+
			SEPERATOR+
			"[0-2][0-9]"+
			"[0-5][0-9]"+
			"[0-5][0-9]"
		+SUFFIX_ZIP;
	
	/**
	 * 백업 데이터가 담긴 지정된 zip파일을 데이터 디렉토리 아래의 
	 * system/conf, data/keystore, data/statistics 디렉토리에 압축해제한다. 
	 * 만약 이 디렉토리가 이미 존재한다면 파일이 덮어써질 것이다.
	 * 
	 * @param zipFile 압축 해제할 백업 파일     
	 * @throws IOException 파일 및 디렉토리 생성 실패     
	 */
	public synchronized static void unzip(File zipFile) throws IOException {
		// Each backup subpath is extracted to the same relative path under the data directory, so
		// unzip writes only those three directories.
		for(String subPath : getSubPathList()){
			Zip.decompressPartial(zipFile.getAbsolutePath(), subPath, 
					PathManager.getDataDirPath() + PathManager.separator + subPath);
		}
	}

	/**
	 *  백업 대상 디렉토리(system/conf, data/keystore, data/statistics)를 
	 *  데이터 디렉토리에서 삭제한다.
	 */
	public synchronized static void deleteCurrentFiles(){
		// These are exactly the directories unzip writes. Running this first leaves only restored
		// content in them.
		List<String> directoryList = getDirectoryList();

		for( String path : directoryList ){
			FileUtil.deleteRecursive(new File(path));
		}
	}

	/**
	 * AccessControl, ManagementConsole을 제외한 모든 서비스가 "stop" 상태인지 확인하기 위한 메소드.
	 * 
	 * @return 모든 서비스의 상태가 "stop" 상태이면 <code>true</code>를 반환함.
	 * @throws ConfigurationException
	 */
	
	public static boolean isServicesStopped()
			throws ConfigurationException {

		for (Amx _amx : ConfigurationUtils.getAmxList()) {
			AmxProcess _process = _amx.getAmxProcess();
			String _name = _process.getServiceName();

			// AccessControl and ManagementConsole are exempt. For all other services only status 4
			// counts as stopped, and any other value returns false.
			if (!_name.equals("AccessControl") && !_name.equals("ManagementConsole")) {
				if (Control.status(_name) != 4) {
					return false;
				}
			} 
		}
		return true;
	}	
	
	/**
	 * 새로운 zip백업파일을 만든다.
	 * 
	 * @param comment 사용자가 입력한 백업 코멘트 
	 * @return 백업 데이터가 담겨있는 zip파일 
	 * @throws RestException 파일 생성 또는 압축에서 오류가 발생할 경우
	 */

	public synchronized static File backupAll(String comment) throws RestException {
		// The xconf is written at the data directory root so it is compressed with the
		// directories. It is deleted in finally, whether compress returns or throws.
		File xconfFile = getXconfFile();
		// One Date is used for both the xconf timestamp and the zip name, so the two always agree.
		Date currentTime = new Date();
		createXconfFile(comment, currentTime, xconfFile);		
		
		String zipPath = getBackupDir() + PathManager.separator + getZipFileName(currentTime);
		
		int fileNumber = 0;
		
		try {
			// Using the data directory plus separator as the base keeps entry paths relative, such
			// as system/conf/..., matching the subpaths unzip extracts.
			fileNumber = Zip.compress(getFileListForCompress(), zipPath, PathManager
					.getDataDirPath() + File.separator, "");
		} catch (FileNotFoundException e) {
			throw new RestException(5006);
		} finally {
			xconfFile.delete();
		}
		File zipFile = new File(zipPath);
		// A negative count means compression failed. The partial zip is removed so it never shows
		// up in the backup list.
		if (fileNumber < 0) {
			if (zipFile.exists()) {
				zipFile.delete();
			}
			throw new RestException(5006);
		}
		return zipFile;
	}

	/**
	 * 백업 정보를 담은 xconf 파일을 생성한다.
	 * @param comment 사용자가 입력한 백업 코멘트
	 * @param currentTime 백업 시각 
	 * @param xconfFile 생성할 xconf 파일
	 * @throws RestException xconf 파일 생성에서 오류가 발생할 경우
	 */
	public static void createXconfFile(String comment, Date currentTime, File xconfFile) throws RestException {
		try {
			BackupInfoXconf.createBackupInfoXconf(xconfFile, comment, currentTime);
		} catch (ConfigurationException e) {
			throw new RestException(e);
		}
	}
	
	/**
	 * zip파일이름 생성하기 위한 메소드
	 * @param timeStamp
	 * @return zip파일이름
	 */
	public static String getZipFileName(Date timeStamp) {
			// Gives backup-, the formatted time, then .zip. The file is listed only if the
			// formatted time fits BACKUP_FILE_NAME_PATTERN.
			return BACKUP + SEPERATOR + CommonUtils.formatTimeForFileName(timeStamp) + SUFFIX_ZIP;
	}

	/**
	 * 백업 디렉토리 내에서 파일이름에 해당하는 파일을 가져온다.
	 * @param fileName
	 * @return 찾은 파일 객체, 존재하지 않으면 null
	 * @throws RestException
	 */

	public static File findFileByName(String fileName) throws RestException {
		File backupDir = getBackupDir();
		File targetFile = new File(backupDir, fileName);
		// Both paths are normalized so a name like "../conf/x" resolves outside the backup
		// directory and returns null.
		Path basePath = backupDir.toPath().toAbsolutePath().normalize();
		Path targetPath = targetFile.toPath().toAbsolutePath().normalize();
		if (!targetPath.startsWith(basePath)) {
			return null;
		}
		if (targetFile.exists()) {
			return targetFile;
		}
		return null;
	}

	/**
	 * 백업 관련 정보를 담고있는 xconf 파일
	 * @return xconf 파일
	 */
	private static File getXconfFile() {
		// The file sits at the data directory root, outside the three backup directories, so
		// deleteCurrentFiles never removes it.
		return new File(PathManager.getDataDirPath(), com.pelvonia.asteria.mc.webapi.util.configuration.BackupInfoXconf.ENTRY_FILE_NAME);
	}

	/**
	 * 압축에 필요한 모든 파일 목록을 가져옴
	 * @return 압축에 필요한 모든 파일 목록(디렉토리 + xconf 파일)
	 */
	private static String[] getFileListForCompress() {
		List<String> fileList = getDirectoryList();
		fileList.add(getXconfFile().getAbsolutePath());
		return fileList.toArray(new String[0]);
	}

	/**
	 * 백업과 복구를 위해 사용되는 디렉토리 리스트
	 * @return 디렉토리 리스트
	 */
	private static List<String> getDirectoryList() {
		List<String> pathList = new ArrayList<String>();
		String parentPath = PathManager.getDataDirPath();

		for(String subPath : getSubPathList()){
			pathList.add(parentPath + PathManager.separator + subPath);

		}
		return pathList;
	}

	/**
	 * 백업과 복구를 위해 사용되는 subpath 리스트
	 * @return 디렉토리 리스트
	 */
	private static List<String>getSubPathList() {

		List<String> pathList = new ArrayList<String>();
		pathList.add("system" + PathManager.separator + DIR_CONF);
		pathList.add(DIR_DATA + PathManager.separator + "keystore");
		pathList.add(DIR_DATA + PathManager.separator + "statistics");    

		return pathList;
	}

	/**
	 * 기존의 백업된 파일목록을 가져온다. 백업 디렉토리에 저장된 백업파일(zip)들에서 <br>
	 * 타임스탬프, zip파일명, 파일크기, 코멘트등의 정보를 모아 반환합니다.
	 *      
	 * @return 타임스탬프, 파일 명들, 파일 크기들, 코멘트들로 구성된 백업이 담긴 파일 리스트
	 * @throws ConfigurationException 백업된 데이터 파일 상세 정보가 담겨있는 xconf가 유효성 검사를 통과하지 못할 경우
	 */
	public synchronized static DataArray<DataMap> getBackupListInfo() throws ConfigurationException, RestException{
		DataArray<DataMap>mapArray 
		= new DataMapArray();
		
		File dir = getBackupDir();
		if(dir.exists()){
			File[] files = dir.listFiles(new FileFilter(BACKUP_FILE_NAME_PATTERN));
			//최근것이 먼저 오기 위해 내림차순 정렬한다.
			Arrays.sort(files , new Comparator<File>() {
	            public int compare(File file1, File file2) {
	                return file2.getName().compareTo(file1.getName());
	            }});
			for (File file : files) {
				if(isBackupFile(file.getName())){
					// An xconf that fails validation throws ConfigurationException and aborts the
					// whole listing, not just this entry.
					BackupInfoXconf xconf = new BackupInfoXconf(file);
					mapArray.add(getBasicInfo(file,xconf));
				}
			}		
		}else{
			return mapArray;
		}
		
		return mapArray;
	}	
	
	/**
	 * 해당 백업 파일의 기본 정보를 반환하는 메소드
	 * @param file 백업파일 
	 * @param xconf 백업파일에 대한 xconf파일 정보
	 * @return xconf 기본정보
	 */
	public static DataMap getBasicInfo(File file, BackupInfoXconf xconf){
			DataMap info = new DataMap();
			info.putString("time",xconf.getTimeStamp());
			info.putString("fileName",file.getName());
			// Size is in bytes. File.length gives 0 if the file has vanished.
			info.putNumber("fileSize",file.length());
			info.putString("comment",xconf.getComment());
			
			return info;
	}	
	
	/**
	 * 해당 백업 파일의 상세 정보를 반환하는 메소드
	 * @param zipFile  백업 파일
	 * @return 백업파일의 상세 정보를 리턴
	 * @throws ConfigurationException xconf파일에 대한 유효성 검사 실패할 경우 해당 exception 발생
	 */
	public static DataMap getDetailInfo(File zipFile) throws ConfigurationException{
		BackupInfoXconf xconf = new BackupInfoXconf(zipFile);

		DataMap info = getBasicInfo(zipFile,xconf);
		return info;
	}
	
	public static File getBackupDir()throws RestException{
		File dir = new File(PathManager.getDataDirPath(), DIR_BACKUP);
		// The directory is created on demand. Error 5008 carries the absolute path when it cannot
		// be created.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new RestException(
					5008,
					dir.getAbsolutePath());
		}
		
		return dir;
	}
	
  /**
   * 해당 파일이름이 백업파일 패턴과 일치하는지 확인
   * @param fileName 일치 여부를 확인할 파일 이름
   * @return 패턴과 일치하면 <code>true</code>
   * @throws RestException 백업 디렉토리를 생성할 수 없는 경우
   */
  
  public static boolean isBackupFile(String fileName)throws RestException{
	  FileFilter ff = new FileFilter(BACKUP_FILE_NAME_PATTERN);
	  // The pattern is checked against the bare name, with the backup directory passed as parent.
	  // Each call also resolves or creates that directory.
	  return  ff.accept(getBackupDir() , fileName);
  }
  
}
