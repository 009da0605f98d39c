/*
 * Reads and writes the bootstrap.properties file under the boot directory. The boot directory sits
 * next to the install path, and the file lives in its bin folder. The constructor loads the file
 * as UTF-8 at once, so it throws if the file is missing or cannot be read. The getters read from
 * the in-memory Properties and fall back to defaults for missing keys. The setters change only
 * that in-memory copy, and nothing reaches the disk until store is called.
 */
package com.pelvonia.asteria.mc2.util;

import com.pelvonia.asteria.iframework.PathManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * bootstrap.propertiesのラッパークラス
 */
public class BootstrapProperties {

	private static final String FILE_NAME = "bootstrap.properties";


	/**
	 * javaのコマンド
	 */
	private static final String PROPERTY_KEY_JAVA_PATH = "java.path";

	/**
	 * データディレクトリ
	 */
	private static final String PROPERTY_KEY_DATA_DIR = "data.dir";

	/**
	 * ベースとなる接続PortNo
	 */
	private static final String PROPERTY_KEY_PORT = "port.base.no";

	/**
	 * 初期化時の設定を行うフラグ
	 */
	private static final String PROPERTY_KEY_EXECUTE_INITIAL_SETTINGS = "execute.initial.settings";
	/**
	 * 初期設定を行う場合のフラグ値
	 */
	public static final String PROPERTY_VALUE_EXECUTE_INITIAL_SETTINGS_YES = "yes";
	/**
	 * 初期設定を行わない場合のフラグ値
	 */
	public static final String PROPERTY_VALUE_EXECUTE_INITIAL_SETTINGS_NO = "no";

	/**
	 * デフォルトのポート番号
	 */
	private static final String DEFAULT_PORT_BASE = "20000";


	// ----------------------------------------------------------------------------
	/**
	 * bootディレクトリ
	 */
	private File _bootDir;

	/**
	 * Loaded once in the constructor; changes from other writers after that are not seen.
	 */
	private Properties _props;


	/**
	 * Uses the default boot directory; the other constructor takes any boot directory, for example
	 * in tests or other installations.
	 */
	public BootstrapProperties() throws FileNotFoundException, IOException {
		this(getBootDir());
	}

	public BootstrapProperties(File bootDir) throws FileNotFoundException, IOException {
		_bootDir = bootDir;
		// The file is loaded here, so a missing file fails the constructor rather than a later
		// getter.
		_props = getBootstrapPropeties();
	}


	// ----------------------------------------------------------------------------
	public static File getBootDir() {
		// Goes up one level from the install path and then into boot, so an install at /x/app
		// gives /x/app/../boot.
		return Paths.get(PathManager.getInstallPath(), "..", "boot").toFile();
	}

	public static File getBootstrapPropertiesFile() {
		return getBootstrapPropertiesFile(getBootDir());
	}

	public static File getBootstrapPropertiesFile(File bootDir) {
		// The file is always read from the bin folder inside the boot directory.
		return new File(new File(bootDir, "bin"), FILE_NAME);
	}

	// ----------------------------------------------------------------------------
	/**
	 * @return bootstrap.propertites のPropertiesラッパー
	 * @throws IOException ファイルが存在しない場合やFormatが異常の場合に発生する
	 */
	private Properties getBootstrapPropeties() throws FileNotFoundException, IOException {
		File propertyFile = getBootstrapPropertiesFile(_bootDir);

		Properties prop = new Properties();
		// Reads through a UTF-8 reader instead of a raw stream, so non-ASCII values load as
		// written.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(propertyFile), StandardCharsets.UTF_8));) {
			prop.load(br);
		}
		return prop;
	}

	/**
	 * 変更したbootstrap.propertiesをストアします
	 */
	public void store() throws FileNotFoundException, IOException {
		// Overwrites the whole file; Properties.store writes a date comment line and does not keep
		// the original order or comments.
		try (OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(getBootstrapPropertiesFile(_bootDir)), StandardCharsets.UTF_8)) {
			_props.store(ow, null);
		}
	}


	// ----------------------------------------------------------------------------
	public String getJavaPath() {
		// A missing key gives an empty string, not null.
		return _props.getProperty(PROPERTY_KEY_JAVA_PATH, "");
	}

	public void setJavaPath(String path) {
		_props.setProperty(PROPERTY_KEY_JAVA_PATH, path);
	}


	public String getDataDir() {
		return _props.getProperty(PROPERTY_KEY_DATA_DIR, "");
	}

	public void setDataDir(String path) {
		_props.setProperty(PROPERTY_KEY_DATA_DIR, path);
	}


	public int getPortBase() {
		// Falls back to 20000 when the key is missing; a non-numeric value makes Integer.valueOf
		// throw a NumberFormatException.
		return Integer.valueOf(_props.getProperty(PROPERTY_KEY_PORT, DEFAULT_PORT_BASE));
	}

	public void setPortBase(int port) {
		_props.setProperty(PROPERTY_KEY_PORT, String.valueOf(port));
	}

	public String getExecuteInitialSettings() {
		// A missing flag counts as "yes", so initial settings run unless the file says otherwise.
		return _props.getProperty(PROPERTY_KEY_EXECUTE_INITIAL_SETTINGS, PROPERTY_VALUE_EXECUTE_INITIAL_SETTINGS_YES);
	}

	public void setExecuteInitialSettings(String value) {
		// The value is stored as given; the yes and no constants are the values this class defines
		// for this key.
		_props.setProperty(PROPERTY_KEY_EXECUTE_INITIAL_SETTINGS, value);
	}


}
