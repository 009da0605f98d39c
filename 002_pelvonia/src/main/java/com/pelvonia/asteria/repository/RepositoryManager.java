package com.pelvonia.asteria.repository;

import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.resource.ResourceCleaner;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Cleaner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Manages a connection to the user's repository.
 * To manage the repository, connect to a session with {@link #connect(User)} and have privileges.
 * 
 * @see User
 * 
 */
public class RepositoryManager {
	/**
	 * Same strings as RepositoryConstant.MASTER_ROLE and CONNECT_ROLE_USER.
	 */
	private final static String MASTER_ROLE = "repository.master";
	private final static String CONNECT_ROLE = "repository.connect.user";

	private static Cache __cache = new Cache();

	/** Returns {@code RepositoryManager} */
	public static RepositoryManager getInstance(User user) {
		// Users without the master role get null, not an exception.
		if (!user.hasRole(MASTER_ROLE)) {
			return null;
		}
		return __cache.getInstance(user);
	}

	/**
	 * This initializer must stay above the static block. Static initializers run in textual order,
	 * so a later "= null" would discard BackupAdapter.
	 */
	private static List<RepositoryListener> _listenerList = null;

	public static synchronized void addListener(RepositoryListener listener) {
		if (_listenerList == null) {
			_listenerList = new ArrayList<RepositoryListener>();	
		}
		_listenerList.add(listener);
	}

	static {
		addListener(new BackupAdapter());
	}

	static Cache getCache() {
		return __cache;
	}

	private Repository _rep = null;
	private User _user = null; // current connected user
	private ILogger log;

	private Cleaner.Cleanable _resourceCleanable = null;

	/**
	 * The cleaner releases the repository once, either on release() or when this manager becomes
	 * unreachable.
	 */
	protected RepositoryManager(Repository rep) {
		_rep = rep;
		_resourceCleanable = ResourceCleaner.getCleaner().register(
				this, createCloseRepAction(_rep));
		log = rep.getLogger();
	}

	public User getMasterUser() {
		return _rep.getUser();
	}
	/**
	 * Connect the manager to the user’s repository.
	 * 
	 * @param user
	 *            It must have the role of connecting to the 'repository'.
	 * @throws RepositoryException
	 *             Without the role of connecting to the repository.
	 */
	public void connect(User user) throws RepositoryException {
		// For example, master "a/b" requires the role "repository.connect.usera.b".
		String username = _rep.getUser().getCanonicalName().replace('/', '.');
		if (!user.hasRole(CONNECT_ROLE + username)) {
			throw new RepositoryException(2105, user.getCanonicalName());
		}
		_user = user;
	}

	/**
	 * Cleanable.clean runs the action at most once, so repeated calls or later collection don't
	 * release again.
	 */
	public void release() {
		_resourceCleanable.clean();
	}

	public RepositoryItem getItem(String filename) {
		return _rep.getItem(filename);
	}

	/**
	 * Checkout the specified file.
	 * 
	 * @return If the file is found and not checked out, it is set to a checkout
	 *         state — return {@code true}. If it is already checked out by the
	 *         current user, return {@code true}. If the file not found, or it is
	 *         checked out by another user, {@link RepositoryException} occurs.
	 * @throws RepositoryException
	 * 
	 * @see #checkin
	 */
	public boolean checkout(String filename) throws RepositoryException {
		return checkout(filename, true);
	}

	/**
	 * bCopy false only marks the checkout. If this user already holds the file, it returns true
	 * without copying.
	 */
	public boolean checkout(String filename, boolean bCopy) throws RepositoryException {
		assert _user != null;
		// Resolved before locking, so a name escaping the home directory fails before any state
		// change.
		File dest = resolveFile(new File(_user.getHomeDirectory()), filename);
		synchronized (_rep) {
			RepositoryItem item = _rep.getItem(filename);
			if (item == null) {
				throw new RepositoryException(2001, filename);
			}

			String username = item.getCheckoutUserName();
			if (username != null && username.equals(_user.getCanonicalName())) {
				return true;
			}

			if (item.isCheckout()) {
				throw new RepositoryException(2003, filename,
						item.getCheckoutUserName());
			}

			// call before checkout event
			fireEvent(RepositoryListener.EVENT_BEFORE_CHECKOUT, filename);

			boolean ret = item.checkout(_user);
			if (ret) {
				_rep.save();
				log.info(5, new Object[]{filename, _user.getCanonicalName()});

				fireEvent(RepositoryListener.EVENT_AFTER_CHECKOUT, filename);
			}

			// The copy comes after the checkout is saved and announced. A copy failure therefore
			// leaves the item checked out.
			if (ret && bCopy ) {
				try {
					ret = FileUtil.copy(item.getFile(), dest);
				} catch (IOException e) {
					throw new RepositoryException(2006, e);
				}
			}

			return ret;
		}
	}

	/**
	 * Checkin the specified file.
	 * 
	 * @return It checked in if it is checked out — return {@code true}.
	 * @throws RepositoryException
	 *             If the file not found, or the file has not checked out.
	 * @see #checkout(String)
	 */
	public boolean checkin(String filename) throws RepositoryException {
		assert _user != null;
		File file = resolveFile(new File(_user.getHomeDirectory()), filename);
		if (!file.exists() || !file.isFile()) {
			throw new RepositoryException(2002, filename);
		}

		synchronized (_rep) {
			RepositoryItem item = _rep.getItem(filename);
			if (item == null) {
				throw new RepositoryException(2001, filename);
			}

			if (!_user.getCanonicalName().equals(item.getCheckoutUserName())) {
				throw new RepositoryException(2004, filename,
						_user.getCanonicalName());
			}
			
			// call before checkin event
			fireEvent(RepositoryListener.EVENT_BEFORE_CHECKIN, filename);

			boolean ret = true;
			try {
				// The copy must precede item.checkin so the recorded lastModified belongs to the
				// new content. If the copy throws, the item stays checked out.
				ret = FileUtil.copy(file, item.getFile());
			} catch (IOException e) {
				throw new RepositoryException(2006, e);
			}

			if (ret) {
				ret = item.checkin(_user);
			}

			if (ret) {
				_rep.save();
				log.info(6, new Object[]{filename, _user.getCanonicalName()});

				fireEvent(RepositoryListener.EVENT_AFTER_CHECKIN, filename);
			}

			return ret;
		}
	}

	/**
	 * Cancel checkout the specified file.
	 * 
	 * @return If checked out file and cancel checkout successfully — return
	 *         {@code true}.
	 * @throws RepositoryException
	 *             If the file not found, or the file has not been checked out
	 *             by the current user.
	 */
	public boolean cancelCheckout(String filename) throws RepositoryException {
		return cancelCheckout(filename, true);
	}
	
	/**
	 * bReplace overwrites the user's local copy with the repository version after cancelling.
	 */
	public boolean cancelCheckout(String filename, boolean bReplace) throws RepositoryException {
		assert _user != null;
		File dest = resolveFile(new File(_user.getHomeDirectory()), filename);
		synchronized (_rep) {
			RepositoryItem item = _rep.getItem(filename);
			if (item == null) {
				throw new RepositoryException(2001, filename);
			}

			if (!_user.getCanonicalName().equals(item.getCheckoutUserName())) {
				throw new RepositoryException(2004, filename,
						_user.getCanonicalName());
			}
	
			// call before cancel checkout event
			fireEvent(RepositoryListener.EVENT_BEFORE_CANCEL, filename);

			boolean ret = item.cancelCheckout(_user);
			if (ret) {
				_rep.save();
				log.info(7, new Object[]{filename,
						_user.getCanonicalName()});

				fireEvent(RepositoryListener.EVENT_AFTER_CANCEL, filename);
			}
			
			if (ret && bReplace) {
				try {
					ret = FileUtil.copy(item.getFile(), dest);
				} catch (IOException e) {
					throw new RepositoryException(2006, e);
				}
			}

			return ret;
		}
	}

	/**
	 * Add a file to the repository.
	 * 
	 * @return If successfully added — return {@code true}. If it already
	 *         exists, it will throw {@link RepositoryException}.
	 * @throws RepositoryException
	 * 
	 * @see #removeFile(String)
	 */
	public boolean addFile(String filename) throws RepositoryException {
		assert _user != null;
		File file = resolveFile(new File(_user.getHomeDirectory()), filename);
		// The destination has the same relative path under the repository base.
		File dest = resolveFile(_rep.getBaseDirectory(), filename);
		if (!file.exists() || !file.isFile()) {
			throw new RepositoryException(2002, filename);
		}

		synchronized (_rep) {
			RepositoryItem item = _rep.getItem(filename);
			if (item != null) {
				throw new RepositoryException(2005,
						filename);
			}

			// call before add file event
			fireEvent(RepositoryListener.EVENT_BEFORE_ADDFILE, filename);

			boolean ret = true;
			try {
				ret = _rep.addFile(file, dest);
			} catch (IOException e) {
				throw new RepositoryException(2006, e);
			}

			if (ret) {
				log.info(3, new Object[]{_user
						.getCanonicalName(), filename});

				fireEvent(RepositoryListener.EVENT_AFTER_ADDFILE, filename);
			}
			return ret;
		}
	}
	
	public boolean addLocalFile(String filename) throws RepositoryException {
		assert _user != null;
		synchronized (_rep) {
			// Registers a file already under the base directory, without copying.
			File file = resolveFile(_rep.getBaseDirectory(), filename);
			if (!file.exists() || !file.isFile()) {
				throw new RepositoryException(2002, filename);
			}

			RepositoryItem item = _rep.getItem(filename);
			if (item != null) {
				throw new RepositoryException(2005,
						filename);
			}

			// call before add file event
			fireEvent(RepositoryListener.EVENT_BEFORE_ADDFILE, filename);

			boolean ret = _rep.addLocalFile(file);
			if (ret) {
				log.info(3, new Object[]{_user
						.getCanonicalName(), filename});

				fireEvent(RepositoryListener.EVENT_AFTER_ADDFILE, filename);
			}
			return ret;
		}
	}

	/**
	 * Remove the specified file from the repository.
	 * 
	 * @return If removed successfully, return {@code true} else return
	 *         {@code false}.
	 * @throws RepositoryException
	 * 
	 * @see #addFile(String)
	 */
	public boolean removeFile(String filename) throws RepositoryException {
		assert _user != null;
		// The result is ignored; this call only rejects names escaping the base directory. No
		// repository lock is held, so the before event fires unlocked.
		resolveFile(_rep.getBaseDirectory(), filename);

		// call before remove file event
		fireEvent(RepositoryListener.EVENT_BEFORE_REMOVEFILE, filename);

		boolean ret = _rep.removeFile(filename);
		if (ret) {
			log.info(4, new Object[]{_user
				.getCanonicalName(), filename});

			fireEvent(RepositoryListener.EVENT_AFTER_REMOVEFILE, filename);
		}
		return ret;
	}

	/**
	 * If the specified file name exist, it will be copied from the repository
	 * to the user's directory.
	 * 
	 * @param filename
	 *            The filename that to be searched from in repository. Including
	 *            sub-directory path of relative to the user directory.
	 * @return If copied successfully, return {@code true} else return
	 *         {@code false}.
	 * @throws RepositoryException
	 *             If the file is not found in the repository.
	 * 
	 * @see #sync(boolean)
	 */
	public boolean getLatest(String filename) throws RepositoryException {
		return getLatest(filename, true);
	}

	/**
	 * If the specified file name exist, it will be copied from the repository
	 * to the user's directory. If the 'overwrite' parameter is set to false,
	 * this method checks the last-modified time of two files. It copies the
	 * repository file if and only if the repository file is newer.
	 * 
	 * @param filename
	 *            The filename that to be searched from in repository. May
	 *            inclued sub-directory path of relative to the user directory.
	 * @param overwrite
	 *            {@code true} copies always.
	 * @throws RepositoryException
	 * 
	 */
	public boolean getLatest(String filename, boolean overwrite) throws RepositoryException {
		assert _user != null;
		File dest = resolveFile(new File(_user.getHomeDirectory()), filename);
		synchronized (_rep) {
			RepositoryItem item = _rep.getItem(filename);
			if (item == null) {
				throw new RepositoryException(2001, filename);
			}
			// With overwrite off, a local copy at least as new as the repository's is left alone
			// and false is returned.
			if (!overwrite && dest.exists()) {
				if (dest.lastModified() >= item.getFile().lastModified()) {
					return false;
				}
			}

			boolean ret = true;
			try {
				ret = FileUtil.copy(item.getFile(), dest);
			} catch (IOException e) {
				throw new RepositoryException(2006, e);
			}

			if (ret) {
				log.info(8, new Object[]{filename, _user.getCanonicalName()});
			}

			return ret;
		}
	}

	/**
	 * Copy the existing repository files to the user's directory.
	 * 
	 * @param overwrite
	 *            If {@code true}, replace all if exists.
	 * @return Return a sorted array that copied; Relative file-path be included
	 *         sub-directory.
	 * @throws RepositoryException
	 * 
	 */
	public String[] sync(boolean overwrite) throws RepositoryException {
		ArrayList<String> list = new ArrayList<>();
		synchronized (_rep) {
			Iterator<RepositoryItem> it = _rep.getAllItems();
			while (it.hasNext()) {
				RepositoryItem item = it.next();
				String filename = item.getRelativePath();
				if (item.getFile().exists()) {
					// Re-enters the monitor on _rep, which Java allows. Skipped files return false
					// and are not listed.
					if (getLatest(filename, overwrite)) {
						list.add(filename);
					}
				}
			}
		}

		Collections.sort(list);
		String[] ret = new String[list.size()];
		return list.toArray(ret);
	}

	public FileStatus[] getFileList() {
		ArrayList<FileStatus> list = new ArrayList<FileStatus>();
		synchronized (_rep) {
			Iterator<RepositoryItem> it = _rep.getAllItems();
			while (it.hasNext()) {
				RepositoryItem item = it.next();
				if (item.getFile().exists()) {
					list.add(getFileStatus(item.getRelativePath()));
				}
			}
		}

		// Sorted by FileStatus's natural ordering.
		Collections.sort(list);
		FileStatus[] ret = new FileStatus[list.size()];
		return list.toArray(ret);
	}

	public FileStatus[] getFileList(String dir) {
		// Only direct children of dir match, compared by File equality against each item's parent.
		File parent = new File(_rep.getBaseDirectory(), dir);
		ArrayList<FileStatus> list = new ArrayList<FileStatus>();
		synchronized (_rep) {
			Iterator<RepositoryItem> it = _rep.getAllItems();
			while (it.hasNext()) {
				RepositoryItem item = it.next();
				if (item.getFile().exists()
						&& parent.equals(item.getFile().getParentFile())) {
					list.add(getFileStatus(item.getRelativePath()));
				}
			}
		}

		Collections.sort(list);
		FileStatus[] ret = new FileStatus[list.size()];
		return list.toArray(ret);
	}

	public FileStatus getFileStatus(String filename) {
		assert _user != null;
		synchronized (_rep) {
			File local = new File(_user.getHomeDirectory(), filename);
			File rep = new File(_rep.getBaseDirectory(), filename);

			int update;
			int checkout;

			// update: 1 up to date, 2 local newer, 3 repository newer,
			// 4 only in repository, 5 only local, 6 nowhere
			if (!local.exists()) {
				if (!rep.exists()) {
					update = 6;
				} else {
					update = 4;
				}
			} else {
				if (!rep.exists()) {
					update = 5;
				} else {
					long l_lm = local.lastModified();
					long r_lm = rep.lastModified();
					long l_len = local.length();
					long r_len = rep.length();

					// Equal times with different lengths fall through to 3, "repository newer".
					if (l_lm == r_lm && l_len == r_len) {
						update = 1;
					} else if (l_lm > r_lm) {
						update = 2;
					} else {
						update = 3;
					}
				}
			}

			// checkout: 1 by current user, 2 by another user, 3 by no one,
			// 4 not registered
			RepositoryItem item = _rep.getItem(filename);
			String username = null;
			// An unregistered name never reports 1–4: 4 or 6 becomes 6, anything else becomes 5.
			if (item == null) {
				checkout = 4;
				if (update == 4
						|| update == 6) {
					update = 6;
				} else {
					update = 5;
				}
			} else {
				username = item.getCheckoutUserName();
				if (username == null) {
					checkout = 3;
				} else if (username.equals(_user.getCanonicalName())) {
					checkout = 1;
				} else {
					checkout = 2;
				}
			}

			return new FileStatus(filename, update, checkout, username);
		}
	}

	/**
	 * Listeners run in registration order. The first exception stops the rest and propagates.
	 */
	private void fireEvent(int event, String filename) throws RepositoryException {
		List<RepositoryListener> list = _listenerList;
		if (list == null) {
			return;
		}
		for (int i  = 0; i < list.size(); i++) {
			RepositoryListener l = list.get(i);
			l.fireEvent(event, _rep, _user, filename);
		}
	}

	/**
	 * Rejects names whose canonical path leaves dir: "../x" under /home/u becomes /home/x and
	 * fails the prefix "/home/u/". The separator keeps /home/u2 from matching. Returns the
	 * uncanonical file.
	 */
	private static File resolveFile(File dir, String filename) throws RepositoryException {
		File file = new File(dir, filename);
		String base;
		String path;
		try {
			// "dir/." canonicalises to dir itself.
			base = new File(dir, ".").getCanonicalPath();
			path = file.getCanonicalPath();
		} catch (IOException e) {
			throw new RepositoryException(2006, e);
		}
		// A root directory's canonical path already ends with the separator.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!path.equals(base) && !path.startsWith(prefix)) {
			throw new RepositoryException(2002, filename);
		}
		return file;
	}

	private static Runnable createCloseRepAction(Repository rep) {
		return () -> rep.release();
	}	
}
