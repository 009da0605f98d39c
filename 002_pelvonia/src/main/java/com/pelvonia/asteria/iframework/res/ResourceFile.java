package com.pelvonia.asteria.iframework.res;

import com.pelvonia.asteria.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One resources.csv row holds a name, a file name, an archive class-path directory and a deploy
 * directory. Full paths join the directory and the (localized) file name with no separator, so
 * directories must end with one.
 */
public class ResourceFile {
	/**
	 * The name.
	 */
	private String _name = null;
	/**
	 * The file name.
	 */
	private String _fileName = null;
	/**
	 * The archive path.
	 */
	private String _archivePath = null;
	/**
	 * The deploy path.
	 */
	private String _deployPath = null;

	/**
	 * Constructor.
	 * 
	 * @param name
	 * @param fileName
	 * @param archivePath
	 * @param deployPath
	 */
	public ResourceFile(String name, String fileName, String archivePath, String deployPath) {
		// Name, file name and deploy path are required. The archive path may be empty, meaning
		// there is no archive copy.
		if (StringUtil.isEmpty(name)) {
			throw new IllegalArgumentException("Name");
		}

		if (StringUtil.isEmpty(fileName)) {
			throw new IllegalArgumentException("FileName");
		}

		if (StringUtil.isEmpty(deployPath)) {
			throw new IllegalArgumentException("DeployPath");
		}

		_name = name;
		_fileName = fileName;
		_archivePath = archivePath;
		_deployPath = deployPath;
	}

	/**
	 * Constructor.
	 * 
	 * @param line
	 */
	ResourceFile(String line) {
		// No quoting and no trimming. split drops trailing empty fields, so "a,b,c," has three
		// fields and is rejected.
		String[] data = line.split(",");

		if (data.length != 4) {
			throw new IllegalArgumentException("data length = " + data.length);
		}

		_name = data[0];
		_fileName = data[1];
		_archivePath = data[2];
		_deployPath = data[3];
	}

	/**
	 * The name.
	 * 
	 * @return
	 */
	String getName() {
		return _name;
	}

	/**
	 * The file name.
	 * 
	 * @return
	 */
	String getFileName() {
		return _fileName;
	}

	/**
	 * The InputStream for the archive.
	 * 
	 * @param locale Locale.
	 * @return
	 */
	InputStream getArchiveFileStream(Locale locale) {
		// Add the locale information as a suffix to the file.
		String fileName = getLocaleFileName(locale);
		String archivePath = getArchivePath();

		// No archive path means no archive copy. getResourceAsStream also returns null when the
		// entry is absent.
		if (StringUtil.isEmpty(archivePath)) {
			return null;
		}

		return this.getClass().getResourceAsStream(archivePath + fileName);
	}

	/**
	 * The InputStream for the deploy.
	 * 
	 * @param dataDir The data path.
	 * @param locale Locale.
	 * @return
	 */
	InputStream getDeployFileStream(File dataDir, Locale locale) {
		File deployFile = getDeployFile(dataDir, locale);

		// A missing or unreadable deploy file gives null instead of an exception.
		if (deployFile != null) {
			try {
				return new FileInputStream(deployFile);
			} catch (FileNotFoundException e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * The last modified time for the archive file.
	 * 
	 * @param locale Locale.
	 * @return
	 * @throws IOException
	 */
	long getArchiveFileLastModified(Locale locale) throws IOException {
		// Add the locale information as a suffix to the file.
		String fileName = getLocaleFileName(locale);
		String archivePath = getArchivePath();

		// Unlike the other archive accessors, a missing archive path throws here.
		if (StringUtil.isEmpty(archivePath)) {
			throw new FileNotFoundException(archivePath);
		}

		URL archiveUrl = this.getClass().getResource(archivePath + fileName);
		String urlString = archiveUrl.toString();
		int position = urlString.indexOf("!");

		if (position > 0) {
			// "jar:file:/C:/app/lib.jar!/res/a.amx" gives jarfile "C:/app/lib.jar" and path
			// "res/a.amx". Archive URLs with no "!" fall through to IllegalStateException.
			String jarfile = urlString.substring("jar:file:".length(), position);
			if (jarfile.matches("/[A-Za-z]:.*")) {
				jarfile = jarfile.substring(1);
			}
			String path = urlString.substring(position + 1 + 1); // 1:/ not include

			try (ZipFile zip = new ZipFile(URLDecoder.decode(jarfile.replace("+", "%2B"), "UTF-8"))) {
				ZipEntry entry = zip.getEntry(path);

				return entry.getLastModifiedTime().toMillis();
			}
		}

		throw new IllegalStateException();
	}

	/**
	 * The URL for the archive.
	 * 
	 * @param locale Locale.
	 * @return
	 */
	URL getArchiveUrl(Locale locale) {
		// Add the locale information as a suffix to the file.
		String fileName = getLocaleFileName(locale);
		String archivePath = getArchivePath();

		if (StringUtil.isEmpty(archivePath)) {
			return null;
		}

		return this.getClass().getResource(archivePath + fileName);
	}

	/**
	 * The path for the archive.
	 * 
	 * @param locale Locale.
	 * @return
	 */
	String getArchivePath(Locale locale) {
		// Add the locale information as a suffix to the file.
		String fileName = getLocaleFileName(locale);
		String archivePath = getArchivePath();

		if (StringUtil.isEmpty(archivePath)) {
			return null;
		}

		return archivePath + fileName;
	}

	/**
	 * The path for the deploy.
	 * 
	 * @param locale Locale.
	 * @return
	 */
	String getDeployPath(Locale locale) {
		// Add the locale information as a suffix to the file.
		String fileName = getLocaleFileName(locale);
		String deployPath = getDeployPath();

		if (StringUtil.isEmpty(deployPath)) {
			return null;
		}

		return deployPath + fileName;
	}

	/**
	 * The file for the deploy.
	 * 
	 * @param dataDir The data path.
	 * @return
	 */
	File getDeployFile(File dataDir) {
		return getDeployFile(dataDir, null);
	}

	/**
	 * The file for the deploy.
	 * 
	 * @param dataDir The data path.
	 * @param locale Locale.
	 * @return
	 */
	File getDeployFile(File dataDir, Locale locale) {
		// Resolved under dataDir. A null locale uses the plain file name.
		return new File(dataDir, this.getDeployPath() + this.getLocaleFileName(locale));
	}

	/**
	 * The file name for the Locale.
	 * 
	 * @param locale Locale.
	 * @return
	 */
	private String getLocaleFileName(Locale locale) {
		// For the file name of the archive based on the locale information.
		String fileName = getFileName();

		if (locale != null) {
			fileName = getLocalePath(fileName, locale);
		}
		return fileName;
	}

	/**
	 * The path for the archive.
	 * 
	 * @return
	 */
	private String getArchivePath() {
		return _archivePath;
	}

	/**
	 * The path for the deploy.
	 * 
	 * @return
	 */
	private String getDeployPath() {
		return _deployPath;
	}

	/**
	 * The path for the locale.
	 * 
	 * @param fileName
	 * @param locale
	 * @return
	 */
	private String getLocalePath(String fileName, Locale locale) {
		if (locale != null) {
			// The locale is inserted before the last dot: "msg.xml" with ja_JP becomes
			// "msg_ja_JP.xml". Without a dot it is appended: "readme" becomes "readme_ja_JP".
			int index = fileName.lastIndexOf(".");

			// For the Path of the archive based on the locale information.
			if (index != -1) {
				StringBuilder localePath = new StringBuilder(fileName.substring(0, index));

				localePath.append("_");
				localePath.append(locale.toString());
				localePath.append(fileName.substring(index));

				return localePath.toString();

			} else {
				StringBuilder localePath = new StringBuilder(fileName);

				localePath.append("_");
				localePath.append(locale.toString());

				return localePath.toString();
			}
		} else {
			return fileName;
		}
	}
}
