/*
 * Performs file operations on paths relative to a base directory, switching listing, status,
 * delete and rename to version control commands when a VersionControlManager is set. put, get,
 * delete, rename, move, copy, mkdir and list(String) pass through resolve, which rejects a path
 * whose canonical form leaves the base directory; getFileInfo, exists, listAll and the lock
 * methods build File objects directly. Listings drop names starting with '.' or '_' when hiding is
 * on and merge version status from the version control system into the entries. Locks are sibling
 * files with a ".$$$" suffix holding the host string that took them.
 */
package com.pelvonia.asteria.repository;

import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Delete;
import com.pelvonia.asteria.vc.command.FileList;
import com.pelvonia.asteria.vc.command.Move;
import com.pelvonia.asteria.vc.command.Status;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.oro.text.regex.MalformedPatternException;

public class FileManager
{
	/**
	 * Null or empty names also count as hidden.
	 */
	public static boolean isHideFilename(String name)
	{
		if (name == null || name.length() == 0)
			return true;
		char c = name.charAt(0);
		return c == '.' || c == '_';
	}
	
	private static final String DEFAULT_PATTERN = "*";
	private File _baseDir;
	private boolean _bHide;
	
	public FileManager(File dir)
	{
		this(dir, true);
	}
	
	public FileManager(File dir, boolean hideSystemFiles)
	{
		_baseDir = dir;
		_bHide = hideSystemFiles;
	}
	
	public File getBaseDir()
	{
		return _baseDir;
	}
	
	public boolean isHideSystemFiles()
	{
		return _bHide;
	}
	
	/**
	 * Null keeps plain file system behavior throughout.
	 */
	private VersionControlManager _verCtrl = null;
	
	public VersionControlManager getVersionControlManager()
	{
		return _verCtrl;
	}
	
	public void setVersionControlManager(VersionControlManager vc)
	{
		_verCtrl = vc;
	}
	
	public FileInfo[] list()
		throws IOException
	{
		try {
			return list(_baseDir, DEFAULT_PATTERN);
		}
		catch (MalformedPatternException e) {
			// The fixed "*" pattern is not expected to be malformed, so the checked exception is
			// turned into IllegalStateException.
			throw new IllegalStateException();
		}
	}
	
	public FileInfo[] list(String dir)
		throws IOException
	{
		try {
			return list(dir, DEFAULT_PATTERN);
		}
		catch (MalformedPatternException e) {
			throw new IllegalStateException();
		}
	}
	
	public FileInfo[] list(String dir, String pattern)
		throws MalformedPatternException, IOException
	{
		dir =  FileUtil.normalizeSeparator(dir);
		return list(resolve(dir), pattern);
	}
	
	private File resolve(String name)
		throws IOException
	{
		// A name such as "../x" yields a File outside the base, which checkInside rejects with
		// IOException.
		File f = new File(_baseDir, name);
		checkInside(f, name);
		return f;
	}
	
	private void checkInside(File f, String name)
		throws IOException
	{
		// Both sides are canonicalized so ".." segments and symbolic links are resolved first;
		// Path.startsWith compares whole name elements, so /base2 does not count as inside /base.
		File base = new File(_baseDir, "").getCanonicalFile();
		if (!f.getCanonicalFile().toPath().startsWith(base.toPath()))
			throw new IOException("Path is outside the base directory: " + name);
	}
	
	private FileInfo[] list(File dir, String pattern)
		throws MalformedPatternException, IOException
	{
		dir = dir.getCanonicalFile();

		// Hidden names are dropped before anything else, and directories pass regardless of the
		// pattern so they always appear in listings.
		PatternFilenameFilter filter = new PatternFilenameFilter() {
			@Override
			public boolean accept(File pathname)
			{
				if (_bHide && FileManager.isHideFilename(pathname.getName()))
					return false;
				if (pathname.isDirectory())
					return true;
				return super.accept(pathname);
			}
		};
		
		filter.addIncludes(pattern);
		File[] files = dir.listFiles((FileFilter) filter);
		// listFiles gives null when dir is not a directory or cannot be read, which yields an
		// empty listing.
		if (files == null)
			return new FileInfo[0];
		
		Map vsMap = buildVersionStatusMap(dir);
		
		ArrayList list = new ArrayList(files.length);
		for (int i = 0; i < files.length; i++) {
			FileInfo fi = new FileInfo(_baseDir, files[i]);
			
			// An entry version control knows is replaced by its FileInfo, which carries the
			// version status, and one marked DELETED is left out; entries it does not know stay
			// plain.
			if (vsMap != null) {
				FileInfo fi2 = (FileInfo) vsMap.get(fi.getName());
				if (fi2 != null)
				{
					if (VersionStatus.DELETED.equals(fi2.getVersionStatus()))
						continue;
					fi = fi2;
				}
			}
			
			list.add(fi);
		}

		// Sorting uses FileInfo's natural order, so the result order does not depend on listFiles.
		Collections.sort(list);
		FileInfo[] ret = new FileInfo[list.size()];
		return (FileInfo[]) list.toArray(ret);
	}
	
	private Map buildVersionStatusMap(File dir)
	{
		if (_verCtrl == null)
			return null;
		
		Map map = new HashMap();
		
		FileList command = new FileList();
		// The command path is relative to the base; listing the base itself sets no path.
		if (!_baseDir.equals(dir))
			command.setFilePath(FileUtil.getRelativePath(_baseDir, dir));
		command.setKind(3);
		try {
			CommandResult ret = command.issueCommand(_verCtrl);
			if (ret.getList() != null)
			{
				for (int i = 0; i < ret.getList().size(); i++) {
					FileInfo fi = (FileInfo) ret.getList().get(i);
					map.put(fi.getName(), fi);
				}
			}
		}
		catch (VersionControlException e) {
			// A failing command is printed and leaves the map empty, so the listing falls back to
			// plain entries.
			e.printStackTrace();
		}
		
		return map;
	}
	
	public FileInfo[] listAll()
	{
		try {
			return listAll(DEFAULT_PATTERN);
		}
		catch (MalformedPatternException e) {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Walks the whole tree under the base; unlike list it neither queries version control nor
	 * canonicalizes paths.
	 */
	public FileInfo[] listAll(final String pattern)
		throws MalformedPatternException
	{
		PatternFilenameFilter filter = new PatternFilenameFilter() {
			@Override
			public boolean accept(File pathname)
			{
				if (_bHide && FileManager.isHideFilename(pathname.getName()))
					return false;
				if (pathname.isDirectory())
					return true;
				return super.accept(pathname);
			}
		};
		filter.addIncludes(pattern);
		ArrayList list = new ArrayList();
		search(_baseDir, filter, list);
		Collections.sort(list);
		FileInfo[] ret = new FileInfo[list.size()];
		return (FileInfo[]) list.toArray(ret);
	}
	
	private void search(File dir, FileFilter filter, List ret)
	{
		File[] files = dir.listFiles(filter);
		if (files == null) return;
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			// Each accepted directory is added before its contents, then descended into.
			ret.add(new FileInfo(_baseDir, f));
			if (f.isDirectory())
				search(f, filter, ret);
		}
	}
	
	public FileInfo getFileInfo(String path)
	{
		path = FileUtil.normalizeSeparator(path);
		
		File f = new File(_baseDir, path);
		// A missing path gives null rather than an exception.
		if (!f.exists())
			return null;
		if (_verCtrl != null)
		{
			// version control metadata directories are returned without querying their status
			if( f.isDirectory() && (".svn".equals(f.getName()) || ".git".equals(f.getName()))) {
				return new FileInfo(_baseDir, f);
			}
				
			try {
				Status status = new Status(path);
				CommandResult ret = status.issueCommand(_verCtrl);
				// With version control the first entry of the Status result is returned; a failing
				// command falls back to a plain FileInfo.
				return(FileInfo) ret.getList().get(0);
			} 
			catch (VersionControlException e) {
				e.printStackTrace();
			}
		}
		return new FileInfo(_baseDir, f);
	}
	
	public void put(String filename, byte[] data)
		throws IOException
	{
		filename =  FileUtil.normalizeSeparator(filename);
		
		File f = resolve(filename);
		
		File dir = f.getParentFile();

		// Missing parent directories are created before the write.
		if (dir != null && !dir.exists())
			dir.mkdirs();
		
		FileUtil.writeFile(f, data);
	}
	
	public byte[] get(String filename)
		throws IOException
	{
		filename =  FileUtil.normalizeSeparator(filename);
		
		File f = resolve(filename);
		if (!f.exists() || !f.isFile())
			throw new FileNotFoundException(filename);
		else {
			return FileUtil.readFile(f);
		}
	}
	
	public boolean delete(String filename)
		throws IOException
	{
		filename =  FileUtil.normalizeSeparator(filename);
		return delete(filename, false);
	}
	
	public boolean delete(String filename, boolean recursive)
		throws IOException
	{
		filename =  FileUtil.normalizeSeparator(filename);
		
		return delete(resolve(filename), recursive);
	}
	
	/**
	 * Version status is read before any children are removed. A recursive delete removes children
	 * first, keeping .svn and .git directories when version control is set; a non-recursive delete
	 * of a non-empty directory returns false from File.delete.
	 */
	private boolean delete(File file, boolean recursive)
		throws IOException
	{
		if (!file.exists())
			return false;

		String path = FileUtil.getRelativePath(_baseDir, file);
		FileInfo info = getFileInfo(path);
		VersionStatus vs = info.getVersionStatus(); 

		if (file.isDirectory() && recursive)
		{
			File[] list = file.listFiles();
			for (int i = 0; i < list.length; i++) {
				if (_verCtrl != null && list[i].isDirectory() && (".svn".equals(list[i].getName()) || ".git".equals(list[i].getName()))) {
					continue;
				}
				else {
					delete(list[i], recursive);
				}
			}
		}
		
		// A versioned entry, one neither unversioned nor ignored, gets a forced Delete that leaves
		// the files alone, and the entry is then removed from disk.
		if (_verCtrl != null && vs != null && !VersionStatus.UNVERSIONED.equals(vs) && !VersionStatus.IGNORED.equals(vs))
		{
			Delete command = new Delete();
			command.setForce(true);
			command.setDeleteFiles(false);
			command.add(path);
			try {
				command.issueCommand(_verCtrl);
				if (file.isDirectory() && !VersionStatus.ADDED.equals(vs))
					return file.delete();
			}
			catch (VersionControlException e) {
				e.printStackTrace();
			}
		}
		return file.delete();
	}
	
	public boolean rename(String src, String dest)
		throws IOException
	{
		return doRename(src, dest, false);
	}
	
	public boolean move(String src, String dest)
		throws IOException
	{
		return doRename(src, dest, true);
	}
	
	private boolean doRename(String src, String dest, boolean bMove)
		throws IOException
	{
		src =  FileUtil.normalizeSeparator(src);
		dest =  FileUtil.normalizeSeparator(dest);

		File sf = resolve(src);
		File df = resolve(dest);
		// Without version control, move into an existing directory targets a child with the
		// source's name, while rename keeps the exact target; both use File.renameTo.
		if (_verCtrl == null)
		{
			if (bMove && df.isDirectory()) {
				df = new File(df, sf.getName());
				// The joined child path is checked again because the source name becomes part of
				// it.
				checkInside(df, dest);
			}
			return sf.renameTo(df);
		}
		
		Move command = new Move();
		command.setSrcPath(src);
		command.setDestPath(dest);
		try {
			// With version control the Move command gets the normalized relative paths, and the
			// result only reports whether it threw.
			command.issueCommand(_verCtrl);
			return true;
		}
		catch (VersionControlException e) {
			return false;
		}
	}
	
	public boolean copy(String src, String dest)
		throws IOException
	{
		src =  FileUtil.normalizeSeparator(src);
		dest =  FileUtil.normalizeSeparator(dest);
		
		File sf = resolve(src);
		File df = resolve(dest);
		// Copy always applies the directory-target rule, so copying a.txt onto an existing dir
		// writes dir/a.txt.
		if (df.isDirectory()) {
			df = new File(df, sf.getName());
			checkInside(df, dest);
		}
		return FileUtil.copy(sf, df);
	}
	
	public boolean mkdir(String dir)
		throws IOException
	{
		dir =  FileUtil.normalizeSeparator(dir);
		
		File f = resolve(dir);
		// mkdirs creates missing parents and returns false when the directory already exists.
		return f.mkdirs();
	}
	
	public boolean exists(String filename)
	{
		filename = FileUtil.normalizeSeparator(filename);
		
		File f = new File(_baseDir, filename);
		return f.exists();
	}
	
	public boolean exists(String dir, String filename)
	{
		// "." means the base itself, so exists(".", "a.txt") checks base/a.txt.
		if (".".equals(dir))
			return exists(filename);
		return exists(dir + File.separatorChar + filename);
	}
	
	public boolean lock(String filepath, String host)
	{
		File f = new File(_baseDir, filepath);
		// Directories and unreadable files cannot be locked, but a path that does not exist yet
		// can.
		if (f.exists() && (f.isDirectory() || !f.canRead()))
			return false;
		
		File lockFile = new File(_baseDir, filepath + ".$$$");
		try {
			// createNewFile fails when the lock exists; the lock is then granted only when it
			// holds the same host, so a host can lock again.
			if (!lockFile.createNewFile())
			{
				String s = new String(FileUtil.readFile(lockFile));
				if (!host.equals(s))
					return false;
			}
		}
		catch (IOException e) {
			return false;
		}

		try {
			FileOutputStream os = new FileOutputStream(lockFile);
			try {
				// Bytes use the default charset, matching the new String(...) reads in lock and
				// unlock.
				os.write(host.getBytes());
			}
			finally {
				os.close();
			}
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	public boolean unlock(String filepath, String host)
	{
		File lockFile = new File(_baseDir, filepath + ".$$$");
		// A missing lock counts as unlocked; a lock held by another host is kept and false
		// returned.
		if (!lockFile.exists())
			return true;
		
		try {
			String s = new String(FileUtil.readFile(lockFile));
			if (!host.equals(s))
				return false;
		}
		catch (IOException e) {
			return false;
		}
		
		return lockFile.delete();
	}
	
	public boolean lockExists(String filepath)
	{
		return lockExists(new File(_baseDir, filepath));
	}
	
	private boolean lockExists(File f)
	{

		// For a directory, any ".$$$" file at any depth below it counts as a lock; for a file or
		// missing path only its own sibling lock file is checked.
		if (f.exists() && f.isDirectory())
		{
			File[] files = f.listFiles(new FileFilter(){
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory())
						return true;
					if (pathname.getName().endsWith(".$$$"))
						return true;
					return false;	
				}
				
				
			});
			if (files == null || files.length == 0)
				return false;
			for (int i = 0; i < files.length; i++)
				if (files[i].getName().endsWith(".$$$"))
					return true;
				else if (files[i].isDirectory() && lockExists(files[i]))
					return true;
			return false;
		}
		
		File lockFile = new File(f.getParentFile(), f.getName() + ".$$$");
		
		return lockFile.exists();
	}
}
