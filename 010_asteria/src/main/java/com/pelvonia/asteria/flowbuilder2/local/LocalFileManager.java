/*
 * Implements the flow builder's FileManager for a local directory by delegating to the repository
 * FileManager, with all paths taken relative to its base directory. Listing, deleting, copying,
 * renaming and locking go straight to the repository manager. Saving, loading and searching work
 * on the files under the base directory directly. Version-control calls go through the
 * repository's VersionControlManager and throw UnsupportedOperationException when it is absent.
 * The chooser helpers and normalizeFilePath convert between absolute paths and paths relative to
 * the base directory.
 */
package com.pelvonia.asteria.flowbuilder2.local;

import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.search.SearchEngine;
import com.pelvonia.asteria.repository.search.SearchOption;
import com.pelvonia.asteria.repository.search.SearchResult;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.command.Command;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Export;
import com.jidesoft.swing.FolderChooser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.JFileChooser;


public class LocalFileManager extends FileManager
{
	/**
	 * Written with its full name because it has the same simple name as the FileManager
	 * superclass.
	 */
	private com.pelvonia.asteria.repository.FileManager _manager;
	
	public LocalFileManager(File dir)
	{
		// System files are hidden by default.
		this(dir, true);
	}
	
	public LocalFileManager(File dir, boolean bHideSystemFiles)
	{
		_manager = new com.pelvonia.asteria.repository.FileManager(dir, bHideSystemFiles);
	}
	
	public FileInfo[] list(String dir) throws IOException
	{
		return _manager.list(dir);
	}
	
	public FileInfo[] listAll(String filepattern) throws IOException
	{
		try {
			return _manager.listAll(filepattern);
		} catch (IllegalArgumentException e) {
			// toString() is used, so the message keeps the exception class name as well as its
			// text.
			throw new IOException(e.toString());
		}
	}

	public FileInfo getFileInfo(String filepath) throws IOException
	{
		return _manager.getFileInfo(filepath);
	}
	
	public boolean doMkdir(String dir) throws IOException
	{
		return _manager.mkdir(dir);
	}

	public boolean exists(String filepath) throws IOException
	{
		return _manager.exists(filepath);
	}
	
	protected boolean doDelete(FileInfo info, boolean bRecursive) throws IOException
	{
		return _manager.delete(info.getRelativePath(), bRecursive);
	}
	
	protected boolean doLockAndDelete(FileInfo info) throws IOException
	{
		return doDelete(info, false); // ローカルなのでlockしない。
	}
	
	public boolean lock(String filepath) throws IOException
	{
		// Locks are recorded under the fixed loopback address as the owner.
		return _manager.lock(filepath, "127.0.0.1"); // ローカルなので意味なし
	}
	
	public boolean unlock(String filepath) throws IOException
	{
		return _manager.unlock(filepath, "127.0.0.1");
	}

	public boolean lockExists(String filepath) throws IOException
	{
		return _manager.lockExists(filepath);
	}
	
	/**
	 * Returns the first path in the array that is locked, or null if none is locked or the array
	 * is empty.
	 */
	public String lockExists(String[] files) throws IOException
	{
		for (int i = 0; i < files.length; i++) {
			if (_manager.lockExists(files[i])) return files[i];
		}
		return null;
	}

	public InputStream load(String filepath) throws IOException
	{
		// The caller owns the returned stream and must close it.
		return new FileInputStream(new File(_manager.getBaseDir(), filepath));
	}
	
	public void downloadToFile(String filepath, String revision, File f) throws IOException
	{
		VersionControlManager vman = _manager.getVersionControlManager();
		if (vman == null) throw new UnsupportedOperationException("versionControl");
		
		String prefix = "tmp";
		String suffix = filepath;
		int idx = suffix.lastIndexOf('/');
		if (idx != -1) {
			suffix = suffix.substring(idx + 1);
		}
		// The temp file sits in the base directory so the export can name it by a relative path.
		// Its name keeps the last path segment, e.g. "flows/a.xfp" gives a name starting with
		// "tmp" and ending with "a.xfp".
		File tempFile = File.createTempFile(prefix, suffix, _manager.getBaseDir());
		try {
			Export command = new Export();
			command.setSourcePath(filepath);
			command.setDestPath(tempFile.getName()); // カレントディレクトリへの相対パスで指定
			command.setRevision(revision);
			command.issueCommand(vman);
			
			// The exported file replaces any existing file at f.
			Files.move(tempFile.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (VersionControlException e) {
			throw new IOException(e);
		}
	}
	
	public SearchResult[] search(String filepattern, String text, SearchOption option) throws IOException
	{
		SearchEngine engine = new SearchEngine(_manager.getBaseDir());
		List list = engine.search(filepattern, text, option);
		
		SearchResult[] ret = new SearchResult[list.size()];
		return (SearchResult[])list.toArray(ret);
	}

	/**
	 * Writes at most length bytes and drains the rest of the stream. For example, with length 5000
	 * and two 4096-byte reads, 4096 and then 904 bytes are written, and later reads write nothing.
	 * The input stream is closed here as well.
	 */
	protected void doSave(String filepath, InputStream is, int length) throws IOException
	{
		try {
			FileOutputStream os = new FileOutputStream(new File(_manager.getBaseDir(), filepath));
			byte[] buf = new byte[4096];
			try {
				int n = is.read(buf);
				while (n != -1) {
					int n2 = Math.min(n, length);
					os.write(buf, 0, n2);
					length -= n2;
					n = is.read(buf);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}
	
	protected boolean doCopy(FileInfo src, String dest) throws IOException
	{
		return _manager.copy(src.getRelativePath(), dest);
	}
	
	protected boolean doRename(FileInfo src, String dest, boolean bMove) throws IOException
	{
		// bMove selects the repository's move, otherwise its rename is used.
		if (bMove) {
			return _manager.move(src.getRelativePath(), dest);
		} else {
			return _manager.rename(src.getRelativePath(), dest);
		}
	}
	
	public JFileChooser getFileChooser(String initialDir)
	{
		JFileChooser ret = new JFileChooser();
		File dir = _manager.getBaseDir();
		// An absolute existing directory is used as is. Otherwise initialDir is resolved under the
		// base directory, e.g. "flows" gives base/flows if that folder exists. If neither applies,
		// the chooser opens at the base directory.
		if (initialDir != null && initialDir.length() > 0) {
			File dir2 = new File(initialDir);
			if (dir2.isAbsolute() && dir2.exists() && dir2.isDirectory()) {
				dir = dir2;
			} else {
				dir2 = new File(dir, initialDir);
				if (dir2.exists() && dir2.isDirectory()) {
					dir = dir2;
				}
			}
		}
		ret.setCurrentDirectory(dir);
		return ret;
	}

	public JFileChooser getFolderChooser(String initialDir)
	{
		// Uses the same start-folder rules as getFileChooser, but with a folder-only chooser.
		FolderChooser chooser = new FolderChooser();
		File dir = _manager.getBaseDir();
		if (initialDir != null && initialDir.length() > 0) {
			File dir2 = new File(initialDir);
			if (dir2.isAbsolute() && dir2.exists() && dir2.isDirectory()) {
				dir = dir2;
			} else {
				dir2 = new File(dir, initialDir);
				if (dir2.exists() && dir2.isDirectory()) {
					dir = dir2;
				}
			}
		}
		chooser.setCurrentDirectory(dir);
		return chooser;
	}

	public String normalizeFilePath(File f)
	{
		if (!f.isAbsolute()) return f.toString();
		try {
			File baseDir = _manager.getBaseDir();
			String basepath = FileUtil.normalizeSeparator(baseDir.getCanonicalPath());
			String filepath = FileUtil.normalizeSeparator(f.getCanonicalPath());
			// Canonical, separator-normalized paths are compared; the length check keeps the base
			// directory itself from becoming an empty relative path.
			if (basepath.length() < filepath.length() && filepath.startsWith(basepath)) {
				return FileUtil.getRelativePath(baseDir, f);
			}
		}  catch (IOException e) {
		}
		// Relative paths, files outside the base directory, and failures to canonicalize all
		// return the path unchanged.
		return f.toString();
	}
	
	public CommandResult versionControl(Command command) throws IOException
	{
		try {
			VersionControlManager vman = _manager.getVersionControlManager();
			if (vman == null) throw new UnsupportedOperationException("versionControl");
			
			return command.issueCommand(vman);
		} catch (VersionControlException e) {
			// The VersionControlException is kept as the cause of the IOException.
			throw new IOException(e);
		}
	}
}
