package com.elrorio.file;

import com.elrorio.util.IOTools;
import com.elrorio.util.regex.JDKMatcherFactory;
import com.elrorio.util.regex.Matcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <p>This component performs common file related operations such as copy, move, and delete.
 */

public class FileUtils {

	// collection of event listeners
	private Set<FileUtilsListener> fileUtilsListeners = new CopyOnWriteArraySet<FileUtilsListener>();
	/**
	 * Read on every delete, including deletes done by move and cleanDirectory. Volatile so a
	 * change from another thread is seen.
	 */
	private volatile boolean verifyFileDate = false;
	private volatile int olderThanDays = 0;	

	/**
	 * Returns the contents of a file.
	 * @param file The file to obtain.
	 * @throws IOException Thrown if a file IO error occurs.
	 * @return The contents of the file.
	 */

	public byte[] getContents(File file)
		throws IOException {

		return IOTools.readFile(file);
	}

	/**
	 * Adds a file utils listener to this file utils system.
	 * @param l The listener to add.
	 */

	public void addFileUtilsListener(FileUtilsListener l) {

		// The listener set ignores a listener that is already registered.
		fileUtilsListeners.add(l);
	}

	/**
	 * Appends the contents of a File to another File.
	 * @param src The file whose contents to append.
	 * @param dest The file to append to.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void append(File src, File dest)
		throws IOException {

		if (src == null) {

			return;
		}

		// A source that is neither a file nor a directory, with a destination that is not a
		// directory, falls through every branch and appends nothing.
		if (src.isFile() && !dest.isDirectory()) { // both are files

			// The true flag opens the destination in append mode, creating it if missing.
			IOTools.writeFile(src, new FileOutputStream(dest, true));
		} else if (src.isDirectory()) {

			throw new IOException("Unable to append from source directory "
				+ src.getAbsolutePath());
		} else if (dest.isDirectory()) {

			throw new IOException("Unable to append to destination directory "
				+ dest.getAbsolutePath());
		}
	}

	/**
	 * Appends the contents of a byte buffer to a File.
	 * @param src The byte buffer whose contents to append.
	 * @param dest The file to append to.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void append(byte[] src, File dest)
		throws IOException {

		IOTools.writeFile(src, new FileOutputStream(dest, true));
	}

	/**
	 * Appends a range of a byte array's contents to a file. Simple calls through
	 * to OutputStream.write(byte[], int, int).
	 * @param src The byte buffer whose contents to append.
	 * @param off The offset within the given byte array of the first byte to be
	 * written
	 * @param len The number of bytes to be written
	 * @param dest The file to append to.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void append(byte[] src, int off, int len, File dest)
		throws IOException {

		OutputStream out = new FileOutputStream(dest, true);
		// The stream is closed even when the write throws.
		try {
			out.write(src, off, len);
		} finally {
			IOTools.close(out);
		}
	}

	/**
	 * Appends the contents of files in an array to a File.
	 * @param src The array of files whose contents to append.
	 * @param dest The file to append to.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void append(File[] src, File dest)
		throws IOException {

		for (int i = 0; i < src.length; i++) {

			append(src[i], dest);
		}
	}

	/**
	 * Appends the contents of files in an enumeration to a File.
	 * @param src The enumeration of file whose contents to append.
	 * @param dest The file to append to.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void append(Enumeration src, File dest)
		throws IOException {

		while (src.hasMoreElements()) {

			append((File)src.nextElement(), dest);
		}
	}

	/**
	 * Cleans a directory (deletes all of the files and subdirectories in a directory).
	 * @param dir The directory to clean.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void cleanDirectory(File dir)
		throws IOException {

		if (dir == null || !dir.exists() || !dir.isDirectory()) {

			return;
		}

		// list the directory entries and remove recursively
		String absolutePath = dir.getAbsolutePath();
		// An unreadable directory listing returns quietly. The directory itself is never removed
		// here.
		String[] contents = dir.list();
		if (contents == null) {
		    return;
		}

		for (String file : contents) {

			// Each entry goes through delete(File), so the date check also applies to cleaning.
			delete(new File(dir, file));
		}
	}

	/**
	 * Copies a file.
	 * @param src The source file (can be file-to-file/file-to-dir/ or dir-to-dir).
	 * @param dest The destination file or dir where to copy the source file.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void copy(File src, File dest)
		throws IOException {

		// Unlike append and delete, a missing or null source is an error here.
		if (src == null || !src.exists()) {

			throw new IOException("Source file " +
				(src != null? src.getAbsolutePath(): "null") + " does not exist");
		}

		// A destination that does not exist yet is treated as a file target.
		if (src.isFile() && !dest.isDirectory()) {

			// both are files
			copyFileToFile(src, dest);
		} else if (src.isFile() && dest.isDirectory()) {

			// file-to-dir
			copyFileToDir(src, dest);
		} else if (src.isDirectory() && dest.isDirectory()) {

			// dir-to-dir
			copyDirToDir(src, dest);
		} else {

			// error
			throw new IOException("Cannot copy directory " +
				src.getAbsolutePath() + " to file " + dest.getAbsolutePath());
		}
	}

	/**
	 * Copies an array of files.
	 * @param src The array files to copy.
	 * @param dest The destination file or directory to copy to.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void copy(File[] src, File dest)
		throws IOException {

		if (src == null) {

			return;
		}

		for (int i = 0; i < src.length; i++) {

			// Stops at the first failing entry; entries before it stay copied.
			copy(src[i], dest);
		}
	}

	/**
	 * Copies an enumeration of files.
	 * @param src The enumeration of files to copy.
	 * @param dest The destination file or directory to copy to.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void copy(Enumeration src, File dest)
		throws IOException {

		while (src.hasMoreElements()) {

			copy((File)src.nextElement(), dest);
		}
	}

	/**
	 * Copies a directory to another directory.
	 * @param src The source directory to copy.
	 * @param dest The destination directory to copy to.
	 * @param full If true, the source directory name appears beneath the destination
	 * directory.
	 * If false, the contents appear beneath the destination directory.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void copyDirToDir(File src, File dest, boolean full)
		throws IOException {

		if (src == null || !src.exists() || !src.isDirectory()) {

			return;
		}

		File dir = null;
		if (full) {

			dir = new File(dest, src.getName());
		} else {

			dir = dest;
		}

		// Attributes are copied only onto a directory this call creates. An existing destination
		// directory keeps its own timestamp.
		if (!directoryExists(dir)) {

			boolean created = dir.mkdirs();
			if (!created) {

				throw new IOException("Error creating directory.");
			}

			copyFileAttributes(src, dir);
		}

		File[] files = src.listFiles();
		if (files == null) {
		    return;
		}

		for (int i = 0; i < files.length; i++) {

			File tmp = files[i];
			// An entry that is neither a file nor a directory aborts the whole copy with an
			// IOException. Entries copied before it stay in place.
			if (tmp.isFile() && dir.isDirectory()) {

				// file-to-dir
				copyFileToDir(tmp, dir);
			} else if (tmp.isDirectory() && dir.isDirectory()) {

				// dir-to-dir
				copyDirToDir(tmp, dir, true);
			} else {

				// error
				throw new IOException("Cannot copy directory " +
					src.getAbsolutePath() + " to file " + dest.getAbsolutePath());
			}
		}
	}

	/**
	 * Deletes an array of files.
	 * @param src The array of files to delete.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void delete(File[] src)
		throws IOException {

		// Stops at the first failing entry; entries before it are already deleted.
		for (int i = 0; i < src.length; i++) {

			delete(src[i]);
		}
	}

	/**
	 * Deletes the array of files in a directory that matches a given wildcard.
	 * @param dir The directory to delete files from.
	 * @param regex The regular expression used to select specific files.
	 * @throws Exception Thrown if a regular expression or file IO error occurs.
	 */

	public void delete(File dir, String regex)
		throws Exception {

		boolean error = false;

		if (dir == null) {

			// A null directory means the current working directory.
			dir = new File(".");
		}

		regex = convertRegex(regex);

		File[] files = dir.listFiles();
		Matcher matcher = new JDKMatcherFactory().setCaseInsensitive().
			matcherFor(regex);

		if (files == null) {
		    return;
		}

		for (int i = 0; i < files.length; i++) {

			File file = files[i];
			// Only plain files are tested and the match ignores case, so subdirectories are never
			// removed by a pattern.
			if (file.isFile() && matcher.matches(file.getName())) {

				// A failed delete is recorded rather than thrown, so the remaining matches are
				// still attempted before one IOException reports the failure.
				try {

					delete(file);
				} catch (IOException ioe) {

					error = true;
				}
			}
		}

		if (error) {

			throw new IOException("Unable to delete all files from local directory "
				+ dir.getAbsolutePath());
		}
	}

	/**
	 * Deletes a file or directory.
	 * @param src The source file or directory to delete.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void delete(File src)
		throws IOException {

		if (src != null && src.exists()) {

			String path = src.getAbsolutePath();
			if (src.isFile()) {

				// With date checking on, a file newer than the cutoff is skipped silently: no
				// event and no exception.
				if (!verifyFileDate || couldBeDeleted(src, olderThanDays)) {

					if (src.delete()) {					

						fireFileDeleted(path);
					} else {

						throw new IOException("Unable to delete file " + path);
					}
				}
			} else {

				File[] files = src.listFiles();

				if (files != null) {

					for (int i = 0; i < files.length; i++) {

						delete(files[i]);
					}
				}

				// With date checking on, a directory is removed only if the recursive pass left it
				// empty. Any file kept for being too recent keeps all of its parent directories.
				if (!verifyFileDate || src.listFiles().length == 0) {

					if (src.delete()) {

						fireFileDeleted(path);
					} else {

						throw new IOException("Unable to delete file " + path);
					}
				}
			}
		}
	}

	/**
	 * Moves a file or directory.
	 * <br><b>Note:</b> Moving a file or directory effectively copies the specified
	 * file or directory to the destination file or directory, and deletes the
	 * original file or directory.
	 * @param src The source file or directory to move.
	 * @param dest The destination file or directory where to move the source file
	 * or directory.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void move(File src, File dest)
		throws IOException {

		File[] f = {

			src
		};

		move(f, dest);
	}

	/**
	 * Moves an array of files or directories.
	 * @param src The source array of files/directories to move.
	 * @param dest The destination file or directory where to move the source files
	 * or directories.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void move(File[] src, File dest)
		throws IOException {

		if (src != null) {

			// Move is copy then delete, not a rename. If the copy throws, no source is deleted.
			// With date checking on, recent sources survive the delete step and so end up in both
			// places.
			copy(src, dest);
			delete(src);
		} else {

			throw new IOException("Unable to perform move source array is null");
		}
	}

	/**
	 * Moves an enumeration of files.
	 * @param src The source enumeration of files to move.
	 * @param dest The destination directory where to move the source files to.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	public void move(Enumeration src, File dest)
		throws IOException {

		// The enumeration is drained into an array first, so every element is copied before any is
		// deleted.
		Vector files = new Vector();
		while (src.hasMoreElements()) {

			files.add(src.nextElement());
		}

		File[] arr = new File[files.size()];
		for (int i = 0; i < files.size(); i++) {

			arr[i] = (File)files.get(i);
		}

		move(arr, dest);
	}

	/**
	 * Removes a file utils listener from this file utils system.
	 * @param l The listener to remove.
	 */

	public void removeFileUtilsListener(FileUtilsListener l) {

		fileUtilsListeners.remove(l);
	}
	
	/**
	 * Used only when date checking is on. Zero makes every file modified up to now eligible.
	 */
	public void setOlderThanDays(int olderThanDays) {
		
		this.olderThanDays = olderThanDays;
	}
	
	public void setVerifyFileDate(boolean verifyFileDate) {
		
		this.verifyFileDate = verifyFileDate;
	}

	/**
	 * This method fires the <code>fileCopied</code> event.
	 * @param src The source file.
	 * @param dest The destination file.
	 */

	protected void fireFileCopied(File src, File dest) {

		// create the event
		FileCopiedEvent event = new FileCopiedEvent(this,
			src.getAbsolutePath(), dest.getAbsolutePath());

		// fire the event

		for (FileUtilsListener l : fileUtilsListeners) {

			// The copy-on-write set iterates over a snapshot, so a listener may add or remove
			// listeners while an event is being delivered.
			l.fileCopied(event);
		}

	}

	/**
	 * This method fires the <code>fileDeleted</code> event.
	 * @param src The source file.
	 */

	protected void fireFileDeleted(String src) {

		// create the event
		FileDeletedEvent event = new FileDeletedEvent(this, src);

		// fire the event
		for (FileUtilsListener l : fileUtilsListeners) {

			l.fileDeleted(event);
		}
	}

	/**
	 * Sends the <code>fileRenamed</code> event to listeners.
	 * @param src In the <code>fileRenamed</code> method, this is the file name the
	 * file
	 * had before it was renamed.
	 * @param dest In the <code>fileRenamed</code> method, this is the file name
	 * the file has after it was renamed.
	 */

	protected void fireFileRenamed(String src, String dest) {

		// create the event
		FileRenamedEvent event = new FileRenamedEvent(this, src, dest);

		// fire the event
		for (FileUtilsListener l : fileUtilsListeners) {
			
			l.fileRenamed(event);
		}

	}

	/**
	 * Changes asterisks to something more regular expression friendly.
	 * @param src The source regular expression with asterisks.
	 */

	private static String convertAsterisks(String src) {

		// Delimiters are returned as tokens so each "*" can be seen and replaced. An empty pattern
		// yields no tokens and is returned unchanged.
		StringTokenizer st = new StringTokenizer(src, "*", true);
		if (st.hasMoreElements()) {

			StringBuilder buffer = new StringBuilder();

			while (st.hasMoreTokens()) {

				String str = st.nextToken();
				if (str.equals("*")) {

					buffer.append(".*");
				} else {

					buffer.append(str);
				}
			}

			return buffer.toString();
		}

		return src;
	}

	/**
	 * Changes PERIOD characters to "\\." for regular expressions.
	 * @param src The source regular expression with PERIODs.
	 */

	private static String convertPeriods(String src) {

		StringTokenizer st = new StringTokenizer(src, ".", true);
		if (st.hasMoreElements()) {

			StringBuilder buffer = new StringBuilder();

			while (st.hasMoreTokens()) {

				String str = st.nextToken();
				if (str.equals(".")) {

					buffer.append("\\.");
				} else {

					buffer.append(str);
				}
			}

			return buffer.toString();
		}

		return src;
	}

	/**
	 * Converts wildcard patterns into regular expressions usable for matching file
	 * names.
	 * @param src The source wildcard pattern.
	 * @return The converted regular expression.
	 */

	private static String convertRegex(String src) {

		// Periods must be escaped before asterisks are expanded, or the dot in ".*" would be
		// escaped too. Example: "*.txt" becomes "*\\.txt", then ".*\\.txt". No other regex
		// characters are escaped.
		return convertAsterisks(convertPeriods(src));
	}

	/**
	 * Recursively directory-to-directory copy method.
	 * @param src The source directory to copy.
	 * @param dest The destination directory to copy to.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	private void copyDirToDir(File src, File dest)
		throws IOException {

		copyDirToDir(src, dest, true);
	}

	/**
	 * Copies the file's attributes.
	 * @param src The source or original file.
	 * @param dest The destination or copied file.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	private void copyFileAttributes(File src, File dest)
		throws IOException {

		boolean success = dest.setLastModified(src.lastModified());
		if (!success) {

			throw new IOException("Error setting file last modified date.");
		}
	}

	/**
	 * File-to-directory copy method.
	 * @param src The source file.
	 * @param dir The destination directory.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	private void copyFileToDir(File src, File dir)
		throws IOException {

		File dest = new File(dir, src.getName());
		copyFileToFile(src, dest);
	}

	/**
	 * File-to-file copy method.
	 * @param src The source file.
	 * @param dest The destination file.
	 * @throws IOException Thrown if a file IO error occurs.
	 */

	private void copyFileToFile(File src, File dest)
		throws IOException {

		// A read-only existing destination is refused before any bytes are written.
		if (dest.exists() && !dest.canWrite()) {

			throw new IOException("Cannot overwrite destination file " +
				dest.getAbsolutePath());
		}

		IOTools.copy(src, dest);
		// Attributes are set after the content because writing the file resets its modification
		// time. The event fires only after both steps succeed.
		copyFileAttributes(src, dest);

		// send the file copied event
		fireFileCopied(src, dest);
	}

	/**
	 * Utility method to determine whether a directory exists.
	 * @return true if the directory exists, otherwise false.
	 */

	private boolean directoryExists(File dir) {

		return dir.exists() && dir.isDirectory();
	}

	// true if the file was last modified at least the given number of days ago
	private boolean couldBeDeleted(File file, int days) {

		long lastModified = file.lastModified();
		Calendar fileCalendar = Calendar.getInstance();
		fileCalendar.setTime(new Date(lastModified));

		Calendar mostAllowed = Calendar.getInstance();
		// Calendar.add carries across month and year boundaries. A negative day count moves the
		// cutoff into the future.
		mostAllowed.add(Calendar.DAY_OF_YEAR, -days);

		// True when the cutoff is not before the file's time, i.e. the file was modified at or
		// before now minus the given days. For days=7 with today the 10th, the cutoff is the 3rd:
		// a file from the 2nd qualifies, one from the 5th does not.
		return (mostAllowed.before(fileCalendar)) ? false : true;
	}
}
