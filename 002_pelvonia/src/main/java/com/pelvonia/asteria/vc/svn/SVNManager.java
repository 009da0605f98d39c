/*
 * Adapts the SVNKit client library to the application's VersionControlManager interface by turning
 * each command object (checkout, add, commit, update, the status listings, lock, diff, export,
 * replace and others) into calls on one SVNClientManager. That manager is rooted at a working-copy
 * home directory and a repository URL. A caller constructs the manager, may attach proxy settings
 * with withProxy, and must then call build before any command, because build creates the client
 * manager and registers this object as its event handler. Every SVNKit event passes through
 * handleEvent, which cleans up files after committed deletions, then forwards the event to the
 * per-command handler in _innerHandler and to the optional outer handler. Commands hold the
 * object's lock while they run, so the shared handler slot and delete list belong to one command
 * at a time.
 */
package com.pelvonia.asteria.vc.svn;

import com.pelvonia.asteria.log.LoggerByResource;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.FileManager;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.DirectoryScanner;
import com.pelvonia.asteria.util.file.FileComparator;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.asteria.util.resource.MessageFormatByResource;
import com.pelvonia.asteria.vc.ChangedFileInfo;
import com.pelvonia.asteria.vc.LogEntry;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.Add;
import com.pelvonia.asteria.vc.command.Checkout;
import com.pelvonia.asteria.vc.command.Cleanup;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Commit;
import com.pelvonia.asteria.vc.command.Delete;
import com.pelvonia.asteria.vc.command.Diff;
import com.pelvonia.asteria.vc.command.DiffList;
import com.pelvonia.asteria.vc.command.Export;
import com.pelvonia.asteria.vc.command.FileList;
import com.pelvonia.asteria.vc.command.GetProperty;
import com.pelvonia.asteria.vc.command.Ignore;
import com.pelvonia.asteria.vc.command.Lock;
import com.pelvonia.asteria.vc.command.Log;
import com.pelvonia.asteria.vc.command.MkDir;
import com.pelvonia.asteria.vc.command.Move;
import com.pelvonia.asteria.vc.command.Replace;
import com.pelvonia.asteria.vc.command.Resolve;
import com.pelvonia.asteria.vc.command.Revert;
import com.pelvonia.asteria.vc.command.SetProperty;
import com.pelvonia.asteria.vc.command.Status;
import com.pelvonia.asteria.vc.command.Unlock;
import com.pelvonia.asteria.vc.command.Update;
import com.pelvonia.asteria.vc.resource.VersionControlInfoResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.oro.text.regex.MalformedPatternException;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.ISVNDiffGenerator;
import org.tmatesoft.svn.core.wc.ISVNDiffStatusHandler;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.ISVNPropertyHandler;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNConflictChoice;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNDiffStatus;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.core.wc.SVNEventAdapter;
import org.tmatesoft.svn.core.wc.SVNLogClient;
import org.tmatesoft.svn.core.wc.SVNMoveClient;
import org.tmatesoft.svn.core.wc.SVNPropertyData;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusClient;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Implements both the command interface and SVNKit's event handler, so the client manager created
 * in build reports every working-copy event back to this instance.
 */
public class SVNManager implements VersionControlManager, ISVNEventHandler {
	/**
	 * Shared logger whose messages are formatted through the VersionControlInfoResourceBundle;
	 * commands pass a number plus arguments to log.info instead of literal text.
	 */
	private static final LoggerByResource log = new LoggerByResource(
			"com.pelvonia.asteria.vc.VersionControl", new MessageFormatByResource(
					"VCTL",
					ResourceBundle.getBundle(VersionControlInfoResourceBundle.class
							.getName())));
	/**
	 * Makes setup register the repository factories only on the first construction in the JVM.
	 */
	private static boolean _bInitialized = false;
	//암호화를 위해 존재
	private static final String PASSWORD_ENCRYPT_KEY = "<PASSWORD_ENCRYPT_KEY>";

	/**
	 * Application user whose canonical name appears in log messages and who is passed to the outer
	 * handler with every event and cancel check.
	 */
	private User _user;
	
	/**
	 * Credentials kept only until build, which hands them to a BasicAuthenticationManager.
	 */
	private String _svnUserName;
	/**
	 * Cleared by build once the authentication manager holds it, so build is meant to run once per
	 * instance.
	 */
	private String _svnUserPassword;	
	//서버 연결 전 프록시 셋팅관련
	private   ProxyInfo             _proxyInfo;
	
	private ISVNAuthenticationManager _auth;
	/**
	 * Created in build; it stays null before that, so every command requires build to have run
	 * first.
	 */
	private SVNClientManager _man;
	/**
	 * Repository URL parsed in the constructor; checkout uses it, export and replace append
	 * relative paths to it, and getRelativePath strips its path from log entries.
	 */
	private SVNURL _url;
	/**
	 * Working-copy root; command paths are resolved against it, and FileInfo objects compute their
	 * relative paths from it.
	 */
	private File _homeDir;
	
	/**
	 * Uses the class key; if encryption throws for any reason the input is returned unchanged, so
	 * the result alone does not show whether it was encrypted.
	 */
	public static String encrypt(String src) {
		try{
			return Encrypt.encryptText(src,PASSWORD_ENCRYPT_KEY);
		} catch (Exception ex) {
			return src;
		}
	}

	/**
	 * Mirrors encrypt: when decryption throws, the input comes back as is, so a value that was
	 * never encrypted passes through untouched.
	 */
	public static String decrypt(String src) {
		try{
			return Encrypt.decryptText(src,PASSWORD_ENCRYPT_KEY);
		} catch (Exception ex) {
			return src;
		}
	}
	
	private static void setup() {
		if(_bInitialized) return;
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
		
		_bInitialized = true;
	}

	/**
	 * Maps negative sentinel values to SVNKit keywords: -1 HEAD, -2 BASE, -3 COMMITTED, -4
	 * PREVIOUS, -5 WORKING; any other value becomes a numbered revision, so 42 yields revision 42.
	 */
	public static SVNRevision convertRevision(long rev) {
		if(-1 == rev) return SVNRevision.HEAD;
		if(-2 == rev) return SVNRevision.BASE;
		if(-3 == rev) return SVNRevision.COMMITTED;
		if(-4 == rev) return SVNRevision.PREVIOUS;
		if(-5 == rev) return SVNRevision.WORKING;
		return SVNRevision.create(rev);
	}

	/**
	 * Translates SVNKit status types into VersionStatus; both UNVERSIONED and NONE become
	 * UNVERSIONED, and every other type is printed to standard output and reported as UNKNOWN, so
	 * it never returns null.
	 */
	public static VersionStatus convertStatus(SVNStatusType st) {
		if(st == SVNStatusType.STATUS_ADDED) return VersionStatus.ADDED;
		if(st == SVNStatusType.STATUS_MODIFIED) return VersionStatus.MODIFIED;
		if(st == SVNStatusType.STATUS_CONFLICTED) return VersionStatus.CONFLICTED;
		if(st == SVNStatusType.STATUS_DELETED) return VersionStatus.DELETED;
		if(st == SVNStatusType.STATUS_IGNORED) return VersionStatus.IGNORED;
		if(st == SVNStatusType.STATUS_MISSING) return VersionStatus.MISSING;
		if(st == SVNStatusType.STATUS_NORMAL) return VersionStatus.NORMAL;
		if(st == SVNStatusType.STATUS_REPLACED) return VersionStatus.REPLACED;
		if(st == SVNStatusType.STATUS_UNVERSIONED) return VersionStatus.UNVERSIONED;
		if(st == SVNStatusType.STATUS_NONE) return VersionStatus.UNVERSIONED;
		System.out.println("Unknown status: "+st);
		return VersionStatus.UNKNOWN;
	}
	
	/**
	 * Copies lock details into the lockKind, lockOwner and lockComment properties; a lock held by
	 * this working copy takes precedence over a repository lock, and with neither present no lock
	 * property is set.
	 */
	private static void setupLockInfo(FileInfo fi, SVNStatus status) {
		SVNLock lock = status.getLocalLock();
		if (lock != null) {
			fi.setProperty("lockKind", "local");
			fi.setProperty("lockOwner", lock.getOwner());
			fi.setProperty("lockComment", lock.getComment());
		} else {
			lock = status.getRemoteLock();
			if (lock != null) {
				fi.setProperty("lockKind", "remote");
				fi.setProperty("lockOwner", lock.getOwner());
				fi.setProperty("lockComment", lock.getComment());
			}
		}
	}

	/**
	 * Per-command event listener installed by update, resolve, lock and unlock and cleared in
	 * their finally blocks; handleEvent and checkCancelled forward to it while it is set.
	 */
	private ISVNEventHandler _innerHandler = null;
	/**
	 * Optional listener set through setEventHandler; it receives every event together with _user,
	 * and export switches its action around the export call.
	 */
	private SVNEventHandlerEx _outerHandler = null;
	/**
	 * Patterns this manager last added to the global ignore options, kept so the next
	 * setIgnorePatterns call can remove exactly those before adding new ones.
	 */
	private String[] _ignores = null;
	/**
	 * Raw needs-lock pattern string, returned unchanged by getNeedsLockPatterns.
	 */
	private String _needsLock = null;
	/**
	 * Filter compiled from _needsLock; add and replace consult it through isNeedLock to decide
	 * which files need svn:needs-lock or a lock.
	 */
	private PatternFilenameFilter _needsLockFilter = null;
	/**
	 * Filter compiled from the ignore pattern string; fileAdd applies it through isTarget when
	 * listing unversioned files straight from disk.
	 */
	private PatternFilenameFilter _ignoreFilter = null;
	/**
	 * Files still present on disk after COMMIT_DELETED events; handleEvent deletes them when
	 * COMMIT_COMPLETED arrives and then resets the list to null.
	 */
	private List<File> _commitDeleteList = null;
	
	//SVNManager생성
	public SVNManager(String url, User user, File homeDir, String name, String password)
			throws VersionControlException {
		// Factories must be registered before any URL is opened.
		setup();
		_user = user;
		
		_homeDir = homeDir;
		try {
			// Expects an already percent-encoded URL; a malformed one surfaces as a
			// VersionControlException from the constructor.
			_url = SVNURL.parseURIEncoded(url);
		} catch (SVNException e) {
			throw new VersionControlException(e);
		}
		
		// Credentials are only stored here; nothing authenticates until build.
		_svnUserName=name;
		_svnUserPassword=password;
	}
	
	//프록시설정
	public SVNManager withProxy( ProxyInfo i){
		// The proxy is applied only inside build, so it must be attached before build is called.
		_proxyInfo = i;
		return this;
	}
	
	//Build를 수행하여 위에서 입력받은 정보에 따라 SVNManager를 생성한다.
	public SVNManager build() {
		// Authentication uses the name and password given to the constructor.
		BasicAuthenticationManager auth = new BasicAuthenticationManager(_svnUserName,_svnUserPassword);
		// After this line a second build would create an authentication manager with a null
		// password.
		_svnUserPassword=null;
		
		if(null!=_proxyInfo){
			// ProxyInfo applies its settings only when its host is non-empty.
			_proxyInfo.setProxy(auth);
		}
		
		// Read-only default options, meaning the configuration is not written back;
		// setIgnorePatterns later adds and removes ignore patterns on these in-memory options.
		_man=SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true), auth);
		// Routes every client event to handleEvent, which fans out to the inner and outer
		// handlers.
		_man.setEventHandler(this);
		
		return this;
	}
	
	private String getUserName() {
		// Only used to label log messages.
		return _user.getCanonicalName();
	}
	
	public void checkAlive() throws VersionControlException {
		// Issues an empty Status command through the command's own dispatch; a failure is logged
		// and then rethrown, so only a normal return signals success.
		Status status = new Status();
		
		try {
			status.issueCommand(this);
		} catch (VersionControlException e) {
			log.error(e);
			throw e;
		}
	}

	/**
	 * Joins the active global ignore patterns with ';', for example "*.class" and "tmp" become
	 * "*.class;tmp"; returns null when there are none. The list reflects all options, not only
	 * patterns set here.
	 */
	public String getIgnorePatterns() {
		String[] strs = _man.getOptions().getIgnorePatterns();
		if (strs == null || strs.length == 0) return null;
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < strs.length; i++) {
			if (i != 0) {
				buf.append(';');
			}
			buf.append(strs[i]);
		}
		return buf.toString();
	}
	
	/**
	 * First removes the tokens added by the previous call, then splits the new string on ';' or
	 * ','; "*.log;bin,tmp" adds three patterns. A null or empty string clears both the filter and
	 * the token list.
	 */
	public void setIgnorePatterns(String pattern) {
		DefaultSVNOptions option = (DefaultSVNOptions)_man.getOptions();
		if (_ignores != null) {
			for (int i = 0; i < _ignores.length; i++) {
				option.deleteIgnorePattern(_ignores[i]);
			}			
		}
		
		if (pattern == null || pattern.length() == 0) {
			_ignoreFilter = null;
			_ignores = null;
		} else {
			try {
				// The disk filter is compiled from the whole string; if it is malformed, only a
				// stack trace is printed and _ignoreFilter keeps its previous value while the SVN
				// options are still updated.
				_ignoreFilter = new PatternFilenameFilter(pattern);
			} catch (MalformedPatternException e) {
				e.printStackTrace();
			}
			StringTokenizer st = new StringTokenizer(pattern, ";,");
			// StringTokenizer skips empty tokens, so "a;;b" produces an array of two entries.
			_ignores = new String[st.countTokens()];
			for (int i = 0; st.hasMoreTokens(); i++) {
				String s = st.nextToken();
				_ignores[i] = s;
				option.addIgnorePattern(s);
			}			
		}
	}
	
	public String getNeedsLockPatterns() {
		return _needsLock;
	}
	
	/**
	 * Stores the string and compiles it into _needsLockFilter; an empty value disables needs-lock
	 * handling, and a malformed one prints a trace and leaves the previous filter in place.
	 */
	public void setNeedsLockPatterns(String pattern) {
		_needsLock = pattern;
		if (pattern == null || pattern.length() == 0) {
			_needsLockFilter = null;
		} else {
			try {
				_needsLockFilter = new PatternFilenameFilter(pattern);
			} catch (MalformedPatternException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Without a filter no file needs a lock.
	 */
	private boolean isNeedLock(File f) {
		if (_needsLockFilter == null) return false;
		return _needsLockFilter.accept(f);
	}
	
	/**
	 * Without a filter no file is treated as ignored.
	 */
	private boolean isIgnoreFile(File f) {
		if (_ignoreFilter == null) return false;
		return _ignoreFilter.accept(f);
	}
	
	public void release() {
		// Disposes the client manager, after which no further command can run on this instance.
		_man.dispose();
	}

	/**
	 * Joins the path to the home directory and rejects it when the normalized absolute result does
	 * not start with the home directory; "a/../b" is accepted while "../x" throws. The
	 * un-normalized File is returned.
	 */
	private File resolveFile(String path) throws VersionControlException {
		File f = new File(_homeDir, path);
		Path base = _homeDir.toPath().toAbsolutePath().normalize();
		if (!f.toPath().toAbsolutePath().normalize().startsWith(base)) {
			throw new VersionControlException("Invalid path: " + path);
		}
		return f;
	}
	/**
	 * With force set, existing contents are moved aside so the checkout runs into an empty
	 * directory, and afterwards only the entries the checkout did not create are moved back.
	 */
	public synchronized CommandResult checkout(Checkout command) throws VersionControlException {
		log.info(1, getUserName(), _url);
		
		File temp = null;
		if (command.isForce()) {
			temp = backup(_homeDir);
		}
		
		SVNUpdateClient client = _man.getUpdateClient();
		try {
			// Checks out HEAD at infinite depth, with unversioned obstructions allowed.
			long revision = client.doCheckout(_url, _homeDir, null,
					SVNRevision.HEAD, SVNDepth.INFINITY, true);

			return new CommandResult(revision);
		} catch (SVNException e) {
			throw new VersionControlException(e);
		} finally {
			// Restoring in finally puts local files back even when the checkout fails.
			if (command.isForce()) {
				restore(temp, _homeDir);
				// Anything still in the temporary directory, meaning local files whose names the
				// checkout also created, is deleted with it.
				if (temp != null) FileUtil.deleteRecursive(temp);
			}
		}
	}

	/**
	 * createTempFile reserves a unique name, and delete plus mkdir turn it into a directory.
	 * Returns null when the directory is empty or unlistable or on an IOException, so restore then
	 * does nothing.
	 */
	private File backup(File dir) { //dir아래 파일을 한 레벨 아래(임시디렉토리)로 모두 옮김(rename)
		File[] files = dir.listFiles();
		if (files == null || files.length == 0) return null;
		
		try {
			File temp = File.createTempFile("asteria", "");
			temp.delete();
			temp.mkdir();
				
			for (int i = 0; i < files.length; i++) {
				files[i].renameTo(new File(temp, files[i].getName()));
			}
			
			return temp;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Merges back recursively: a directory that also exists at the destination is descended into,
	 * anything else missing at the destination is renamed into place, and a file that already
	 * exists there is left in srcDir so the checked-out copy wins.
	 */
	private void restore(File srcDir, File destDir) { //임시디렉토리의 내용을 원래위치로 이동.
		if (srcDir == null) return;
		File[] files = srcDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File src = files[i];
			File dest = new File(destDir, src.getName());
			if (src.isDirectory()) {
				if (dest.exists() && dest.isDirectory()) {
					restore(src, dest);
				} else {
					src.renameTo(dest);
				}
			} else {
				if (!dest.exists()) {
					src.renameTo(dest);
				}
			}		
		}
	}
	
	public synchronized CommandResult add(Add command) throws VersionControlException {
		// Log label: the single path when there is one file, otherwise a count such as "3 files".
		String files = command.getFileCount() == 1 ? command.getFilePath(0)
				: Integer.toString(command.getFileCount()) + " files";
		log.info(2, getUserName(), files);
		
		SVNWCClient client = _man.getWCClient();
		try {
			for (int i = 0; i < command.getFileCount(); i++) {
				File f = resolveFile(command.getFilePath(i));
				// Adds just this path (depth EMPTY), without force or implicit mkdir, but climbing
				// into and adding unversioned parents, excluding ignored files and allowing parent
				// creation.
				client.doAdd(f, false, false, true, SVNDepth.EMPTY, false, true);
				
				// Files matching the needs-lock pattern get svn:needs-lock set through
				// setProperty; the nested call re-enters this object's lock on the same thread.
				if (isNeedLock(f)) {
					SetProperty sp = new SetProperty();
					sp.setFilePath(command.getFilePath(i));
					sp.setProperty("svn:needs-lock", "*");
					setProperty(sp);
				}
			}
			return new CommandResult(true);
		} catch (SVNException e) {
			throw new VersionControlException(e);
		}
	}

	
	public synchronized CommandResult commit(Commit command) throws VersionControlException {
		String filename = command.getFileCount() == 1 ? command.getFilePath(0)
				: Integer.toString(command.getFileCount()) + " files";
		log.info(4, getUserName(), filename);
		
		SVNCommitClient client = _man.getCommitClient();
		try {
			boolean bHome = false;
			File[] files = new File[command.getFileCount()];
			for (int i = 0; i < command.getFileCount(); i++) {
				String path = command.getFilePath(i);
				// "." stands for the working-copy root itself and bypasses resolveFile.
				if (".".equals(path)) {
					files[i] = _homeDir;
					bHome = true;
				} else {
					files[i] = resolveFile(path);
				}
			}
			if (bHome) { //commit할 파일 목록에 _homeDir을 포함하고 있다면 먼저 현재 버전으로 업데이트하고 commit하도록 함
				SVNUpdateClient updClient = _man.getUpdateClient();
				// Depth EMPTY updates only the root directory entry, not its children.
				updClient.doUpdate(_homeDir, SVNRevision.HEAD, SVNDepth.EMPTY, false, false);
			}
			
			Arrays.sort(files, new FileComparator(false));
				
			// Commits the sorted paths with the caller's keep-locks flag and message, no revision
			// properties or changelists, no force, and depth taken from the recurse flag.
			SVNCommitInfo ret = client.doCommit(files, command.isKeepLocks(),
					command.getMessage(), null, null, false, false,
					SVNDepth.fromRecurse(command.isRecurse()));
			
			// The new revision number created by the commit becomes the result's revision.
			return new CommandResult(ret.getNewRevision());
		} catch (SVNException e) {
			throw new VersionControlException(e);
		}
	}

	public synchronized CommandResult update(Update command) throws VersionControlException {
		// A date, when given, overrides the numeric revision.
		SVNRevision revision = convertRevision(command.getRevision());
		if (command.getDate() != null) {
			revision = SVNRevision.create(command.getDate());
		}
		
		String filename = command.getFileCount() == 1 ? command.getFilePath(0)
				: Integer.toString(command.getFileCount()) + " files";
		log.info(13, getUserName(), revision, filename);
		
		// UpdateHandler becomes the inner handler so each event raised during doUpdate is
		// collected as a FileInfo; the finally block removes it again.
		UpdateHandler h = new UpdateHandler();
		SVNUpdateClient client = _man.getUpdateClient();
		_innerHandler = h;
		
		try {
			client.setIgnoreExternals(command.isIgnoreExternals());

			File[] files = null;
			// With no paths the whole working copy is updated.
			if (command.getFileCount() == 0) {
				files = new File[1];
				files[0] = _homeDir;
			} else {
				files = new File[command.getFileCount()];
				for (int i = 0; i < command.getFileCount(); i++) {
					String path = command.getFilePath(i);
					if (".".equals(path)) {
						files[i] = _homeDir;
					} else {
						files[i] = resolveFile(path);
					}
				}
			}
			
			// Force maps to allowing unversioned obstructions, and the requested depth is made
			// sticky.
			long[] ret = client.doUpdate(files, revision, SVNDepth.fromRecurse(command.isRecurse()), command.isForce(), true);
			// Reports the highest revision reached across all targets; results [120, 118] give
			// 120, and a start of 0 keeps negative results from ever winning.
			long maxRet = 0;
			for (int i = 0; i < ret.length; i++) {
				if (ret[i] > maxRet) {
					maxRet = ret[i];
				}
			}
		
			CommandResult result = new CommandResult(maxRet);
			
			List list = h.getList();
			// Sorting relies on the natural ordering of the collected FileInfo objects.
			Collections.sort(list);
			result.setList(list);
			
			return result;
		} catch (SVNException e) {
			throw new VersionControlException(e);
		} finally {
			_innerHandler = null;
		}
	}
	
	public synchronized CommandResult resolve(Resolve command) throws VersionControlException {
		log.info(11, getUserName(), command.getFilePath());
		
		SVNConflictChoice choice = null;
		// Choice codes: 1 keeps BASE, 2 takes the repository version, 3 keeps the local version, 4
		// accepts the merged file; any other code throws before the working copy is touched.
		switch (command.getConflictChoice()) {
		case 1:
			choice = SVNConflictChoice.BASE;
			break;
		case 2:
			choice = SVNConflictChoice.THEIRS_FULL;
			break;
		case 3:
			choice = SVNConflictChoice.MINE_FULL;
			break;
		case 4:
			choice = SVNConflictChoice.MERGED;
			break;
		}
		
		if (choice == null) {
			throw new IllegalArgumentException();
		}
		
		SVNWCClient client = _man.getWCClient();
		File f = resolveFile(command.getFilePath());
		
		// RESOLVED events raised by doResolve are collected into the result list.
		UpdateHandler h = new UpdateHandler();
		_innerHandler = h;
		
		try {
			// Resolves only this path, not its children.
			client.doResolve(f, SVNDepth.EMPTY, choice);
					
			CommandResult result = new CommandResult(true);
			List list = h.getList();
			Collections.sort(list);
			result.setList(list);
			
			return result;
		} catch (SVNException e) {
			throw new VersionControlException(e);
		} finally {
			_innerHandler = null;
		}
	}
	
	public CommandResult list(FileList command) throws VersionControlException {
		// Kinds 1 to 8 select the listing; kind 8 casts the command to DiffList, and any other
		// kind throws IllegalStateException. Each target method takes the object's lock itself.
		switch (command.getKind()) {
		case 1: return beAddList(command);
		case 2: return beCommitList(command);
		case 3: return dirList(command);
		case 4: return beRevertList(command);
		case 5: return beLockList(command);
		case 6: return beUnlockList(command);
		case 7: return changeList(command);
		case 8: return diffList((DiffList)command);
		default: throw new IllegalStateException();
		}
	}
	
	/**
	 * Lists the immediate children of a directory with repository status, giving each one status
	 * precedence: an added node, then a normal file with modified properties shown as MODIFIED,
	 * then ignored, and finally a normal but read-only file shown as READONLY.
	 */
	private synchronized CommandResult dirList(FileList command) throws VersionControlException {
		final ArrayList ret = new ArrayList();
		long revision = -1L;
		
		final File dir;
		if (command.getFilePath() == null || command.getFilePath().length() <= 0) {
			dir = _homeDir;
		} else {
			dir = resolveFile(command.getFilePath());
		}
					
		final File baseDir = dir;
		
		SVNStatusClient client = _man.getStatusClient();
		ISVNStatusHandler h = new ISVNStatusHandler() {
			public void handleStatus(SVNStatus entry) throws SVNException {
				// The listed directory itself is reported by doStatus and skipped so only its
				// children appear.
				if(baseDir.equals(entry.getFile())) return;
				FileInfo fi = new FileInfo(_homeDir, entry.getFile());
				fi.setVersionStatus(convertStatus(entry.getContentsStatus()));
				if(entry.getNodeStatus() == SVNStatusType.STATUS_ADDED) {
					fi.setVersionStatus(VersionStatus.ADDED);
				} else if(fi.getVersionStatus() == VersionStatus.NORMAL
						&& entry.getPropertiesStatus() == SVNStatusType.STATUS_MODIFIED) {
					fi.setVersionStatus(VersionStatus.MODIFIED);
					fi.setProperty("modifiedPropertiesOnly", Boolean.TRUE.toString());
				} else if(entry.getNodeStatus() == SVNStatusType.STATUS_IGNORED) {
					fi.setVersionStatus(VersionStatus.IGNORED);
				}
				// Files under svn:needs-lock stay read-only until locked, and the READONLY status
				// exposes that.
				if(fi.getVersionStatus() == VersionStatus.NORMAL && !fi.canWrite()) {
					fi.setVersionStatus(VersionStatus.READONLY);
				}
				
				SVNRevision r = entry.getRevision();
				// Revision properties are set only for positive numbers, so unversioned or added
				// entries carry none.
				if (r != null && r.getNumber() > 0) {
					fi.setProperty("workingRevision", Long.toString(r.getNumber()));
				}

				r = entry.getCommittedRevision();
				if (r != null && r.getNumber() > 0) {
					fi.setProperty("committedRevision", Long.toString(r.getNumber()));
				}

				setupLockInfo(fi, entry);
				
				ret.add(fi);
			}
		};
		
		try {

			// Immediate children only, with the repository contacted, all entries reported
			// including unchanged and ignored ones, and parent externals collected.
			revision = client.doStatus(dir, SVNRevision.HEAD, SVNDepth.IMMEDIATES, true, true, true, true, h, null);
			
		} catch (SVNException e) {
			// Outside a working copy, the directory is read straight from disk without recursion
			// and including ignored files, and every entry becomes UNVERSIONED; the revision stays
			// -1.
			if(e.getErrorMessage().getErrorCode() == SVNErrorCode.WC_NOT_WORKING_COPY
					|| e.getErrorMessage().getErrorCode() == SVNErrorCode.WC_PATH_NOT_FOUND) {
				fileAdd(dir, ret, false, true);
				for(int i=0; i<ret.size(); i++) {
					File f = (File)ret.get(i);
					FileInfo fi = new FileInfo(_homeDir, f);
					fi.setVersionStatus(VersionStatus.UNVERSIONED);
					ret.set(i, fi);
				}
			} else {
				throw new VersionControlException(e);
			}
		}
		
		CommandResult result = new CommandResult(revision);
		result.setList(ret);
		return result;
	}

	/**
	 * Like dirList, but with a recursive option and extra columns: properties status, author,
	 * formatted date, working and committed or remote revision, and, when the repository is
	 * checked, the incoming remote status.
	 */
	private synchronized CommandResult changeList(FileList command) throws VersionControlException {
		final ArrayList ret = new ArrayList();
		// A new formatter per call, used only by this call's handler.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		final File dir;
		
		if (command.getFilePath() == null || command.getFilePath().length() <= 0) {
			dir = _homeDir;
		} else {
			dir = resolveFile(command.getFilePath());
		}
		
		final File baseDir = dir;
		
		SVNStatusClient client = _man.getStatusClient();
		ISVNStatusHandler h = new ISVNStatusHandler() {
			public void handleStatus(SVNStatus entry) throws SVNException {
				// Only the working-copy root is skipped, so when a subdirectory is listed, that
				// directory's own entry appears in the result.
				if(_homeDir.equals(entry.getFile())) return;
				FileInfo fi = new FileInfo(_homeDir, entry.getFile());
				fi.setVersionStatus(convertStatus(entry.getContentsStatus()));
				VersionStatus pvs = convertStatus(entry.getPropertiesStatus());
				// convertStatus never returns null, so only the UNKNOWN check can suppress the
				// propertiesStatus property.
				if (pvs != null && pvs != VersionStatus.UNKNOWN)
					fi.setProperty("propertiesStatus", pvs.getName());
				if(entry.getNodeStatus() == SVNStatusType.STATUS_ADDED) {
					fi.setVersionStatus(VersionStatus.ADDED);
				} else if(fi.getVersionStatus() == VersionStatus.NORMAL && pvs == VersionStatus.MODIFIED) {
					fi.setVersionStatus(VersionStatus.MODIFIED);
					fi.setProperty("modifiedPropertiesOnly", Boolean.TRUE.toString());
				} else if(entry.getNodeStatus() == SVNStatusType.STATUS_IGNORED) {
					fi.setVersionStatus(VersionStatus.IGNORED);
				}
				
				// A scheduled-for-deletion node whose contents still read normal is reported as
				// DELETED.
				if(fi.getVersionStatus() == VersionStatus.NORMAL) {
					if(entry.getNodeStatus() == SVNStatusType.STATUS_DELETED) {
						fi.setVersionStatus(VersionStatus.DELETED);
					}
				}
				
				fi.setProperty("author", entry.getAuthor());
				
				SVNRevision r = entry.getRevision();
				if (r != null && r.getNumber() > 0) {
					fi.setProperty("workingRevision", Long.toString(r.getNumber()));
				}

				// With a remote check the repository revision is preferred, and the committed
				// revision is used when none is reported.
				r = command.isCheckRemote() ? entry.getRemoteRevision() : entry.getCommittedRevision();
				if (r == null && command.isCheckRemote()) {
					r = entry.getCommittedRevision();
				}
				if (r != null && r.getNumber() > 0) {
					fi.setProperty("committedRevision", Long.toString(r.getNumber()));
				}
				
				Date d = entry.getCommittedDate();
				// Entries without a commit date, such as unversioned files, show the file's
				// last-modified time, e.g. "2001/02/03 04:05:06".
				if (d == null || d.getTime() == 0) {
					d = new Date(entry.getFile().lastModified());
				}
				fi.setProperty("date", format.format(d));
				
				// When the remote contents are normal but remote properties changed, remoteStatus
				// becomes MODIFIED and updatedPropertiesOnly is set.
				if (command.isCheckRemote()) {
					VersionStatus rvs = convertStatus(entry.getRemoteContentsStatus());
					if (rvs != null) fi.setProperty("remoteStatus", rvs.getName());
					VersionStatus rvs2 = convertStatus(entry.getRemotePropertiesStatus());
					if ((rvs == null || rvs == VersionStatus.NORMAL) && rvs2 == VersionStatus.MODIFIED) {
						fi.setProperty("remoteStatus", rvs2.getName());
						fi.setProperty("updatedPropertiesOnly", Boolean.TRUE.toString());
					}
				}
				
				setupLockInfo(fi, entry);
				
				ret.add(fi);
			}
		};
		long revision = -1L;
		try {
			
			// Whether the repository is contacted follows isCheckRemote, and the depth follows the
			// recurse flag.
			revision = client.doStatus(dir, SVNRevision.HEAD, SVNDepth.fromRecurse(command.isRecurse()), command.isCheckRemote(), true, true, true, h, null); 
			
		} catch(SVNException e) {
			throw new VersionControlException(e);
		}
	
		CommandResult result = new CommandResult(revision);
		result.setList(ret);
		return result;
	}
	
	/**
	 * Collects everything that could be added: unversioned entries reported by status plus, for
	 * unversioned directories, their contents read from disk, all as UNVERSIONED FileInfo objects.
	 */
	private synchronized CommandResult beAddList(FileList command) throws VersionControlException {
		final ArrayList ret = new ArrayList(); 
		final File dir;
		CommandResult result = null;
		
		if (command.getFilePath() == null || command.getFilePath().length() <= 0) {
			dir = _homeDir;
		} else {
			dir = resolveFile(command.getFilePath());
		}
		
		final File baseDir = dir;
		
		SVNStatusClient client = _man.getStatusClient();
		ISVNStatusHandler h = new ISVNStatusHandler() {
			public void handleStatus(SVNStatus entry) throws SVNException {
				if(entry.getContentsStatus() == SVNStatusType.STATUS_UNVERSIONED
						|| entry.getContentsStatus() == SVNStatusType.STATUS_NONE) {
					ret.add(entry.getFile());
					// Status reports an unversioned directory only once, so its contents are
					// gathered from disk, recursively and without hidden or ignored files.
					if(entry.getFile().isDirectory()) {
						fileAdd(entry.getFile(), ret, true, false);
					}
				}
			}
		};
		
		try {
			
			// Local-only status at infinite depth, reporting just changed entries and leaving
			// ignored files out.
			long revision = client.doStatus(dir, SVNRevision.HEAD, SVNDepth.INFINITY, false, false, false, true, h, null);
			result = new CommandResult(revision);
			
		} catch(SVNException e) {
			// When the directory is not under version control at all, it and its whole disk tree
			// are listed with revision -1; other errors, including a missing path, are thrown.
			if(e.getErrorMessage().getErrorCode() == SVNErrorCode.WC_NOT_WORKING_COPY) {
				ret.add(dir);
				fileAdd(dir, ret, true, false);
				
				result = new CommandResult(-1);
			} else {
				throw new VersionControlException(e);
			}
		}

		// Sorted while still holding File objects, so the ordering comes from FileComparator,
		// before each entry is wrapped in a FileInfo.
		Collections.sort(ret, new FileComparator());
		
		for(int i=0; i<ret.size(); i++) {
			File f = (File)ret.get(i);
			FileInfo fi = new FileInfo(_homeDir, f);
			fi.setVersionStatus(VersionStatus.UNVERSIONED);
			ret.set(i, fi);
		}
		result.setList(ret);
		return result;
	}

	/**
	 * Revert candidates are the same entries a commit would send.
	 */
	private CommandResult beRevertList(FileList command) throws VersionControlException {
		return beCommitList(command);
	}
	
	/**
	 * Selects entries with anything to commit, checking node status (added or deleted), then
	 * contents status, then properties status. The reported status is the first type that matched,
	 * so a property-only change appears as MODIFIED.
	 */
	private synchronized CommandResult beCommitList(FileList command) throws VersionControlException {
		final ArrayList ret = new ArrayList(); 
		final File dir;
		CommandResult result = null;
		
		if (command.getFilePath() == null || command.getFilePath().length() <= 0) {
			dir = _homeDir;
		} else {
			dir = resolveFile(command.getFilePath());
		}
		
		final File baseDir = dir;
		
		SVNStatusClient client = _man.getStatusClient();
		ISVNStatusHandler h = new ISVNStatusHandler() {
			public void handleStatus(SVNStatus entry) throws SVNException {
				boolean bAdd = false;
				SVNStatusType type = entry.getNodeStatus();
				if(type == SVNStatusType.STATUS_ADDED || type == SVNStatusType.STATUS_DELETED) {
					bAdd = true;
				}
				if(!bAdd) {
					type = entry.getContentsStatus();
					if(type == SVNStatusType.STATUS_ADDED || type == SVNStatusType.STATUS_MODIFIED || type == SVNStatusType.STATUS_DELETED
							|| type == SVNStatusType.STATUS_REPLACED) {
						bAdd = true;
					}
				}
				if(!bAdd) {
					type = entry.getPropertiesStatus();
					if(type == SVNStatusType.STATUS_ADDED || type == SVNStatusType.STATUS_MODIFIED || type == SVNStatusType.STATUS_DELETED
							|| type == SVNStatusType.STATUS_REPLACED) {
						bAdd = true;
					}
				}
				if(bAdd) {
					FileInfo info = new FileInfo(_homeDir, entry.getFile());
					info.setVersionStatus(convertStatus(type));
					setupLockInfo(info, entry);
					ret.add(info);
				}
			}
		};
		
		try {
			long revision = client.doStatus(dir, SVNRevision.HEAD, SVNDepth.INFINITY, false, false, false, true, h, null);
			result = new CommandResult(revision);
		} catch(SVNException e) {
			throw new VersionControlException(e);
		}
				
		result.setList(ret);
		return result;
	}
	
	/**
	 * Lists versioned files, never directories, that hold no lock in this working copy, marking
	 * with lockNeeds those whose BASE revision carries svn:needs-lock; the status call contacts
	 * the repository so locks held elsewhere are filled in.
	 */
	private synchronized CommandResult beLockList(FileList command) throws VersionControlException {
		final ArrayList ret = new ArrayList(); 
		final File dir;
		CommandResult result = null;
		
		if (command.getFilePath() == null || command.getFilePath().length() <= 0) {
			dir = _homeDir;
		} else {
			dir = resolveFile(command.getFilePath());
		}
		
		final File baseDir = dir;
		
		SVNStatusClient client = _man.getStatusClient();
		ISVNStatusHandler h = new ISVNStatusHandler() {
			public void handleStatus(SVNStatus entry) throws SVNException {
				SVNStatusType cs = entry.getContentsStatus();
				if (cs == SVNStatusType.STATUS_UNVERSIONED || cs == SVNStatusType.STATUS_NONE) return;
				if (entry.getFile().isDirectory()) return;
				if (entry.getLocalLock() != null) return;
				
				FileInfo info = new FileInfo(_homeDir, entry.getFile());
				info.setVersionStatus(convertStatus(cs));
				
				setupLockInfo(info, entry);
				
				ret.add(info);
			}
		};
		try {
			long revision = client.doStatus(dir, SVNRevision.HEAD, SVNDepth.INFINITY, true, true, false, true, h, null);
			
			SVNWCClient wcClient = _man.getWCClient();
			for (int i = 0; i < ret.size(); i++) {
				FileInfo fi = (FileInfo)ret.get(i);
				// The path is rebuilt from the relative path, and the needs-lock property is read
				// from the BASE revision.
				SVNPropertyData pd = wcClient.doGetProperty
					(new File(_homeDir, fi.getRelativePath()), "svn:needs-lock", SVNRevision.BASE, SVNRevision.BASE);
				if (pd != null && pd.getValue() != null) {
					fi.setProperty("lockNeeds", "true");
				}
			}
			
			result = new CommandResult(revision);
		} catch(SVNException e) {
			throw new VersionControlException(e);
		}
				
		result.setList(ret);
		return result;
	}
	
	/**
	 * Lists only entries locked by this working copy, the candidates for unlock, with the
	 * repository checked so lock details are current.
	 */
	private synchronized CommandResult beUnlockList(FileList command) throws VersionControlException {
		final ArrayList ret = new ArrayList(); 
		final File dir;
		CommandResult result = null;
		
		if (command.getFilePath() == null || command.getFilePath().length() <= 0) {
			dir = _homeDir;
		} else {
			dir = resolveFile(command.getFilePath());
		}
		
		final File baseDir = dir;
		
		SVNStatusClient client = _man.getStatusClient();
		ISVNStatusHandler h = new ISVNStatusHandler() {
			public void handleStatus(SVNStatus entry) throws SVNException {
				SVNStatusType cs = entry.getContentsStatus();
				if (entry.getLocalLock() == null) return;
				
				FileInfo info = new FileInfo(_homeDir, entry.getFile());
				info.setVersionStatus(convertStatus(cs));
				
				setupLockInfo(info, entry);
				
				ret.add(info);
			}
		};
		
		try {
			long revision = client.doStatus(dir, SVNRevision.HEAD, SVNDepth.INFINITY, true, true, false, true, h, null);
			result = new CommandResult(revision);
		} catch(SVNException e) {
			throw new VersionControlException(e);
		}
				
		result.setList(ret);
		return result;
	}
	
	/**
	 * Pre-order walk: each accepted entry is appended before its children, so a directory always
	 * precedes its contents; rejected directories are not descended into, and unreadable
	 * directories add nothing.
	 */
	private void fileAdd(File dir, List list, boolean bRecursive, boolean bIncludeIgnoreFiles) {
		File[] files = dir.listFiles();
		if (files == null || files.length == 0) return;
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (isTarget(f, bIncludeIgnoreFiles)) {
				list.add(f);
				if (bRecursive && f.isDirectory()) {
					fileAdd(f, list, bRecursive, bIncludeIgnoreFiles);
				}
			}
		}
	}
	
	/**
	 * Hidden names as defined by FileManager are always excluded, even when ignored files are
	 * requested; the ignore filter applies only when they are not.
	 */
	private boolean isTarget(File f, boolean bIncludeIgnoreFiles) {
		String name = f.getName();
		if(FileManager.isHideFilename(name)) return false;
		if (bIncludeIgnoreFiles) return true;
		return !isIgnoreFile(f);
	}
	
	/**
	 * Summarizes differences under a path between two revisions at full depth, keeping added,
	 * modified, deleted and replaced entries; unchanged entries are dropped silently and other
	 * types are printed.
	 */
	private synchronized CommandResult diffList(DiffList command) throws VersionControlException {
		final ArrayList ret = new ArrayList(); 
		
		ISVNDiffStatusHandler h = new ISVNDiffStatusHandler() {
			public void handleDiffStatus(SVNDiffStatus diffStatus) throws SVNException {
				SVNStatusType status = diffStatus.getModificationType();
				
				if(status == SVNStatusType.STATUS_NONE) return;
				if(status == SVNStatusType.STATUS_ADDED || status == SVNStatusType.STATUS_MODIFIED || status == SVNStatusType.STATUS_DELETED
						|| status == SVNStatusType.STATUS_REPLACED) {
					FileInfo fi = new FileInfo(_homeDir, diffStatus.getFile());
					fi.setVersionStatus(convertStatus(status));
					ret.add(fi);
				} else {
					System.out.println("DiffList UnknownStatus: "+status);
				}
			}
		};
		
		SVNDiffClient client = _man.getDiffClient();
		
		File dir = _homeDir;
		if(command.getFilePath() != null && command.getFilePath().length()>0) {
			dir = resolveFile(command.getFilePath());
		}
		
		try {
			SVNRevision r1 = convertRevision(command.getOldRevision());
			SVNRevision r2 = convertRevision(command.getNewRevision());
			// Pegged at the working revision, with ancestry ignored.
			client.doDiffStatus(dir, r1, r2, SVNRevision.WORKING, SVNDepth.INFINITY, false, h);
		} catch (SVNException e) {
			throw new VersionControlException(e);
		}
		
		CommandResult result = new CommandResult(true);
		result.setList(ret);
		return result;
	}
	
	/**
	 * Reports one FileInfo for a single path, defaulting to the home directory, following the same
	 * status precedence as dirList and also giving the paths of any conflict files.
	 */
	public synchronized CommandResult status(Status command) throws VersionControlException {
		File f = _homeDir;
		if(command.getFilePath() != null && command.getFilePath().length()>0) {
			f = resolveFile(command.getFilePath());
		}
		FileInfo fi = new FileInfo(_homeDir, f);
		
		CommandResult ret = null;
		
		SVNStatusClient client = _man.getStatusClient();
		try {
			SVNStatus status = doStatus(client, f, true, true);
			// Null means the status walk never reported this exact path, which is treated as
			// unversioned.
			if(status == null) {
				ret = new CommandResult(true);
				fi.setVersionStatus(VersionStatus.UNVERSIONED);
			} else {
				fi.setVersionStatus(convertStatus(status.getContentsStatus()));
				
				if(status.getNodeStatus() == SVNStatusType.STATUS_ADDED) {
					fi.setVersionStatus(VersionStatus.ADDED);
				} else if(fi.getVersionStatus() == VersionStatus.NORMAL) {
					if(status.getPropertiesStatus() == SVNStatusType.STATUS_MODIFIED) {
						fi.setVersionStatus(VersionStatus.MODIFIED);
						fi.setProperty("modifiedPropertiesOnly", Boolean.TRUE.toString());
					}
				}
				
				if(fi.getVersionStatus() == VersionStatus.NORMAL && !fi.canWrite()) {
					fi.setVersionStatus(VersionStatus.READONLY);
				}
				
				setupLockInfo(fi, status);
				
				SVNRevision r = status.getRevision();
				if (r != null && r.getNumber() > 0) {
					fi.setProperty("workingRevision", Long.toString(r.getNumber()));
				}

				r = status.getCommittedRevision();
				if (r != null && r.getNumber() > 0) {
					fi.setProperty("committedRevision", Long.toString(r.getNumber()));
				}
				
				// For a conflicted file, the relative paths of the conflict's new, old and working
				// files are exposed, but only those still present on disk.
				if(fi.getVersionStatus() == VersionStatus.CONFLICTED) {
					File wf = status.getConflictNewFile();
					if(wf != null && wf.exists()) fi.setProperty("conflictNewFile", new FileInfo(_homeDir, wf).getRelativePath());
					wf = status.getConflictOldFile();
					if(wf != null && wf.exists()) fi.setProperty("conflictOldFile", new FileInfo(_homeDir, wf).getRelativePath());
					wf = status.getConflictWrkFile();
					if(wf != null && wf.exists()) fi.setProperty("conflictWorkFile", new FileInfo(_homeDir, wf).getRelativePath());
				}
				
				ret = new CommandResult(status.getRevision().getNumber());
			}
			
		} catch(SVNException e) {
			// A path outside any working copy, or one that does not exist, is reported as
			// UNVERSIONED instead of failing.
			if(e.getErrorMessage().getErrorCode() == SVNErrorCode.WC_NOT_WORKING_COPY
					|| e.getErrorMessage().getErrorCode() == SVNErrorCode.WC_PATH_NOT_FOUND) {
				ret = new CommandResult(true);
				fi.setVersionStatus(VersionStatus.UNVERSIONED);
			} else {
				throw new VersionControlException(e);
			}
		}
		
		ArrayList list = new ArrayList();
		list.add(fi);
		ret.setList(list);
		return ret;
	}
	
	/**
	 * Runs status at FILES depth and keeps only the entry for the requested path. The first match
	 * wins, except when it was an external and the path is a directory: a later report of the same
	 * directory replaces it and is marked external.
	 */
	private SVNStatus doStatus(SVNStatusClient client, File path, boolean remote, boolean collectParentExternals) throws SVNException {
		final SVNStatus[] result = { null };
		final File absPath = path.getAbsoluteFile();
		
		ISVNStatusHandler handler = new ISVNStatusHandler() {
			public void handleStatus(SVNStatus status) {
				if (absPath.equals(status.getFile())) {
					if(result[0] != null && result[0].getContentsStatus() == SVNStatusType.STATUS_EXTERNAL && absPath.isDirectory()) {
						result[0] = status;
						result[0].markExternal();
					} else if(result[0] == null) {
						result[0] = status;
					}
				}
			}
		};
			
		client.doStatus(absPath, SVNRevision.HEAD, SVNDepth.FILES, remote, true, true, collectParentExternals, handler, null);
		
		return result[0];
	}
	
	public synchronized CommandResult delete(Delete command) throws VersionControlException {
		String files = command.getFileCount() == 1 ? command.getFilePath(0)
				: Integer.toString(command.getFileCount()) + " files";
		log.info(5, getUserName(), files);
		
		SVNWCClient client = _man.getWCClient();
		// Each path is deleted in turn; a path outside a working copy is skipped, but any other
		// error aborts the remaining paths after earlier ones are already deleted.
		for (int i = 0; i < command.getFileCount(); i++) {
			File f = resolveFile(command.getFilePath(i));
			try {
				// Force and deleteFiles come from the command; deleteFiles controls whether the
				// file is also removed from disk.
				client.doDelete(f, command.isForce(), command.isDeleteFiles(), false); //dryRun=false
			} catch (SVNException e) {
				if (e.getErrorMessage().getErrorCode() 
						!= SVNErrorCode.WC_NOT_WORKING_COPY) {
					throw new VersionControlException(e);
				}
			}
		}
		
		return new CommandResult(true);
	}

	public synchronized CommandResult move(Move command) throws VersionControlException {
		log.info(9, getUserName(), command.getSrcPath(), command.getDestPath());
		
		SVNMoveClient client = _man.getMoveClient();
		
		File src = resolveFile(command.getSrcPath());
		File dest = resolveFile(command.getDestPath());
		
		try {
			Status status = new Status();
			status.setFilePath(command.getSrcPath());
			// The source's status, via the re-entrant status command, decides between an SVN move
			// and a plain filesystem move.
			CommandResult ret = status(status);
			if (((FileInfo)ret.getList().get(0)).getVersionStatus() != VersionStatus.UNVERSIONED) {
				client.doMove(src, dest);
			} else { //버전관리 대상이 아닌 파일은 단순히 이동함.
				try {
					// Files.move with no options fails when the destination already exists.
					Files.move(src.toPath(), dest.toPath());
				} catch (IOException e) {
					throw new VersionControlException(e);
				}
			}
		} catch (SVNException e) {
			throw new VersionControlException(e);
		}
		
		return new CommandResult(true);
	}
	
	public synchronized CommandResult revert(Revert command) throws VersionControlException {
		String filename = command.getFileCount() == 1 ? command.getFilePath(0)
				: Integer.toString(command.getFileCount()) + " files";
		log.info(12, getUserName(), filename);
		
		// Revert covers only the listed paths themselves (depth EMPTY), never their children.
		File[] files = new File[command.getFileCount()];
		for (int i = 0; i < command.getFileCount(); i++) {
			files[i] = resolveFile(command.getFilePath(i));
		}
		Arrays.sort(files, new FileComparator(false));
		
		SVNWCClient client = _man.getWCClient();
		try {
			client.doRevert(files, SVNDepth.EMPTY, null);
		} catch (SVNException e) {
			throw new VersionControlException(e);
		}
		
		return new CommandResult(true);
	}
	
	public synchronized CommandResult log(Log command) throws VersionControlException {
		File[] files;
		// With no paths the log covers the working-copy root.
		if(command.getFileCount() > 0) {
			files = new File[command.getFileCount()];
			for(int i=0; i<command.getFileCount(); i++) {
				files[i] = resolveFile(command.getFilePath(i));
			}
		} else {
			files = new File[1];
			files[0] = _homeDir;
		}
		
		SVNRevision start = convertRevision(command.getStartRevision());
		SVNRevision end = convertRevision(command.getEndRevision());
		// Dates, when present, override the numeric start and end revisions.
		if (command.getStartDate() != null) {
			start = SVNRevision.create(command.getStartDate());
		}
		if (command.getEndDate() != null) {
			end = SVNRevision.create(command.getEndDate());
		}
		SVNLogClient client = _man.getLogClient();
		LogHandler h = new LogHandler();
		try {
			//변경된 경로 목록도 함께 받음(discoverChangedPaths=true).
			client.doLog(files, start, end, SVNRevision.UNDEFINED, command.isStopOnCopy(), true, 
				command.isIncludeMergedRevisions(), command.getLimit(), null, h);
		} catch (SVNException e) {
			throw new VersionControlException(e);
		}
		
		CommandResult ret = new CommandResult(true);
		ret.setList(h.getList());
		return ret;
	}
	
	/**
	 * Locks the listed files and returns one FileInfo per lock event: LOCKED entries are marked as
	 * local locks, and LOCK_FAILED entries carry the error text in "message" instead of making the
	 * command throw. replace relies on that property to detect failures.
	 */
	public synchronized CommandResult lock(Lock command) throws VersionControlException {
		String filename = command.getFileCount() == 1 ? command.getFilePath(0)
				: Integer.toString(command.getFileCount()) + " files";
		log.info(6, getUserName(), filename);
		
		final List list = new ArrayList();
		final SVNWCClient client = _man.getWCClient();
		ISVNEventHandler h = new SVNEventAdapter() {
			public void handleEvent(SVNEvent event, double progress) throws SVNException {
				SVNEventAction a = event.getAction();
				if (a == SVNEventAction.LOCKED) {
					FileInfo info = new FileInfo(_homeDir, event.getFile());
					info.setProperty("lockKind", "local");
					list.add(info);
				} else if (a == SVNEventAction.LOCK_FAILED) {
					FileInfo info = new FileInfo(_homeDir, event.getFile());
					if (event.getErrorMessage() != null) {
						info.setProperty("message", event.getErrorMessage().getFullMessage());
					}
					list.add(info);
				}
			}
		};
		_innerHandler = h;
		try {
			File[] files = new File[command.getFileCount()];
			for (int i = 0; i < command.getFileCount(); i++) {
				files[i] = resolveFile(command.getFilePath(i));
			}
			
			// Steal-lock lets this lock take over one held by someone else.
			client.doLock(files, command.isStealLock(), command.getMessage());
			CommandResult ret = new CommandResult(true);
			ret.setList(list);
			return ret;
		} catch (SVNException e) {
			throw new VersionControlException(e);
		} finally {
			_innerHandler = null;
		}
	}
	
	/**
	 * Counterpart of lock: UNLOCKED entries are listed plainly, and UNLOCK_FAILED entries carry
	 * the error in "message"; break-lock allows removing a lock owned by another working copy.
	 */
	public synchronized CommandResult unlock(Unlock command) throws VersionControlException {
		String filename = command.getFileCount() == 1 ? command.getFilePath(0)
				: Integer.toString(command.getFileCount()) + " files";
		log.info(7, getUserName(), filename);
		
		final List list = new ArrayList();
		final SVNWCClient client = _man.getWCClient();
		ISVNEventHandler h = new SVNEventAdapter() {
			public void handleEvent(SVNEvent event, double progress) throws SVNException {
				SVNEventAction a = event.getAction();
				if (a == SVNEventAction.UNLOCKED) {
					FileInfo info = new FileInfo(_homeDir, event.getFile());
					list.add(info);
				} else if (a == SVNEventAction.UNLOCK_FAILED) {
					FileInfo info = new FileInfo(_homeDir, event.getFile());
					if (event.getErrorMessage() != null) {
						info.setProperty("message", event.getErrorMessage().getFullMessage());
					}
					list.add(info);
				}
			}
		};
		_innerHandler = h;
		try {
			File[] files = new File[command.getFileCount()];
			for (int i = 0; i < command.getFileCount(); i++) {
				files[i] = resolveFile(command.getFilePath(i));
			}
			
			client.doUnlock(files, command.isBreakLock());
			CommandResult ret = new CommandResult(true);
			ret.setList(list);
			return ret;
		} catch (SVNException e) {
			throw new VersionControlException(e);
		} finally {
			_innerHandler = null;
		}
	}
	
	/**
	 * Edits the svn:ignore property of one directory: each line of the command's pattern is added,
	 * or removed when cancelling, and an empty result deletes the property. For example, "a\nb\n"
	 * plus "c" gives "a\nb\nc\n".
	 */
	public synchronized CommandResult ignore(Ignore command) throws VersionControlException {
		File dir = _homeDir;
		if(command.getFilePath() != null) {
			dir = resolveFile(command.getFilePath());
		}
		String target = command.getPattern();
		
		SVNWCClient client = _man.getWCClient();
		try {
			String value = null;
			SVNPropertyData data = client.doGetProperty(dir, "svn:ignore", SVNRevision.WORKING, SVNRevision.WORKING);
			if(data != null && data.getValue() != null) {
				value = data.getValue().getString();
			}
			StringTokenizer st = new StringTokenizer(target, "\r\n");
			while(st.hasMoreTokens()) {
				value = mergeIgnorePattern(value, st.nextToken(), command.isCancel());
			}
			// A null value passed to doSetProperty deletes the property.
			SVNPropertyValue setData = value == null ? null : SVNPropertyValue.create(value);
			client.doSetProperty(dir, "svn:ignore", setData, false, SVNDepth.EMPTY, null, null);
			
		} catch (SVNException e) {
			throw new VersionControlException(e);
		}
		
		return new CommandResult(true);
	}

	/**
	 * Removes every existing line equal to the target and then appends it unless cancelling, so
	 * adding twice never duplicates and a re-added pattern moves to the end. Line endings become
	 * '\n'; cancelling "a" from "a\n" yields null.
	 */
	private String mergeIgnorePattern(String value, String target, boolean bCancel) {
		if(value == null) {
			return bCancel ? null : target;
		}
		StringBuilder buf = new StringBuilder();
		StringTokenizer st = new StringTokenizer(value, "\r\n");
		while(st.hasMoreTokens()) {
			String str = st.nextToken();
			if (str.equals(target)) continue;
			buf.append(str).append('\n');
		}
		if(!bCancel) {
			buf.append(target).append('\n');
		}
		return buf.length() > 0 ? buf.toString() : null;
	}

	/**
	 * Reads one property, or every property when the name is null, from the WORKING copy of a
	 * single path into a FileInfo, also storing the sorted property names joined by '\n' under
	 * svnPropertyNames.
	 */
	public synchronized CommandResult getProperty(GetProperty command) throws VersionControlException {
		File file = _homeDir;
		if(command.getFilePath() != null) {
			file = resolveFile(command.getFilePath());
		}
		
		SVNWCClient client = _man.getWCClient();
		try {
			final String propName = command.getPropertyName();
			final File targetFile = file;
			final Map map = new HashMap();
			client.doGetProperty(file, propName, SVNRevision.WORKING, SVNRevision.WORKING, SVNDepth.EMPTY, new ISVNPropertyHandler() {
				public void handleProperty(File f, SVNPropertyData property) {
					// Only the requested path is recorded; the URL and revision callbacks below
					// are left empty.
					if (!targetFile.equals(f)) return;
					
					if (propName != null && !propName.equals(property.getName())) return;
					String pName = property.getName();
					String pValue = null;
					if (property.getValue() != null) {
						pValue = SVNPropertyValue.getPropertyAsString(property.getValue());
					}
					map.put(pName, pValue);
				}
				public void handleProperty(SVNURL url, SVNPropertyData property) { }
				public void handleProperty(long revision, SVNPropertyData property) { }
			}, null);
			CommandResult ret = new CommandResult(true);
			
			List list = new ArrayList();
			FileInfo fi = new FileInfo(_homeDir, file);
			if (map.size() > 0) {
				List<String> nameList = new ArrayList<String>();
				Iterator it = map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry)it.next();
					String pName = (String)entry.getKey();
					String pValue = (String)entry.getValue();
					fi.setProperty(pName, pValue);
					nameList.add(pName);
				}
				Collections.sort(nameList);
				StringBuilder buf = new StringBuilder();
				for (int i = 0; i < nameList.size(); i++) {
					if (i != 0) {
						buf.append("\n");
					}
					buf.append(nameList.get(i));
				}
				fi.setProperty("svnPropertyNames", buf.toString());
			}
			list.add(fi);
			ret.setList(list);
			return ret;
		} catch (SVNException e) {
			throw new VersionControlException(e);
		}
	}
	
	/**
	 * Sets each property separately; a null value deletes that property, and a failure partway
	 * leaves the earlier properties already changed.
	 */
	public synchronized CommandResult setProperty(SetProperty command) throws VersionControlException {
		File file = _homeDir;
		if(command.getFilePath() != null) {
			file = resolveFile(command.getFilePath());
		}
		
		SVNWCClient client = _man.getWCClient();
		try {
		    for (Iterator it = command.getProperties().entrySet().iterator(); it.hasNext();) {
		    	Map.Entry entry = (Map.Entry)it.next();
		    	
				String propName = (String)entry.getKey();
				String propValue = (String)entry.getValue();
				SVNPropertyValue setData = propValue == null ? null : SVNPropertyValue.create(propValue);
				client.doSetProperty(file, propName, setData, false, SVNDepth.EMPTY, null, null);
		    }
			return new CommandResult(true);
		} catch (SVNException e) {
			throw new VersionControlException(e);
		}
	}
	
	/**
	 * Produces a unified diff in memory. When both paths resolve to the same file, one path pegged
	 * at BASE is compared across the two revisions; otherwise each path is compared at its own
	 * revision.
	 */
	public synchronized CommandResult diff(Diff command) throws VersionControlException {
		File f1 = resolveFile(command.getOldPath());
		File f2 = resolveFile(command.getNewPath());
		SVNRevision r1 = convertRevision(command.getOldRevision());
		SVNRevision r2 = convertRevision(command.getNewRevision());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		SVNDiffClient client = _man.getDiffClient();
		ISVNDiffGenerator generator = client.getDiffGenerator();
		// The encoding is set on the client's generator, so it also applies to later diffs made by
		// the same client.
		generator.setEncoding(command.getGeneratorEncoding());
		client.setDiffGenerator(generator);
		try {
			if(f1.equals(f2)) {
				client.doDiff(f1, SVNRevision.BASE, r1, r2, SVNDepth.INFINITY, true, os, null);
			} else {
				client.doDiff(f1, r1, f2, r2, SVNDepth.INFINITY, true, os, null);
			}
			CommandResult ret = new CommandResult(true);
			ret.setContent(os.toByteArray());
			return ret;
		} catch (SVNException e) {
			throw new VersionControlException(e);
		}
	}
	
	/**
	 * Exports from the working copy first; if that throws, it retries from the repository by
	 * appending the source path to _url. The outer handler sees the EXPORT action during the call
	 * and NONE afterwards.
	 */
	public synchronized CommandResult export(Export command) throws VersionControlException {
		File src = resolveFile(command.getSourcePath());
		File dest = resolveFile(command.getDestPath());
		SVNRevision revision = convertRevision(command.getRevision());		
		SVNDepth depth = command.isRecurse() ? SVNDepth.INFINITY : SVNDepth.FILES;		
		SVNUpdateClient client = _man.getUpdateClient();
		
		if (_outerHandler != null) {
			_outerHandler.setAction(SVNEventHandlerEx.Action.EXPORT);
		}
		
		try {
			long n = client.doExport(src, dest, revision, revision, null, command.isOverwrite(), depth);
			return new CommandResult(n);
		} catch (SVNException e) {
			try {
				SVNURL url = _url.appendPath(command.getSourcePath(), true);
				long n = client.doExport(url, dest, revision, revision, null, command.isOverwrite(), depth);
				return new CommandResult(n);
			} catch (SVNException e1) {
				throw new VersionControlException(e1);
			}
		} finally {
			if (_outerHandler != null) {
				_outerHandler.setAction(SVNEventHandlerEx.Action.NONE);
			}
		}
	}
	
	/**
	 * Brings individual files to a chosen revision without a normal update. It locks needs-lock
	 * files first, exports each update path from the repository over the local file, force-deletes
	 * delete paths, and feeds synthetic update events to handleEvent so listeners see update-style
	 * progress.
	 */
	public synchronized CommandResult replace(Replace command) throws VersionControlException {
		String files = null;
		// Log label: two or more files give a count; otherwise the single update path, or failing
		// that the single delete path.
		int fileCnt = command.getUpdateFileCount() + command.getDeleteFileCount();
		if (fileCnt > 1) {
			files = Integer.toString(fileCnt) + " files";
		} else if (command.getUpdateFileCount() > 0) {
			files = command.getUpdateFilePath(0);
		} else {
			files = command.getDeleteFilePath(0);
		}
		
		log.info(10, getUserName(), files);
		
		List retList = new ArrayList();
		
		if (command.getUpdateFileCount() > 0) {
			Lock lock = new Lock();
			for (int i = 0; i < command.getUpdateFileCount(); i++) {
				String path = command.getUpdateFilePath(i);
				File f = resolveFile(path);
				// Only existing needs-lock files that are not yet locked are queued; new files
				// need no lock.
				if (f.exists() && isNeedLock(f)) {
					Status status = new Status();
					status.setFilePath(path);
					CommandResult ret = status(status);
					FileInfo info = (FileInfo)ret.getList().get(0);
					if (!info.isLocked()) {
						lock.add(path);
					}
				}
			}
			
			Map unlockMap = new HashMap();
			if (lock.getFileCount() > 0) {
				lock.setMessage("Replace to revision " + Long.toString(command.getRevision()));
				// Lock failures are not thrown: each entry carrying a message goes straight into
				// the result and is recorded so its export below is skipped.
				CommandResult ret = lock(lock);
				for (int i = 0; i < ret.getList().size(); i++) {
					FileInfo info = (FileInfo)ret.getList().get(i);
					String errorMsg = info.getProperty("message");
					if (errorMsg != null) {
						retList.add(info);
						unlockMap.put(info.getRelativePath(), info);
					}
				}
			}
			
			SVNUpdateClient client = _man.getUpdateClient();
			SVNRevision revision = convertRevision(command.getRevision());
	
			for (int i = 0; i < command.getUpdateFileCount(); i++) {
				String path = command.getUpdateFilePath(i);
				if (unlockMap.get(path) != null) continue;
				
				File f = resolveFile(path);
				FileInfo info = new FileInfo(_homeDir,f);
				SVNStatusType status = SVNStatusType.STATUS_MODIFIED;
				SVNEventAction action = SVNEventAction.UPDATE_UPDATE;
				SVNDepth depth = SVNDepth.FILES;
				VersionStatus vs = VersionStatus.UPDATED;
				
				// A missing local file counts as an addition and is exported at infinite depth, so
				// a new directory arrives complete.
				if (!f.exists()) {
					status = SVNStatusType.STATUS_ADDED;
					action = SVNEventAction.UPDATE_ADD;
					depth = SVNDepth.INFINITY;
					vs = VersionStatus.ADDED;
				}
				
				try {				
					SVNURL url = _url.appendPath(path, true);
					// Overwrites the local file with the repository content at the requested
					// revision; workingRevision records the revision export reports.
					long n = client.doExport(url, f, revision, revision, null, true, depth);
					info.setProperty("workingRevision", Long.toString(n));
					info.setVersionStatus(vs);
					
					SVNEvent event = new SVNEvent(f, SVNNodeKind.FILE, null,
							command.getRevision(), status, SVNStatusType.STATUS_NONE,
							null, null, action, action, null, null, null, null,
							null);

					// Routed through handleEvent so the inner and outer handlers receive it
					// exactly like an SVNKit event.
					handleEvent(event, 0);
				} catch (SVNException e) {
					info.setProperty("message", e.getMessage());
				}
				
				retList.add(info);
				
				// A newly added directory gets one event and one FileInfo per file found beneath
				// it, each inheriting the parent's workingRevision.
				if (action == SVNEventAction.UPDATE_ADD && f.exists() && f.isDirectory()) {
					DirectoryScanner ds = new DirectoryScanner(f);
					ds.addIncludes("*");
					ds.setScanSubDirectory(true);
					if (ds.scan() > 0) {
						List addList = ds.getResult();
						for (int j = 0; j < addList.size(); j++) {
							File fChild = (File)addList.get(j);
							SVNEvent event = new SVNEvent(fChild, SVNNodeKind.FILE, null,
									command.getRevision(), status, SVNStatusType.STATUS_NONE,
									null, null, action, action, null, null, null, null,
									null);

							FileInfo infoChild = new FileInfo(_homeDir,fChild);
							infoChild.setProperty("workingRevision", info.getProperty("workingRevision"));
							infoChild.setVersionStatus(vs);
							
							try {
								handleEvent(event, 0);
							} catch (SVNException e) {
								infoChild.setProperty("message", e.getMessage());
							}
							retList.add(infoChild);
						}
					}
				}
			}
		}
		
		if (command.getDeleteFileCount() > 0) {
			SVNWCClient client = _man.getWCClient();
			for (int i = 0; i < command.getDeleteFileCount(); i++) {
				File f = resolveFile(command.getDeleteFilePath(i));
				FileInfo info = new FileInfo(_homeDir,f);
				try {
					client.doDelete(f, true, true, false); //여기서는 force.
					
					info.setVersionStatus(VersionStatus.DELETED);
					
					SVNEvent event = new SVNEvent(f, SVNNodeKind.FILE, null,
							command.getRevision(), SVNStatusType.STATUS_DELETED,
							SVNStatusType.STATUS_NONE, null, null, SVNEventAction.UPDATE_DELETE, SVNEventAction.UPDATE_DELETE, null, null,
							null, null, null);
					
					handleEvent(event, 0);
				} catch (SVNException e) {
					info.setProperty("message", e.getMessage());
				}
				
				retList.add(info);
			}
		}
		
		// A completion event is sent even when every item failed; a handler error here is only
		// printed.
		SVNEvent event = new SVNEvent(_homeDir, SVNNodeKind.FILE, null,
				command.getRevision(), SVNStatusType.STATUS_NONE,
				SVNStatusType.STATUS_NONE, null, null, SVNEventAction.UPDATE_COMPLETED, SVNEventAction.UPDATE_COMPLETED, null, null,
				null, null, null);
		try {
			handleEvent(event, 0);
		} catch (SVNException e) {
			e.printStackTrace();
		}
		
		return new CommandResult(retList);
	}
	
	public synchronized CommandResult mkdir(MkDir command) throws VersionControlException {
		log.info(8, getUserName(), command.getURL());

		SVNCommitClient client = _man.getCommitClient();
		try {
			SVNURL[] urls = new SVNURL[1];
			urls[0] = SVNURL.parseURIEncoded(command.getURL());
			// Creates the directory directly in the repository with the given message, creating
			// missing parents; no working copy is involved.
			SVNCommitInfo ret = client.doMkDir(urls, command.getMessage(), null, true);

			// An error recorded in the commit info is also turned into an exception.
			if (ret.getErrorMessage() != null) {
				throw new VersionControlException(ret.getErrorMessage().getMessage());
			}
			
			return new CommandResult(ret.getNewRevision());
		} catch (SVNException e) {
			throw new VersionControlException(e);
		}
	}
	
	/**
	 * Runs cleanup on the given path or on the home directory.
	 */
	public synchronized CommandResult cleanup(Cleanup command) throws VersionControlException {
		log.info(3, getUserName(), (command.getFilePath() == null) ? "<HOME>"
				: command.getFilePath());
		
		SVNWCClient client = _man.getWCClient();
		File file = _homeDir;
		if(command.getFilePath() != null) {
			file = resolveFile(command.getFilePath());
		}
		
		try {
			client.doCleanup(file);
			return new CommandResult(true);
		} catch (SVNException e) {
			throw new VersionControlException(e);
		}
	}
	
	/**
	 * Builds a one-line description of an event for console diagnostics, adding status and error
	 * parts only when present.
	 */
	private String eventString(SVNEvent event) {
		StringBuilder buf = new StringBuilder();
		
		buf.append("Action: ").append(event.getAction())
				.append(", File: ").append(event.getFile());
		if(event.getContentsStatus() != null)
			buf.append(", Status: ").append(event.getContentsStatus().getID()+": "+event.getContentsStatus());
		buf.append(", PropertiesStatus: ").append(event.getPropertiesStatus())
				.append(", Lock: ").append(event.getLock())
				.append(", LockStatus: ").append(event.getLockStatus())
				.append(", MimeType: ").append(event.getMimeType())
				.append(", NodeKind: ").append(event.getNodeKind())
				.append(", Revision: ").append(event.getRevision());
		if(event.getErrorMessage() != null)
			buf.append(", ErrorMessage: "+event.getErrorMessage());
		
		return buf.toString();
	}
	
	public SVNEventHandlerEx getEventHandler() {
		return _outerHandler;
	}
	
	public void setEventHandler(SVNEventHandlerEx h) {
		_outerHandler = h;
	}

	/**
	 * The order matters: commit bookkeeping runs first, then the inner handler, then the outer
	 * one. An exception from the inner handler stops the event before it reaches the outer
	 * handler.
	 */
	public void handleEvent(SVNEvent event, double progress)
			throws SVNException {
		SVNEventAction a = event.getAction();
		// A deleted path still present on disk after its COMMIT_DELETED event is remembered, and
		// removed recursively once the whole commit completes.
		if (a == SVNEventAction.COMMIT_DELETED) {
			File f = event.getFile();
			if (f.exists()) {
				if (_commitDeleteList == null) {
					_commitDeleteList = new ArrayList<File>();
				}
				_commitDeleteList.add(f);
			}
		} else if (a == SVNEventAction.COMMIT_COMPLETED && _commitDeleteList != null) {
			for (int i = 0; i < _commitDeleteList.size(); i++) {
				File f = _commitDeleteList.get(i);
				if (f.exists()) {
					FileUtil.deleteRecursive(f);
				}
			}
			_commitDeleteList = null;
		}
		if(_innerHandler != null) {
			_innerHandler.handleEvent(event, progress);
		}
		
		if (_outerHandler != null) {
			_outerHandler.handleEvent(_user, event, progress);
		}
	}

	/**
	 * Either handler can cancel a running operation by throwing SVNCancelException; the inner
	 * handler is asked first.
	 */
	public void checkCancelled() throws SVNCancelException {
		if(_innerHandler != null) {
			_innerHandler.checkCancelled();
		}
		
		if (_outerHandler != null) {
			_outerHandler.checkCancelled(_user);
		}
	}

	/**
	 * Turns each SVN log entry into a LogEntry whose changed paths and copy sources are made
	 * relative through getRelativePath; only null paths are skipped.
	 */
	private class LogHandler implements ISVNLogEntryHandler {
		private List<LogEntry> _list = new ArrayList<LogEntry>();

		public void handleLogEntry(SVNLogEntry entry) {
			ArrayList list = new ArrayList();
			if (entry.getChangedPaths() != null) {
				for (Iterator it = entry.getChangedPaths().values().iterator(); it
						.hasNext();) {
					SVNLogEntryPath path = (SVNLogEntryPath) it.next();
					String relativePath = getRelativePath(path.getPath());
					if (relativePath == null) continue;
					list.add(new ChangedFileInfo(relativePath, path.getType(),
							getRelativePath(path.getCopyPath()), path
									.getCopyRevision()));
				}
			}

			LogEntry item = new LogEntry(entry.getAuthor(),
					new java.util.Date(entry.getDate().getTime()), entry
							.getMessage(), entry.getRevision(), list);

			_list.add(item);
		}

		public List<LogEntry> getList() {
			return _list;
		}
	}

	/**
	 * Strips the repository URL's path from a log path: with URL path "/repos/proj/trunk",
	 * "/repos/proj/trunk/src/A.java" gives "src/A.java". If no prefix matches, leading segments
	 * are dropped one at a time, so for a repository rooted at "/repos", "/proj/trunk/src/A.java"
	 * also gives "src/A.java".
	 */
	private String getRelativePath(String path) {
		if (path == null) {
			return null;
		}

		if (path.equals(_url.getPath())) {
			return ".";
		}
		
		String urlPath = _url.getPath() + "/";
		// Once the candidate shrinks to "/", any absolute path matches and is returned without its
		// leading slash; only a path not starting with "/" comes back unchanged.
		while(!path.startsWith(urlPath)) {
			int idx = urlPath.indexOf('/',1);
			if(idx == -1) return path;
			urlPath = urlPath.substring(idx);
		}
		return path.substring(urlPath.length());
	}

	/**
	 * Converts update and resolve events into FileInfo entries; actions with no mapping produce no
	 * entry, and externals are only printed.
	 */
	private class UpdateHandler extends SVNEventAdapter {
		private List _list = new ArrayList();
		
		public void handleEvent(SVNEvent event, double progress)
				throws SVNException {

			VersionStatus vs = null;
			VersionStatus pvs = null;
			SVNEventAction a = event.getAction();
			if (a == SVNEventAction.UPDATE_UPDATE) {
				vs = VersionStatus.UPDATED;
			} else if (a == SVNEventAction.UPDATE_ADD) {
				vs = VersionStatus.ADDED;
			} else if (a == SVNEventAction.UPDATE_DELETE) {
				vs = VersionStatus.DELETED;
			} else if (a == SVNEventAction.UPDATE_REPLACE) {
				vs = VersionStatus.REPLACED;
			} else if (a == SVNEventAction.RESOLVED) {
				vs = VersionStatus.RESOLVED;
			} else if (a == SVNEventAction.UPDATE_EXISTS) {
				vs = VersionStatus.OBSTRUCTED;
			} else if (a == SVNEventAction.UPDATE_EXTERNAL) {
				//무시
				System.out.println("!!! update event !!!: "+eventString(event));
			}

			// A plain update is refined by its contents status, so a merge gives MERGED and
			// unchanged contents give NORMAL for a property-only update; any property status other
			// than UNCHANGED, including null, sets propertiesStatus.
			if (vs == VersionStatus.UPDATED) {
				SVNStatusType cs = event.getContentsStatus();
				if (SVNStatusType.CONFLICTED.equals(cs)) vs = VersionStatus.CONFLICTED;
				if (SVNStatusType.MERGED.equals(cs)) vs = VersionStatus.MERGED;
				if (SVNStatusType.OBSTRUCTED.equals(cs)) vs = VersionStatus.OBSTRUCTED;
				if (SVNStatusType.UNCHANGED.equals(cs)) vs = VersionStatus.NORMAL;

				SVNStatusType ps = event.getPropertiesStatus();
				if (!SVNStatusType.UNCHANGED.equals(ps)) {
					pvs = VersionStatus.UPDATED;
					if (SVNStatusType.CONFLICTED.equals(ps)) pvs = VersionStatus.CONFLICTED;
					if (SVNStatusType.MERGED.equals(ps)) pvs = VersionStatus.MERGED;
				}
			}

			if (vs != null) {
				FileInfo info = new FileInfo(_homeDir, event.getFile());
				info.setVersionStatus(vs);
				if (pvs != null) {
					info.setProperty("propertiesStatus", pvs.getName());
				}

				_list.add(info);
			}
		}

		public List getList() {
			return _list;
		}
	}
	

	/**
	 * Proxy host, port and credentials handed to the authentication manager during build.
	 */
	public static class ProxyInfo{
		private String  _host;
		private int        _port;
		private String      _userName;
		private String       _password;
		
		/**
		 * A null source leaves every field empty, so setProxy later does nothing.
		 */
		public ProxyInfo(com.pelvonia.asteria.connection.ProxyInfo i){
			if(null!=i){
				this._host=i.getHost();
				this._port=i.getPort();
				this._userName=i.getUserName();
				this._password=i.getPassword();
			}
		}
		
		public ProxyInfo(String host, int port, String userName, String password){
			this._host =host;
			this._port =port;
			this._userName=userName;
			this._password=password;
		}
		
		/**
		 * Applies only when a host is set; an empty password is passed as null, and the password
		 * is dropped after the first call, so any later call passes null.
		 */
		void setProxy(BasicAuthenticationManager man){
			if(false==StringUtil.isEmpty(_host)){
				char[] passwordArray=StringUtil.isEmpty(_password)?null:_password.toCharArray();
				man.setProxy(_host, _port, _userName, passwordArray);
			    //프록시 설정 후에는 _password를 더 이상 보관할 필요가 없음.
				_password=null;
			}
		}
	}
}
