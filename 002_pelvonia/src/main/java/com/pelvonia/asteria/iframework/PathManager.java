/*
 * Resolves the product's directory layout and returns it as string or Path values. A single
 * instance, created when the class loads, finds the install directory by searching the class path
 * for the location of this class. It then resolves the data directory from an explicit argument, a
 * system property, a bootstrap properties file, or finally the install directory itself.
 * initialize() can later replace the install path and re-resolve the data directory. Every other
 * getter joins fixed subfolder names onto one of these two roots, either directly or through
 * another getter.
 */
package com.pelvonia.asteria.iframework;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** PathManager */
public class PathManager {
	/**
	 * System property that is checked second, after any explicit argument, when the data directory
	 * is chosen.
	 */
	private static final String SYSTEM_PROPERTY_NAME_ASTERIA_DATA_HOME = "asteria.data.home";
	public static final String separator = File.separator;
	public static final String pathSeparator = File.pathSeparator;

	/**
	 * Created during class initialization, so the constructor's class-path search runs before any
	 * static method can be used.
	 */
	private static PathManager _instance = new PathManager();

	private String _installDirPath = "";
	private String _dataDirPath = "";

	/** パス編集 */
	private PathManager(){
		
		// インストールパスを求める。
		String libpath = getMainModulePath(new PathManager(0));
		// libpath is the folder that holds the jar, or the package folder of the class file. The
		// install directory is one level above it. If no class-path entry matched, libpath is null
		// and the File(String, String) constructor then treats ".." as relative to the working
		// directory.
		File installDir = new File(libpath, "..");
		// Data-home resolution runs here with no explicit path, and again whenever initialize() is
		// called.
		try { _installDirPath = installDir.getCanonicalPath(); initDataHomePath(null);}
		catch (IOException e) { e.printStackTrace(); }
	}

	/** クラス位置検索用のコンストラクタ(何も初期化しない)
	 * @param test 未使用
	 */
	private PathManager(int test) {}

	/** 初期処理
	 * @param installPath インストールパス
	 */
	public static void initialize(String installPath) {
		// A null data path sends the resolution to the system property and the later fallbacks.
		initialize(installPath, null);
	}

	/** 初期処理
	 * @param installPath インストールパス
	 * @param dataHomePath データパス
	 */
	public static void initialize(String installPath, String dataHomePath) {
		// A null or empty installPath leaves the install directory found at class load unchanged.
		// The data directory is still re-resolved below, which may also change the bootstrap
		// lookup it relies on.
		if ((installPath != null) && (installPath.length() > 0)) {
			try {
				_instance._installDirPath = new File(installPath).getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This runs after the install path is updated, because the bootstrap-file and final
		// fallbacks read _installDirPath.
		_instance.initDataHomePath(dataHomePath);
	}

	/** 初期処理
	 * @param dataHomePath データパス
	 */
	private void initDataHomePath(String dataHomePath) {
		// The first candidate is an explicit path. It is used only if it names an existing
		// directory, and it is stored exactly as given, not in canonical form.
		if ((dataHomePath != null) && (dataHomePath.length() > 0)) {
			File dataHomeDir = new File(dataHomePath);
			if (dataHomeDir.exists() && dataHomeDir.isDirectory()) {
				_dataDirPath = dataHomePath;
				return;
			}
		}

		// システムプロパティからデータディレクトリを取得する。
		String propDataHome = System.getProperty(SYSTEM_PROPERTY_NAME_ASTERIA_DATA_HOME);
		// The second candidate is the system property. It must also be an existing directory and
		// is stored exactly as given.
		if ((propDataHome != null) && (propDataHome.length() > 0)) {
			File dataHomeDir = new File(propDataHome);
			if (dataHomeDir.exists() && dataHomeDir.isDirectory()) {
				_dataDirPath = propDataHome;
				return;
			}
		}

		// ブートストラッププロパティからデータディレクトリを取得する。
		File bootDir = new File(_installDirPath, "boot");
		// The layout may keep boot beside the install directory or one level up, so "../boot" is
		// tried when "<install>/boot" is missing.
		if (!bootDir.exists()) {
			bootDir = new File(_installDirPath, "../boot");
		}
		File propFile = new File(bootDir, "bin/bootstrap.properties");
		if (propFile.exists()) {
			try (BufferedReader br = new BufferedReader(
					new InputStreamReader(new FileInputStream(propFile), StandardCharsets.UTF_8))) {
				Properties props = new Properties();
				props.load(br);
				String path = props.getProperty("data.dir");
				if (path != null) {
					File dataHomeDir = new File(path);
					// A data.dir from the bootstrap file only has to exist, not be a directory,
					// and it is stored in canonical form. A missing key, a missing path or a read
					// error falls through to using the install directory.
					if (dataHomeDir.exists()) {
						_dataDirPath = dataHomeDir.getCanonicalPath();
						return;
					}
				}
			} catch (IOException e) {
		    	// ignore
			}
		}
		
		// 自身をデータディレクトリとして使用する。
		_dataDirPath = _installDirPath;
	}

	/**
	 * インストールパスを求める。
	 * @return インストールパス
	 */
	public static String getInstallPath(){
		return(_instance._installDirPath);
	}
	
	/** getInstallationPath
	 * @return インストールパス
	 * */
	public static String getInstallationPath() {
		// Returns the parent of the server directory, so it can differ from getInstallPath() when
		// server is found at "../server".
		File installationDir = new File(getServerDirPath()).getParentFile();
		try {
			return installationDir.getCanonicalPath();
		} catch (IOException e) {
			return installationDir.getAbsolutePath();
		}
	}

	/** ブートディレクトリのパスを取得します。
	 * @return ブートディレクトリのフルパス */
	public static String getBootDirPath() {
		File bootDir;
		bootDir = new File(getInstallPath(), "boot");
		// Same fallback as in initDataHomePath: "<install>/boot" first, then "<install>/../boot".
		// The canonical path is returned, or the absolute path if canonicalization fails.
		if (!bootDir.exists()) {
			bootDir = new File(getInstallPath(), "../boot");
		}
		
		try {
			return bootDir.getCanonicalPath();
		} catch (IOException e) {
			return bootDir.getAbsolutePath();
		}
	}

	/**
	 * serverディレクトリのパスを取得します。
	 *
	 * @return serverディレクトリのフルパス
	 */
	public static String getServerDirPath() {
		File serverDir;
		serverDir = new File(getInstallPath(), "server");
		if (!serverDir.exists()) {
			serverDir = new File(getInstallPath(), "../server");
		}

		try {
			return serverDir.getCanonicalPath();
		} catch (IOException e) {
			return serverDir.getAbsolutePath();
		}
	}
	
	/** getDataDirPath
	 * @return データパス */
	public static String getDataDirPath() {
		return(_instance._dataDirPath);
	}
	//
	// データパス関数
	// データ関連のパスを求める。

	/** getHomePath
	 * @return ホームパス */
	public static String getHomePath(){
		// Depends on the data directory, so its result changes if initialize() is called with a
		// different data path.
		return(getDataDirPath() + separator + "home");
	}
	
	/** ログディレクトリを求める。
	 * @return ログディレクトリのパス
	 */
	public static String getSystemLogPath() {
		return(getDataDirPath() + separator + "log");
	}

	/** getXMessagePath
	 * @return xmessageディレクトリのパス */
	public static String getXMessagePath(){
		return(getDataDirPath() + separator + "xmessage");
	}

	//
	// インストールパス関数
	// インストールしたディレクトリを求める。
	//
	/** Jreのパスを求める。
	 * @return Javaリリース付属のJreディレクトリのパス
	 */
	public static String getSystemJrePath() {
		return(System.getProperty("java.home"));
	}
	/** binパスを求める。
	 * @return binディレクトリのパス
	 */
	public static String getSystemBinPath() {
		return(getInstallPath() + separator + "bin");
	}

	/** getSystemTemporaryPath
	 * @return インストールパス + /../temporary */
	public static String getSystemTemporaryPath(){
		// The ".." is left in the string, so the value is not normalized, for example
		// "<install>/../temporary".
		return (getInstallPath() + separator + ".." + separator + "temporary");
	}

	/**
	 * 一時フォルダー内のarchivesフォルダーのパスを返します。
	 * @return archivesフォルダーのパス
	 */
	public static String getSystemArchivesPath(){
		return (getSystemTemporaryPath() + separator + "archives");
	}

	/** libパスを求める。
	 * @return libパス
	 */
	public static String getSystemLibraryPath() {
		return(getInstallPath() + separator + "lib");
	}

	//
	// データ関連概念
	//

	/** getDriverLibraryPath
	 * @return ドライバライブラリパス */
	public static String getDriverLibraryPath(){
		// The drivers, userlib and components folders all sit under "<data>/system/lib".
		return (getDataDirSystemPath() + separator + "lib" + separator + "drivers");
	}

	/** getUserLibraryPath
	 * @return ユーザライブラリパス */
	public static String getUserLibraryPath(){
		return (getDataDirSystemPath() + separator + "lib" + separator + "userlib");
	}
	/** getComponentLibraryPath
	 * @return コンポーネントライブラリパス */
	public static String getComponentLibraryPath(){
		return (getDataDirSystemPath() + separator + "lib" + separator + "components");
	}
	/** dataディレクトリを求める。
	 * @return dataパス
	 */
	public static String getSystemDataPath() {
		return(getDataDirPath() + separator + "data");
	}
	/** getDataDirSystemPath
	 * @return データパス */
	public static String getDataDirSystemPath(){
		return (getDataDirPath() + separator + "system");
	}
	/** getSystemUpdatesPath
	 * @return アップデートパス */
	public static String getSystemUpdatesPath() {
		return (getDataDirSystemPath() + separator + "updates");
	}
	/**
	 * @return 一時アップロードフォルダー(data/temp)のパスを返します。
	 */
	public static Path getTempUploadFolderPath() {
		// Returns a Path, not a String like the other getters, built as "<data>/data/temp".
		return Paths.get(getDataDirPath(), "data", "temp");
	}

	/** Configディレクトリを求める。
	 * @return confパス
	 */
	public static String getDataConfPath() {
		return(getDataDirSystemPath() + separator + "conf");
	}

	/** connectionsディレクトリを求める。
	 * @return connectionsパス
	 */
	public static String getSystemConnectionPath() {
		return(getDataConfPath() + separator + "connections");
	}

	/** getSystemWebappsPath
	 * @return WEBアプリケーションパス */
	public static String getSystemWebappsPath(){
		return (getInstallPath() + separator + "webapps");
	}
	/** getMcPath
	 * @return MCパス */
	public static String getMcPath(){
		return (getSystemWebappsPath() + separator + "mc");
	}
	/** getHtdocsPath
	 * @return HTDOCSパス */
	public static String getHtdocsPath(){
		return (getMcPath() + separator + "htdocs");
	}
	/** getMcStylePath
	 * @return MCスタイルパス */
	public static String getMcStylePath(){
		return (getMcPath() + separator + "style");
	}
	/** getSystemLicensePath
	 * @return ライセンスパス */
	public static String getSystemLicensePath(){
		// Unlike the other getters, this one checks the disk: it returns an absolute path only if
		// "<data>/system/license" is an existing directory, and throws IllegalStateException
		// otherwise.
		File f = new File(getDataDirSystemPath() + separator + "license");
		if( f.exists() && f.isDirectory())
			return(f.getAbsolutePath());
		else throw new IllegalStateException("License Directory not found.");
	}
	/** getSystemHtdocsPath
	 * @return HTDOCSパス */
	public static String getSystemHtdocsPath(){
		return (getDataDirSystemPath() + separator + "htdocs");
	}
	/** getHtdocsPath
	 * @param aService サービス名
	 * @return HTDOCSパス */
	public static String getHtdocsPath(String aService){
		return (getSystemHtdocsPath() + separator + aService);
	}

	//
	// MainModuleの配置パスを求める
	public static String getMainModulePath(Object mainObj) {
		String basePath = null;
		// A separator is appended so that the last class-path entry also ends in one and is
		// handled by the indexOf loop below.
		String classpath = System.getProperty("java.class.path") + pathSeparator;
		int endIdx = 0;
		// Each pass takes the text before the first separator as one entry and keeps the rest. The
		// loop ends once the text has no separator left.
		while ((endIdx = classpath.indexOf(pathSeparator)) != -1) {
			String filename = classpath.substring(0, endIdx);
			classpath = classpath.substring(endIdx + 1);

			File file = new File(filename);
			File classFile;

			if (file.isDirectory()) {
				// For a directory entry, the class name is turned into a relative file path, for
				// example a.b.C becomes "a/b/C.class".
				String pathname = mainObj.getClass().getName().replace('.',
						File.separatorChar);
				classFile = new File(filename, pathname + ".class");
				if (!classFile.exists())
					continue;

				try {
					// The result is the canonical package folder that holds the .class file, not
					// the class-path root. If canonicalization fails, the stack trace is printed
					// and the loop still stops with basePath null.
					basePath = new File(classFile.getCanonicalPath())
							.getParentFile().getCanonicalPath();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			} else if (file.getName().toLowerCase().indexOf(".jar") != -1
					|| file.getName().toLowerCase().indexOf(".zip") != -1) {
				// This branch is taken for any entry whose name contains ".jar" or ".zip"
				// anywhere, ignoring case. Entries that are neither directories nor archive-named
				// are skipped.
				classFile = new File(filename);
				try {
					JarFile jar = new JarFile(classFile);
					
					try {
						// Jar entries always use '/' as the separator, whatever the platform.
						String tmpstr = mainObj.getClass().getName().replace(
								'.', '/')
								+ ".class";
						JarEntry jarEntry = jar.getJarEntry(tmpstr);
						// continue leaves the try block, so the finally block below still closes
						// the jar before the next entry is checked.
						if (jarEntry == null)
							continue;

						try {
							// For an archive, the result is the canonical folder that contains the
							// archive file, for example the lib folder holding core.jar.
							basePath = new File(classFile.getCanonicalPath())
									.getParentFile().getCanonicalPath();
						} catch (IOException e) {
							e.printStackTrace();
							continue;
						}
						break;
					} finally {
						jar.close();
					}
				} catch (IOException e) {
					// An archive that cannot be opened is reported on stdout and skipped.
					System.out.print("Could not open JAR file : " + filename + "\n");
				}
			}
		}
		// Returns null if no class-path entry contains the class.
		return basePath;
	}
	
	public static String resolveBasePath(String base, String def) {
		// Maps a base keyword to a path: null or empty gives def; "installPath", "datahomePath"
		// and "dataconfPath" give the matching resolved directory; any other text is returned
		// unchanged as a literal path.
		if (base == null || base.length() == 0) {
			return(def);
		} else {
			if (base.equals("installPath")){
				return ( PathManager.getInstallPath() );
			} else if (base.equals("datahomePath")) {
				return ( PathManager.getDataDirPath() );
			} else if (base.equals("dataconfPath")) {
				return ( PathManager.getDataConfPath() );
			} else {
				return ( base );
			}
		}
	}

	public static void dispAllPath(){
		// Prints a selection of the resolved paths to stdout, one per line.
		System.out.println("System");
		System.out.println(" install  = "+PathManager.getInstallPath());
		System.out.println(" bin      = "+PathManager.getSystemBinPath());
		System.out.println(" conf     = "+getDataConfPath());
		System.out.println(" data     = "+getSystemDataPath());
		System.out.println(" jre      = "+PathManager.getSystemJrePath());
		System.out.println(" lib      = "+PathManager.getSystemLibraryPath());
		System.out.println(" log      = "+PathManager.getSystemLogPath());
	}

	public static void dumpAllPath(){
	}

}
