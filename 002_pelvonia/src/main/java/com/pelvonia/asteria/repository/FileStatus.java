/*
 * Serializable record of one file's standing against a repository: an update status from the US_*
 * codes, a checkout status from the CS_* codes, a normalized relative path and the name of the
 * checkout user. Directoryness is taken only from the checkout status, and directories sort before
 * files. The public constructors default to an entry missing from the repository, while the
 * package-private one sets every field.
 */
package com.pelvonia.asteria.repository;

import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.Serializable;

public class FileStatus implements Serializable, Comparable<FileStatus> {
	
	public static final int US_SAME_FILE = 1;
	
	public static final int US_LOCAL_IS_NEW = 2;
	
	public static final int US_REPOSITORY_IS_NEW = 3;
	
	public static final int US_LOCAL_NOT_EXIST = 4;
	
	public static final int US_REPOSITORY_NOT_EXIST = 5;
	
	public static final int US_BOTH_NOT_EXIST = 6;
	
	public static final int US_DIRECTORY = 7;
	
	public static final int CS_CHECKOUT_SELF = 1;
	
	public static final int CS_CHECKOUT_OTHER = 2;	
	
	public static final int CS_NOT_CHECKOUT = 3;
	
	public static final int CS_NOT_IN_REPOSITORY = 4;	
	
	public static final int CS_DIRECTORY = 5;
	
	private int _update;
	
	private int _checkout;
	
	private String _relativePath;
	
    private String _username;
	
	static final long serialVersionUID = 6177928685828170531L;
	
	/**
	 * The path is normalized once here. The copy constructor and assign take it over unchanged.
	 */
	FileStatus(String relativePath, int update, int checkout, String username) {
		_relativePath = FileUtil.normalizeSeparator(relativePath);
		_update = update;
		_checkout = checkout;
        _username = username;
	}
	
	public FileStatus(String relativePath) {
		// The defaults give isRepositoryExists false and isLocalExists true.
		this(relativePath, US_REPOSITORY_NOT_EXIST, CS_NOT_IN_REPOSITORY, null);
	}
	
	public FileStatus(String relativePath, boolean bDirectory) {
		// A directory gets US_DIRECTORY and CS_DIRECTORY, so both exists checks report false.
		this(relativePath,
			 bDirectory ? US_DIRECTORY : US_REPOSITORY_NOT_EXIST, 
			 bDirectory ? CS_DIRECTORY : CS_NOT_IN_REPOSITORY,
			 null);
	}
	
	public FileStatus(FileStatus status) {
		_relativePath = status._relativePath;
		_update = status._update;
		_checkout = status._checkout;
        _username = status._username;
	}	
	
	public int getUpdateStatus() {
		return _update;
	}
	
	public int getCheckoutStatus() {
		return _checkout;
	}

	public String getRelativePath() {
		return _relativePath;
	}
	
	public String getName() {
		return new File(_relativePath).getName();
	}
	
	/**
	 * Returns "." for a top-level entry, e.g. "a.xml" gives "." and "x/y/a.xml" gives "x/y".
	 */
	public String getDirectory() {
		File f = new File(_relativePath).getParentFile();
		return (f == null) ? "." : FileUtil.normalizeSeparator(f.toString());
	}
	
    public String getCheckoutUserName() {
        return _username;
    }
	
	public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(getName());
        // The checkout user is appended only when known, e.g. "a.xml(jdoe)".
        if(_username != null) {
            buf.append('(').append(_username).append(')');
        }
		return buf.toString();
	}
	
	public boolean isDirectory() {
		// Only CS_DIRECTORY marks a directory. An entry with US_DIRECTORY but another checkout
		// code counts as a file.
		return (_checkout == CS_DIRECTORY);
	}
	
	public boolean isFile() {
		return !isDirectory();
	}
	
	/**
	 * Overwrites all four fields in place, so other holders of this object see the new state.
	 */
	public void assign(FileStatus fs) {
		_update = fs._update;
		_checkout = fs._checkout;
		_relativePath = fs._relativePath;
        _username = fs._username;
	}
	
	public int compareTo(FileStatus fs) {
		
		if (isDirectory() != fs.isDirectory()) {
			return isDirectory() ? -1 : 1;
		}
		
		return _relativePath.compareTo(fs._relativePath);
	}
	
	public boolean isRepositoryExists() {
		// Only these three codes mean no repository copy. Every other value, including codes
		// outside the constants, counts as existing.
		if (_update == US_REPOSITORY_NOT_EXIST 
				|| _update == US_BOTH_NOT_EXIST
				|| _update == US_DIRECTORY) {
			return false;
		}
		return true;
	}
	
	public boolean isLocalExists() {
		// Mirrors isRepositoryExists for the local side. US_DIRECTORY is excluded on both sides,
		// so directories report neither copy.
		if (_update == US_LOCAL_NOT_EXIST
				|| _update == US_BOTH_NOT_EXIST
				|| _update == US_DIRECTORY) {
			return false;
		}
		return true;
	}
	
}
