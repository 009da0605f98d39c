package com.elrorio.zip;

import com.elrorio.util.FileTools;
import com.elrorio.util.IOTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The Zip class handles File/Directory compression/decompression according to
 * Zip (DEFLATE) algorithm.
 */
public class Zip implements Archive {

	// --------------
	// fields
	// --------------
	public static final char FORWARD_SLASH = '/';
	public static final char BACK_SLASH = '\\';
	public static final int BUF_SIZE = 16384;

	/**
	 * Entry path prefix while addDir walks a tree. Each directory level appends one name, and the
	 * caller trims it again on return.
	 */
	private String baseDir = "";
	/**
	 * Firing iterates a snapshot, so listeners may be added or removed during a callback.
	 */
	private final transient List<ArchiveListener> listeners = new CopyOnWriteArrayList<>();
	private boolean interrupted = false;

	// --------------
	// methods
	// --------------

	/**
	 * Compresses the specified file into a Zip file.
	 * 
	 * @param file
	 *            the file or directory to compress. Everything under the specified
	 *            directory will be compressed. The compressed file will be placed
	 *            in the same directory.
	 * @throws ArchiveException
	 * @see #compress(File, File)
	 */
	@Override
	public void compress(final File file) throws ArchiveException {
		// A directory's archive is placed inside that directory: "docs" gives "docs/docs.zip". A
		// file gets ".zip" beside it. Because that archive path is passed on as the output, addDir
		// skips it while walking.
		try {
			File zipFile;
			if (file.isDirectory()) {
				zipFile = new File(file, file.getName() + ".zip");
			} else {
				zipFile = new File(file.getAbsolutePath() + ".zip");
			}
			compress(file, zipFile);
		} catch (final Exception e) {
			throw new ArchiveException(e);
		}
	}

	/**
	 * Compresses a file into Zip file.
	 * 
	 * @param file
	 *            the file or directory to compress. Everything under the specified
	 *            directory will be compressed.
	 * @param targetPath
	 *            If the file parameter is a directory, and this parameter is a
	 *            file, the directory will be compressed into this specified file.
	 *            If the file parameter is a directory and this parameter is also
	 *            a directory, the directory will be compressed into a file with
	 *            the same name as the source plus .zip extension denoting the new
	 *            file as a zip file. If the file parameter is a file and this
	 *            parameter is a directory, the file will be compressed into a file
	 *            with the same name as the source plus .zip extension denoting the
	 *            new file as a zip file.
	 * @throws ArchiveException
	 * @see java.io.File
	 */
	@Override
	public void compress(final File file, final File targetPath) throws ArchiveException {
		// initialize the output stream
		ZipOutputStream out = null;
		try {
			// A directory target receives "<source>.zip" inside it. Any other target is used as
			// the archive file itself.
			final File targetFile = this.targetFor(targetPath, file.getName());
			out = new ZipOutputStream(new FileOutputStream(targetFile));
			// Entry names start from an empty prefix, so the top directory's own name becomes the
			// first path segment.
			this.addDir(out, file, "", targetFile);
		} catch (final Exception e) {
			throw new ArchiveException(e);
		} finally {
			IOTools.close(out);
		}
	}

	private File targetFor(final File targetPath, final String sourceName) {
		return targetPath.isDirectory() ? new File(targetPath, sourceName + ".zip") : targetPath;
	}

	/**
	 * Writes a single file, or a directory's contents recursively, as zip entries. Once a
	 * directory is entered, names come from this.baseDir rather than the baseDir parameter.
	 */
	private void addDir(final ZipOutputStream out, final File file, final String baseDir, final File output)
			throws ArchiveException {
		File[] files = null;
		if (file.isDirectory()) {
			if (baseDir.length() == 0) {
				this.baseDir = file.getName();
			} else {
				this.baseDir = baseDir + FORWARD_SLASH + file.getName();
			}

			files = file.listFiles();
		} else {
			files = new File[1];
			files[0] = file;
		}
		final byte[] buf = new byte[BUF_SIZE];
		long compressed = 0;
		double totalSize = FileTools.getLength(file, true);

		// An empty directory still gets an entry whose name ends with a separator. An empty
		// top-level "docs" is stored as "docs" plus the separator.
		if (files.length == 0) {
			// Empty directory enters here
			try {
				final String entryName = (this.baseDir.length() == 0) ? "" : (this.baseDir + FORWARD_SLASH);
				out.putNextEntry(new ZipEntry(entryName));
			} catch (final java.io.IOException ioe) {
				throw new ArchiveException(ioe);
			}
		} else {
			// Traverse through the list of files and zip 'em
			FileInputStream in = null;
			for (int i = 0; i < files.length; i++) {
				try {
					int len = 0;
					final File currentfile = files[i];
					if (currentfile.getAbsolutePath().equals(output.getAbsolutePath())) {
						// skip, to prevent the zipfile from being added into zipped
						// file.
						continue;
					} else {
						if (currentfile.isDirectory()) {
							// Each recursion adds exactly one segment to this.baseDir. Cutting at
							// the last separator restores the parent prefix, so "docs/img" goes
							// back to "docs" before the next sibling.
							this.addDir(out, currentfile, this.baseDir, output);
							final int index = this.baseDir.lastIndexOf(FORWARD_SLASH);
							this.baseDir = this.baseDir.substring(0, index);
						} else {
							in = new FileInputStream(currentfile);
							// A lone file passed directly is stored under its bare name, with no
							// directory prefix.
							if (file.isFile() && files.length == 1) {
								// only for a single file
								out.putNextEntry(new ZipEntry(currentfile.getName()));
							} else {
								final String entryName = (this.baseDir.length() == 0) ? currentfile.getName()
										: (this.baseDir + FORWARD_SLASH + currentfile.getName());
								out.putNextEntry(new ZipEntry(entryName));
							}

							// buffer the content of the file for writing
							while ((len = in.read(buf)) > 0) {
								// write to zip
								out.write(buf, 0, len);
								// Progress fires after every buffer with the running byte count of
								// this call, measured against the whole tree's size.
								compressed += len;
								this.fireCompressionProgressEvent(
										new CompressionEvent(this, compressed, totalSize, ProgressEventMode.Compression));
							}

							this.fireCompressedEvent(new ArchiveCompressedEvent(this, currentfile));

							// close contents of file and force writing to zip
							out.closeEntry();
							in.close();
						}
					}
				} catch (final Exception zipex) {
					throw new ArchiveException(zipex);
				} finally {
					// closeEntry does nothing when no entry is open. Close failures here are
					// swallowed so they do not replace the exception thrown above.
					try {
						out.closeEntry();
						in.close();
					} catch (final Exception e) {
						// ignore for finally cleanup
					}
				}
			}
		}
	}

	private long getTotalSize(final File[] files) {
		long ret = 0;
		for (final File file : files) {
			ret += file.length();
		}
		return ret;
	}

	private long getTotalSize(final Vector files) {
		long ret = 0;
		final Enumeration e = files.elements();
		while (e.hasMoreElements()) {
			ret += ((File) e.nextElement()).length();
		}
		return ret;
	}

	public void interrupt() {
		interrupted = true;
	}

	public void reset() {
		interrupted = false;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	/**
	 * Writes every File in the vector into one archive. Directories are flattened to their regular
	 * files, so empty directories produce no entries.
	 */
	public void compress(final File output, final Vector sourceVector) throws ArchiveException {
		ZipOutputStream os = null;
		try {
			// Specify what the zip file will be.
			os = new ZipOutputStream(new FileOutputStream(output.getAbsolutePath()));
			final byte[] buffer = new byte[BUF_SIZE];
			File source;
			// Total input bytes, used as the denominator of every progress event.
			final long totalSize = this.getSize(sourceVector);
			double compressed = 0;

			final Iterator sourceVectorItr = sourceVector.iterator();
			while (sourceVectorItr.hasNext()) {
				source = (File) sourceVectorItr.next();
				if (source.isDirectory()) {
					final Iterator files = getList(source.getAbsolutePath()).iterator();
					while (files.hasNext()) {
						final File entry = (File) files.next();
						// The name starts at the source directory's own name within its path.
						// For example, "/home/u/docs/a.txt" with source "docs" gives "docs/a.txt".
						final ZipEntry ze = new ZipEntry(entry.getAbsolutePath().substring(
								source.getAbsolutePath().length() - source.getName().length())
								.replace(File.separatorChar, FORWARD_SLASH));
						os.putNextEntry(ze);
						final FileInputStream in = new FileInputStream(entry);
						try {
							// transfer bytes from the file to the ZIP file
							int length = 0;

							while ((length = in.read(buffer)) > 0) {
								os.write(buffer, 0, length);

								compressed += length;
								this.fireCompressionProgressEvent(new CompressionEvent(this, compressed, totalSize,
										ProgressEventMode.Compression));
							}

							this.fireCompressedEvent(new ArchiveCompressedEvent(this, source));
							// Complete the entry
							os.closeEntry();
						} finally {
							IOTools.close(in);
						}
					}
				} else if (source.isFile()) {
					// compress the file as an entry in the zip
					final ZipEntry ze = new ZipEntry(source.getName());
					os.putNextEntry(ze);
					final FileInputStream in = new FileInputStream(source);
					try {
						// transfer bytes from the file to the ZIP file
						int length = 0;

						while ((length = in.read(buffer)) > 0) {
							os.write(buffer, 0, length);

							compressed += length;
							this.fireCompressionProgressEvent(
									new CompressionEvent(this, compressed, totalSize, ProgressEventMode.Compression));
						}

						this.fireCompressedEvent(new ArchiveCompressedEvent(this, source));
						// Complete the entry
						os.closeEntry();
					} finally {
						IOTools.close(in);
					}
				}
			}
		} catch (final Throwable e) {
			throw new ArchiveException(e);
		} finally {
			// finish writes the zip central directory, without which the archive cannot be read.
			// Cleanup errors are ignored.
			try {
				os.flush();
				os.finish();
				os.close();
			} catch (final java.lang.Exception e) {
				// ignore finally cleanup
			}
		}
	}

	public long getSize(final Vector files) {
		long size = 0;

		for (final Object file : files) {
			final File f = (File) file;

			if (f.isFile()) {
				size += f.length();
			} else {
				size += FileTools.getLength(f, true);
			}
		}
		return size;
	}

	/**
	 * Returns regular files only, depth first. A path that cannot be listed makes listFiles return
	 * null, and the loop then throws NullPointerException.
	 */
	public static Vector getList(final String sDir) {
		final Vector ret = new Vector();
		final File[] files = new File(sDir).listFiles();
		for (final File file : files) {
			if (file.isDirectory()) {
				ret.addAll(getList(file.getAbsolutePath()));
			} else {
				ret.add(file);
			}
		}
		return ret;
	}

	/**
	 * Decompress the specified Zip file. The uncompressed files will be created on
	 * the same directory with the Zip file.
	 * 
	 * @param file
	 *            the Zip file to uncompress. If this file has zip-child files, the
	 *            directory structure will be created under this zip file's
	 *            directory.
	 * @throws ArchiveException
	 * @see #decompress(File, File)
	 */
	@Override
	public void decompress(final File file) throws ArchiveException {
		// A relative name is resolved against the working directory, so a parent path exists.
		File dir = new File(file.getAbsoluteFile().getParent());
		this.decompress(file, dir);
	}

	private boolean isNotDirectory(final ZipEntry entry) {
		return !(entry.getName().endsWith(String.valueOf(FORWARD_SLASH)))
				|| !(entry.getName().endsWith(String.valueOf(BACK_SLASH)));
	}

	/**
	 * Decompress file.
	 * 
	 * @param file
	 *            the Zip file.
	 * @param output
	 *            the output directory where the Zip file will be decompressed.
	 * @throws ArchiveException
	 * @see File
	 */
	@Override
	public void decompress(final File file, final File output) throws ArchiveException {

		ZipInputStream zis = null;
		try {

			BufferedOutputStream dest = null;
			final FileInputStream fis = new FileInputStream(file);
			zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;
			final byte data[] = new byte[BUF_SIZE];

			while ((entry = zis.getNextEntry()) != null) {
				if (this.isNotDirectory(entry)) {
					// replace all the dirs in windows format to linux format for
					// subsequent processing.
					String outputName = "";
					// Normalizing to '/' lets the lastIndexOf('/') below find the directory part
					// whichever separator the archive used.
					final String absolutePath = output.getAbsolutePath().replace('\\', '/');
					final String entryName = entry.getName().replace('\\', '/');

					// This is checked per entry, so an archive with no entries never fails here.
					if (!output.isDirectory()) {
						throw new ArchiveException("The file " + output.getName() + " is not directory.");
					}

					outputName = absolutePath + '/' + entryName;
					// reject entries that would be written outside of the output directory
					final String canonicalOutput = output.getCanonicalPath();
					// Canonical paths resolve ".." and links, so with output "/out" an entry
					// "../etc/x" resolves to "/etc/x" and is rejected. The appended separator
					// stops "/out2" from passing as a child of "/out".
					final String canonicalEntry = new File(outputName).getCanonicalPath();
					if (!canonicalEntry.equals(canonicalOutput)
							&& !canonicalEntry.startsWith(canonicalOutput + File.separator)) {
						throw new ArchiveException("The entry " + entryName + " is outside of the output directory.");
					}
					// Parent directories are created before the file is opened. A name ending in
					// '/' puts the index on the last character, so only the directory is made,
					// with no file.
					final int index = outputName.lastIndexOf('/');
					final String dirs = outputName.substring(0, index);
					this.createSubDir(dirs);
					if (index != outputName.length() - 1) {
						final FileOutputStream fos = new FileOutputStream(outputName);

						dest = new BufferedOutputStream(fos, BUF_SIZE);

						int count;
						while ((count = zis.read(data, 0, BUF_SIZE)) != -1) {
							dest.write(data, 0, count);
							// Each event carries the bytes of this one read, not a running total.
							this.fireDecompressionProgressEvent(
									new DecompressionEvent(this, count, ProgressEventMode.Decompression));
						}

						dest.flush();
						dest.close();

						fos.flush();
						fos.close();
					}

					// Fires for directory entries as well as files.
					this.fireDecompressedEvent(new ArchiveDecompressedEvent(this, new File(outputName)));
				}
			}
		} catch (final Throwable e) {
			throw new ArchiveException(e);
		} finally {
			IOTools.close(zis);
		}
	}

	/**
	 * An existing path is accepted as it is. Otherwise a false result from mkdirs becomes an
	 * IOException.
	 */
	private void createSubDir(final String subDirs) throws IOException {
		final File dir = new File(subDirs);
		if (dir.exists()) {
			return;
		}

		final boolean created = dir.mkdirs();
		if (!created) {
			throw new java.io.IOException("Error creating directory.");
		}
	}

	@Override
	public void addArchiveListener(final ArchiveListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeArchiveListener(final ArchiveListener listener) {
		listeners.remove(listener);
	}

	protected void fireDecompressionProgressEvent(final DecompressionEvent event) {
		for (ArchiveListener listener : listeners) {
			listener.decompressionProgress(event);
		}
	}

	protected void fireCompressionProgressEvent(final CompressionEvent ev) {
		for (ArchiveListener listener : listeners) {
			listener.compressionProgress(ev);
		}
	}

	protected void fireCompressedEvent(final ArchiveCompressedEvent ev) {
		for (ArchiveListener listener : listeners) {
			listener.compressed(ev);
		}
	}

	protected void fireDecompressedEvent(final ArchiveDecompressedEvent ev) {
		for (ArchiveListener listener : listeners) {
			listener.decompressed(ev);
		}
	}
}
