/*
 * Edits a .lax launcher file, read as Java properties, in place. Values set through setVM or
 * loaded by readProperties live in _properties. write copies the file to a .bak backup and a .tmp
 * copy, rewrites each key=value line of the copy whose key has a value in _properties, moves the
 * copy over the original and deletes the backup. Comment lines and lines without a key are kept as
 * they are, so only the lines for set keys change.
 */
package com.pelvonia.asteria.flowbuilder2.config.lax;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

public class LaxFile {

	public static enum LAXFILE {
		FLOWDESIGNER("Flow Designer.lax"), 
		DBDPECIFICATION("DB Specification.lax"),
		FLOWDIFF("FlowDiff.lax"),
		FLOWMERGE("FlowMerge.lax"),
		LOGVIEWER("Log Viewer.lax"),
		TRIGGERMANAGER("Trigger Manager.lax"),
		JAVAPATHCHANGER("JavaPathChanger.lax");
		
		private String _fileName;

		private LAXFILE(String fileName) {
			_fileName = fileName;
		}
		public String getFileName() {
			return _fileName;
		}
	}
	
	public static LaxFile valueOf(LAXFILE laxfile) {
		return valueOf(laxfile.getFileName());
	}

	public static LaxFile valueOf(String laxPath) {
		return new LaxFile(laxPath);
	}

	private static final String LAX_COMMENT = "#";
	private static final String EQUAL = "=";
	
	private static final String LAX_ENCODING = "utf-8";

	static final String LAX_NL_CURRENT_VM = "lax.nl.current.vm";

	/**
	 * These are appended to the full path, giving for example Flow Designer.lax.bak and Flow
	 * Designer.lax.tmp.
	 */
	static final String BACKUP_FILE_PREFIX = ".bak";
	static final String TEMP_FILE_PREFIX = ".tmp";
	
	private String _laxFileName;
	private Properties _properties;

	private LaxFile(String laxPath) {
		_properties = new Properties();
		_laxFileName = laxPath;
	}
	
	public String getLaxFileName() {
		return _laxFileName;
	}

	public void readProperties() {
		try {
			try (FileInputStream is = new FileInputStream(_laxFileName)) {
				_properties.load(is);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getVM() {
		return _properties.getProperty(LAX_NL_CURRENT_VM);
	}

	public void setVM(String value) {
		// The value is stored as given, and write prints it through string concatenation with no
		// properties escaping, so callers must escape backslashes themselves.
		_properties.put(LAX_NL_CURRENT_VM, value);
	}
	
	public String getPropertyValue(String key) {
		return _properties.getProperty(key);
	}

	public void write() throws IOException {
		backup();
		Path tempLaxPath = createTemp();
		List<String> fileLines = new ArrayList<String>();
		try (Stream<String> stream = Files.lines(tempLaxPath);) {
			stream.forEach(line -> {
				if (line.startsWith(LAX_COMMENT)) {
					fileLines.add(line);
				} else {
					int index = line.indexOf(EQUAL);
					// index > 0 requires a non-empty key, so a line starting with = or lacking one
					// is copied unchanged. The key is the text before the first = with no
					// trimming, so in "key = v" the key is "key " and does not match "key".
					if (index > 0) {
						String propertyName = line.substring(0, index);
						Object propertyValue = _properties.get(propertyName);
						if (propertyValue != null) {
							fileLines.add(propertyName + EQUAL + propertyValue);
						} else {
							fileLines.add(line);
						}
					} else {
						fileLines.add(line);
					}
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		
		try {
			// Writes UTF-8 with each line followed by the platform line separator, matching the
			// UTF-8 that Files.lines used to read the copy.
			Files.write(tempLaxPath, fileLines, Charset.forName(LAX_ENCODING));
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		try {
			moveFromTemp();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		// Reached only when every step succeeded; on a failure the exception propagates and the
		// .bak copy stays beside the file.
		deleteBackup();
	}

	private void backup() throws IOException {
		Path laxPath = Paths.get(_laxFileName);
		Path backupLaxPath = getBackupPath();
		Files.copy(laxPath, backupLaxPath, StandardCopyOption.REPLACE_EXISTING);
	}

	private void deleteBackup() throws IOException {
		Path backupLaxPath = getBackupPath();
		Files.delete(backupLaxPath);
	}

	private Path getBackupPath() {
		return Paths.get(_laxFileName + BACKUP_FILE_PREFIX);
	}
	
	private Path createTemp() throws IOException {
		Path laxPath = Paths.get(_laxFileName);
		Path tempLaxPath = getTempPath();
		Files.copy(laxPath, tempLaxPath, StandardCopyOption.REPLACE_EXISTING);
		return tempLaxPath;
	}

	private void moveFromTemp() throws IOException {
		Path laxPath = Paths.get(_laxFileName);
		Path tempLaxPath = getTempPath();
		Files.move(tempLaxPath, laxPath, StandardCopyOption.REPLACE_EXISTING);
	}

	private Path getTempPath() {
		return Paths.get(_laxFileName + TEMP_FILE_PREFIX);
	}
}
