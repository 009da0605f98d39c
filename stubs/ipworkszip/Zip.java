/*
 * Stand-in for the IP*Works Zip Java library (package ipworkszip), which no public registry serves.
 * Only the members that FileZipComponent and FileUnzipComponent call are present. The archive work
 * is done with zip4j; a password gives standard zip encryption.
 */
package ipworkszip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Zip {

	private String runtimeLicense;
	private String archiveFile;
	private final List<String> includes = new ArrayList<String>();
	private boolean recurseSubdirectories;
	private String password;
	private String extractToPath;
	private boolean overwriteFiles;
	private final ZIPFileList files = new ZIPFileList();

	public void setRuntimeLicense(String runtimeLicense) {
		this.runtimeLicense = runtimeLicense;
	}

	public void setArchiveFile(String archiveFile) {
		this.archiveFile = archiveFile;
	}

	/**
	 * Adds a file, a directory or a path whose last segment holds the wildcards '*' and '?'.
	 */
	public void includeFiles(String path) {
		includes.add(path);
	}

	public void setRecurseSubdirectories(boolean recurseSubdirectories) {
		this.recurseSubdirectories = recurseSubdirectories;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setExtractToPath(String extractToPath) {
		this.extractToPath = extractToPath;
	}

	public void setOverwriteFiles(boolean overwriteFiles) {
		this.overwriteFiles = overwriteFiles;
	}

	/**
	 * The entries of the last compress or scan.
	 */
	public ZIPFileList getFiles() {
		return files;
	}

	/**
	 * Writes the included files to a new archive, replacing an existing one. Entry names are
	 * relative to the directory that holds each included path.
	 */
	public void compress() throws IPWorksZipException {
		File dest = archive();
		files.clear();
		for (String include : includes) {
			File file = new File(include);
			String name = file.getName();
			if (name.indexOf('*') < 0 && name.indexOf('?') < 0) {
				if (!file.exists()) {
					throw new IPWorksZipException("File not found: " + include);
				}
				collect(file, name);
				continue;
			}
			File dir = file.getAbsoluteFile().getParentFile();
			PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + name);
			File[] children = dir.listFiles();
			if (children == null) {
				throw new IPWorksZipException("Directory not found: " + dir);
			}
			for (File child : children) {
				if (matcher.matches(Paths.get(child.getName()))
						&& (child.isFile() || recurseSubdirectories)) {
					collect(child, child.getName());
				}
			}
		}

		ZipParameters parameters = new ZipParameters();
		char[] pw = null;
		if (password != null && password.length() > 0) {
			pw = password.toCharArray();
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		}
		if (dest.exists() && !dest.delete()) {
			throw new IPWorksZipException("Cannot replace archive: " + dest);
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest), pw)) {
			for (ZIPFile entry : files) {
				File src = new File(entry.getDecompressedName());
				ZipParameters p = new ZipParameters(parameters);
				p.setFileNameInZip(entry.getCompressedName());
				p.setLastModifiedFileTime(src.lastModified());
				out.putNextEntry(p);
				if (src.isFile()) {
					Files.copy(src.toPath(), out);
				}
				out.closeEntry();
			}
		} catch (IOException e) {
			throw new IPWorksZipException(e.getMessage(), e);
		}
	}

	/**
	 * Reads the entry list of the archive into getFiles without extracting.
	 */
	public void scan() throws IPWorksZipException {
		File src = archive();
		files.clear();
		try (ZipFile zip = open(src)) {
			for (FileHeader header : zip.getFileHeaders()) {
				String name = header.getFileName();
				String local = extractToPath == null ? name : new File(extractToPath, name).getPath();
				files.add(new ZIPFile(name, local));
			}
		} catch (IOException e) {
			throw new IPWorksZipException(e.getMessage(), e);
		}
	}

	public void extractAll() throws IPWorksZipException {
		extract(null);
	}

	/**
	 * Extracts the entries whose name matches the wildcard pattern ('*' does not cross '/').
	 * Existing files are kept unless overwriting is on.
	 */
	public void extract(String pattern) throws IPWorksZipException {
		File src = archive();
		if (extractToPath == null) {
			throw new IPWorksZipException("No extract path specified.");
		}
		PathMatcher matcher = pattern == null ? null
				: FileSystems.getDefault().getPathMatcher("glob:" + pattern);
		try (ZipFile zip = open(src)) {
			for (FileHeader header : zip.getFileHeaders()) {
				String name = header.getFileName();
				if (matcher != null && !matcher.matches(Paths.get(name))) {
					continue;
				}
				if (!overwriteFiles && !header.isDirectory() && new File(extractToPath, name).exists()) {
					continue;
				}
				zip.extractFile(header, extractToPath);
			}
		} catch (IOException e) {
			throw new IPWorksZipException(e.getMessage(), e);
		}
	}

	private void collect(File file, String nameInZip) {
		if (!file.isDirectory()) {
			files.add(new ZIPFile(nameInZip, file.getAbsolutePath()));
			return;
		}
		files.add(new ZIPFile(nameInZip + "/", file.getAbsolutePath()));
		File[] children = file.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isFile() || recurseSubdirectories) {
				collect(child, nameInZip + "/" + child.getName());
			}
		}
	}

	private File archive() throws IPWorksZipException {
		if (archiveFile == null || archiveFile.length() == 0) {
			throw new IPWorksZipException("No archive file specified.");
		}
		return new File(archiveFile);
	}

	private ZipFile open(File src) throws IPWorksZipException {
		if (!src.isFile()) {
			throw new IPWorksZipException("Archive not found: " + src);
		}
		char[] pw = password == null || password.length() == 0 ? null : password.toCharArray();
		return new ZipFile(src, pw);
	}
}
