/*
 * Exposes file operations and version control to remote sessions through static methods keyed by
 * session id. Each file call logs itself, builds a new FileManager rooted at the login user's
 * canonical home directory, and attaches whatever VersionControlManager the session has cached.
 * getVersionControlManager creates that manager lazily from the user's asteria.vc.* attributes and
 * stores it in the session under VERSION_CONTROL_KEY. VCMFinalizer releases it when the session is
 * removed or times out. FileManager calls therefore see a manager only after
 * isVersionControlEnabled or versionControl has run for the session.
 */
package com.pelvonia.asteria.repository.communication;

import com.pelvonia.asteria.communication.CommunicationBase;
import com.pelvonia.asteria.communication.CommunicationException;
import com.pelvonia.asteria.connection.ProxyInfo;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.vc.FlowServiceVcProjectUpdater;
import com.pelvonia.asteria.flowengine2.vc.PasswordUtil;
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
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Export;
import com.pelvonia.asteria.vc.git.GitManager;
import com.pelvonia.asteria.vc.serializer.CommandWrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileInterface extends CommunicationBase {

	/**
	 * Session key for the cached VersionControlManager, shared by getFileManager,
	 * getVersionControlManager and VCMFinalizer.
	 */
	private static final String VERSION_CONTROL_KEY = "##VERSION_CONTROL##";
	
	/**
	 * A new FileManager is built per call; the manager attached to it is null until
	 * getVersionControlManager has stored one for this session.
	 */
	private static FileManager getFileManager(String sessionid, boolean hideSystemFiles) throws CommunicationException, IOException {
		User user = getLoginUser(sessionid);
		FileManager fm = new FileManager(new File(user.getCanonicalHomeDirectory()), hideSystemFiles);
		
		VersionControlManager vcm = (VersionControlManager) getLoginSession(sessionid).get(VERSION_CONTROL_KEY);
		fm.setVersionControlManager(vcm);
		
		return fm;
	}
	
	public static void put(String sessionid, String filename, byte[] data) throws CommunicationException, IOException {
	    debug(EVENT_SESSION, 203, "put " + filename);
		FileManager fm = getFileManager(sessionid, true);
		fm.put(filename, data);
	}
	
	public static boolean exists(String sessionid, String filename) throws CommunicationException, IOException {
		debug(EVENT_SESSION, 203, "exists " + filename);
	    FileManager fm = getFileManager(sessionid, true);
		return fm.exists(filename);
	}
	
	public static byte[] get(String sessionid, String filename) throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "get " + filename);
	    FileManager fm = getFileManager(sessionid, true);
		return fm.get(filename);
	}
	
	public static boolean delete(String sessionid, String filename, boolean recursive) throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "delete " + filename);
	    FileManager fm = getFileManager(sessionid, true);
		return fm.delete(filename, recursive);
	}
	
	/**
	 * Deletes only when this host can take the lock: a refused lock becomes an IOException
	 * carrying the message of RepositoryException 2201 for the file. The delete is non-recursive,
	 * the lock is released afterward, and the delete result is returned.
	 */
	public static boolean lockAndDelete(String sessionid, String filename, String host) throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "lockAndDelete " + filename + ": " + host);
	    FileManager fm = getFileManager(sessionid, true);
	    
	    if (!fm.lock(filename, host)) {
            String msg = new RepositoryException(2201, filename).getMessage();
	        throw new IOException(msg);
	    }
	    
	    boolean ret = fm.delete(filename, false);
	    
	    fm.unlock(filename, host);
	    
	    return ret;
	}
	
	public static boolean deleteFiles(String sessionid, String[] filename, boolean recursive) throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "deleteFiles");
	    FileManager fm = getFileManager(sessionid, true);
		boolean ret = true;
		// &= does not short-circuit, so every file is attempted even after a failure; the result
		// is true only if all deletes succeeded, and true for an empty array.
		for (int i = 0; i < filename.length; i++) {
			ret &= fm.delete(filename[i], recursive);
		}
		return ret;
	}
	
	public static boolean rename(String sessionid, String src, String dest) throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "rename " + src + " to " + dest);
	    FileManager fm = getFileManager(sessionid, true);
		return fm.rename(src, dest);
	}
	
	public static boolean move(String sessionid, String src, String dest) throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "move " + src + " to " + dest);
	    FileManager fm = getFileManager(sessionid, true);
	    return fm.move(src, dest);
	}

	public static boolean moveFiles(String sessionid, String[] src, String dest) throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "moveFiles");
	    FileManager fm = getFileManager(sessionid, true);
		boolean ret = true;
		for (int i = 0; i < src.length; i++) {
			// Same accumulation as deleteFiles: every move is tried, and one false makes the
			// result false.
			ret &= fm.move(src[i], dest);
		}
		return ret;
	}
	
	public static boolean copy(String sessionid, String src, String dest) throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "copy " + src + " to " + dest);
	    FileManager fm = getFileManager(sessionid, true);
	    return fm.copy(src, dest);
	}

	public static boolean copyFiles(String sessionid, String[] src, String dest) throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "copyFiles");
	    FileManager fm = getFileManager(sessionid, true);
		boolean ret = true;
		for (int i = 0; i < src.length; i++) {
			// Each copy is attempted; the result is true only when every copy succeeded.
			ret &= fm.copy(src[i], dest);
		}
		return ret;
	}
	
	public static boolean mkdir(String sessionid, String dir) throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "mkdir " + dir);
	    FileManager fm = getFileManager(sessionid, true);
		return fm.mkdir(dir);
	}
	
	/**
	 * The caller chooses whether system files are hidden, unlike the fixed true used by the
	 * single-file operations.
	 */
	public static FileInfo[] list(String sessionid, boolean hideSystemFiles, String dir, String pattern) throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "list " + dir);
	    FileManager fm = getFileManager(sessionid, hideSystemFiles);
		return fm.list(dir, pattern);
	}
	
	public static FileInfo[] listAll(String sessionid, boolean hideSystemFiles, String pattern) throws CommunicationException, IOException {
		debug(EVENT_SESSION, 203, "listAll");
	    FileManager fm = getFileManager(sessionid, hideSystemFiles);
		return fm.listAll(pattern);
	}
	
	public static FileInfo getFileInfo(String sessionid, String path) throws CommunicationException, IOException {
		debug(EVENT_SESSION, 203, "getFileInfo " + path);
		// Passes false for hideSystemFiles, unlike most operations here.
		FileManager fm = getFileManager(sessionid, false);
		return fm.getFileInfo(path);
	}
	
	public static SearchResult[] search(String sessionid, String filepattern, String text, SearchOption option) throws CommunicationException, IOException {
	    debug(EVENT_SESSION, 203, "search");
	    User user = getLoginUser(sessionid);
		// Searches directly under the home directory with SearchEngine, without a FileManager or
		// version control.
		List<SearchResult> list = new SearchEngine(new File(user.getCanonicalHomeDirectory())).search(filepattern, text, option);
		
		SearchResult[] ret = new SearchResult[list.size()]; 
		return list.toArray(ret);
	}
	
	public static boolean lock(String sessionid, String filepath, String host) throws CommunicationException, IOException {
		debug(EVENT_SESSION, 203, "lock " + filepath + " by " + host);
		FileManager fm = getFileManager(sessionid, true);
		return fm.lock(filepath, host);
	}
	
	public static boolean unlock(String sessionid, String filepath, String host) throws CommunicationException, IOException {
        debug(EVENT_SESSION, 203, "unlock " + filepath);
	    FileManager fm = getFileManager(sessionid, true);
		return fm.unlock(filepath, host);
	}
	
	public static boolean lockExists(String sessionid, String filepath, String host) throws CommunicationException, IOException {
		debug(EVENT_SESSION, 203, "lockExists " + filepath + " by " + host);
	    FileManager fm = getFileManager(sessionid, true);
		return fm.lockExists(filepath);
	}
	
	/**
	 * Returns the first file in array order that has a lock, or null when none has one or the
	 * array is empty.
	 */
	public static String lockExists(String sessionid, String[] files, String host) throws CommunicationException, IOException {
		debug(EVENT_SESSION, 203, "lockExists " + files.length + " files by " + host);
	    FileManager fm = getFileManager(sessionid, true);
		
		for (int i = 0; i < files.length; i++) {
			if (fm.lockExists(files[i])) return files[i];
		}
		
		return null;
	}
	
	public static boolean isVersionControlEnabled(String sessionid) throws CommunicationException {
		debug(EVENT_SESSION, 203, "isVersionControlEnabled");
		// check ALM first
		try {
			// The license check comes first; a LicenseException means disabled rather than an
			// error.
			ALM.check("plan-standard");
		} catch (LicenseException e) {
			return false;
		}
		
		User user = getLoginUser(sessionid);
		String useVersionControl = (String) user.getAttribute("asteria.vc.useVersionControl");
		// Boolean.valueOf accepts only "true", ignoring case, so "TRUE" enables, while "yes" or an
		// absent attribute disables.
		boolean ret = useVersionControl != null && Boolean.valueOf(useVersionControl);
		
		if (!ret) return false;
		// try to initialize VCM
		try {
			// Initialising the manager is the final test, and it also caches the manager in the
			// session, so a true result leaves version control ready for later calls.
			getVersionControlManager(getLoginSession(sessionid));
			return true;
		} catch (VersionControlException e) {
			return false;
		}
	}
	
	public static Map<String, Object> getVersionControlOption(String sessionid) throws CommunicationException {
		debug(EVENT_SESSION, 203, "getVersionControlOption");
		// Returns null, not an empty map, when version control is off.
		if (!isVersionControlEnabled(sessionid)) return null;
		
		User user = getLoginUser(sessionid);
		Map<String, Object> map = new HashMap<String, Object>();
		
		String[] attrs = user.getAttributesString();
		if (attrs != null && attrs.length > 0) {
			for (int i = 0; i < attrs.length; i++) {
				String key = attrs[i];
				// Only attributes under the asteria.vc. prefix are copied, with their raw values.
				if (key.startsWith("asteria.vc.")) {
					map.put(key, user.getAttribute(key));
				}
			}
		}
		
		return map;
	}
	
	public static CommandResult versionControl(String sessionid, CommandWrapper command) throws CommunicationException, VersionControlException {
		debug(EVENT_SESSION, 203, "versionControl");
		AsteriaSession session = getLoginSession(sessionid);
		VersionControlManager man = getVersionControlManager(session);
		
		try {
			// The wrapped command runs against the session's manager, which is created on first
			// use.
			return command.getCommand().issueCommand(man);
		} catch (VersionControlException e) {
			debug(EVENT_SESSION, e.getMessage(), e);
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new VersionControlException(e);
		}
	}
	
	public static String prepareRevision(String sessionid, String filepath, String revision) throws CommunicationException, VersionControlException, IOException {
		debug(EVENT_SESSION, 203, "prepareRevision");
		AsteriaSession session = getLoginSession(sessionid);
		User user = session.getUser();
		VersionControlManager man = getVersionControlManager(session);
		
		String prefix = "tmp";
		// The suffix is the last '/' segment of filepath, so "flows/main.xfp" gives a temp name
		// like tmp<digits>main.xfp in the home directory, keeping the extension.
		String suffix = filepath;
		int idx = suffix.lastIndexOf('/');
		if (idx != -1) suffix = suffix.substring(idx + 1);
		
		File tempFile = File.createTempFile(prefix, suffix, new File(user.getHomeDirectory()));
		// deleteOnExit removes the file at JVM shutdown if it still exists; on export failure it
		// is deleted at once below.
		tempFile.deleteOnExit();
		
		try {
			Export command = new Export();
			command.setSourcePath(filepath);
			// Only the bare file name is used as the export destination and as the return value.
			command.setDestPath(tempFile.getName());
			command.setRevision(revision);
			command.issueCommand(man);
			
			return tempFile.getName();
		} catch (VersionControlException e) {
			tempFile.delete();
			throw e;
		}
	}
	
	// --------------------------- private utility functions ------------------------------
	
	private static VersionControlManager getVersionControlManager(AsteriaSession session) throws VersionControlException {
		// Returns the cached manager when the session already has one; otherwise it builds a
		// GitManager from user attributes, caches it and registers a finalizer.
		VersionControlManager man = (VersionControlManager) session.get(VERSION_CONTROL_KEY);
		if (man != null) return man;
		
		try {
			User user = session.getUser();
			String type = (String) user.getAttribute("asteria.vc.type");
			String url = (String) user.getAttribute("asteria.vc.svn.url");
			String branch = (String) user.getAttribute("asteria.vc.branch");
			String username = (String) user.getAttribute("asteria.vc.username");
			String password = (String) user.getAttribute("asteria.vc.password");
			String useProxy = (String) user.getAttribute("asteria.vc.svn.useProxy");
			
			// The stored password is decrypted before use; with token authentication it is
			// replaced below.
			password = PasswordUtil.decrypt(password);
			
			File homeDir = new File(user.getCanonicalHomeDirectory());
			
			// Any URL not starting with "http:" selects the https proxy settings; the proxy info
			// is fetched here but applied only when useProxy is true.
			String protocol = (url.startsWith("http:")) ? "http" : "https";
			ProxyInfo proxyInfo = FlowEngine.getProxyInfo(protocol);

            String authType = (String)user.getAttribute("asteria.vc.auth.type");
            GitManager.GitAuthenticator authenticator;
            // Three modes by asteria.vc.auth.type: token uses the decrypted token as the password,
            // ssh uses a key file under the home directory's _ssh folder, and any other value or
            // none uses username and password.
            if ("token".equals(authType)) {
                password = (String)user.getAttribute("asteria.vc.token");
                password = PasswordUtil.decrypt(password);
                authenticator = new GitManager.GitAuthenticator(username, password);
            } else if ("ssh".equals(authType)) {
                File sshKeyFile = new File(homeDir, "_ssh/.sshid");
                String passphrase = (String)user.getAttribute("asteria.vc.sshpw");
                passphrase = PasswordUtil.decrypt(passphrase);
                String fingerprints = (String)user.getAttribute("asteria.vc.fingerprints");
                String[] fingerprintsArray;
                // Fingerprints are a ';'-separated list; an empty or absent value gives an empty
                // array.
                if (StringUtil.isEmpty(fingerprints))
                    fingerprintsArray = new String[0];
                else
                    fingerprintsArray = fingerprints.split(";");
                authenticator = new GitManager.GitAuthenticator(sshKeyFile, passphrase, fingerprintsArray);
            } else {
                authenticator = new GitManager.GitAuthenticator(username, password);
            }
			
			man = new GitManager(url, user, branch, homeDir, authenticator); 
			// Boolean.valueOf of null or of anything other than "true" is false, so the proxy is
			// set only on an explicit "true".
			if (Boolean.valueOf(useProxy)) ((GitManager) man).setProxy(proxyInfo.getHost(), proxyInfo.getPort(), proxyInfo.getUserName(), proxyInfo.getPassword());
			man.setIgnorePatterns((String) user.getAttribute("asteria.vc.ignoreFiles"));
			man.setNeedsLockPatterns((String) user.getAttribute("asteria.vc.needsLockFiles"));
			((GitManager) man).setVcProjectUpdater(new FlowServiceVcProjectUpdater());

            // Cached before returning so later getFileManager and versionControl calls reuse this
            // manager; the listener added alongside releases it when the session ends.
            session.put(VERSION_CONTROL_KEY, man);
            session.addSessionListener(new VCMFinalizer());

            return man;
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
	}
	
	// ---------------------------- finalizer class ----------------------------------------
	private static class VCMFinalizer implements SessionListener {

		/**
		 * Session listener that releases the cached manager once the session ends; creation needs
		 * no action.
		 */
		@Override
		public void onCreate(Session session) {}

		@Override
		public void onRemove(Session session) {
			doTerm(session);
		}

		@Override
		public void onTimeout(Session session) {
			doTerm(session);
		}
		
		private void doTerm(Session session) {
			// Looks the manager up again by key, so a session that never built one is skipped.
			VersionControlManager man = (VersionControlManager) session.get(VERSION_CONTROL_KEY);
			
			if (man != null) man.release();
		}
		
	}

}
