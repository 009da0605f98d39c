/*
 * Keeps one user's repository: files under the user's home directory, tracked in a map and listed
 * in a definition file inside its _repository subdirectory. The constructor creates that
 * subdirectory if it is missing, sets up a logger, canonicalizes the base directory and then loads
 * the list. A successful add or remove updates the map and rewrites the list through save().
 * addRef and release count the users of the instance, and the last release hands it back to
 * RepositoryManager's cache.
 */
package com.pelvonia.asteria.repository;

import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.LoggerWithResource;
import com.pelvonia.asteria.repository.resource.RepositoryInfoResourceBundle;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.resource.MessageFormat;
import com.pelvonia.asteria.util.resource.MessageFormatByResource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

class Repository {
	private static final String REPOSITORY_DIR = "_repository";
	private static final String CATEGORY_PREFIX = "asteria.repository.";
	private static final String FILELIST_FILENAME = "filelist.rep";

	public static final MessageFormat MESSAGE_FORMAT = new MessageFormatByResource(
			"AREP", ResourceBundle.getBundle(RepositoryInfoResourceBundle.class.getName()));

	private int _refCount = 0;
	private User _user;
	private File _baseDir;
	private File _repDir;
	/**
	 * Keyed by files built as new File(base directory, relative path); File equality compares
	 * paths, so every lookup must use the same canonical base.
	 */
	private Map<File, RepositoryItem> _map = new HashMap<>();
	private ILogger log;

	protected Repository(User user) {
		_user = user;
		_baseDir = new File(user.getHomeDirectory());
		_repDir = new File(_baseDir, REPOSITORY_DIR);
		if (!_repDir.exists()) {
			_repDir.mkdir();
		}

		String username = user.getCanonicalName();
		// The category is the prefix plus the user name with '/' turned into '.', so grp/u1 gives
		// asteria.repository.grp.u1.
		StringBuilder buf = new StringBuilder(CATEGORY_PREFIX.length()
				+ username.length());
		buf.append(CATEGORY_PREFIX);
		buf.append(username.replace('/', '.'));
		log = new LoggerWithResource(buf.toString(), MESSAGE_FORMAT);

		// Done before load, so that items loaded there and later lookups in getItem and removeFile
		// build their keys from the same path.
		try {
			_baseDir = _baseDir.getCanonicalFile();
		} catch (IOException e) {
			log.error(e.toString());
		}

		File df = new File(_repDir, FILELIST_FILENAME);
		if (df.exists()) {
			load(df);
		}
	}

	public User getUser() {
		return _user;
	}

	public String getName() {
		return _user.getCanonicalName();
	}

	public ILogger getLogger() {
		return log;
	}

	synchronized void addRef() {
		_refCount++;
	}

	synchronized void release() {
		_refCount--;
		if (_refCount == 0) {
			RepositoryManager.getCache().release(this);
		}
	}

	public File getBaseDirectory() {
		return _baseDir;
	}

	public File getRepositoryDirectory() {
		return _repDir;
	}

	public synchronized boolean addFile(File src, File dest) throws IOException {
		boolean ret = FileUtil.copy(src, dest);
		if (ret) {
			ret = addLocalFile(dest);
		}

		return ret;
	}
	
	/**
	 * Replaces any existing entry for the same file, which drops its checkout user; always reports
	 * true.
	 */
	public synchronized boolean addLocalFile(File file) {
		RepositoryItem item = new RepositoryItem(this, file);
		_map.put(file, item);
		save();
		return true;
	}

	public synchronized boolean removeFile(String filename) {
		File f = new File(_baseDir, filename);
		boolean ret = _map.remove(f) != null;
		if (ret) {
			f.delete();
			save();
		}

		return ret;
	}

	/**
	 * Returns null for a tracked file that no longer exists on disk as a regular file.
	 */
	public synchronized RepositoryItem getItem(String filename) {
		File file = new File(_baseDir, filename);
		if (!file.exists() || !file.isFile()) {
			return null;
		}

		return _map.get(file);
	}

	/**
	 * Live iterator over the map; RepositoryManager walks it while holding this object's lock.
	 */
	synchronized Iterator<RepositoryItem> getAllItems() {
		return _map.values().iterator();
	}

	/**
	 * Entries whose files are missing are skipped with an info log; a read failure is logged and
	 * leaves whatever was loaded before it.
	 */
	private synchronized void load(File file) {
		_map.clear();
		DefinitionFile df = new DefinitionFile(file);
		try {
			df.load();
			for (int i = 0; i < df.size(); i++) {
				RepositoryItem item = new RepositoryItem(this, df.getStruct(i));
				File f = item.getFile();
				if (f.exists() && f.isFile()) {
					_map.put(item.getFile(), item);
				} else {
					log.info(4, new Object[]{_user.getCanonicalName(), item
							.getRelativePath()});
				}
			}
		} catch (IOException e) {
			log.error(2101, e);;
		} catch (DefinitionException e) {
			log.error(2101, e);;
		}
	}

	/**
	 * Rewrites the whole list from the map and leaves out items whose files are gone; it is called
	 * from locked code here and in RepositoryManager.
	 */
	void save() {
		DefinitionFile df = new DefinitionFile(new File(_repDir,
				FILELIST_FILENAME));
		Iterator<RepositoryItem> it = _map.values().iterator();
		while (it.hasNext()) {
			RepositoryItem item = it.next();
			File f = item.getFile();
			if (f.exists() && f.isFile()) {
				df.addStruct(item.toStruct());
			}
		}

		try {
			df.save();
		} catch (IOException e) {
			log.error(2102, e);;
		}
	}
}
