/*
 * Exposes static file and version-control operations keyed by a login session id. Each file call
 * looks up the login user, builds a new FileManager rooted at that user's canonical home
 * directory, and delegates the work to it. The version-control manager is built lazily from the
 * user's asteria.vc.* attributes the first time it is needed. It is then cached in the login
 * session under a fixed key and attached to every FileManager built afterwards. A session listener
 * registered at that moment releases the manager when the session is removed or times out.
 */
package com.pelvonia.asteria.repository.communication;

import com.pelvonia.asteria.communication.CommunicationBase;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.connection.ProxyInfo;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.FileManager;
import com.pelvonia.asteria.repository.RepositoryException;
import com.pelvonia.asteria.repository.search.SearchEngine;
import com.pelvonia.asteria.repository.search.SearchOption;
import com.pelvonia.asteria.repository.search.SearchResult;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.session.AsteriaSession;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.session.Session;
import com.pelvonia.asteria.util.session.SessionListener;
import com.pelvonia.asteria.vc.VersionControlConstants;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Export;
import com.pelvonia.asteria.vc.git.GitManager;
import com.pelvonia.asteria.vc.serializer.CommandWrapper;
import com.pelvonia.asteria.vc.svn.SVNEventHandlerEx;
import com.pelvonia.asteria.vc.svn.SVNManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.oro.text.regex.MalformedPatternException;

public class FileInterface extends CommunicationBase {
    /**
     * Session key for the per-session version-control manager: getVersionControlManager writes it,
     * while getFileManager and VCMFinalizer only read it.
     */
    private static final String VERSION_CONTROL_KEY = "##VERSION_CONTROL##";

    /**
     * A new FileManager is built on every call, so no file state is kept between calls. The
     * version-control manager is only read from the session here, never created, so it stays null
     * until something has run getVersionControlManager for this session, such as
     * isVersionControlEnabled or versionControl.
     */
    private static FileManager getFileManager(String sessionid, boolean hideSystemFiles)
    	throws CommunicationException, IOException {
        User user = getLoginUser(sessionid);
        FileManager fm = new FileManager(
        		new File(user.getCanonicalHomeDirectory()), hideSystemFiles);
        VersionControlManager vcm = (VersionControlManager)getLoginSession(sessionid).get(VERSION_CONTROL_KEY);
        fm.setVersionControlManager(vcm);
        return fm;
    }

    public static void put(String sessionid, String filename, byte[] data)
    	throws CommunicationException, IOException {
        // Event code 203 is shared by every debug call in this class; the message text names the
        // operation and its path.
        debug(EVENT_SESSION, 203, "put " + filename);
		FileManager fm = getFileManager(sessionid, true);
		fm.put(filename, data);
	}

    public static boolean exists(String sessionid, String filename)
    	throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "exists " + filename);
        FileManager fm = getFileManager(sessionid, true);
        return fm.exists(filename);
    }

    public static byte[] get(String sessionid, String filename)
    	throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "get " + filename);
		FileManager fm = getFileManager(sessionid, true);
		return fm.get(filename);
	}

    public static boolean delete(String sessionid, String filename, boolean recursive)
    	throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "delete " + filename);
        FileManager fm = getFileManager(sessionid, true);
        return fm.delete(filename, recursive);
    }

    /**
     * The lock is taken under the given host before anything is deleted. When the lock cannot be
     * taken, a RepositoryException with code 2201 is built only to obtain its message, which is
     * thrown as a plain IOException.
     */
    public static boolean lockAndDelete(String sessionid, String filename, String host)
    	throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "lockAndDelete " + filename + ": " + host);
        FileManager fm = getFileManager(sessionid, true);
        if (!fm.lock(filename, host)) {
            String msg = new RepositoryException(
                    2201, filename).getMessage();
            throw new IOException(msg);
        }
        // The delete is non-recursive, and the lock is released only after the delete has
        // returned.
        boolean ret = fm.delete(filename, false);
        fm.unlock(filename, host);
        return ret;
    }

    /**
     * Deletes each entry in order and ANDs the results into one flag. Because &= does not
     * short-circuit, later entries are still tried after a failure: results true, false, true give
     * false with all three deletes run. An empty array returns true.
     */
    public static boolean deleteFiles(String sessionid, String[] filename, boolean recursive)
    	throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "deleteFiles");
        FileManager fm = getFileManager(sessionid, true);
        boolean ret = true;
        for (int i = 0; i < filename.length; i++) {
        	ret &= fm.delete(filename[i], recursive);
        }
        return ret;
    }

    public static boolean rename(String sessionid, String src, String dest)
    	throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "rename " + src + " to " + dest);
        FileManager fm = getFileManager(sessionid, true);
        return fm.rename(src, dest);
    }

    public static boolean move(String sessionid, String src, String dest)
    	throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "move " + src + " to " + dest);
        FileManager fm = getFileManager(sessionid, true);
        return fm.move(src, dest);
    }

    /**
     * Moves each source into the same destination, with the same AND rule as deleteFiles: every
     * move is attempted, any false makes the result false, and an empty array gives true.
     */
    public static boolean moveFiles(String sessionid, String[] src, String dest)
    	throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "moveFiles");
        FileManager fm = getFileManager(sessionid, true);
        boolean ret = true;
        for (int i = 0; i < src.length; i++) {
            ret &= fm.move(src[i], dest);
        }
        return ret;
    }

    public static boolean copy(String sessionid, String src, String dest)
    	throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "copy " + src + " to " + dest);
        FileManager fm = getFileManager(sessionid, true);
        return fm.copy(src, dest);
    }

    /**
     * Copies each source into the same destination, with the same combining rule as moveFiles.
     */
    public static boolean copyFiles(String sessionid, String[] src, String dest)
    	throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "copyFiles");
        FileManager fm = getFileManager(sessionid, true);
        boolean ret = true;
        for (int i = 0; i < src.length; i++) {
            ret &= fm.copy(src[i], dest);
        }
        return ret;
    }

    public static boolean mkdir(String sessionid, String dir)
    	throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "mkdir " + dir);
        FileManager fm = getFileManager(sessionid, true);
        return fm.mkdir(dir);
    }

    /**
     * Unlike the mutating methods, listing lets the caller choose whether system files are hidden.
     * A bad pattern surfaces as the ORO library's MalformedPatternException.
     */
    public static FileInfo[] list(String sessionid, boolean hideSystemFiles, String dir, String pattern)
    	throws CommunicationException, MalformedPatternException, IOException {
    	debug(EVENT_SESSION, 203, "list " + dir);
        FileManager fm = getFileManager(sessionid, hideSystemFiles);
        return fm.list(dir, pattern);
    }

    public static FileInfo[] listAll(String sessionid, boolean hideSystemFiles, String pattern)
    	throws CommunicationException, MalformedPatternException, IOException {
    	debug(EVENT_SESSION, 203, "listAll");
        FileManager fm = getFileManager(sessionid, hideSystemFiles);
        return fm.listAll(pattern);
    }

    /**
     * Passes false for hideSystemFiles, so information about a system file can still be fetched by
     * its path.
     */
    public static FileInfo getFileInfo(String sessionid, String path)
    	throws CommunicationException, MalformedPatternException, IOException {
    	debug(EVENT_SESSION, 203, "getFileInfo " + path);
        FileManager fm = getFileManager(sessionid, false);
        return fm.getFileInfo(path);
    }

    /**
     * Searches the user's canonical home directory through a new SearchEngine rather than a
     * FileManager, so no version-control manager is involved. The returned List is copied into a
     * SearchResult array of the same size.
     */
    public static SearchResult[] search(String sessionid, String filepattern, String str, SearchOption option)
        throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "search");
        User user = getLoginUser(sessionid);
        List list = new SearchEngine(new File(user.getCanonicalHomeDirectory())).search(filepattern, str, option);
        SearchResult[] ret = new SearchResult[list.size()];
        return (SearchResult[])(SearchResult[])list.toArray(ret);
    }

    public static boolean lock(String sessionid, String filepath, String host)
    	throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "lock " + filepath + " by " + host);
        FileManager fm = getFileManager(sessionid, true);
        return fm.lock(filepath, host);
    }

    public static boolean unlock(String sessionid, String filepath, String host)
    	throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "unlock " + filepath);
        FileManager fm = getFileManager(sessionid, true);
        return fm.unlock(filepath, host);
    }

    /**
     * The host appears only in the debug message: the check is made on the path alone.
     */
    public static boolean lockExists(String sessionid, String filepath, String host)
    	throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "lockExists " + filepath + " by " + host);
        FileManager fm = getFileManager(sessionid, true);
        return fm.lockExists(filepath);
    }

    /**
     * Returns the first path, in array order, that has a lock, or null when none has one; an empty
     * array also gives null.
     */
    public static String lockExists(String sessionid, String[] files, String host)
    	throws CommunicationException, IOException {
    	debug(EVENT_SESSION, 203, "lockExists " + files.length + " files by "  + host);
        FileManager fm = getFileManager(sessionid, true);
        for (int i = 0; i < files.length; i++) {
        	if (fm.lockExists(files[i])) return files[i];
        }
        return null;
    }

    /**
     * Three checks run in order, and the first failure returns false: the plan-standard license
     * via ALM, then the asteria.vc.useVersionControl user attribute, then building or fetching the
     * manager. A missing attribute counts as false, and Boolean.valueOf gives true only for "true"
     * in any letter case. The last check has a side effect: on success the manager is cached in
     * the session, so later getFileManager calls attach it.
     */
    public static boolean isVersionControlEnabled(String sessionid)
    	throws CommunicationException {
    	debug(EVENT_SESSION, 203, "isVersionControlEnabled");
    	try {
			ALM.check("plan-standard");
		} catch (LicenseException e) {
			return false;
		}
    	User user = getLoginUser(sessionid);
    	String str = (String)user.getAttribute("asteria.vc.useVersionControl");
    	boolean ret = str != null && Boolean.valueOf(str).booleanValue();
    	if (ret == false) return false;
    	try {
			getVersionControlManager(getLoginSession(sessionid));
		} catch (VersionControlException e) {
			return false;
		}
    	return true;
    }

    /**
     * Returns null when version control is disabled. Otherwise it returns every user attribute
     * whose name starts with asteria.vc., or an empty map when getAttributesString gives null or
     * an empty array.
     */
    public static Map getVersionControlOption(String sessionid)
		throws CommunicationException {
    	debug(EVENT_SESSION, 203, "getVersionControlOption");
    	if (!isVersionControlEnabled(sessionid)) return null;
    	User user = getLoginUser(sessionid);
    	Map map = new HashMap();
    	String[] attrs = user.getAttributesString();
    	if (attrs != null && attrs.length > 0) {
    		for (int i = 0; i < attrs.length; i++) {
    			String key = attrs[i];
    			if (key.startsWith("asteria.vc.")) map.put(key, user.getAttribute(key));
    		}
    	}
    	return map;
    }

    /**
     * Runs the unwrapped command against the session's manager, building the manager first if
     * needed. A VersionControlException is logged at debug level and rethrown unchanged. Any other
     * Throwable is printed and wrapped, so callers see one checked type. Failures while getting
     * the manager happen before the try and are not logged here.
     */
    public static CommandResult versionControl(String sessionid, CommandWrapper command)
    	throws CommunicationException, VersionControlException {
    	debug(EVENT_SESSION, 203, "versionControl");
    	AsteriaSession session = getLoginSession(sessionid);
		VersionControlManager man = getVersionControlManager(session);
		try {
			return command.getCommand().issueCommand(man);
		} catch (VersionControlException e) {
			debug(EVENT_SESSION, e.getMessage(), e);
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new VersionControlException(e);
		}
    }

    /**
     * Exports one revision of filepath into a new temporary file in the user's home directory. It
     * returns only that file's name, which is also the destination path given to Export.
     */
    public static String prepareRevision(String sessionid, String filepath, String revision)
		throws CommunicationException, VersionControlException, IOException {
    	debug(EVENT_SESSION, 203, "prepareRevision");
    	AsteriaSession session = getLoginSession(sessionid);
    	User user = session.getUser();
		VersionControlManager man = getVersionControlManager(session);
		String prefix = "tmp";
		String suffix = filepath;
		// Only the last path segment is kept as the suffix; a path with no slash is used whole.
		// For example, flows/main.xml gives a temporary name that starts with tmp and ends with
		// main.xml.
		int idx = suffix.lastIndexOf('/');
		if (idx != -1) suffix = suffix.substring(idx + 1);
		File tempFile = File.createTempFile(prefix, suffix, new File(user.getHomeDirectory()));
		// deleteOnExit removes the file only when the JVM exits. On a VersionControlException the
		// file is deleted at once and the exception is rethrown.
		tempFile.deleteOnExit();
		try {
    		Export command = new Export();
    		command.setSourcePath(filepath);
    		command.setDestPath(tempFile.getName());
    		command.setRevision(revision);
    		command.issueCommand(man);
    		return tempFile.getName();
		} catch (VersionControlException e) {
			tempFile.delete();
			throw e;
		}
    }

    /**
     * Returns the manager cached in the session if there is one; otherwise it builds a manager
     * from the user's attributes. A type of exactly "GIT", matched case-sensitively, selects
     * GitManager; any other value, including none, selects SVNManager. An IOException during setup
     * is wrapped in a VersionControlException.
     */
    private static VersionControlManager getVersionControlManager(AsteriaSession session)
		throws VersionControlException {
        VersionControlManager man = (VersionControlManager)session.get(VERSION_CONTROL_KEY);
    	if (man != null) return man;
    	try {
			User user = session.getUser();
			String type = (String) user.getAttribute("asteria.vc.type");
			String url = (String)user.getAttribute("asteria.vc.svn.url");
			String branch = (String)user.getAttribute("asteria.vc.branch");
			String username = (String)user.getAttribute("asteria.vc.username");
			String password = (String)user.getAttribute("asteria.vc.password");
			String useProxy = (String)user.getAttribute("asteria.vc.svn.useProxy");
			// The stored password is passed through SVNManager.decrypt before use; the Git branch
			// applies the same call to the token and the SSH passphrase.
			password = SVNManager.decrypt(password);
			File homeDir = new File(user.getCanonicalHomeDirectory());
			// Any URL that does not start with http: selects the https proxy settings. The proxy
			// info is fetched for both manager types but applied only when asteria.vc.svn.useProxy
			// is true.
			String protocol = url.startsWith("http:") ? "http" : "https";
			ProxyInfo proxyInfo = FlowEngine.getProxyInfo(protocol);
			if (type != null && type.equals("GIT")) {
				String authType = (String) user.getAttribute("asteria.vc.auth.type");
				GitManager.GitAuthenticator authenticator;
				// Auth type "token" replaces the password with the decrypted asteria.vc.token.
				// Type "ssh" uses the key file _ssh/.sshid under the home directory, plus a
				// passphrase and known fingerprints. Any other value, including none, uses the
				// username and password.
				if ("token".equals(authType)) {
					password = (String) user.getAttribute("asteria.vc.token");
					password = SVNManager.decrypt(password);
					authenticator = new GitManager.GitAuthenticator(username, password);
				} else if ("ssh".equals(authType)) {
					File sshKeyFile = new File(homeDir, "_ssh/.sshid");
					String passphrase = (String) user.getAttribute("asteria.vc.sshpw");
					passphrase = SVNManager.decrypt(passphrase);
					String fingerprints = (String) user.getAttribute("asteria.vc.fingerprints");
					String[] fingerprintsArray;
					// Fingerprints are a semicolon-separated list, so "a;b" gives two entries. A
					// missing or empty value gives an empty array.
					if (StringUtil.isEmpty(fingerprints)) {
						fingerprintsArray = new String[0];
					} else {
						fingerprintsArray = fingerprints.split(";");
					}
					authenticator = new GitManager.GitAuthenticator(sshKeyFile, passphrase, fingerprintsArray);
				} else {
					authenticator = new GitManager.GitAuthenticator(username, password);
				}
				man = new GitManager(url, user, branch, homeDir, authenticator);
				// Boolean.valueOf returns false for a null string, so a missing useProxy attribute
				// means no proxy is set.
				if (Boolean.valueOf(useProxy).booleanValue()) {
					((GitManager)man).setProxy(proxyInfo.getHost(), proxyInfo.getPort(),
							proxyInfo.getUserName(), proxyInfo.getPassword());
				}
				man.setIgnorePatterns((String)user.getAttribute("asteria.vc.ignoreFiles"));
				man.setNeedsLockPatterns((String)user.getAttribute("asteria.vc.needsLockFiles"));
			} else {
				man = new SVNManager(url, user, homeDir, username, password);
				if (Boolean.valueOf(useProxy).booleanValue()) {
					((SVNManager)man).withProxy(new SVNManager.ProxyInfo(proxyInfo));
				}
				// The proxy is applied before build(), and build()'s result replaces man. The
				// ignore and needs-lock patterns therefore go to the built instance.
				man = ((SVNManager)man).build();
				man.setIgnorePatterns((String)user.getAttribute("asteria.vc.ignoreFiles"));
				man.setNeedsLockPatterns((String)user.getAttribute("asteria.vc.needsLockFiles"));
				// An optional event handler class named by a system property is loaded by name and
				// created through its no-arg constructor. It is attached only if it is an
				// SVNEventHandlerEx. Load or construction failures are printed and ignored, so
				// setup continues without a handler.
				String handlerClass = System.getProperty(VersionControlConstants.SYSPROP_SVN_EVENTHANDLER);
				if (handlerClass != null) {
					try {
						Class clazz = Class.forName(handlerClass);
						Object o = clazz.newInstance();
						if (o instanceof SVNEventHandlerEx) {
							((SVNManager)man).setEventHandler((SVNEventHandlerEx)o);
						}
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				((SVNManager)man).checkAlive(); // connect to SVN
			}
			// The manager is cached only once it is fully built, and for SVN only after
			// checkAlive. Setup that throws before this point leaves nothing in the session, so
			// the next call starts over.
			session.put(VERSION_CONTROL_KEY, man);
			// A new listener is added each time a manager is built for this session.
			session.addSessionListener(new VCMFinalizer());
			return man;
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
    }

    /**
     * Releases the cached manager when its session is removed or times out; onCreate does nothing
     * because the manager is built later, on demand.
     */
    private static class VCMFinalizer implements SessionListener {
		public void onCreate(Session session) {}
		public void onRemove(Session session) {
			doTerm(session);
		}
		public void onTimeout(Session session) {
			doTerm(session);
		}
		/**
		 * Reads the manager under the same key; sessions that never used version control have no
		 * manager and are skipped.
		 */
		private void doTerm(Session session) {
			VersionControlManager man = (VersionControlManager)session.get(VERSION_CONTROL_KEY);
			if (man != null) man.release();
		}
    }
}
