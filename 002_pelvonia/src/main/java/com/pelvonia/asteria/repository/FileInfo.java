/*
 * Serializable snapshot of one file or directory, taken when constructed: name, '/'-separated path
 * relative to a base, modification time, size and access flags. It also carries an optional
 * version-control status and lazily created string properties. Instances sort with directories
 * first and then by relative path. The depth derived from the path is cached and is not
 * serialized.
 */
package com.pelvonia.asteria.repository;

import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.vc.VersionStatus;

import java.io.File;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

public class FileInfo implements Serializable, Comparable<FileInfo> {

	public static final char separatorChar = '/';
    public static final String separator = "/";
	
	private String _name;
	private String _relativePath;
	private long _lastmodified;
	private boolean _bDirectory;
	private long _length;
	private VersionStatus _versionStatus = null;
	private HashMap<String, String> _props = null;
	private boolean _bCanWrite;
	private boolean _bCanRead;
	
	private transient int _depth = -1;
	
    static final long serialVersionUID = -2209654991946837729L;

	public FileInfo(File base, File file) {
		
		_name = file.getName();
		
		// The base itself gets the path ".", which has depth 0.
		if(base.equals(file)) {
			_relativePath = ".";
		} else {
			_relativePath = FileUtil.normalizeSeparator(
					FileUtil.getRelativePath(base, file));
		}
		
		_lastmodified =	file.lastModified();
		_bDirectory = file.isDirectory();
		_length = file.length();
		
		_bCanWrite = file.canWrite();
		_bCanRead = file.canRead();
	}
	
	public String getName() {
		return _name;
	}
	
	public String getRelativePath() {
		return _relativePath;
	}	

	public long lastModified() {
		return _lastmodified;
	}	

	public boolean canWrite() {
		return _bCanWrite;
	}

	public boolean canRead() {
		return _bCanRead;
	}
	
	public boolean isDirectory() {
		return _bDirectory;
	}	

	public boolean isFile() {
		return !_bDirectory;
	}	

	/**
	 * Counts '/' in the relative path, e.g. "a/b/c.xml" gives 2 and "x.xml" or "." gives 0. The
	 * result is cached, and -1 means not yet computed.
	 */
	public int getDepth() {
		if (_depth != -1) return _depth;

		int cnt = 0;
		for (int i = 0; i < _relativePath.length(); i++) {
			char c = _relativePath.charAt(i);
			if (c == '/') cnt++;
		}
		
		_depth = cnt;
		return _depth;
	}

	/**
	 * A directory sorts before any file. Two entries of the same kind compare their relative paths
	 * as plain strings, which is case-sensitive.
	 */
	public int compareTo(FileInfo fi) {
		if (_bDirectory != fi._bDirectory) {
			return _bDirectory ? -1 : 1;
		}
		return _relativePath.compareTo(fi._relativePath);
	}
	
	public String toString() {
		return getName();
	}

	public long length() {
		return _length;
	}

	public VersionStatus getVersionStatus() {
		return _versionStatus;
	}

	public void setVersionStatus(VersionStatus vs) {
		_versionStatus = vs;
	}
	
	/**
	 * A transient int deserializes as 0, which would look like a computed depth. Resetting it to
	 * -1 forces getDepth to count again.
	 */
	private Object readResolve() throws ObjectStreamException {
        _depth = -1;
        return this;
    }

	public String getProperty(String key) {
		// Properties are created on the first setProperty call, so until then every key reads as
		// null.
		if (_props == null) return null;
		return _props.get(key);
	}

	public void setProperty(String key, String value) {
		if (_props == null) {
			_props = new HashMap<String, String>();
		}
		_props.put(key, value);
	}

	public boolean isLocked() {
		// A file counts as locked only when "lockKind" is exactly "local"; a missing property
		// means unlocked.
		String lock = getProperty("lockKind");
		return "local".equals(lock);
	}

	public void printProperties() {
		System.out.println(getRelativePath() + " --- " + _props);
	}
}
