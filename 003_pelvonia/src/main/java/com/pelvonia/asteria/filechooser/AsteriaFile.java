/*
 * Presents a repository entry as a java.io.File so Swing choosers can browse it. Queries such as
 * exists, isDirectory, length and lastModified read a FileInfo. That FileInfo is either passed in
 * from a listing or fetched from the FileClient on first need, and then kept. Listing, mkdir,
 * delete, renameTo and createNewFile go straight to the client. Paths use '/', and toString drops
 * one leading slash before it is used as the client path. The login user is cached per user name
 * for an hour in a table shared by all instances and used only by getAbsolutePath.
 */
package com.pelvonia.asteria.filechooser;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.security.aac.User;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class AsteriaFile	extends File {

	private static class UserInfo {
		public User	user;
		public long	timestamp;

		public UserInfo(User user) {
			this.user = user;
			this.timestamp = System.currentTimeMillis();
		}
	}

	/**
	 * Synchronized table keyed by user name and shared by every instance.
	 */
	private static Map _userCache = new Hashtable();

	private FileClient	_client = null;
	private FileInfo	_info = null;
	/**
	 * Null means not yet checked. Once set it is never recomputed, so this object keeps its first
	 * answer even after mkdir or delete.
	 */
	private Boolean		_bExists = null;
	private boolean		_bAbsolute = false;

	/**
	 * Empty path, with fixed answers for every status query so none of them reaches the client;
	 * exists() is true without a getFileInfo lookup.
	 */
	static AsteriaFile createRootDirectory(FileClient client) {
		return new AsteriaFile(client, "") {
			@Override
			public boolean isDirectory() {
				return true;
			}
			@Override
			public boolean isFile() {
				return false;
			}
			@Override
			public boolean isAbsolute() {
				return true;
			}
			@Override
			public boolean exists() {
				return true;
			}
			@Override
			public long lastModified() {
				return 0;
			}
			@Override
			public long length() {
				return 0;
			}
			@Override
			public String getCanonicalPath() throws IOException {
				return "";
			}
		};
	}

	AsteriaFile(FileClient client, String path) {
		super(path);
		_client = client;
		// A path containing '/' counts as absolute, so "a" is relative and "dir/a" absolute.
		_bAbsolute = path.indexOf('/') != -1;
	}

	AsteriaFile(FileClient client, File	dir, String path) {
		super(dir, path);
		_client = client;
		_bAbsolute = true;
	}

	AsteriaFile(FileClient client, FileInfo info) {
		// The info comes from a listing, so existence is settled at once and initInfo never
		// fetches again.
		super(info.getRelativePath());
		_client = client;
		_info = info;
		_bExists = (_info != null);
		_bAbsolute = true;
	}

	private User getUser() throws AsteriaClientException {
		String	username = _client.getUserName();
		UserInfo	info = (UserInfo)_userCache.get(username);
		// An entry older than one hour (60*60*1000 ms) is dropped and the login user is fetched
		// again.
		if (info != null && info.timestamp + 60*60*1000 < System.currentTimeMillis()) {
			info = null;
		}
		if (info == null) {
			info = new UserInfo(_client.getLoginUser());
			_userCache.put(username, info);
		}
		return info.user;
	}

	private char getSeparatorChar() {
		return '/';
	}

	@Override
	public boolean isAbsolute() {
		return _bAbsolute;
	}

	@Override
	public File getParentFile() {
		String	p = getParent();
		if (p == null) {
	   		return null;
		}

		return new AsteriaFile(_client, p);
	}

	/**
	 * Returns the path prefixed with the login user's canonical home directory.
	 *
	 * @return  The absolute pathname string with '/' as separator
	 */
	@Override
	public String getAbsolutePath() {
		StringBuffer	buf = new StringBuffer(128);

		/**
		 * パス区切り文字は 'File.separatorChar' ではなく、
		 * Asteria 全体での 'getSeparatorChar()' による
		 */
		try {
			// If the user lookup fails, the home prefix and separator are left out and only the
			// path remains.
			buf.append(getUser().getCanonicalHomeDirectory());
			buf.append(getSeparatorChar());
		} catch (IOException e) {
		}

		buf.append(getPath());
		return buf.toString().replace('\\', '/');
	}

	/**
	 * Returns this file itself.
	 */
	@Override
	public File getAbsoluteFile() {
		return this;
	}

	/**
	 * @throws IOException if file does't exist
	 */
	@Override
	public String getCanonicalPath() throws IOException {
		if (!exists()) {
			throw new IOException(super.getCanonicalPath());
		}
		// exists() returned true, so _info is loaded here.
		return _info.getRelativePath().replace('\\', '/');
	}

    /**
    * This is display path.
	 */
	@Override
	public String getPath() {
		return super.getPath().replace('\\', '/');
	}

	/**
	 * Returns this file itself.
	 */
	@Override
	public File getCanonicalFile() throws IOException {
		return this;
	}


	/**
	 * Readable only when the file exists and is a regular file.
	 */
	@Override
	public boolean canRead() {
		return exists() && isFile();
	}

	@Override
	public boolean canWrite() {
		return exists();
	}

 	@Override
 	public boolean exists() {
		// The lookup runs once; a failed fetch is recorded as not existing instead of being
		// thrown.
		if (_bExists == null) {
			try {
				initInfo();
				_bExists = (_info != null);
			} catch (IOException e) {
				_bExists = Boolean.FALSE;
			}
		}
		return _bExists.booleanValue();
 	}

	@Override
	public boolean isDirectory() {
		return (exists() ? _info.isDirectory() : false);
	}

	@Override
	public boolean isFile() {
		return (exists() ? _info.isFile() : false);
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public long lastModified() {
		return (exists() ? _info.lastModified() : 0);
	}

	@Override
	public long length() {
		return (exists() ? _info.length() : 0);
	}

	@Override
	public boolean createNewFile() throws IOException {
		if (exists()) {
			throw	new IOException("Can not create file: " + getCanonicalPath());
		}

		// Creates the file by uploading zero bytes under the toString() path.
		_client.upload(toString(), new ByteArrayInputStream(new byte[0]), 0);
		return true;
	}

	@Override
	public boolean delete() {
		if (!exists()) {
			return false;
		}
		try {
			// Deletes by the info's relative path, not by this object's own path string.
			return _client.delete(getCanonicalPath());
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void deleteOnExit() {
	}

	@Override
	public String[] list() {
		try {
			FileInfo[]	list = _client.list(toString());
			String[]	ret = new String[list.length];
			for (int i = 0; i < list.length; i++) {
				ret[i] = list[i].getName();
			}
			return ret;
		} catch (AsteriaClientException e) {
			return new String[0];
		}
	}

	@Override
	public File[] listFiles() {
		try {
			FileInfo[]	list = _client.list(toString());
			File[]	ret = new File[list.length];
			for (int i = 0; i < list.length; i++) {
				ret[i] = new AsteriaFile(_client, list[i]);
			}
			return ret;
		} catch (AsteriaClientException e) {
			return new File[0];
		}

	}

	@Override
	public File[] listFiles(FilenameFilter	filter) {
		File[]	files = listFiles();
		if (filter == null) {
			return files;
		}

		List	list = new ArrayList(files.length);
		for (int i = 0; i < files.length; i++) {
			if (filter.accept(this, files[i].getName())) {
				list.add(files[i]);
			}
		}

		File[]	ret = new File[list.size()];
		ret = (File[])list.toArray(ret);
		return ret;
	}

	@Override
	public File[] listFiles(FileFilter	filter) {
		File[]	files = listFiles();
		if (filter == null) {
			return files;
		}

		List	list = new ArrayList(files.length);
		for (int i = 0; i < files.length; i++) {
			if (filter.accept(files[i])) {
				list.add(files[i]);
			}
		}

		File[]	ret = new File[list.size()];
		ret = (File[])list.toArray(ret);
		return ret;
	}

	@Override
	public boolean mkdir() {
		if (exists()) {
			return false;
		}

		try {
			return _client.mkdir(toString());
		} catch (AsteriaClientException e) {
			return false;
		}
	}

	@Override
	public boolean mkdirs() {
		// Only one level is created; missing parents are not made first.
		return mkdir();
	}

	@Override
	public boolean renameTo(File dest) {
		if (!exists()) {
			return false;
		}

		try {
			// Moves using the display paths of both files; dest may be any File.
			return _client.move(getPath(), dest.getPath());
		} catch (AsteriaClientException e) {
			return false;
		}
	}

	@Override
	public boolean setLastModified(long time) {
		return false;
	}

	@Override
	public boolean setReadOnly() {
		return false;
	}

   @Override
   public int compareTo(File pathname) {
		// Two entries that both have info are ordered by FileInfo, otherwise by path string. A
		// non-AsteriaFile argument throws ClassCastException.
		AsteriaFile	f = (AsteriaFile)pathname;
   	if (_info != null && f._info != null) {
   		return _info.compareTo(f._info);
   	}
   	return getPath().compareTo(f.getPath());
   }

   @Override
   public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof AsteriaFile) {
			// Only another AsteriaFile can be equal, and then by File path comparison.
			return super.equals(obj);
		}
		return false;
   }

	private void initInfo() throws IOException {
		if (_info != null) {
			return;
		}

		try {
			_info = _client.getFileInfo(toString());
		} catch (AsteriaClientException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		String	ret = super.toString();
		// One leading '/' is stripped unless the string is just "/", so "/docs/a" becomes
		// "docs/a".
		if (ret != null && ret.length() > 1 && ret.charAt(0) == '/') {
			ret = ret.substring(1);
		}
		return ret;
	}

}
