/*
 * Offers path-based file operations confined to one base directory: listing, reading, writing,
 * deleting, renaming, copying, creating directories and marker-file locks. String paths are
 * normalized and checked against the canonical base path, so nothing outside it is touched. When a
 * VersionControlManager is set, listing, status lookup, delete and rename issue version-control
 * commands, and their FileInfo results replace plain file-system snapshots. Names beginning with
 * '.' or '_' are left out of listings unless hiding is turned off.
 */
package com.pelvonia.asteria.repository;

import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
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

public class FileManager {

	protected static final Logger log = 
		new Logger("com.pelvonia.asteria.flow.FileManager", EngineInfo.getInstance());
	
	private static final String DEFAULT_PATTERN = "*";
	
	public static boolean isHideFilename(String name) {
		// Null or empty names count as hidden. Otherwise the first character decides, e.g. ".svn"
		// and "_tmp" are hidden.
		if (name == null || name.length() == 0) {
			return true;
		}
		
		char c = name.charAt(0);
		return (c == '.' || c == '_');
	}
	
	
	private File _baseDir;
	private boolean _bHide;
	/**
	 * Null means plain file-system mode with no status merging.
	 */
	private VersionControlManager _verCtrl = null;

	//
	// public
	//
	
	public FileManager(File dir) {
		this(dir, true);
	}
	
	public FileManager(File dir, boolean hideSystemFiles) {
		_baseDir = dir;
		_bHide = hideSystemFiles;
	}

	public File getBaseDir() {
		return _baseDir;
	}
	
	public boolean isHideSystemFiles() {
		return _bHide;
	}
	
	public VersionControlManager getVersionControlManager() {
		return _verCtrl;
	}
	
	public void setVersionControlManager(VersionControlManager vc) {
		_verCtrl = vc;
	}
	
    //
    // list query
    //
	
    public FileInfo[] list() throws IOException {
    	// The base directory is passed directly, so no containment check is needed.
    	return list(_baseDir, DEFAULT_PATTERN);
    }

    public FileInfo[] list(String dir) throws IOException {
    	return list(dir, DEFAULT_PATTERN);
    }
    
    public FileInfo[] list(String dir, String pattern) throws IOException {
    	dir = FileUtil.normalizeSeparator(dir);
    	return list(resolve(dir), pattern);
    }

    /**
     * Paths that escape the base through ".." or links fail with FileNotFoundException naming the
     * requested path.
     */
    private File resolve(String path) throws IOException {
        File f = new File(_baseDir, path);
        if (!isInsideBase(f)) {
            throw new FileNotFoundException(path);
        }
        return f;
    }

    private boolean isInsideBase(File f) {
        try {
            String base = _baseDir.getCanonicalPath();
            String path = f.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/data/base2" from matching base
            // "/data/base". The base itself is accepted. A canonicalization error counts as
            // outside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private FileInfo[] list(File dir, String pattern) throws IOException
    {
    	dir = dir.getCanonicalFile();
    	
        // Hidden names are dropped first. Directories then pass whatever the pattern is, and only
        // files must match it.
        PatternFilenameFilter filter = new PatternFilenameFilter() {
            public boolean accept(File pathname) {
                if (_bHide && isHideFilename(pathname.getName())) return false;
                if (pathname.isDirectory()) return true;
                return super.accept(pathname);
            }
        };
        filter.addIncludes(pattern);
        
        File[] files = dir.listFiles((FileFilter) filter);
        // listFiles returns null for a non-directory or on an I/O error, which is reported as an
        // empty listing.
        if (files == null) {
            return new FileInfo[0];
        }
        
        // build VersionControl map
        
        Map<String, FileInfo> vsMap = buildVersionStatusMap(dir);
        
        ArrayList<FileInfo> list = new ArrayList<FileInfo>(files.length);
        for (int i = 0; i < files.length; i++) {
        	FileInfo fi = new FileInfo(_baseDir, files[i]);
        	
        	// Only files present on disk are listed. A status entry with the same name replaces
        	// the snapshot, and entries marked DELETED are left out even though the file still
        	// exists.
        	if (vsMap != null) {
            	FileInfo fi2 = vsMap.get(fi.getName());
            	if (fi2 != null) {
            		if (VersionStatus.DELETED.equals(fi2.getVersionStatus())) {
            			continue;
            		}
                    fi = fi2;
            	}
        	}
        	list.add(fi);
        } // for
        
        // ソート
        Collections.sort(list);

        FileInfo[] ret = new FileInfo[list.size()];
        return list.toArray(ret);
    }
    
    /**
     * Returns null without version control, which tells the caller to skip merging. Otherwise it
     * returns a name-keyed map, and the path is set only for subdirectories. A failed command is
     * printed and leaves the map empty or partial, so the listing falls back to plain snapshots.
     */
    private Map<String, FileInfo> buildVersionStatusMap(File dir)
    {
    	if (_verCtrl == null) {
    		return null;
    	}
    	
        Map<String, FileInfo> map = new HashMap<String, FileInfo>();
        
        FileList command = new FileList();

        if (!_baseDir.equals(dir)) {
        	command.setFilePath(FileUtil.getRelativePath(_baseDir, dir));
        }        
        command.setKind(3);
    	try {
			CommandResult ret = command.issueCommand(_verCtrl);
			if (ret.getList() != null) {
	    		for(int i = 0; i < ret.getList().size(); i++) {
	    			// Entries with the same name overwrite earlier ones.
	    			FileInfo fi = (FileInfo)ret.getList().get(i);
	    			map.put(fi.getName(), fi);
	    		}
			}
		} catch (VersionControlException e) {
			e.printStackTrace();
		}
        return map;
    }

    public FileInfo[] listAll() {
    	return listAll(DEFAULT_PATTERN);
    }
    
    /**
     * Recursive listing of the whole base. Unlike list, it never merges version-control status.
     */
    public FileInfo[] listAll(String pattern) {
        PatternFilenameFilter filter = new PatternFilenameFilter() {
            public boolean accept(File pathname) {
                if (_bHide && isHideFilename(pathname.getName())) return false;
                if (pathname.isDirectory()) return true;
                return super.accept(pathname);
            }
        };
        filter.addIncludes(pattern);
        
        ArrayList<FileInfo> list = new ArrayList<FileInfo>();
        search(_baseDir, filter, list);
        
        Collections.sort(list);
        FileInfo[] ret = new FileInfo[list.size()];
        return list.toArray(ret);
    }
    
    /**
     * Hidden directories are filtered out, so their contents are never visited. Each directory is
     * added before its children, and the caller's sort fixes the final order.
     */
    private void search(File dir, FileFilter filter, List<FileInfo> ret)
    {
        File[] files = dir.listFiles(filter);
        if(files == null) return;
        
        for(int i = 0; i < files.length; i++) {
            File f = files[i];
            ret.add(new FileInfo(_baseDir, f));            
            if (f.isDirectory()) {
                search(f, filter, ret);
            }
        } // for
    }

    //
    // file operation
    //

    public FileInfo getFileInfo(String path) {
        // Returns null for paths outside the base or missing on disk.
        path = FileUtil.normalizeSeparator(path);
        
        File f = new File(_baseDir, path);
        if (!isInsideBase(f) || !f.exists()) {
            return null;
        }
        
        if (_verCtrl != null) {
            // A ".git" directory gets a plain snapshot without issuing a Status command.
            if (f.isDirectory() && ".git".equals(f.getName())) {
                return new FileInfo(_baseDir, f);
            }
            try {
                Status status = new Status(path);
                CommandResult ret = status.issueCommand(_verCtrl);
                // The first result entry is taken as this path's info. On a
                // VersionControlException the method falls back to a plain snapshot below.
                return (FileInfo)ret.getList().get(0);
            } catch (VersionControlException e) {
                e.printStackTrace();
            }            
        }
        return new FileInfo(_baseDir, f);
    }

    public void put(String filename, byte[] data) throws IOException {
        filename = FileUtil.normalizeSeparator(filename);
        File f = resolve(filename);
        
        File dir = f.getParentFile();
        // Missing parent directories are created first, and the result of mkdirs is not checked.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        
        FileUtil.writeFile(f, data);
    }
    
    public byte[] get(String filename)  throws IOException {
        filename = FileUtil.normalizeSeparator(filename);
        File f = resolve(filename);
        // Directories are rejected with FileNotFoundException just like missing files.
        if (!f.exists() || !f.isFile()) {
            throw new FileNotFoundException(filename);
        }
        return FileUtil.readFile(f);
    }
    
    
    public boolean delete(String filename) throws IOException {
    	filename = FileUtil.normalizeSeparator(filename);
        return delete(filename, false);
    }
    
    public boolean delete(String filename, boolean recursive) throws IOException {
        filename = FileUtil.normalizeSeparator(filename);
        return delete(resolve(filename), recursive);
    }
    

    private boolean delete(File file, boolean recursive) throws IOException {
        
    	if (!file.exists()) return false;
        
        // The status is read before any children are removed, so the later branch uses the
        // directory's original state.
        String path = FileUtil.getRelativePath(_baseDir, file);
        FileInfo info = getFileInfo(path);
        VersionStatus vs = info.getVersionStatus();
        
        if (file.isDirectory() && recursive) {
    		// Under version control, metadata directories are skipped so their contents survive.
    		// Without recursion a non-empty directory stays and file.delete below returns false.
    		File[] list = file.listFiles();
    		for (int i = 0; i < list.length; i++) {
    			if (_verCtrl != null && list[i].isDirectory()) {
    				if (".svn".equals(list[i].getName())) continue;
    				if (".git".equals(list[i].getName())) continue;
    			}
	   			delete(list[i], recursive);
    		}
    	}
        if (_verCtrl != null) {
        	// バージョン状態のチェック
        	if (vs == null || VersionStatus.UNVERSIONED.equals(vs) || VersionStatus.IGNORED.equals(vs)) {
        		// 直接削除
        	}
        	else {
    			// バージョンコントロールから削除
        		Delete command = new Delete();
	        	command.setForce(true);
	        	// The command only unregisters the path, leaving disk removal to this method.
	        	command.setDeleteFiles(false);
	        	command.add(path);
	        	
				try {
					command.issueCommand(_verCtrl);
		        	// For a versioned directory that is not merely ADDED, the result of
		        	// file.delete is returned at once, without logging. A command failure falls
		        	// through to the plain delete.
		        	if (file.isDirectory() && !VersionStatus.ADDED.equals(vs)) {
		        		return file.delete();
		        	}
				} catch (VersionControlException e) {
					e.printStackTrace();
				}
        	}
        }
        boolean ret = file.delete();
    	// Success and failure are logged with separate message codes together with the absolute
    	// path.
    	log.info(ret ? 204 
    				 : 206,
    				file.getAbsoluteFile());
    	
    	return ret;
    }
    
    public boolean rename(String src, String dest) throws IOException {
    	return doRename(src, dest, false);
    }
    
    public boolean move(String src, String dest) throws IOException {
    	return doRename(src, dest, true);
    }
    
    /**
     * Without version control, a move into an existing directory keeps the source name, e.g.
     * move("a.xml", "out") gives out/a.xml, while rename uses dest as given. With version control,
     * both send the same Move command with the normalized strings and report true unless it
     * throws.
     */
    private boolean doRename(String src, String dest, boolean bMove) throws IOException
    {
    	src = FileUtil.normalizeSeparator(src);
    	dest = FileUtil.normalizeSeparator(dest);
    	
        File sf = resolve(src);
        File df = resolve(dest);
        
        if (_verCtrl == null) {
            if (bMove && df.isDirectory()) {
                df = new File(df, sf.getName());
            }
            
            return sf.renameTo(df);
        }
        
        Move command = new Move();
        command.setSrcPath(src);
        command.setDestPath(dest);
       
        try {
			command.issueCommand(_verCtrl);
			return true;
		} catch (VersionControlException e) {
		}
    	
        return false;
    }
    
    public boolean copy(String src, String dest) throws IOException {
    	src = FileUtil.normalizeSeparator(src);
    	dest = FileUtil.normalizeSeparator(dest);
    	
        File sf = resolve(src);
        File df = resolve(dest);
        
        // Copying into a directory keeps only the source file name, e.g. "a/b.xml" into "out"
        // gives "out/b.xml". The combined path is re-checked against the base.
        if (df.isDirectory()) df = new File(df, sf.getName());
        if (!isInsideBase(df)) {
            throw new FileNotFoundException(dest);
        }
        
        return FileUtil.copy(sf,df);
    }
    
	public boolean mkdir(String dir) throws IOException {
		dir = FileUtil.normalizeSeparator(dir);
		
		File f = resolve(dir);
		// mkdirs returns false when the directory already exists.
		return f.mkdirs();
	}
    
    
    /**
     * Paths outside the base report false instead of throwing.
     */
    public boolean exists(String filename) {
    	filename = FileUtil.normalizeSeparator(filename);
        File f = new File(_baseDir, filename);
        return isInsideBase(f) && f.exists();
    }
    
    public boolean exists(String dir, String filename) {
        // "." means the base directory itself, so the file name is checked alone.
        if (".".equals(dir)) return exists(filename);
        return exists(dir + File.separatorChar + filename);
    }    
    
	//
	// lock operation
	//
	
	public boolean lock(String filepath, String host) {
		// The target need not exist, but if it does it must be a readable regular file.
		File f = new File(_baseDir, filepath);
		if (!isInsideBase(f)) {
			return false;
		}
		if (f.exists()) {
			if (f.isDirectory() || !f.canRead()) {
				return false;
			}
		}
			
		// the lock is a marker file next to the target holding the owner host
		File lockFile = new File(_baseDir, filepath + ".$$$");
		if (!isInsideBase(lockFile)) {
			return false;
		}
		try {
			// createNewFile is atomic, so only one caller creates the marker. If it already
			// exists, the same host may lock again, which rewrites the file, while any other host
			// is refused.
			if (!lockFile.createNewFile()) {
				String s = new String(FileUtil.readFile(lockFile));
				if (!host.equals(s)) return false;
			}
		} catch (IOException e) {
			return false;
		}
		
		try {
			// The host name is written and later compared using the platform default charset.
			FileOutputStream os = new FileOutputStream(lockFile);
			try {
				os.write(host.getBytes());
			} finally {
				os.close();
			}
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}
	
	public boolean unlock(String filepath, String host) {
		// A missing lock counts as unlocked (true). Only the host stored in the marker may delete
		// it.
		File lockFile = new File(_baseDir, filepath + ".$$$");
		if (!isInsideBase(lockFile)) {
			return false;
		}
		if (!lockFile.exists()) {
			return true;
		}
		
		try {
			String s = new String(FileUtil.readFile(lockFile));
			if (!host.equals(s)) return false;
		} catch (IOException e) {
			return false;
		}
		
		return lockFile.delete();
	}
	
	public boolean lockExists(String filepath) {
		File f = new File(_baseDir, filepath);
		if (!isInsideBase(f)) {
			return false;
		}
		return lockExists(f);
	}
	
	/**
	 * For a directory, reports true if any ".$$$" marker exists anywhere below it, including
	 * inside hidden subdirectories. For a file or missing path, it checks only the sibling marker
	 * named "<name>.$$$".
	 */
	private boolean lockExists(File f) {
		if (f.exists() && f.isDirectory()) {
			File[] files = f.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.isDirectory()) {
						return true;
					}
					if (pathname.getName().endsWith(".$$$")) {
						return true;
					}
					return false;
				}
			});
			if (files == null || files.length == 0) {
				return  false;
			}
			
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().endsWith(".$$$")) {
					return true;
				}
				if (files[i].isDirectory() && lockExists(files[i])) {
					return true;
				}
			}
			return false;
		}
		
		File lockFile = new File(f.getParentFile(), f.getName() + ".$$$");
		return lockFile.exists();
	}
} // end of class
