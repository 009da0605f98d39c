package com.pelvonia.asteria.iframework.res;

import com.pelvonia.asteria.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The resource csv file.
 */
public class ResourceCSV {
	/**
	 * The resource CSV file.
	 */
	private static final String RESOURCE_CSV = "/com/pelvonia/asteria/iframework/res/resources.csv";
	/**
	 * The resource encoding.
	 */
	private static final String RESOURCE_ENCODING = "UTF-8";
	/**
	 * The comment start.
	 */
	private static final String COMMENT_START = "//";
	/**
	 * The resource name map.
	 */
	private Map<String, ResourceFile> _nameMap = new HashMap<String, ResourceFile>();
	/**
	 * The file name map.
	 */
	private Map<String, ResourceFile> _fileNameMap = new HashMap<String, ResourceFile>();

	/**
	 * Constructor.
	 */
	ResourceCSV() {
		read();
	}

	/**
	 * The resource file size.
	 * 
	 * @return
	 */
	int size() {
		// Counts distinct names. A repeated file name under another name can make the two maps
		// differ in size.
		return _nameMap.size();
	}

	/**
	 * The ResourceFile list for the given suffix.
	 * 
	 * @param fileSuffix
	 * @return
	 */
	List<ResourceFile> getResourceList(String fileSuffix) {
		List<ResourceFile> list = new ArrayList<ResourceFile>();

		// A null or empty suffix gives an empty list. The order follows HashMap iteration and is
		// unspecified.
		if (fileSuffix != null && !fileSuffix.isEmpty()) {
			_fileNameMap.forEach((k, v) -> {
				if (k.endsWith(fileSuffix)) {
					list.add(v);
				}
			});
		}

		return list;
	}

	/**
	 * Contains resource by name.
	 * 
	 * @param name
	 * @return
	 */
	boolean containsName(String name) {
		return _nameMap.containsKey(name);
	}

	/**
	 * Contains resource by file name.
	 * 
	 * @param fileName
	 * @return
	 */
	boolean containsFileName(String fileName) {
		return _fileNameMap.containsKey(fileName);
	}

	/**
	 * Get the resource by name.
	 * 
	 * @param name
	 * @return
	 */
	ResourceFile getFromName(String name) {
		return _nameMap.get(name);
	}

	/**
	 * Get the resource by file name.
	 * 
	 * @param fileName
	 * @return
	 */
	ResourceFile getFromFileName(String fileName) {
		return _fileNameMap.get(fileName);
	}

	/**
	 * Read the resources file.
	 */
	private void read() {
		try {
			URL url = this.getClass().getResource(RESOURCE_CSV);
			URI uri = url.toURI();

			// Inside a jar the URI reads like "jar:file:/app/lib.jar!/com/.../resources.csv".
			// Splitting at "!" gives the jar URI and the entry path.
			String[] uriArray = uri.toString().split("!");
			// Outside a jar, as from a class directory, the file is read directly.
			if (uriArray.length < 2) {
				try (Scanner scanner = new Scanner(url.openStream(), RESOURCE_ENCODING)) {
					while (scanner.hasNextLine()) {
						addFile(scanner.nextLine());
					}
				}
				return;
			}
			// Drops "jar:" and decodes escapes such as "%20" to a space. URLDecoder also turns "+"
			// into a space.
			String zipUri = URLDecoder.decode(uriArray[0].substring(uriArray[0].indexOf(':') + 1), RESOURCE_ENCODING);
			// Drops "file:", leaving "/app/lib.jar".
			String zipFilePath = zipUri.substring(zipUri.indexOf(':') + 1);

			addResourceFile(zipFilePath, uriArray[1]);
		} catch (URISyntaxException | IOException | IllegalArgumentException ex) {
			// Loading stops here. Entries read so far stay, and the error is only printed.
			ex.printStackTrace();
		}
	}

	/**
	 * Add the resource file.
	 * 
	 * @param zipFilePath
	 * @param zipEntryPath
	 * @throws IOException
	 */
	private void addResourceFile(String zipFilePath, String zipEntryPath) throws IOException {
		try (ZipFile zipFile = new ZipFile(zipFilePath)) {
			// Zip entry names have no leading slash, while the path after "!" starts with one.
			ZipEntry entry = zipFile.getEntry(zipEntryPath.startsWith("/") ? zipEntryPath.substring(1) : zipEntryPath);

			if (entry != null) {
				// Closing the Scanner closes this stream.
				InputStream inputStream = zipFile.getInputStream(entry);

				try (Scanner scanner = new Scanner(inputStream, RESOURCE_ENCODING)) {
					while (scanner.hasNextLine()) {
						String line = scanner.nextLine();

						addFile(line);
					}
				}
			} else {
				System.out.println(zipEntryPath + " not found in " + zipFilePath + ".");
			}
		}
	}

	/**
	 * Add the file.
	 * 
	 * @param csvline
	 */
	private void addFile(String csvline) {
		// Blank lines and lines starting with "//" are skipped.
		if (csvline == null || csvline.isEmpty() || csvline.startsWith(COMMENT_START)) {
			return;
		}

		// A row without exactly four comma fields throws IllegalArgumentException. read catches
		// it, which ends loading of the remaining rows.
		ResourceFile resourceFile = new ResourceFile(csvline);
		String name = resourceFile.getName();
		String fileName = resourceFile.getFileName();

		// Rows with an empty name or file name are ignored. A repeated key replaces the earlier
		// entry in that map.
		if (StringUtil.isEmpty(name) == false && StringUtil.isEmpty(fileName) == false) {
			_nameMap.put(name, resourceFile);
			_fileNameMap.put(fileName, resourceFile);
		}
	}
}
