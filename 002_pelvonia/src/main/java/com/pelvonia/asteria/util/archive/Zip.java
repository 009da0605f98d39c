/*
 * Builds and unpacks zip archives with java.util.zip. compress walks files and directories
 * recursively into one ZipOutputStream and names entries after canonical paths, optionally rebased
 * by a prefix swap; decompress, decompressPartial and decompressStandard write entries back to
 * disk and pass each name through checkEntryName first to reject .. segments. zipFile,
 * zipDirectory and zipFiles take a second route, building entry names through addEntry from plain
 * file names. Most public static methods are synchronized on the class; the compress family
 * signals failure with -1, the zip family with false.
 */
package com.pelvonia.asteria.util.archive;

import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.imime.ByteBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {

	/**
	 * Chunk size for the copy loops; compressFile reads up to BUFFER bytes into the shared array,
	 * so that array must be at least this long.
	 */
	static final int BUFFER = 2048;

	static public synchronized int compress(Object[] files, String zipFile)
			throws FileNotFoundException {
		try {
			// With no replacement prefix, every entry is named after the file's full canonical
			// path with backslashes turned into slashes.
			return compress(files, zipFile, null, null);
		} catch (FileNotFoundException e) {
			throw e;
		}
	}

	static public synchronized int compress(Object[] files, String zipFile,
			String replacePath, String replacementPath)
			throws FileNotFoundException {
		int numFilesZipped = 0;

		try {
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(zipFile)));
			try {
				byte data[] = new byte[BUFFER];

				for (int i = 0; i < files.length; i++) {
					// Each path is checked before zipping; a missing one ends the whole call with
					// FileNotFoundException, while any other exception turns the result into -1.
					if (!(new File((String) files[i])).exists())
						throw new FileNotFoundException(
								"Zip::compress() no such file : " + files[i]);
					int retVal = compress((String) files[i], out, data,
							replacePath, replacementPath);
					// Returning -1 here still closes the archive through the finally block, so a
					// partial zip is left on disk.
					if (retVal == -1)
						return -1;
					numFilesZipped += retVal;
				}
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			numFilesZipped = -1;
		}
		return numFilesZipped;
	}

	public void decompressStandard(File fileIn, File dirOut) throws IOException {
		File targetDir = dirOut;
		if (!targetDir.exists())
			targetDir.mkdirs();
		FileInputStream is = new FileInputStream(fileIn);
		ZipInputStream zis = new ZipInputStream(is);
		try {
			// Streams entries in archive order; each file entry is read wholly into memory by
			// decomp before it is written out.
			ZipEntry entry = zis.getNextEntry();

			while (entry != null) {
				// Rejected names throw IOException before anything for that entry is created.
				checkEntryName(entry.getName());
				if (entry.isDirectory() == true) {
					File dFile = new File(dirOut, entry.getName());
					if (dFile.exists() == false) {
						dFile.mkdirs();
					}
					entry = zis.getNextEntry();
					continue;
				}

				// getSize may be -1 when the local header does not record it; decomp then reads
				// until the entry ends.
				long lsize = entry.getSize();

				byte[] bData = decomp(zis, lsize);
				if (bData == null)
					throw new IOException("Zip entry could not be read : "
							+ entry.getName());

				File fout = new File(dirOut, entry.getName());

				File fTemp = fout.getParentFile();

				if (!fTemp.exists())
					fTemp.mkdirs();

				FileOutputStream os = new FileOutputStream(fout);
				os.write(bData);
				os.close();

				entry = zis.getNextEntry();
			}

		} finally {
			zis.close();
		}
	}

	/**
	 * Reads until lsize reaches zero or the entry ends. For a 5000-byte entry, reads of 2048, 2048
	 * and 904 bring lsize to 0. With an unknown size of -1, lsize only falls further below zero,
	 * so the loop ends at end of entry and the break applies. An end reached while lsize is still
	 * positive, or any other exception, is printed and gives null.
	 */
	private byte[] decomp(ZipInputStream is, long lsize) {
		int bytesRead = 0;
		byte[] buffer = new byte[BUFFER];
		ByteBuffer bb = new ByteBuffer();
		try {
			while (lsize != 0) {
				bytesRead = is.read(buffer);
				if (bytesRead == -1) {
					if (lsize > 0)
						throw new IOException("Zip entry is truncated");
					break;
				}
				bb.append(buffer, 0, bytesRead);
				lsize -= bytesRead;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return bb.toByteArray();
	}

	/**
	 * Every file entry is written as a file, directory entries only get their folders; returns the
	 * number of files written, or -1 when a folder cannot be made.
	 */
	static public synchronized int decompress(String zipFile, String directory)
			throws IOException, FileNotFoundException {
		int numFiles = 0;
		try {
			BufferedOutputStream dest = null;
			ZipFile zipfile = new ZipFile(zipFile);
			try {
				Enumeration<? extends ZipEntry> e = zipfile.entries();

				while (e.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) e.nextElement();
					String entryName = entry.getName();

					// the first character of the entry name is dropped
					String subEntryName = entryName.substring(1);

					subEntryName = subEntryName.replace('/',
							File.separatorChar);
					checkEntryName(subEntryName);

					// The directory and the entry name are joined with no separator added, so the
					// directory string must end with a separator for the result to lie inside it.
					String newPath = directory + subEntryName;
					// Creates the parent folder of newPath; for a directory entry a/b/ the path
					// ends in a separator, so the folder a/b itself is made. A false result from
					// mkdirs ends the call with -1.
					if (createDirectory(newPath) == false)
						return -1;
					if (entry.isDirectory())
						continue;

					try (BufferedInputStream is = new BufferedInputStream(
							zipfile.getInputStream(entry))) {
						int count;
						byte data[] = new byte[BUFFER];

						FileOutputStream fos = new FileOutputStream(newPath);
						dest = new BufferedOutputStream(fos, BUFFER);
						while ((count = is.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
						dest.close();
					}
					// Only file entries are counted; directory entries were skipped above by
					// continue.
					numFiles++;
				}
			} finally {
				zipfile.close();
			}
		} catch (FileNotFoundException fnfEx) {
			throw fnfEx;
		} catch (IOException ioEx) {
			throw ioEx;
		}
		return numFiles;
	}

	static public synchronized int decompressPartial(String zipFile,
			String replacePath, String replacementPath) throws IOException,
			FileNotFoundException {
		int numFiles = 0;
		try {
			BufferedOutputStream dest = null;
			ZipFile zipfile = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> e = zipfile.entries();
			try {
				while (e.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) e.nextElement();
					String entryName = entry.getName();

					entryName = entryName.replace('/', File.separatorChar);

					// Only entries under replacePath are extracted and the prefix is swapped; for
					// example, on a Unix system entry data/img/a.png with replacePath data and
					// replacementPath /srv/out becomes /srv/out/img/a.png. Other entries are
					// skipped and not counted.
					if (entryName.startsWith(replacePath)) {
						String subEntryName = entryName
								.substring(replacePath.length());
						checkEntryName(subEntryName);
						String newPath = replacementPath + subEntryName;

						if (createDirectory(newPath) == false)
							return -1;

						if (!entry.isDirectory()) {
							try (BufferedInputStream is = new BufferedInputStream(
									zipfile.getInputStream(entry))) {
								int count;
								byte data[] = new byte[BUFFER];

								FileOutputStream fos = new FileOutputStream(
										newPath);
								dest = new BufferedOutputStream(fos, BUFFER);
								while ((count = is.read(data, 0, BUFFER)) != -1) {
									dest.write(data, 0, count);
								}

								dest.flush();
								dest.close();
							}
							numFiles++;
						}
					}
				}
			} finally {
				zipfile.close();
			}
		} catch (FileNotFoundException fnfEx) {
			throw fnfEx;
		} catch (IOException ioEx) {
			throw ioEx;
		}
		return numFiles;
	}

	/**
	 * Dispatches to compressDirectory or compressFile and passes their count or -1 through
	 * unchanged.
	 */
	static private int compress(String file, ZipOutputStream out, byte[] data,
			String replacePath, String replacementPath) throws Exception {
		int numFilesZipped = 0;
		try {
			File f = new File(file);
			if (f.isDirectory()) {
				numFilesZipped = compressDirectory(f, out, data, replacePath,
						replacementPath);
				if (numFilesZipped == -1)
					return -1;
			} else {
				numFilesZipped = compressFile(f, out, data, replacePath,
						replacementPath);
				if (numFilesZipped == -1)
					return -1;
			}
		} catch (Exception e) {
			throw e;
		}
		return numFilesZipped;
	}

	static private int compressDirectory(File f, ZipOutputStream out,
			byte[] data, String replacePath, String replacementPath) {
		try {
			int numFilesZipped = 0;
			String[] files = f.list();
			// An empty folder still gets an entry, which compressFile writes as a name ending in a
			// slash.
			if (files.length == 0) {
				File tmp = new File(f.getCanonicalPath());
				return compressFile(tmp, out, data, replacePath,
						replacementPath);
			}

			for (int i = 0; i < files.length; i++) {
				File tmp = new File(f.getCanonicalPath() + File.separator
						+ files[i]);
				if (tmp.isDirectory()) {
					int retVal = compressDirectory(tmp, out, data, replacePath,
							replacementPath);
					if (retVal == -1)
						return -1;
					numFilesZipped += retVal;
				} else if (tmp.isFile()) {
					int retVal = compressFile(tmp, out, data, replacePath,
							replacementPath);
					if (retVal == -1)
						return -1;
					numFilesZipped += retVal;
				} else {
					// A child that is neither a regular file nor a directory aborts the whole walk
					// with -1.
					return -1;
				}
			}
			return numFilesZipped;
		} catch (Exception e) {
			return -1;
		}
	}

	static private int compressFile(File file, ZipOutputStream out,
			byte data[], String replacePath, String replacementPath) {
		int numFilesZipped = 0;
		try {
			ZipEntry entry = null;
			// The entry name drops the first replacePath.length() characters of the canonical path
			// and puts replacementPath in front; for example, canonical C:\data\a\b.txt with
			// replacePath C:\data and replacementPath root gives root/a/b.txt.
			if ((replacePath != null) && (replacementPath != null)) {
				String origStr = file.getCanonicalPath();
				int rpLen = replacePath.length();
				String newSubString = origStr.substring(rpLen);
				replacementPath = replacementPath.replace(
						new String("\\").charAt(0), new String("/").charAt(0));
				newSubString = newSubString.replace('\\', '/');
				entry = new ZipEntry(replacementPath + newSubString);
			} else {
				String path = file.getCanonicalPath();
				path = path.replace(new String("\\").charAt(0), new String("/")
						.charAt(0));
				entry = new ZipEntry(path);
			}
			BufferedInputStream origin = null;
			try {
				if (file.isDirectory()) {
					out.putNextEntry(new ZipEntry(entry.getName() + "/"));
					numFilesZipped++;
				} else if (file.isFile()) {
					FileInputStream fi = new FileInputStream(file);
					origin = new BufferedInputStream(fi, BUFFER);
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
					numFilesZipped++;
				}
			} finally {
				if (origin != null)
					origin.close();
			}
			return numFilesZipped;
		} catch (Exception e) {
			return -1;
		}
	}

	static private void checkEntryName(String name) throws IOException {
		// Splits on both slash and backslash, so a..b is allowed, while a/../b and a\..\b are
		// rejected.
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				throw new IOException(
						"Zip entry is outside of the target directory : "
								+ name);
			}
		}
	}

	static private boolean createDirectory(String newPath) {
		// Takes everything before the last separator as the folder to create; newPath must contain
		// File.separatorChar, otherwise substring(0, -1) throws.
		File dir = new File(newPath.substring(0, newPath
				.lastIndexOf(File.separatorChar)));
		if (!dir.exists()) {
			return dir.mkdirs();
		}
		return true;
	}


	static public synchronized boolean zipFile(File _FTarget, File _FCreate)
			throws Exception {
		return zipFile(_FTarget.getPath(), _FCreate.getPath());
	}

	/**
	 * A file becomes a single entry named after its simple name, a directory goes to zipDirectory,
	 * and a path that is neither gives false.
	 */
	static public synchronized boolean zipFile(String _fileName, String _outName)
			throws Exception {
		File tmpfile = new File(_fileName);
		boolean success = false;

		if (tmpfile.isFile()) {
			success = zipFile(tmpfile.getName(), _fileName, _outName);
		} else if (tmpfile.isDirectory()) {
			success = zipDirectory(_fileName, _outName);
		}

		return success;
	}

	static private boolean zipFile(String _entryName, String _fileName,
			String _outName) {
		if (_entryName == null || _fileName == null || _outName == null) {
			return false;
		}

		File tmpfile = new File(_fileName);
		if (tmpfile == null || tmpfile.isFile() == false) {
			return false;
		}
		ZipEntry entry = new ZipEntry(_entryName);
		try {
			ZipOutputStream zipout;

			// Every part of writing the entry happens on this stream, and any IOException along
			// the way yields false.
			zipout = new ZipOutputStream(new FileOutputStream(_outName));

			zipout.putNextEntry(entry);

			byte[] buffer = new byte[1024];
			int streamSize = 0;

			RandomAccessFile clientFile = new RandomAccessFile(_fileName, "r");

			while ((streamSize = clientFile.read(buffer)) > 0) {
				zipout.write(buffer, 0, streamSize);
			}
			clientFile.close();

			zipout.flush();
			zipout.finish();
			zipout.closeEntry();
			zipout.close();
		} catch (IOException ioe) {
			return false;
		}

		return true;
	}

	static private boolean zipDirectory(String _strFilePath, String _strOutName)
			throws Exception {
		if (_strFilePath == null || _strOutName == null) {
			return false;
		}

		File tmpfile = new File(_strFilePath);
		if (tmpfile.isDirectory() == false) {
			return false;
		}

		// The archive is built in a temporary file and copied to the output only when every entry
		// was added; the temporary file is deleted in the finally block whether or not the copy
		// succeeds.
		File tempFile = File.createTempFile("Zip", "zipDirectory");
		ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(
				tempFile));
		boolean added = addEntry(zipout, _strFilePath + "/", tmpfile.getName() + "/", true);
		zipout.close();

		try {
			return added && FileUtil.copy(tempFile, new File(_strOutName));
		} finally {
			FileUtil.deleteRecursive(tempFile);
		}
	}

	static private boolean addEntry(ZipOutputStream _sZipOut, String _strPath,
			String _strEntryName) {
		return addEntry(_sZipOut, _strPath, _strEntryName, false);
	}

	/**
	 * Names each entry as the parent entry name, a slash and the file name, except for the first
	 * call, which uses the bare name; for a folder docs holding a.txt this gives docs/ and then
	 * docs/a.txt.
	 */
	static private boolean addEntry(ZipOutputStream _sZipOut, String _strPath,
			String _strEntryName, boolean _first) {
		File tmpfile = new File(_strPath);
		String path = _strEntryName + "/" + tmpfile.getName();
		if (_first == true) {
			path = tmpfile.getName();
		}

		if (tmpfile.isDirectory()) {
			try {
				ZipEntry entry = new ZipEntry(path + "/");
				// A STORED entry must have its size and CRC set before putNextEntry, so a
				// directory entry with no data gets 0 for both.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(0);
				entry.setCrc(0);

				_sZipOut.putNextEntry(entry);
				_sZipOut.closeEntry();
			} catch (IOException ioe) {
				return false;
			}

			String strFiles[] = tmpfile.list();

			for (int i = 0; i < strFiles.length; i++) {
				if (addEntry(_sZipOut, _strPath + "/" + strFiles[i], path) == false) {
					return false;
				}
			}
		} else {
			try {
				ZipEntry entry = new ZipEntry(path);

				_sZipOut.putNextEntry(entry);

				byte[] buffer = new byte[1024];
				int streamSize = 0;

				RandomAccessFile clientFile = new RandomAccessFile(_strPath,
						"r");
				while ((streamSize = clientFile.read(buffer)) > 0) {
					_sZipOut.write(buffer, 0, streamSize);
				}
				clientFile.close();
				_sZipOut.closeEntry();
			} catch (IOException ioe) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each top-level file is named below entryName, which defaults to a dot, so a.txt becomes
	 * ./a.txt; the first failure returns false, and the archive written so far is still closed by
	 * the finally block.
	 */
	static public boolean zipFiles(File[] _aryTargetFiles, String entryName,
			String _strOutName) throws Exception {
		if (_aryTargetFiles == null || _strOutName == null) {
			return false;
		}

		if (entryName == null) {
			entryName = ".";
		}

		ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(
				_strOutName));
		try {
			for (File f : _aryTargetFiles) {
				if (addEntry(zipout, f.getCanonicalPath(), entryName) == false) {
					return false;
				}
			}

		} finally {
			zipout.close();
		}

		return true;
	}
}
