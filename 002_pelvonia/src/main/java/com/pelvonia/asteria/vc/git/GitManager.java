/*
 * Implements the version-control interface on JGit for one working directory, the home. It turns
 * each command object into clone, status, add, commit-and-push, pull, stash, branch, diff and log
 * calls, and returns CommandResult lists of FileInfo, LogEntry or strings. Most command methods
 * are synchronized on the instance and call init first, which opens the repository once and
 * prepares the shared GitAuthenticator. File locks are sidecar files next to the locked file,
 * holding owner and message, and are copied into every other home registered for the same
 * repository URI and branch. That registry is a static map mirrored in an XML file under the
 * system data path, reloaded whenever the file is newer than the cached copy, and proxies go into
 * a JVM-wide ProxySelector and Authenticator.
 */
package com.pelvonia.asteria.vc.git;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.LoggerWithResource;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileComparator;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.asteria.util.resource.MessageFormatByResource;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.vc.ChangedFileInfo;
import com.pelvonia.asteria.vc.LogEntry;
import com.pelvonia.asteria.vc.VcProjectUpdater;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.Add;
import com.pelvonia.asteria.vc.command.BranchCreate;
import com.pelvonia.asteria.vc.command.BranchDelete;
import com.pelvonia.asteria.vc.command.BranchList;
import com.pelvonia.asteria.vc.command.BranchMerge;
import com.pelvonia.asteria.vc.command.Checkout;
import com.pelvonia.asteria.vc.command.CheckoutBranch;
import com.pelvonia.asteria.vc.command.Cleanup;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Commit;
import com.pelvonia.asteria.vc.command.Delete;
import com.pelvonia.asteria.vc.command.Diff;
import com.pelvonia.asteria.vc.command.DiffList;
import com.pelvonia.asteria.vc.command.Export;
import com.pelvonia.asteria.vc.command.FileList;
import com.pelvonia.asteria.vc.command.GetDirIgnoreProperty;
import com.pelvonia.asteria.vc.command.GetProperty;
import com.pelvonia.asteria.vc.command.Ignore;
import com.pelvonia.asteria.vc.command.InitRepository;
import com.pelvonia.asteria.vc.command.Lock;
import com.pelvonia.asteria.vc.command.Log;
import com.pelvonia.asteria.vc.command.MkDir;
import com.pelvonia.asteria.vc.command.Move;
import com.pelvonia.asteria.vc.command.Replace;
import com.pelvonia.asteria.vc.command.Resolve;
import com.pelvonia.asteria.vc.command.Revert;
import com.pelvonia.asteria.vc.command.SetDirIgnoreProperty;
import com.pelvonia.asteria.vc.command.SetProperty;
import com.pelvonia.asteria.vc.command.Stash;
import com.pelvonia.asteria.vc.command.Unlock;
import com.pelvonia.asteria.vc.command.Update;
import com.pelvonia.asteria.vc.resource.VersionControlInfoResourceBundle;
import com.pelvonia.ipex.stream.OutputStreamByStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.DirectoryScanner;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CleanCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.DiffCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.RebaseCommand;
import org.eclipse.jgit.api.RebaseResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.StashApplyCommand;
import org.eclipse.jgit.api.StashCreateCommand;
import org.eclipse.jgit.api.StashDropCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.api.errors.StashApplyFailureException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.diff.DiffConfig;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.FollowFilter;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.revwalk.filter.MaxCountRevFilter;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.transport.sshd.KeyPasswordProvider;
import org.eclipse.jgit.transport.sshd.ProxyData;
import org.eclipse.jgit.transport.sshd.ProxyDataFactory;
import org.eclipse.jgit.transport.sshd.SshdSessionFactory;
import org.eclipse.jgit.transport.sshd.SshdSessionFactoryBuilder;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.NullOutputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("deprecation")
public class GitManager implements VersionControlManager {
	
	/**
	 * Messages are formatted through the version-control resource bundle, so the numeric first
	 * argument of the info calls below must match entries there.
	 */
	private static final ILogger log = new LoggerWithResource("com.pelvonia.asteria.vc.VersionControl", new MessageFormatByResource("VCTL",
			ResourceBundle.getBundle(VersionControlInfoResourceBundle.class.getName())));
	
	/**
	 * The ten statuses that the list builders start from; each builder copies this list and
	 * removes the statuses it excludes. UPDATED is not among them, because only diff-based results
	 * and replace set it.
	 */
	private static final List<VersionStatus> ALLVERSIONSTATI = Arrays.asList(
			VersionStatus.ADDED,
			VersionStatus.MODIFIED,
			VersionStatus.CONFLICTED,
			VersionStatus.DELETED,
			VersionStatus.IGNORED,
			VersionStatus.MISSING,
			VersionStatus.NORMAL,
			VersionStatus.READONLY,
			VersionStatus.REPLACED,
			VersionStatus.UNVERSIONED);

	/**
	 * getFileList hides any path whose name ends in this suffix, which also covers every lock
	 * file.
	 */
	private static final String LOCK_FILE_SUFFIX = ".$$$";
	/**
	 * Lock files are named by appending this suffix, which works out to "_vc.$$$"; for example
	 * "src/a.txt" is locked through "src/a.txt_vc.$$$".
	 */
	private static final String GIT_LOCK_FILE_SUFFIX = String.format("_vc%s", LOCK_FILE_SUFFIX);
    /**
     * The committed ignore file at the home root, edited by ignore and the directory ignore
     * properties.
     */
    private static final String IGNORE_FILE_REPO = ".gitignore";
	/**
	 * The local exclude file lies inside .git and so is never committed; getIgnorePatterns and
	 * setIgnorePatterns work only on it.
	 */
	private static final String IGNORE_FILE_LOCAL =  ".git/info/exclude";
	/**
	 * Marks the single stash entry that stash() creates, applies and checks for; entries with
	 * other messages are only listed or dropped by id.
	 */
	private static final String STASH_COMMIT_MSG = "aswarp_stash";
	/**
	 * Fallback names tried by findServerDefaultBranchName when the remote reports no HEAD; exactly
	 * one of them must exist for a result.
	 */
	private static final String[] DEFAULT_BRANCH_NAMES = new String[] { "master", "main" };
	/**
	 * Key that matches diff entries across merge parents: change type, old path and new path, for
	 * example "MODIFY:a.txt:a.txt".
	 */
	private static final String CHANGETYPE = "%s:%s:%s";
	/**
	 * Side files written next to a conflicted file, for example "doc/a.txt.mine",
	 * "doc/a.txt.theirs" and "doc/a.txt.base"; resolve picks one of them and deletes all three.
	 */
	private static final String FILEVERSIONMINE = "%s.mine";
	private static final String FILEVERSIONTHEIRS = "%s.theirs";
	private static final String FILEVERSIONBASE = "%s.base";
	/**
	 * Property names under which setConflictingStatus reports the relative paths of the .mine,
	 * .theirs and .base files that exist.
	 */
	private static final String CONFLICTINGFILE = "conflictWorkFile";
	private static final String CONFLICTNEWFILE = "conflictNewFile";
	private static final String CONFLICTOLDFILE = "conflictOldFile";
	/**
	 * Remote-tracking name of a branch, for example "origin/main"; pull, log, lock checks and
	 * remote status all treat it as the newest remote state.
	 */
	private static final String ORIGINBRANCH = "origin/%s";
	/**
	 * Revision expression that resolves a commit to its tree, for example "HEAD^{tree}".
	 */
	private static final String REFERENCE = "%s^{tree}";
	/**
	 * Second-resolution format of the "date" property; isMostRecentVersion parses that string
	 * back, so both sides must use this pattern.
	 */
	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
	/**
	 * Group 1 is the URL host: a run of letters, digits and hyphens with at least one dotted part,
	 * bounded on both sides by a character that is neither such a character nor a dot, such as
	 * '/', '@' or ':'. The greedy leading .* makes the last bounded run win, and a host at the
	 * very end of the URL has no closing delimiter, so it does not match.
	 */
	private static final String HOSTPATTERN = ".*[^a-zA-Z0-9\\-\\.]([a-zA-Z0-9\\\\-]+(\\.[a-zA-Z0-9\\-]+){1,})[^a-zA-Z0-9\\-\\.].*";
	private static final String DEFAULT_ENCODING = "utf-8";
	/**
	 * Revision names are cut to 8 hex digits throughout; stash deletion compares such 8-character
	 * names, so this length and the callers' ids must agree.
	 */
	private static final int REVISION_STRING_LENGTH = 8;
	
	/**
	 * Lock-sharing registry mapping a lock URI (see getLockUri) to the absolute paths of the homes
	 * that share locks. It is static and shared by all instances, is replaced or changed only
	 * under the class monitor, and mirrors the repo map file.
	 */
	private static Map<String, Set<String>> GITREPO_HOMEFOLDER_MAP = new HashMap<>();
	/**
	 * Modification time of the repo map file when the map was last loaded or written; -1 forces
	 * the first load once the file has content.
	 */
	private static long GITREPO_HOMEFOLDER_MAP_LAST_MODIFIED = -1;

	private User _user;
	private String _gitUrl;
	private String _gitHost;
	/**
	 * The configured branch, or empty; findBranchName fills it with the server default when HEAD
	 * is detached, which also changes what getLockUri returns.
	 */
	private String _gitBranch;
    private File _homeDir;	
    /**
     * Opened once by init; for a clone it stays null until initRepository assigns the clone
     * result.
     */
    private Git _jgitInstance = null;
    /**
     * Raw needs-lock pattern string; the filter below is derived from it and both change together
     * in setNeedsLockPatterns.
     */
    private String _needsLock = null;
	private PatternFilenameFilter _needsLockFilter = null;
	private VcProjectUpdater _projectUpdater = null;
	private GitAuthenticator _authenticator;
	private String _proxyHost = null;
	private int _proxyPort;
	private String _proxyUsername;
	private String _proxyPassword;

    /**
     * Loads the shared lock registry if its file changed since the last load, then derives
     * _gitHost from the URL for proxy matching. The file is read under the class monitor and a
     * shared file lock, so updateRepoMap, which takes an exclusive lock, cannot be midway through
     * writing it.
     */
    public GitManager(String url, User user, String branch, File homeDir, GitAuthenticator authenticator) throws VersionControlException {
		_user = user;
		_homeDir = homeDir;
		_gitUrl = url;
		_gitBranch = branch;
		_authenticator = authenticator;
		
		// isRepoMapUptodate is true when the file is missing or empty, so the stream below is only
		// opened for an existing, non-empty file.
		if (!isRepoMapUptodate()) {
			try {
				File repoFile = new File(getRepoMapFileName());
				synchronized (GitManager.class) {
				try (FileInputStream fileInputStream = new FileInputStream(repoFile);
						FileChannel channel = fileInputStream.getChannel();
						FileLock lock = channel.lock(0, Long.MAX_VALUE, true)) {
					// The whole file is read into memory while the lock is held and the copy is
					// parsed; the recorded lastModified lets later checks skip reloading until the
					// file changes.
					byte[] content = IOUtils.toByteArray(new BufferedInputStream(fileInputStream));
					initRepoMap(new ByteArrayInputStream(content), repoFile.lastModified());
				}
				}
			} catch (IOException e) {
				throw new VersionControlException(e);
			}
		}
		
		Pattern hostPattern = Pattern.compile(HOSTPATTERN);
		// The host is lowercased because JavaProxySelector compares it against lowercased URIs and
		// socket addresses.
		Matcher matcher = hostPattern.matcher(_gitUrl);
		if (matcher.matches()) {
			_gitHost = matcher.group(1).toLowerCase();
		} else {
			// With an empty host setProxy refuses to register any proxy.
			_gitHost = ""; 
		}
    }

	/**
	 * Registers the proxy in the JVM-wide Authenticator, keyed by proxy host, and in the JVM-wide
	 * ProxySelector, keyed by git host, so every connection that consults the defaults and whose
	 * URI contains the git host goes through it. The values are also kept for init, which hands
	 * them to the SSH setup.
	 */
	public void setProxy(String host, int port, String userName, String password) {
		if (!StringUtil.isEmpty(host)) {
			if (StringUtil.isEmpty(_gitHost)) {
				log.warn("GIT Server URL matcher failed. Proxy not set.");
			} else {
				_proxyHost = host;
				_proxyPort = port;
				_proxyUsername = userName;
				_proxyPassword = password;
				JavaPasswordAuthenticator.addProxyHost(host, userName, password);
				JavaProxySelector.addProxyHost(_gitHost, host, port);
			}
		}
	}
    
	/**
	 * Must be set before update, revert, replace, stash or checkoutBranch report changed files,
	 * because they call the updater without a null check.
	 */
	public void setVcProjectUpdater(VcProjectUpdater projectUpdater) {
		_projectUpdater = projectUpdater;
	}

	/**
	 * Opens the repository at the home once and prepares the authenticator; once _jgitInstance is
	 * set, later calls do nothing. With forClone the repository is not opened, since
	 * initRepository creates it, so the preparation repeats on each call until a clone succeeds.
	 * An instance without a proxy removes the mapping for its git host from the shared selector,
	 * which also drops a proxy that another instance set for that host.
	 */
	private void init(boolean forClone) throws VersionControlException {
		try {
			if (_jgitInstance == null) {
				if (!forClone) {			
					_jgitInstance = Git.open(_homeDir);
				}
				if (_proxyHost == null) {
					JavaProxySelector.removeProxyHost(_gitHost);
				}
				_authenticator.init(_gitHost, _proxyHost, _proxyPort, _proxyUsername, _proxyPassword);
			}
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
	}
    
	/**
	 * Lock files record this canonical name as owner, and every ownership check compares against
	 * it exactly.
	 */
	private String getUserName() {
		return _user.getCanonicalName();
	}

	/**
	 * Resolves relPath against the home and rejects anything whose canonical path lies outside it.
	 * For example, "../x", "a/../../x" or a symbolic link leading out of the home throws.
	 */
	private File getHomeFile(String relPath) throws VersionControlException {
		File file = new File(_homeDir, relPath);
		try {
			Path base = _homeDir.getCanonicalFile().toPath();
			if (!file.getCanonicalFile().toPath().startsWith(base)) {
				throw new VersionControlException(String.format("Path outside of home directory: %s", relPath));
			}
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
		return file;
	}
    
    /**
     * Joins the non-empty lines of the local exclude file with ';'; for example lines "*.tmp" and
     * "build/" give "*.tmp;build/", and a missing file gives an empty string. setIgnorePatterns
     * accepts this format back.
     */
    @Override
    public String getIgnorePatterns() throws IOException {
		StringBuilder builder = new StringBuilder();
		File ignoreFile = new File(_homeDir, IGNORE_FILE_LOCAL);
		if (ignoreFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(ignoreFile))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					if (!StringUtil.isEmpty(line)) {
						builder.append(line);
						builder.append(";");
					}
				}
			}
			// Drops the trailing ';' left by the loop.
			if (builder.length() > 0) {
				builder.deleteCharAt(builder.length() - 1);
			}
		}
    	return builder.toString();
    }

	@Override
	public void setIgnorePatterns(String pattern) throws VersionControlException {
		try {
			if (StringUtil.isEmpty(pattern)) {
				File ignoreFile = new File(_homeDir, IGNORE_FILE_LOCAL);
				ignoreFile.delete();
			} else {
				updateIgnoreFile(IGNORE_FILE_LOCAL, pattern, "", true, ";,", null);
			}
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
	}

	@Override
	public String getNeedsLockPatterns() {
		return _needsLock;
	}

	/**
	 * A null or empty pattern turns needs-lock handling off; setLockedInfo then stops making files
	 * read-only and makes read-only files writable again.
	 */
	@Override
	public void setNeedsLockPatterns(String pattern) {
		_needsLock = pattern;
		if (pattern == null || pattern.length() == 0) {
			_needsLockFilter = null;
		} else {
			_needsLockFilter = new PatternFilenameFilter(pattern);
		}
	}
	
	/**
	 * False whenever no needs-lock pattern is set.
	 */
	private boolean isNeedLock(File f) {
		if (_needsLockFilter == null) {
			return false;
		} else {
			return _needsLockFilter.accept(f);
		}
	}
	
    /**
     * Writes user.name and user.email into the repository's own config file, which JGit then uses
     * as the identity for commits made here.
     */
    @Override
    public void setUserDetails(String username, String emailAddress) throws VersionControlException {
    	init(false);
    	try {
	    	StoredConfig config = _jgitInstance.getRepository().getConfig();
	    	config.setString("user", null, "name", username);
	    	config.setString("user", null, "email", emailAddress);
	    	config.save();
    	} catch (IOException e) {
    		throw new VersionControlException(e);
    	}
    }

	/**
	 * Clones the remote into the home and returns the HEAD revision with the checked-out branch
	 * name as the only list item. With force the existing content is first moved to a temp
	 * directory, because the clone target must be empty, and afterwards moved back without
	 * replacing what the clone created. That restore runs in finally, so the content also comes
	 * back when the clone fails.
	 */
	@Override
	public synchronized CommandResult initRepository(InitRepository command) throws VersionControlException {

		init(true);
		File temp = null;

		try {
			if (command.isForce()) {
				temp = backup(_homeDir);
			}

			CloneCommand cloneCommand = Git.cloneRepository();
			cloneCommand.setURI(_gitUrl);
			cloneCommand.setDirectory(_homeDir);
			
			if (!StringUtil.isEmpty(_gitBranch)) {
				cloneCommand.setBranch(_gitBranch);
			}
			_authenticator.authenticate(cloneCommand);

			// The clone result becomes the instance's handle, so later init calls do not reopen
			// the repository.
			_jgitInstance = cloneCommand.call();
			
			List<String> branch = new ArrayList<>();
			branch.add(_jgitInstance.getRepository().getBranch());
			CommandResult res = new CommandResult(getHeadRevisionName(true));
			res.setList(branch);
			
			return res;
		} catch (TransportException | InvalidRemoteException | SshNotExceptedException e) {
			throw new GitVersionControlException(e, _authenticator._isSSH);
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		} finally {
			if (command.isForce()) {
				try {
					restore(temp, _homeDir);
				} catch (IOException e) {
					log.warn("Error restoring home directory: " + e.getMessage());
				}
				// temp is null when the home was empty and nothing was moved.
				if (temp != null) {
					FileUtil.deleteRecursive(temp);
				}
			}
		}
	}
    
	/**
	 * Deletes the '.git' directory that the Ant scanner matches directly under the home, which
	 * leaves the files in place but unversioned. checkoutBranch calls it on every failure.
	 */
	private void disableGitVersioning() {
		DirectoryScanner ds = new DirectoryScanner();
		ds.setBasedir(_homeDir);
		ds.setIncludes(new String[] { ".git" });
		ds.scan();
	
		String[] files = ds.getIncludedDirectories(); 
		for (int i = 0; i < files.length; i++) {
			FileUtil.deleteRecursive(new File(_homeDir, files[i]));
		}
	}
    
    /**
     * Moves every entry of dir into a new temp directory and returns it, or null when dir is
     * empty. If a move fails, the entries already moved are put back into the home and the error
     * is rethrown.
     */
    private File backup(File dir) throws IOException {
    	File temp = File.createTempFile("asteria", "");
    	
    	try {
			File[] files = dir.listFiles(); 
			if (files == null || files.length == 0) {
				return null;
			}
			// createTempFile only reserved a unique name; the file is replaced by a directory of
			// that name.
			temp.delete();
			temp.mkdir();
	
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					FileUtils.moveDirectory(files[i], new File(temp, files[i].getName()));
				} else {
					FileUtils.moveFile(files[i], new File(temp, files[i].getName()));
				}
			}
			
			return temp;
		} catch (IOException e) {
			restore(temp, _homeDir);
			if (temp != null) {
				FileUtil.deleteRecursive(temp);
			}
			
			throw e;
		}
    }
    
    /**
     * Moves entries of srcDir into destDir without replacing anything: a file already present in
     * destDir stays in srcDir, and directories present on both sides are merged recursively. So
     * after a clone the cloned version wins and the old one is deleted with the temp directory by
     * the caller. A null srcDir is a no-op.
     */
    private void restore(File srcDir, File destDir) throws IOException {
    	if (srcDir == null) {
    		return;
    	}
    	
		File[] files = srcDir.listFiles(); 
		for (int i = 0; i < files.length; i++) {
			File src = files[i];
			File dest = new File(destDir, src.getName());
			if (src.isDirectory()) {
				if (dest.exists() && dest.isDirectory()) {
					restore(src, dest);
				} else {
					FileUtils.moveDirectory(src, dest);
				}
			} else {
				if (!dest.exists()) {
					FileUtils.moveFile(src, dest);
				}
			}
		}
    }
    
	/**
	 * Stages the given path patterns. With force both ignore files are blanked first so ignored
	 * paths can be added, and their previous content is written back in finally.
	 */
	@Override
	public synchronized CommandResult add(Add command) throws VersionControlException {
		init(false);
		
		String files = command.getFileCount() == 1? command.getFilePath(0) : Integer.toString(command.getFileCount()) + " files";
		log.info(2, getUserName(), files);
		
		try {
			// Read before blanking so the finally block can restore them; a missing or empty file
			// yields an empty string and is then neither blanked nor restored.
			String localIgnorePattern = null;
			String remoteIgnorePattern = null;
			
			if (command.isForce()) {
				localIgnorePattern = readIgnorePattern(IGNORE_FILE_LOCAL, null);
				remoteIgnorePattern = readIgnorePattern(IGNORE_FILE_REPO, null);
			}
			
			AddCommand add = _jgitInstance.add();
			try {
				if (command.isForce()) {
					if (!StringUtil.isEmpty(localIgnorePattern)) {
						// Opening and closing a FileOutputStream truncates the file to zero
						// length.
						new FileOutputStream(new File(_homeDir, IGNORE_FILE_LOCAL)).close();
					}
					if (!StringUtil.isEmpty(remoteIgnorePattern)) {
						new FileOutputStream(new File(_homeDir, IGNORE_FILE_REPO)).close();					
					}
				}
				for (int i = 0; i < command.getFileCount(); i++) {
					add.addFilepattern(command.getFilePath(i));
				}
				add.call();
			} finally {
				if (command.isForce()) {
					if (!StringUtil.isEmpty(localIgnorePattern)) {
						setIgnorePatterns(localIgnorePattern);
					}
					if (!StringUtil.isEmpty(remoteIgnorePattern)) {
						// The read pattern joins lines with CRLF, and these delimiter characters
						// split it back into one line each.
						updateIgnoreFile(IGNORE_FILE_REPO, remoteIgnorePattern, "", true, "\r\n", null);
					}
				}
			}
			
			// Repeats the add after .gitignore is back, so whatever the patterns cover, including
			// .gitignore itself when it matches, is staged in its restored form rather than the
			// blank one.
			if (command.isForce()) {
				if (!StringUtil.isEmpty(remoteIgnorePattern)) {
					add = _jgitInstance.add();
					for (int i = 0; i < command.getFileCount(); i++) {
						add.addFilepattern(command.getFilePath(i));
					}
					add.call();
				}
			}
			
			return new CommandResult(true);
		} catch (GitAPIException | IOException e) {
			throw new VersionControlException(e);
		}
		
	}

	/**
	 * Moves the working tree to a revision chosen by date or revision code and reports the files
	 * that changed. A date takes precedence over the revision. A null revision, as for code "-5",
	 * leaves the tree as it is and returns HEAD with an empty list, and origin's branch, as for
	 * code "-1", is handled by pull. Any other revision is checked out by name, which detaches
	 * HEAD at a commit id, and the diff between old and new HEAD drives the project updater.
	 */
	@Override
	public synchronized CommandResult update(Update command) throws VersionControlException {
		init(false);
		
		Repository repo = _jgitInstance.getRepository();
		
		try {
			String revision = null;
			if (command.getDate() != null) {
				revision = parseRevision(command.getDate());
			}
			if (revision == null) {
				revision = parseRevision(command.getRevision(), repo);
			}
			
			log.info(13, getUserName(), revision, "0 files");
			
			// Captured before the checkout so the diff below can compare against it.
			ObjectId head = repo.resolve(Constants.HEAD);
			
			if (revision == null) {
				CommandResult ret = new CommandResult(getHeadRevisionName(true));
				ret.setList(new ArrayList<>());
				return ret;
			}
			
			// parseRevision returns exactly this string for code "-1", so this comparison routes
			// that code to pull.
			if (revision.equals(String.format(ORIGINBRANCH, findBranchName()))) {
				return pull(command);
			}
			
			CheckoutCommand checkoutCommand = _jgitInstance.checkout();
			checkoutCommand.setStartPoint(revision);
			checkoutCommand.setName(revision);
			checkoutCommand.setCreateBranch(false);
			checkoutCommand.call();
			
			Ref newHead = repo.findRef(Constants.HEAD);

			// Diff from old HEAD to new HEAD as update statuses; only ADDED and DELETED entries
			// are reported to the project updater, while UPDATED ones appear in the result only.
			List<FileInfo> updateList = getDiffsAsFileInfos(getDiffs(newHead.getObjectId(), head, null),
					new ArrayList<>(), true);
			if (!updateList.isEmpty()) {
				for (FileInfo info : updateList) {
					if (info.getVersionStatus() == VersionStatus.ADDED) {
						_projectUpdater.notifyAdded(_user, new File(_homeDir, info.getRelativePath()));
					} else if (info.getVersionStatus() == VersionStatus.DELETED) {
						_projectUpdater.notifyDeleted(_user, new File(_homeDir, info.getRelativePath()));
					}
				}
				_projectUpdater.notifyUpdateCompleted(_user);
			}
			
			CommandResult ret = new CommandResult(newHead.getObjectId().abbreviate(REVISION_STRING_LENGTH).name());
			ret.setList(updateList);
			
			return ret;
		} catch (GitAPIException | IOException e) {
			throw new VersionControlException(e);
		}
		
	}

	/**
	 * Commits exactly the given paths and pushes, keeping other staged changes out of the commit
	 * but staged. In order it refuses a detached HEAD, refuses paths locked by another user,
	 * stages only the listed paths, commits if anything is staged, pushes, undoes the local commit
	 * if the push is refused or fails, restages what was held back, and finally releases the
	 * caller's locks unless they are to be kept.
	 */
	@Override
	public synchronized CommandResult commit(Commit command) throws VersionControlException {
		init(false);
		
		String filename = command.getFileCount() == 1? command.getFilePath(0) : Integer.toString(command.getFileCount()) + " files";
		log.info(4, getUserName(), filename);

		try {
			// A detached HEAD is answered with an unsuccessful result and message code 5 before
			// anything is staged.
			if (isDetachedMode()) {
				CommandResult ret = new CommandResult(false);
				ret.setList(new ArrayList<>());
				ret.setMsgCode(5);

				return ret;
			}

			// Kept for the rollback; null when the repository has no commit yet.
			ObjectId oldHead = _jgitInstance.getRepository().resolve(Constants.HEAD);

			List<String> filesRelative = new ArrayList<>();
			for (int i = 0; i < command.getFileCount(); i++) {
				String path = command.getFilePath(i);
				// "." is dropped here, so a request naming only "." stages nothing, holds back
				// every staged change and makes no commit.
				if (!".".equals(path)) {
					filesRelative.add(path);

					FileInfo commitFile = new FileInfo(_homeDir, new File(_homeDir, path));
					// With only the remote check set, this is true only when the lock file names
					// another user.
					boolean hasOtherLock = setLockedInfo(commitFile, true, false);
					if (hasOtherLock) {
						throw new VersionControlException(String.format("Commit failed. File '%s' is locked by user '%s'.", path,
								commitFile.getProperty("lockOwner")));
					}
				}
			}

			// add changeset to index and store unwanted changes
			
			List<String> indexFiles = updateIndex(filesRelative, true);
			
			// commit changeset to local repo
			
			boolean emptyIndex = false;
			
			// The commit is skipped when the index holds no additions, changes or removals, for
			// example when the listed files already match HEAD; the result still succeeds.
			Status repoStatus = _jgitInstance.status().call();
			if (repoStatus.getAdded().isEmpty() && repoStatus.getChanged().isEmpty() && repoStatus.getRemoved().isEmpty()) {
				emptyIndex = true;
			}
			
			VersionControlException pushException = null;
			
			if (!emptyIndex) {
				CommitCommand commit = _jgitInstance.commit();
				commit.setMessage(command.getMessage()).call();
				
				// update remote, rollback if necessary
				
				try {
					// Every remote ref update must be OK or UP_TO_DATE; any other status, such as
					// a rejected non-fast-forward, becomes an exception so that the rollback below
					// runs.
					PushCommand pushCommand = _jgitInstance.push();
					_authenticator.authenticate(pushCommand);
					Iterable<PushResult> pushResults = pushCommand.call();
					for (PushResult pushResult : pushResults) {
						for (RemoteRefUpdate remUpdate: pushResult.getRemoteUpdates()) {
							RemoteRefUpdate.Status status = remUpdate.getStatus();
							if (status != RemoteRefUpdate.Status.OK && status != RemoteRefUpdate.Status.UP_TO_DATE) {
								throw new VersionControlException("Rejected by remote. Try to stash changes and Update to Head Revision.");
							}
						}
					}
				} catch (SshNotExceptedException | GitAPIException | VersionControlException e) {
					// For the first commit there is nothing to reset to, so the branch ref file is
					// deleted and the branch is unborn again; otherwise a soft reset moves the
					// branch back and keeps index and work tree, so the changes stay staged.
					if (oldHead == null) {
						File headRef = new File(_homeDir, String.format(".git/refs/heads/%s", findBranchName()));
						if (headRef.exists()) {
							headRef.delete();
						}
					} else {
						ResetCommand resetCommand = _jgitInstance.reset();
						resetCommand.setMode(ResetCommand.ResetType.SOFT);
						resetCommand.setRef(oldHead.getName());
						resetCommand.call();
					}
					
					// The push failure is kept and thrown only after the held-back changes are
					// restaged.
					if (e instanceof VersionControlException) {
						pushException = (VersionControlException) e;
					} else if (e instanceof SshNotExceptedException || e instanceof TransportException) {
						pushException = new GitVersionControlException(e, _authenticator._isSSH);
					} else {
						pushException = new VersionControlException(e);
					} 
				}
			}

			// re-add unwanted changes

			updateIndex(indexFiles, false);
			
			if (pushException != null) {
				throw pushException;
			}
			
			// Each committed path is unlocked; a VersionControlException from another user's lock
			// is ignored, while an IOException stops the remaining unlocks and marks the result
			// unsuccessful with message code 6.
			CommandResult ret = new CommandResult(getHeadRevisionName(true));
			if (!command.isKeepLocks()) {
				try {
					for (String fileRel : filesRelative) {
						try {
							unlockFile(fileRel, false);
						} catch (VersionControlException e1) {
							// locked by another user
						}
					}
				} catch (IOException e) {
					log.error(e);
					ret.setSucceed(false);
					ret.setMsgCode(6);
				}
			}
						
			// The result lists the requested paths without "." as FileInfo built after the commit.
			List<FileInfo> fileList = new ArrayList<>();
			for (int i = 0; i < command.getFileCount(); i++) {
				String path = command.getFilePath(i);
				if (!".".equals(path)) {
					fileList.add(new FileInfo(_homeDir, new File(_homeDir, path)));
				}
			}
			
			ret.setList(fileList);

			return ret;
		} catch (GitAPIException | IOException e) {

			throw new VersionControlException(e);
		}
	}

	/**
	 * Dispatches on the list kind, 1 to 8, to the private list builders and stamps the HEAD
	 * revision on the result; kind 8 returns the diff list unstamped and any other kind throws
	 * IllegalStateException. This method is not synchronized, but each builder is.
	 */
	@Override
	public CommandResult list(FileList command) throws VersionControlException {
		CommandResult result;
		switch (command.getKind()) {
    	case 1:
    		result = canBeAddedList(command);
			break;
    	case 2:
    		result = canBeCommitedList(command);
			break;
    	case 3:
    		result = dirList(command);
			break;
    	case 4:
    		result = canBeRevertedList(command);
			break;
    	case 5:
    		result = canBeLockedList(command);
			break;
    	case 6:
    		result = canBeUnlockedList(command);
			break;
    	case 7:
    		result = changesList(command);
			break;
    	case 8:
    		return diffList((DiffList) command);
		default:
			throw new IllegalStateException();
		}
		
		try {
			result.setRevision(getHeadRevisionName(true));
		} catch (IOException e) {
			throw new VersionControlException(e);
		}

		return result;
	}
	
	/**
	 * Reports one FileInfo for the given path, or for the home when the path is empty, with its
	 * Git status, lock properties and the HEAD revision. The status query is limited to that path,
	 * which setGitStatus relies on when it treats any non-empty set as concerning this entry.
	 */
	@Override
	public synchronized CommandResult status(
			com.pelvonia.asteria.vc.command.Status command) throws VersionControlException {
		init(false);

		try {

			File f = _homeDir;
			String filePath = command.getFilePath();
			if (filePath != null && filePath.length() > 0) {
				f = new File(_homeDir, filePath).getCanonicalFile();
			}

			FileInfo fi = new FileInfo(_homeDir, f);

			StatusCommand statusCommand = _jgitInstance.status();
			if (!fi.getRelativePath().equals(".")) {
				statusCommand.addPath(fi.getRelativePath());
			}
			Status status = statusCommand.call();

			setGitStatus(fi, status, true);
			// With both check flags clear the return value is false; the call is made for the lock
			// properties and the read-only handling of needs-lock files.
			setLockedInfo(fi, false, false);

			// A fetch tries the credentials against the remote, so a rejected login surfaces here
			// as an exception.
			if (command.verifyAuthentication()) {
				fetchRemoteCommits();
			}

			CommandResult ret = new CommandResult(getHeadRevisionName(true));
			ArrayList<FileInfo> list = new ArrayList<>();
			list.add(fi);
			ret.setList(list);

			return ret;			
		} catch (NoWorkTreeException | GitAPIException | IOException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Unstages the given paths; with deleteFiles they are also removed from index and work tree by
	 * git rm, otherwise the files stay and only their staged changes are undone.
	 */
	@Override
	public synchronized CommandResult delete(Delete command) throws VersionControlException {
		init(false);
		
		String files = command.getFileCount() == 1? command.getFilePath(0) : Integer.toString(command.getFileCount()) + " files";
		log.info(5, getUserName(), files);

		try {	
			ResetCommand resetCommand = _jgitInstance.reset();
			for (int i = 0; i < command.getFileCount(); i++) {
				resetCommand.addPath(command.getFilePath(i));
			}
			resetCommand.call();

			if (command.isDeleteFiles()) {

				RmCommand rmCommand = _jgitInstance.rm();
				for (int i = 0; i < command.getFileCount(); i++) {
					rmCommand.addFilepattern(command.getFilePath(i));
				}
				
				try {
					rmCommand.call();
				} catch (GitAPIException e) {
					throw new VersionControlException(e);
				}
			}
			
			return new CommandResult(true);
		} catch (GitAPIException e) {

			throw new VersionControlException(e);
		}
	}

	/**
	 * Both paths are checked to lie inside the home. Files.move without options fails if the
	 * destination exists; the destination is then staged and the source, now gone from disk, is
	 * removed from the index.
	 */
	@Override
	public synchronized CommandResult move(Move command)
			throws VersionControlException {
		init(false);
		log.info(9, getUserName(),
				command.getSrcPath(), command.getDestPath());

		File src = getHomeFile(command.getSrcPath());
		File dest = getHomeFile(command.getDestPath());

		try {
			Files.move(src.toPath(), dest.toPath());
			_jgitInstance.add().addFilepattern(command.getDestPath()).call();
			_jgitInstance.rm().addFilepattern(command.getSrcPath()).call();
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		}
		
		return new CommandResult(true);
	}

	/**
	 * Discards local changes of the given paths in two steps: reset makes the index match HEAD,
	 * then checkout copies the index version over the work tree. "." entries are skipped, so
	 * reverting "." alone does nothing, and each reverted path is reported to the project updater.
	 */
	@Override
	public synchronized CommandResult revert(Revert command) throws VersionControlException {
		init(false);
		
		String filename = command.getFileCount() == 1? command.getFilePath(0) : Integer.toString(command.getFileCount()) + " files";
		log.info(12, getUserName(), filename);
	
		try {
			List<FileInfo> resetFileList = new ArrayList<>();
			List<String> resetList = new ArrayList<>();
			
			for (int i = 0; i < command.getFileCount(); i++) {
				FileInfo fileInfo = new FileInfo(_homeDir, new File(_homeDir, command.getFilePath(i)));
				String relPath = fileInfo.getRelativePath();
				if (!relPath.equals(".")) {
					resetList.add(relPath);
					resetFileList.add(fileInfo);
				}
			}
			
			if (!resetList.isEmpty()) {
	
				ResetCommand resetCommand = _jgitInstance.reset();
				for (String relPath : resetList) {
					resetCommand.addPath(relPath);
				}
				resetCommand.call();		
	
				CheckoutCommand checkoutCommand = _jgitInstance.checkout();
				for (String relPath : resetList) {
					checkoutCommand.addPath(relPath);
				}
				checkoutCommand.call();
	        	
				for (String relPath : resetList) {
		            _projectUpdater.notifyReverted(_user, new File(_homeDir, relPath));
				}
			}
			
			CommandResult result = new CommandResult(true);
			result.setList(resetFileList);
			
			return result;
		} catch (GitAPIException e) {

			throw new VersionControlException(e);
		}
	}

    /**
     * Builds log entries from a revision walk. It fetches first so that the default newest commit
     * can be origin's copy of the current branch, falling back to HEAD, and an empty repository
     * gives an empty list. Start revision and date select the newest commit, end revision and date
     * the oldest, and dates override revisions. The walk stops at the limit or after reaching the
     * oldest commit, which is included.
     */
    @Override
	public synchronized CommandResult log(Log command) throws VersionControlException  {
		init(false);
		List<LogEntry> logRetList = new ArrayList<>();
		
		Repository repo = _jgitInstance.getRepository();
		
		ObjectId newest = null;
		ObjectId oldest = null;
		
		try {

			fetchRemoteCommits();
			
			if (repo.resolve(Constants.HEAD) != null) {
				String defaultNewestCommit = String.format(ORIGINBRANCH, findBranchName());
				String oldestRev = parseRevision(command.getEndRevision(), _jgitInstance.getRepository());
				String newestRev = parseRevision(command.getStartRevision(), _jgitInstance.getRepository());
				Date oldestDate = command.getEndDate();
				Date newestDate = command.getStartDate();
				if (oldestDate != null) {
					oldestRev = parseRevision(oldestDate);
				}
				if (newestDate != null) {
					newestRev = parseRevision(newestDate);
				}
				if (newestRev != null) {
					newest = repo.resolve(newestRev);
					if (newest == null) {
						throw new VersionControlException(String.format("Revision %s not found", newestRev));
					}
				} else {
					newest = repo.resolve(defaultNewestCommit);
					if (newest == null) {
						newest = repo.resolve(Constants.HEAD);
					}
				}
				if (oldestRev != null) {
					oldest = repo.resolve(oldestRev);
					if (oldest == null) {
						throw new VersionControlException(String.format("Revision %s not found", oldestRev));
					}
				}
				
				List<String> filePaths = new ArrayList<>();
				for (int i = 0; i < command.getFileCount(); i++) {
					String path = command.getFilePath(i);
					// A "." anywhere among the paths means the whole repository: the list is
					// cleared and no path filter is set.
					if (".".equals(path)) {
						filePaths.clear();
						break;
					} else {
						filePaths.add(path);
					}
				}
				
				try (RevWalk walk = new RevWalk(repo)) {
					
					RevCommit commit = walk.parseCommit(newest);
					walk.markStart(commit);
					
					if (!filePaths.isEmpty()) {
						// A single path without stopOnCopy is followed across renames with
						// FollowFilter, and the rename setting goes into the in-memory config
						// only. Several paths, or stopOnCopy, use a path filter that keeps only
						// commits changing one of them.
						if (command.isStopOnCopy() || filePaths.size() > 1) {
							List<PathFilter> pathFilters = new ArrayList<>();
							for (int i = 0; i < command.getFileCount(); i++) {
								pathFilters.add(PathFilter.create(command.getFilePath(i)));
							}
							walk.setTreeFilter(
									AndTreeFilter.create(PathFilterGroup.create(pathFilters),
											TreeFilter.ANY_DIFF));
						} else {
							Config config = _jgitInstance.getRepository().getConfig();
							config.setBoolean("diff", null, "renames", true);
							DiffConfig dc = config.get(DiffConfig.KEY);
							walk.setTreeFilter(FollowFilter.create(command.getFilePath(0), dc));
						}
					}
					
					// The limit caps how many commits the walk yields.
					walk.setRevFilter(MaxCountRevFilter.create(command.getLimit()));
					for (RevCommit revCommit : walk) {
						
						ArrayList<ChangedFileInfo> changes = new ArrayList<>();

						Collection<DiffEntry> diffEntries = getCommitChanges(revCommit);
						
						for (DiffEntry entry : diffEntries) {
							char changeType;
							String path, copyPath = null;
							
							// Copies and renames become 'A' on the new path with the source as
							// copy path, and a rename also gets 'D' on the old path. Other types
							// use the first letter of the change type name, so ADD, MODIFY and
							// DELETE give 'A', 'M' and 'D'.
							if (entry.getChangeType() == DiffEntry.ChangeType.COPY || entry.getChangeType() == DiffEntry.ChangeType.RENAME) {
								changeType = 'A';
								path = entry.getNewPath();
								copyPath = entry.getOldPath();
								if (entry.getChangeType() == DiffEntry.ChangeType.RENAME) {
									changes.add(new ChangedFileInfo(copyPath, 'D', null, -1));
								}
							} else {
								changeType = entry.getChangeType().toString().charAt(0);
								// DELETE and MODIFY use the old path because a deleted entry has
								// no real new path.
								if (entry.getChangeType() == DiffEntry.ChangeType.DELETE || entry.getChangeType() == DiffEntry.ChangeType.MODIFY) {
									path = entry.getOldPath();
								} else {
									path = entry.getNewPath();
								}
							}
							changes.add(new ChangedFileInfo(path, changeType, copyPath, -1));
						}
						
						// Commit time is in seconds; the long literal keeps the product in
						// milliseconds from overflowing an int.
						LogEntry item = new LogEntry(revCommit.getCommitterIdent().getName(), new Date(revCommit.getCommitTime() * 1000l),
								revCommit.getShortMessage(), revCommit.abbreviate(REVISION_STRING_LENGTH).name(), changes);
						
						logRetList.add(item);
						
						// The end revision is inclusive: its entry is added before the loop stops.
						if (oldest != null && revCommit.getId().equals(oldest)) {
							break;
						}
					}
				}
			}
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		}
		
		CommandResult ret = new CommandResult(true);
		ret.setList(logRetList);
		return ret;
	}

	/**
	 * Locks each path separately and never fails as a whole. A refused lock puts its reason in the
	 * FileInfo "message" property, other errors put "Lock failed" there and are logged, and the
	 * TreeMap orders results by relative path.
	 */
	@Override
	public synchronized CommandResult lock(Lock command) throws VersionControlException {
		init(false);
		String filename = command.getFileCount() == 1? command.getFilePath(0) : Integer.toString(command.getFileCount()) + " files";
		log.info(6, getUserName(), filename);
		Map<String, FileInfo> lockedMap = new TreeMap<>();
		for (int i = 0; i < command.getFileCount(); i++) {
			String relFilePath = command.getFilePath(i);
			FileInfo info = new FileInfo(_homeDir, new File(_homeDir, relFilePath));
			try {
				lockFile(relFilePath, command.isStealLock(), command.getMessage());
				info.setProperty("lockKind", "local");
			} catch (VersionControlException e) {
				info.setProperty("message", e.getMessage());
			} catch (GitAPIException | IOException e) {
				info.setProperty("message", "Lock failed");
				log.error(e);
			}
			lockedMap.put(info.getRelativePath(), info);
		}
		CommandResult ret = new CommandResult(true);
		List<FileInfo> list = new ArrayList<>();
		list.addAll(lockedMap.values());
		ret.setList(list);
		return ret;
	}

	/**
	 * Unlocks each path separately, reporting refusals and I/O errors in the "message" property,
	 * with results ordered by relative path. After a successful unlock the FileInfo is built again
	 * so it reflects the file's state after the unlock.
	 */
	@Override
	public synchronized CommandResult unlock(Unlock command) throws VersionControlException {
		init(false);
		String filename = command.getFileCount() == 1? command.getFilePath(0) : Integer.toString(command.getFileCount()) + " files";
		log.info(7, getUserName(),
			filename);
		Map<String, FileInfo> unlockedMap = new TreeMap<>();
		for (int i = 0; i < command.getFileCount(); i++) {
			String relFilePath = command.getFilePath(i);
			File file = new File(_homeDir, relFilePath);
			FileInfo info = new FileInfo(_homeDir, file);
			try {
				unlockFile(relFilePath, command.isBreakLock());
				info = new FileInfo(_homeDir, file);
			} catch (VersionControlException e) {
				info.setProperty("message", e.getMessage());
			} catch (IOException e) {
				log.error(e);
				info.setProperty("message", "Unlock failed");
			}
			unlockedMap.put(info.getRelativePath(), info);
		}
		CommandResult ret = new CommandResult(true);
		List<FileInfo> list = new ArrayList<>();
		list.addAll(unlockedMap.values());
		ret.setList(list);
		return ret;
	}

	/**
	 * Returns an unsuccessful result and does nothing.
	 */
	@Override
	public synchronized CommandResult mkdir(MkDir command) throws VersionControlException {
		return new CommandResult(false);
	}

	/**
	 * Settles one conflicted file, continues an interrupted rebase once no conflict is left, and
	 * reports the file's new status. Choices 1, 2 and 3 take the content of the .base, .theirs and
	 * .mine side file, while 4 and 5 keep the working file as it is. The chosen content is staged,
	 * which marks the conflict resolved, and the three side files are deleted even when staging
	 * fails.
	 */
	@Override
	public synchronized CommandResult resolve(Resolve command) throws VersionControlException {
		init(false);
		log.info(11, getUserName(),
				command.getFilePath());

		String filePath = command.getFilePath();

		File workingVersion = getHomeFile(filePath);
		File fileMine = getHomeFile(String.format(FILEVERSIONMINE, filePath));
		File fileTheirs = getHomeFile(String.format(FILEVERSIONTHEIRS, filePath));
		File fileBase = getHomeFile(String.format(FILEVERSIONBASE, filePath));
		File[] files = new File[] { fileBase, fileTheirs, fileMine };

		try {
			int choice = command.getConflictChoice();
			// For choices 1 to 3 the index choice - 1 picks from {base, theirs, mine}; for example
			// choice 2 gives files[1], the .theirs file.
			if (choice > 5) {
				throw new IllegalArgumentException();
			}

			if (choice != 4 && choice != 5) {
				if (!files[choice - 1].exists()) {
					throw new FileNotFoundException(files[choice - 1].getAbsolutePath());
				}
				workingVersion.delete();
				FileUtils.moveFile(files[choice - 1], workingVersion);
			}

			try {
				AddCommand add = _jgitInstance.add();
				add.addFilepattern(filePath);
				add.call();
			} finally {
				fileMine.delete();
				fileTheirs.delete();
				fileBase.delete();
			}
			
			CommandResult result = null;
			
			com.pelvonia.asteria.vc.command.Status statusCommand = new com.pelvonia.asteria.vc.command.Status(filePath);
			FileInfo resolvedFileInfo = (FileInfo) status(statusCommand).getList().get(0);
			
			Set<String> conflictedPaths = _jgitInstance.status().call().getConflicting();
			Repository repo = _jgitInstance.getRepository();
			RepositoryState repoState = repo.getRepositoryState();
			
			// With no conflict left, a pending rebase is continued; a step that reports
			// NOTHING_TO_COMMIT is retried with SKIP, and the first other result ends the loop and
			// becomes the command result.
			if (conflictedPaths.size() == 0) {
				if (repoState.isRebasing()) {
					RebaseCommand.Operation rebaseOperation = RebaseCommand.Operation.CONTINUE;
					while (true) {
						if (!repo.getRepositoryState().isRebasing() || conflictedPaths.size() != 0) {
							break;
						}
						RebaseCommand rebaseCommand = _jgitInstance.rebase();
						rebaseCommand.setOperation(rebaseOperation);
						RebaseResult rebaseResult = rebaseCommand.call();
						if (rebaseResult != null) {
							if (rebaseResult.getStatus() == RebaseResult.Status.NOTHING_TO_COMMIT) {
								rebaseOperation = RebaseCommand.Operation.SKIP;
							} else {
								result = processRebaseResult(rebaseResult, resolvedFileInfo);
								break;
							}
						}
					}
				} else if (repoState.canCommit() && repoState.toString().toLowerCase().contains("merg")) {
					result = new CommandResult(true);
					List<FileInfo> fiList = new ArrayList<>();
					fiList.add(resolvedFileInfo);
					result.setList(fiList);
					result.setMsgCode(4);
				}
			}
			
			if (result == null) {
				result = new CommandResult(true);
				List<FileInfo> fiList = new ArrayList<>();
				fiList.add(resolvedFileInfo);
				result.setList(fiList);
			}
			
			return result;
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Returns an unsuccessful result and does nothing.
	 */
	@Override
	public synchronized CommandResult cleanup(Cleanup command) throws VersionControlException {
		return new CommandResult(false);
	}

	/**
	 * Adds the pattern to, or with cancel removes it from, the committed .gitignore. A given
	 * directory prefixes each pattern as "dir/pattern", and a pattern string may hold several
	 * lines, split at CR or LF.
	 */
	@Override
	public synchronized CommandResult ignore(Ignore command) throws VersionControlException {
		init(false);
		try {
			String dir = null;
			if (command.getFilePath() != null) {
				dir = command.getFilePath();
			}
			
			String target = command.getPattern();

			if (command.isCancel()) {
				updateIgnoreFile(IGNORE_FILE_REPO, "", target, false, "\r\n", dir);
			} else {
				updateIgnoreFile(IGNORE_FILE_REPO, target, "", false, "\r\n", dir);
			}
			
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
		return new CommandResult(true);
	}

	/**
	 * Returns in the "ignore" property the .gitignore lines under the directory with the directory
	 * prefix stripped; for the home, an empty path, all lines are returned.
	 */
	@Override
	public synchronized CommandResult getDirIgnoreProperty(GetDirIgnoreProperty command) throws VersionControlException {
		init(false);

		try {
			String filepath = command.getFilePath();
			FileInfo fi;
			if (StringUtil.isEmpty(filepath)) {
				fi = new FileInfo(_homeDir, _homeDir);
			} else {
				fi = new FileInfo(_homeDir, new File(_homeDir, filepath));
			}

			String ignorePattern = readIgnorePattern(IGNORE_FILE_REPO, fi.getRelativePath());
			fi.setProperty("ignore", ignorePattern);

			CommandResult ret = new CommandResult(true);
			List<FileInfo> list = new ArrayList<>();
			list.add(fi);
			ret.setList(list);

			return ret;
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
	}

	@Override
	public synchronized CommandResult setDirIgnoreProperty(SetDirIgnoreProperty command) throws VersionControlException {
		init(false);

		try {
			String filepath = command.getFilePath();
			String fileIgnorePattern = readIgnorePattern(IGNORE_FILE_REPO, filepath);
			String newIgnorePattern = command.getIgnorePattern();

			updateIgnoreFile(IGNORE_FILE_REPO, newIgnorePattern, fileIgnorePattern, false, "\r\n", filepath);

			return new CommandResult(true);
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Copies repository config values into properties of a FileInfo for the home. Without a name
	 * every key is returned as "section.name" or "section.subsection.name"; the found names are
	 * also listed in "propertyNames", one per line.
	 */
	@Override
	public synchronized CommandResult getProperty(GetProperty command) throws VersionControlException {
		init(false);
		
		FileInfo fi = new FileInfo(_homeDir, _homeDir);
		List<String> propertyNames = new ArrayList<>();
		
		StoredConfig config = _jgitInstance.getRepository().getConfig();

		if (command.getPropertyName() == null) {
			for (String section : config.getSections()) {
				for (String name : config.getNames(section)) {
					String value = config.getString(section, null, name);
					String propertyName = String.format("%s.%s", section, name);
					fi.setProperty(propertyName, value);
					propertyNames.add(propertyName);
				}
				for (String name : config.getSubsections(section)) {
					for (String subname : config.getNames(section, name)) {
						String value = config.getString(section, name, subname);
						String propertyName = String.format("%s.%s.%s", section, name, subname);
						fi.setProperty(propertyName, value);
						propertyNames.add(propertyName);
					}
				}
			}
		} else {
			String propName = command.getPropertyName();
			// Split on at most the first two dots: "remote.origin.url" gives section remote,
			// subsection origin and name url, while "user.name" gives section user and name name.
			String[] propertyName = propName.split("\\.", 3);
			String section = propertyName[0];
			String subSection = propertyName.length > 2 ? propertyName[1] : null;
			String name = propertyName[propertyName.length - 1];

			String value = config.getString(section, subSection, name);
			if (value != null) {
				fi.setProperty(propName, value);
				propertyNames.add(propName);
			}
		}
		
		if (!propertyNames.isEmpty()) {
			fi.setProperty("propertyNames", String.join("\n", propertyNames));
		}

		CommandResult result = new CommandResult(true);
		List<FileInfo> list = new ArrayList<>();
		list.add(fi);
		result.setList(list);

		return result;
	}

	/**
	 * Applies each entry with the same name splitting as getProperty; a null value unsets the key,
	 * and all changes are saved to the config file once at the end.
	 */
	@Override
	public synchronized CommandResult setProperty(SetProperty command) throws VersionControlException {
		init(false);
		
		try {
	    	StoredConfig config = _jgitInstance.getRepository().getConfig();
	    	for (Map.Entry<String, String> entry : command.getProperties().entrySet()) {

	    		String[] propertyName = entry.getKey().split("\\.", 3);
	    		String section = propertyName[0];
	    		String subSection = propertyName.length > 2? propertyName[1] : null;
	    		String name = propertyName[propertyName.length - 1];
	
	    		// A null value removes the key instead of writing an empty string.
	    		if (entry.getValue() != null) {
	    			config.setString(section, subSection, name, entry.getValue());
	    		} else {
	    			config.unset(section, subSection, name);
	    		}
	    	}
	    	config.save();
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
		
		return new CommandResult(true);
	}

    /**
     * Produces a unified diff of one path between two revisions as bytes; different old and new
     * paths are refused.
     */
    @Override
	public synchronized CommandResult diff(Diff command) throws VersionControlException {
		init(false);
    	
		File f1 = new File(_homeDir, command.getOldPath());
		File f2 = new File(_homeDir, command.getNewPath());
		String oldRevision = command.getOldRevision();
		String newRevision = command.getNewRevision();
		
		try {
			if (!f1.equals(f2)) {
				throw new VersionControlException("not supported");
			}
			
			DiffCommand diffCommand = _jgitInstance.diff();
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			diffCommand.setOutputStream(bos);
			// A revision that parses to null, as for code "-5", becomes the working tree through
			// getTreeIterator.
			diffCommand.setOldTree(getTreeIterator(parseRevision(oldRevision, _jgitInstance.getRepository())));
			diffCommand.setNewTree(getTreeIterator(parseRevision(newRevision, _jgitInstance.getRepository())));
			diffCommand.setPathFilter(PathFilter.create(command.getNewPath()));

			diffCommand.call();
			
			CommandResult ret = new CommandResult(true);
			ret.setContent(bos.toByteArray());
			
			return ret;
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Writes one file's content at a revision to a destination inside the home and returns that
	 * revision. Recursive export is refused, and an existing destination is kept unless overwrite
	 * is set.
	 */
	@Override
	public synchronized CommandResult export(Export command) throws VersionControlException {
		init(false);
		
		if (command.isRecurse()) {
			throw new VersionControlException("Export recurse not supported");
		}
		
		File src = getHomeFile(command.getSourcePath());
		File dest = getHomeFile(command.getDestPath());
		
		if (!command.isOverwrite() && dest.exists()) {
			throw new VersionControlException(String.format("File already exists: %s", command.getDestPath()));
		}
		
		try {
			String revisionString;
			
			Repository repo = _jgitInstance.getRepository();
			// Code "-5" copies the working file and reports HEAD; any other code is resolved and
			// the blob is read from that commit.
			if ("-5".equals(command.getRevision())) {
				FileUtils.copyFile(src, dest);
				revisionString = getHeadRevisionName(true);
			} else {
				ObjectId commit = repo.resolve(parseRevision(command.getRevision(), repo));
				readFileVersion(commit, command.getSourcePath(), dest.getAbsolutePath());
				revisionString = commit.abbreviate(REVISION_STRING_LENGTH).name();
			}
			
		    return new CommandResult(revisionString); 
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		}
	}
	
    /**
     * Sets selected files to their content at a revision and deletes others, leaving the results
     * as unstaged changes. Files that need a lock are locked by the current user before being
     * overwritten, and a file whose lock fails is left out of the checkout and reported with the
     * reason.
     */
    @Override
	public synchronized CommandResult replace(Replace command) throws VersionControlException {
		init(false);
				
		try {
			// A stash of everything, untracked files included, is taken as a backup; on a Git
			// error the work tree is reset to it, and on success it is dropped.
			boolean backupExists = createStateBackup(true);
			
	        try {
				Map<String, FileInfo> replacedMap = new TreeMap<>();
	
				if (command.getUpdateFileCount() > 0) {
					
					CheckoutCommand checkoutCommand = _jgitInstance.checkout();
					checkoutCommand.setStartPoint(command.getRevision());
					
					String lockMessage = "Replace to revision " + command.getRevision();
					
					for (int i = 0; i < command.getUpdateFileCount(); i++) {
						String path = command.getUpdateFilePath(i);
						File file = getHomeFile(path);
						FileInfo fi = new FileInfo(_homeDir, file);
						if (file.exists()) {
							try {
								// isNeedLock is checked first, so files outside the needs-lock
								// patterns are overwritten without any lock.
								if (isNeedLock(file) && !setLockedInfo(fi, false, true)) {
									// a lock by the current user is kept as it is
									lockFile(path, false, lockMessage);
								}
								fi.setVersionStatus(VersionStatus.UPDATED);
								checkoutCommand.addPath(path);
							} catch (VersionControlException e) {
								fi.setProperty("message", e.getMessage());
							} catch (IOException e) {
								fi.setProperty("message", "Lock failed");
								log.error(e);
							} 
						} else {
							// A missing file is created by the checkout and reported as ADDED.
							fi.setVersionStatus(VersionStatus.ADDED);
							checkoutCommand.addPath(path);
						}
						replacedMap.put(fi.getRelativePath(), fi);
					}
					
					// Checks out all collected paths from the revision into index and work tree in
					// one call.
					checkoutCommand.call();
				}
				
				if (command.getDeleteFileCount() > 0) {
					for (int i = 0; i < command.getDeleteFileCount(); i++) {
						String path = command.getDeleteFilePath(i);
						File file = getHomeFile(path);
						FileInfo fi = new FileInfo(_homeDir, file);
						if (file.exists()) {
							// A file that cannot be deleted keeps no status and carries the
							// reason; a file already absent counts as deleted.
							if (!file.delete()) {
								fi.setProperty("message", String.format("%s could not be deleted", path));
							} else {
								fi.setVersionStatus(VersionStatus.DELETED);
							}
						} else {
							fi.setVersionStatus(VersionStatus.DELETED);
						}
						replacedMap.put(fi.getRelativePath(), fi);
					}
				}
				
				// A reset without paths or mode is a mixed reset: the index returns to HEAD, so
				// replaced and deleted files show as unstaged working-tree changes.
				_jgitInstance.reset().call();
				
				if (backupExists) {
					deleteStateBackup();
				}
				
				CommandResult ret = new CommandResult(true);
				List<FileInfo> fiList = new ArrayList<>();
				fiList.addAll(replacedMap.values());
				if (!fiList.isEmpty()) {
					for (FileInfo info : fiList) {
						if (info.getVersionStatus() == VersionStatus.ADDED) {
				            _projectUpdater.notifyAdded(_user, new File(_homeDir, info.getRelativePath()));
						} else if (info.getVersionStatus() == VersionStatus.DELETED) {
				            _projectUpdater.notifyDeleted(_user, new File(_homeDir, info.getRelativePath()));
						}
					}
		            _projectUpdater.notifyUpdateCompleted(_user);
				}
				
				ret.setList(fiList);
				return ret;
			} catch (GitAPIException e) {
				// On a Git error the work tree is rolled back to the backup stash before the error
				// is rethrown.
				if (backupExists) {
					restoreStateBackup(null, true);
				}
				throw e;
			}
		} catch (GitAPIException e) {

			throw new VersionControlException(e);
		}
	}

	/**
	 * Manages one named stash entry plus listing and dropping any entry. Create replaces the named
	 * entry, apply restores and drops it, exists reports whether it is there, delete drops the
	 * entry whose 8-character id matches, and the remaining mode lists all entries as log entries.
	 */
	@Override
	public synchronized CommandResult stash(Stash command) throws VersionControlException {
		init(false);
		
		try {
			CommandResult result = new CommandResult(true);
			
			Stash.StashMode mode = command.getStashMode();
			
			Collection<RevCommit> stashes = _jgitInstance.stashList().call();
	
			if (mode == Stash.StashMode.STASH_CREATE || mode == Stash.StashMode.STASH_APPLY || mode == Stash.StashMode.STASH_EXISTS) {
				RevCommit stashCommit = null;
				int refIndex = 0;
				// stashList returns the newest entry first, so refIndex is the stash@{n} index of
				// the newest entry with the managed message.
				for (RevCommit revCommit : stashes) {
					if (revCommit.getFullMessage().equals(STASH_COMMIT_MSG)) {
						stashCommit = revCommit;
						break;
					}
					refIndex++;
				}
				
				if (command.getStashMode() == Stash.StashMode.STASH_CREATE) {
					if (stashCommit != null) {
				        // Only one managed stash is kept: the old one is dropped before a new one
				        // is created.
				        _jgitInstance.stashDrop().setStashRef(refIndex).call();
					}
					
					StashCreateCommand stash = _jgitInstance.stashCreate();
					stash.setWorkingDirectoryMessage(STASH_COMMIT_MSG);
					RevCommit newStashCommit = stash.call();
					
					
					// stashCreate returns null when there is nothing to stash, which is reported
					// as an error.
					if (newStashCommit != null) {
						// Diff from HEAD to the stash commit: an ADD is a file the stash took out
						// of the work tree, so the updater hears of it as deleted, and a DELETE is
						// a file put back, reported as added.
						List<DiffEntry> diffEntries =  getDiffs(newStashCommit.toObjectId(), _jgitInstance.getRepository().resolve(Constants.HEAD), null);
						List<FileInfo> stashedChanges = getDiffsAsFileInfos(diffEntries, null, true);
						
						if (!stashedChanges.isEmpty()) {
							List<FileInfo> stashFileList = new ArrayList<>();
							
							for (FileInfo info : stashedChanges) {
								if (info.getVersionStatus() == VersionStatus.ADDED) {
						            _projectUpdater.notifyDeleted(_user, new File(_homeDir, info.getRelativePath()));
								} else if (info.getVersionStatus() == VersionStatus.DELETED) {
									_projectUpdater.notifyAdded(_user, new File(_homeDir, info.getRelativePath()));
								}
								stashFileList.add(info);
							}
							
							result.setList(stashFileList);
							_projectUpdater.notifyUpdateCompleted(_user);
						}
						
						return result;
					} else {
						throw new VersionControlException("There are no changes, that can be stashed.");
					}
				} else if (command.getStashMode() == Stash.StashMode.STASH_APPLY) {
					
					if (stashCommit != null) {
						List<FileInfo> fileList = new ArrayList<>();
						Set<String> conflictedPaths = null;
						
						try {
							// An apply that fails with conflicts counts as a partial success: side
							// files are written with the stash version as .mine and HEAD as
							// .theirs, the paths are listed as CONFLICTED, and message code 1 is
							// set. A failure without conflicts is rethrown.
							_jgitInstance.stashApply().setStashRef(stashCommit.getName()).call();
						} catch (StashApplyFailureException e) {
							Set<String> conflicting = _jgitInstance.status().call().getConflicting();
							if (conflicting.isEmpty()) {
								throw e;
							}
							
							conflictedPaths = _jgitInstance.status().call().getConflicting();
							
							createConflictingFileVersions(conflictedPaths,
									_jgitInstance.getRepository().resolve(Constants.HEAD),
									stashCommit.toObjectId());
	
							for (String conflictPath : conflictedPaths) {
								FileInfo fi = new FileInfo(_homeDir, new File(_homeDir, conflictPath));
								fi.setVersionStatus(VersionStatus.CONFLICTED);
								fileList.add(fi);
							}
							
							result.setMsgCode(1);
						}
						
						// The other changes come from the diff between HEAD and the stash commit,
						// with the conflicted paths left out.
						List<DiffEntry> diffEntries = getDiffs(stashCommit.toObjectId(),
								_jgitInstance.getRepository().resolve(Constants.HEAD), null);
						fileList.addAll(getDiffsAsFileInfos(diffEntries, conflictedPaths, true));
						
						// The entry is dropped even after a conflicting apply, by the index found
						// before applying.
						_jgitInstance.stashDrop().setStashRef(refIndex).call();
						
						List<FileInfo> changesList = containsChangesList();
						
						// Keeps only entries that the current status shows as changed, and takes
						// their status from that status list rather than from the diff.
						List<FileInfo> appliedChanges = createCommonItemsList(fileList, changesList);
						
						result.setList(appliedChanges);
						
						if (!appliedChanges.isEmpty()) {
							for (FileInfo info : appliedChanges) {
								if (info.getVersionStatus() == VersionStatus.ADDED) {
						            _projectUpdater.notifyAdded(_user, new File(_homeDir, info.getRelativePath()));
								} else if (info.getVersionStatus() == VersionStatus.DELETED) {
						            _projectUpdater.notifyDeleted(_user, new File(_homeDir, info.getRelativePath()));
								}
							}
				            _projectUpdater.notifyUpdateCompleted(_user);
						}
						
						return result;
					} else {
						throw new VersionControlException("No changes have been stashed.");
					}
				} else {
	
					List<Boolean> exists = new ArrayList<>();
					if (stashCommit != null) {
						exists.add(Boolean.TRUE);
					} else {
						exists.add(Boolean.FALSE);
					}
					
					result.setList(exists);
					return result;
				}
			} else if (command.getStashMode() == Stash.StashMode.STASH_DELETE) {
				
				// When no entry matches, the result still succeeds but carries no revision.
				int stashIndex = -1;
				
				int i = 0;
				for (RevCommit revCommit : stashes) {
					String hash = revCommit.abbreviate(REVISION_STRING_LENGTH).name();
					if (hash.equals(command.getCommitHash())) {
						stashIndex = i;
						break;
					}
					i++;
				}
				if (stashIndex > -1) {
					StashDropCommand dropCommand = _jgitInstance.stashDrop();
					dropCommand.setStashRef(stashIndex);
					dropCommand.call();
					result.setRevision(command.getCommitHash());
				}
				return result;
			} else {
				
				// Listed entries carry no author and no change list.
				List<LogEntry> stashList = new ArrayList<>();
				for (RevCommit revCommit : stashes) {
					LogEntry item = new LogEntry(null, new Date(revCommit.getCommitTime() * 1000l),
							revCommit.getFullMessage(), revCommit.abbreviate(REVISION_STRING_LENGTH).name(), null);
					stashList.add(item);
				}
				result.setList(stashList);
				return result;
			}
		} catch (GitAPIException | IOException e) {
			throw new VersionControlException(e);
		}
	}
	
	/**
	 * Switches to a branch after fetching and reports the files that changed. An empty name means
	 * the remote's default branch, and a name starting with "origin/" is used without that prefix.
	 * Any failure, a missing default branch included, deletes the '.git' directory through
	 * disableGitVersioning before the error is passed on.
	 */
	@Override
	public synchronized CommandResult checkoutBranch(CheckoutBranch command) throws VersionControlException {
		init(false);
		
		try {
			fetchRemoteCommits();
			
			ObjectId oldHeadId = _jgitInstance.getRepository().resolve(Constants.HEAD);
			
			String branchName = command.getBranchName();
			if (StringUtil.isEmpty(branchName)) {
				branchName = findServerDefaultBranchName();
				// In an empty repository without HEAD a missing default branch is tolerated and no
				// checkout happens.
				if (branchName == null && _jgitInstance.getRepository().resolve(Constants.HEAD) != null) {
					throw new VersionControlException("Can't find default branch.");
				}
			} else {
				if (branchName.startsWith("origin/")) {
					branchName = branchName.substring("origin/".length());
				}
			}

			// Nothing is checked out when the branch is already current.
			if (branchName != null && !branchName.equals(_jgitInstance.getRepository().getBranch())) {
				try {
					_jgitInstance.checkout().setName(branchName).call();
				} catch (RefNotFoundException e) {
					// A branch missing locally is created from origin's branch of the same name
					// and set to track it.
					CheckoutCommand jgitCommand = _jgitInstance.checkout();
					jgitCommand.setName(branchName);
					jgitCommand.setCreateBranch(true);
					jgitCommand.setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK);
					jgitCommand.setStartPoint("origin/" + branchName);
					jgitCommand.call();
				}
			}
			
			// Diffs the new HEAD against the one before the switch; a null old HEAD diffs against
			// the empty tree, so every file counts as added.
			List<DiffEntry> diffEntries = getDiffs(_jgitInstance.getRepository().resolve(Constants.HEAD), oldHeadId, null);
			List<FileInfo> changes = getDiffsAsFileInfos(diffEntries, null, true);
			if (!changes.isEmpty()) {
				for (FileInfo info : changes) {
					if (info.getVersionStatus() == VersionStatus.ADDED) {
			            _projectUpdater.notifyAdded(_user, new File(_homeDir, info.getRelativePath()));
					} else if (info.getVersionStatus() == VersionStatus.DELETED) {
			            _projectUpdater.notifyDeleted(_user, new File(_homeDir, info.getRelativePath()));
					}
				}
	            _projectUpdater.notifyUpdateCompleted(_user);
			}

			CommandResult result = new CommandResult(getHeadRevisionName(true));
			List<String> branch = new ArrayList<>();
			branch.add(_jgitInstance.getRepository().getBranch());
			result.setList(branch);
			return result;
		} catch (IOException | GitAPIException e) {

			disableGitVersioning();
			throw new VersionControlException(e);
		} catch (VersionControlException e) {

			disableGitVersioning();
			throw e;
		}
	}

	/**
	 * Closes the JGit handle. _jgitInstance is not cleared, so init never reopens it and the
	 * manager cannot be used afterwards.
	 */
	@Override
	public void release() {
		if (_jgitInstance != null) {
			_jgitInstance.close();
		}
	}
    
	/**
	 * HEAD's id, full or cut to 8 hex digits, or "0" when HEAD does not resolve, as in a
	 * repository without commits. isDetachedMode needs the full form.
	 */
	private String getHeadRevisionName(boolean abbreviate) throws IOException {
		ObjectId headId = _jgitInstance.getRepository().resolve(Constants.HEAD);
		
		String revString;
		if (headId != null) {
			if (abbreviate) {
				revString = headId.abbreviate(REVISION_STRING_LENGTH).name();
			} else {
				revString = headId.getName();
			}
		} else {
			revString = "0";
		}
		
		return revString;
	}
	
	/**
	 * Restores the working tree of the current branch from HEAD. Without force, a tree with
	 * uncommitted changes is refused, so nothing is lost.
	 */
	@Override
	public synchronized CommandResult checkout(Checkout command) throws VersionControlException {
		init(false);
		try {
			if (!command.isForce() && !_jgitInstance.status().call().isClean()) {
				throw new VersionControlException("Working tree has uncommitted changes.");
			}
			// With force the clean check is skipped and the forced checkout overwrites modified
			// tracked files with their HEAD version.
			_jgitInstance.checkout().setAllPaths(true).setStartPoint(Constants.HEAD).setForced(command.isForce()).call();
			return new CommandResult(getHeadRevisionName(true));
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Creates a local branch at HEAD, then checks it out and pushes it when the command asks for it.
	 */
	@Override
	public synchronized CommandResult branchCreate(BranchCreate command) throws VersionControlException {
		init(false);
		String branchName = command.getBranchName();
		try {
			// The new branch starts at HEAD; pushing the bare branch name sends it to the remote
			// under the same name.
			_jgitInstance.branchCreate().setName(branchName).call();
			if (command.isCheckoutBranch()) {
				_jgitInstance.checkout().setName(branchName).call();
			}
			if (command.isPushBranch()) {
				PushCommand pushCommand = _jgitInstance.push();
				pushCommand.add(branchName);
				_authenticator.authenticate(pushCommand);
				pushCommand.call();
			}
			CommandResult result = new CommandResult(getHeadRevisionName(true));
			List<String> branch = new ArrayList<>();
			branch.add(_jgitInstance.getRepository().getBranch());
			result.setList(branch);
			return result;
		} catch (TransportException | SshNotExceptedException e) {
			throw new GitVersionControlException(e, _authenticator._isSSH);
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Deletes a local branch, or with remote set the branch on origin together with its
	 * remote-tracking ref.
	 */
	@Override
	public synchronized CommandResult branchDelete(BranchDelete command) throws VersionControlException {
		init(false);
		String branchName = command.getBranchName();
		try {
			if (command.isRemote()) {
				if (branchName.startsWith("origin/")) {
					branchName = branchName.substring("origin/".length());
				}
				PushCommand pushCommand = _jgitInstance.push();
				// A refspec with an empty source, ":refs/heads/x", deletes x on the remote.
				pushCommand.setRefSpecs(new RefSpec(":" + Constants.R_HEADS + branchName));
				_authenticator.authenticate(pushCommand);
				pushCommand.call();
				// The matching remote-tracking ref is deleted locally as well, forced.
				_jgitInstance.branchDelete().setBranchNames(Constants.R_REMOTES + "origin/" + branchName).setForce(true).call();
			} else {
				_jgitInstance.branchDelete().setBranchNames(branchName).setForce(command.isForce()).call();
			}
			return new CommandResult(true);
		} catch (TransportException | SshNotExceptedException e) {
			throw new GitVersionControlException(e, _authenticator._isSSH);
		} catch (GitAPIException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Lists the short names of the local branches, or with REMOTE those of the remote-tracking
	 * branches (for example "origin/main").
	 */
	@Override
	public synchronized CommandResult branchList(BranchList command) throws VersionControlException {
		init(false);
		try {
			ListBranchCommand listCommand = _jgitInstance.branchList();
			if (command.getListMode() == BranchList.ListMode.REMOTE) {
				listCommand.setListMode(ListBranchCommand.ListMode.REMOTE);
			}
			List<String> names = new ArrayList<>();
			for (Ref ref : listCommand.call()) {
				// shortenRefName strips "refs/heads/" or "refs/remotes/", so
				// "refs/remotes/origin/main" becomes "origin/main".
				names.add(Repository.shortenRefName(ref.getName()));
			}
			return new CommandResult(names);
		} catch (GitAPIException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Merges the named branch into the current one. With updateOtherBranch the branch is fetched
	 * first and its origin copy is merged.
	 */
	@Override
	public synchronized CommandResult branchMerge(BranchMerge command) throws VersionControlException {
		init(false);
		String branchName = command.getBranchName();
		try {
			if (command.isUpdateOtherBranch()) {
				fetchRemoteCommits();
				if (!branchName.startsWith("origin/")) {
					branchName = "origin/" + branchName;
				}
			}
			// Any revision expression that resolves is accepted here, not only branch names.
			ObjectId other = _jgitInstance.getRepository().resolve(branchName);
			if (other == null) {
				throw new VersionControlException(String.format("Branch not found: %s", branchName));
			}
			MergeCommand mergeCommand = _jgitInstance.merge().include(other);
			if (!StringUtil.isEmpty(command.getMergeCommitMessage())) {
				mergeCommand.setMessage(command.getMergeCommitMessage());
			}
			MergeResult mergeResult = mergeCommand.call();
			// An unsuccessful merge returns false with HEAD's revision and, when conflicts exist,
			// the conflicting paths; nothing is pushed in either case.
			if (!mergeResult.getMergeStatus().isSuccessful()) {
				CommandResult result = new CommandResult(false, getHeadRevisionName(true));
				if (mergeResult.getConflicts() != null) {
					result.setList(new ArrayList<>(mergeResult.getConflicts().keySet()));
				}
				return result;
			}
			return new CommandResult(true, getHeadRevisionName(true));
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Fetches the default remote with the configured credentials; transport failures become
	 * GitVersionControlException carrying the SSH flag, and other Git errors pass through.
	 */
	private void fetchRemoteCommits() throws GitAPIException, VersionControlException {
		try {
			FetchCommand fetchCommand = _jgitInstance.fetch();
			_authenticator.authenticate(fetchCommand);
			fetchCommand.call();
		} catch (TransportException | SshNotExceptedException e) {
			throw new GitVersionControlException(e, _authenticator._isSSH);
		}
	}
	
	/**
	 * Pulls the current branch and reports updated and conflicting files. The merge or rebase
	 * result is turned into a result by processMergeResult or processRebaseResult, and unless the
	 * pull failed for a reason other than conflicts, the diff between the old HEAD and origin's
	 * branch is added, excluding paths already reported.
	 */
	private CommandResult pull(Update command) throws VersionControlException {
		
		Repository repo = _jgitInstance.getRepository();
		
		try {
			ObjectId oldHeadId = repo.resolve(Constants.HEAD);
			
			// A detached HEAD is first put back on the branch found by findBranchName.
			if (isDetachedMode()) {
				String branchName = findBranchName();
				_jgitInstance.checkout().setName(branchName).call();
			}
	
			PullResult result;
			try {
				PullCommand pull = _jgitInstance.pull();
				_authenticator.authenticate(pull);
				result = pull.call();
			} catch (CheckoutConflictException e) {
				CommandResult ret = new CommandResult(getHeadRevisionName(true));
				List<FileInfo> conflictFiles = new ArrayList<>();
				for (String conflict : e.getConflictingPaths()) {
					FileInfo fi = new FileInfo(_homeDir, new File(_homeDir, conflict));
					fi.setVersionStatus(VersionStatus.MODIFIED);
					conflictFiles.add(fi);
				}
				ret.setList(conflictFiles);
				ret.setMsgCode(3);
				return ret;
			} catch (SshNotExceptedException e) {
				throw new GitVersionControlException(e, _authenticator._isSSH);
			}
			
			// Origin's copy of the branch after the fetch the pull performed, the far end of the
			// update diff.
			ObjectId newHeadId = repo.resolve(String.format(ORIGINBRANCH, findBranchName()));
			
			boolean createDiff = true;
			
			MergeResult mergeResult = result.getMergeResult();
		
			CommandResult ret;
			if (mergeResult == null) {
				RebaseResult rebaseResult = result.getRebaseResult();
				ret = processRebaseResult(rebaseResult, null);
				// A rebase stopped on conflicts, or a merge with conflicts, still gets the update
				// diff; other failures report only the processor's own list.
				if (!result.isSuccessful() && rebaseResult.getStatus() != RebaseResult.Status.STOPPED) {
					createDiff = false;
				}
			} else { 
				ret = processMergeResult(mergeResult, oldHeadId);
				if (!result.isSuccessful() && mergeResult.getMergeStatus() != MergeResult.MergeStatus.CONFLICTING) {
					createDiff = false;
				}
			}
			
			if (createDiff) {
				
				List<String> ignorePaths = new ArrayList<>();
				if (ret != null && ret.getList() != null) {
					for (FileInfo fi : (List<FileInfo>) ret.getList()) {
						ignorePaths.add(fi.getRelativePath());
					}
				}
				// Paths already listed by the processor are kept out of the diff and appended
				// afterwards, so each path appears once with the processor's status.
				List<FileInfo> updateList = getDiffsAsFileInfos(getDiffs(newHeadId, oldHeadId, null), ignorePaths, true);
				if (ret.getList() != null) {
					updateList.addAll((List<FileInfo>) ret.getList());
				}

				if (!updateList.isEmpty()) {
					for (FileInfo info : updateList) {
						if (info.getVersionStatus() == VersionStatus.ADDED) {
				            _projectUpdater.notifyAdded(_user, new File(_homeDir, info.getRelativePath()));
						} else if (info.getVersionStatus() == VersionStatus.DELETED) {
				            _projectUpdater.notifyDeleted(_user, new File(_homeDir, info.getRelativePath()));
						}
					}
		            _projectUpdater.notifyUpdateCompleted(_user);
				}
				
				ret.setList(updateList);
			}
			
			ret.setRevision(getHeadRevisionName(true));
			return ret;
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		}
	}
	
	/**
	 * Stages exactly relFilePaths: existing files are added and missing ones removed with git rm.
	 * With resetOthers every other staged path is unstaged first and returned, so a later call
	 * with that list and resetOthers false stages them again. For example with a and b staged,
	 * committing [a] unstages b, commits a and then restages b, taking b's current work-tree
	 * content.
	 */
	private List<String> updateIndex(List<String> relFilePaths, boolean resetOthers) throws GitAPIException, IOException {
		Status repoStatus = _jgitInstance.status().call();
		
		List<String> indexFiles = new ArrayList<>();
		
		// Index entries that are added, changed or removed, minus the paths being committed.
		if (resetOthers) {
			
			indexFiles.addAll(repoStatus.getAdded());
			indexFiles.addAll(repoStatus.getChanged());
			indexFiles.addAll(repoStatus.getRemoved());
			indexFiles.removeAll(relFilePaths);
			
			if (!indexFiles.isEmpty()) {
				ResetCommand resetCommand = _jgitInstance.reset();
				for (String indexFile : indexFiles) {
					resetCommand.addPath(indexFile);
				}
				resetCommand.call();
			}
		}
		
		AddCommand addCommand = _jgitInstance.add();
		boolean callAdd = false;

		RmCommand rmCommand = _jgitInstance.rm();
		boolean callRm = false;
		
		for (String fileRel : relFilePaths) {
			if (new File(_homeDir, fileRel).exists()) {
				addCommand.addFilepattern(fileRel);
				callAdd = true;
			} else {
				rmCommand.addFilepattern(fileRel);
				callRm = true;
			}
		}
		
		if (callAdd) {
			addCommand.call();
		}
		
		if (callRm) {
			rmCommand.call();
		}
		
		return indexFiles;
	}
	
	/**
	 * Turns a rebase outcome into a result listing the affected files. FAILED lists the failing
	 * paths, with message code 2 if any could not be deleted and 3 otherwise. STOPPED writes side
	 * files with the replayed commit as .mine and origin's branch as .theirs, marks the paths
	 * CONFLICTED and sets code 1. CONFLICTS and UNCOMMITTED_CHANGES list their paths as MODIFIED
	 * with code 3. OK pushes the rebased commits, UP_TO_DATE and FAST_FORWARD need nothing, and
	 * ABORTED and any other status throw.
	 */
	private CommandResult processRebaseResult(RebaseResult rebaseResult, FileInfo resolvedFileInfo) throws VersionControlException {
		try {
			CommandResult ret = new CommandResult(true);
			List<FileInfo> fiList = new ArrayList<>();
			
			String resolvedFilePath = null;
			if (resolvedFileInfo != null) {
				fiList.add(resolvedFileInfo);
				resolvedFilePath = resolvedFileInfo.getRelativePath();
			}
			
			if (rebaseResult.getStatus() == RebaseResult.Status.FAILED) {
				boolean cantDeleteError = false;
				for (Map.Entry<String, ResolveMerger.MergeFailureReason> entry : rebaseResult.getFailingPaths().entrySet()) {
					// The file passed in by resolve is dropped when it reappears here, so the
					// fresh entry replaces it; the comparison ignores case.
					if (entry.getKey().equalsIgnoreCase(resolvedFilePath)) {
						fiList.remove(resolvedFileInfo);
					}
					
					FileInfo fi = new FileInfo(_homeDir, new File(_homeDir, entry.getKey()));
					if (entry.getValue() == ResolveMerger.MergeFailureReason.COULD_NOT_DELETE) {
						fi.setProperty("message", "cannot delete");
						cantDeleteError = true;
					} else {
						fi.setProperty("message", "conflicting changes");
						fi.setVersionStatus(VersionStatus.MODIFIED);
					}
					fiList.add(fi);
				}
				if (cantDeleteError) {
					ret.setMsgCode(2);
				} else {
					ret.setMsgCode(3);
				}
			} else {
				
				Collection<String> conflictedPaths = null;
				VersionStatus vs = null;
				
				if (rebaseResult.getStatus() == RebaseResult.Status.STOPPED) {
					conflictedPaths = _jgitInstance.status().call().getConflicting();
					createConflictingFileVersions(conflictedPaths,
							_jgitInstance.getRepository().resolve(String.format(ORIGINBRANCH, findBranchName())),
							rebaseResult.getCurrentCommit());
					vs = VersionStatus.CONFLICTED;
					ret.setMsgCode(1);
				} else if (rebaseResult.getStatus() == RebaseResult.Status.CONFLICTS) {
					conflictedPaths = rebaseResult.getConflicts();
					vs = VersionStatus.MODIFIED;
					ret.setMsgCode(3);
				} else if (rebaseResult.getStatus() == RebaseResult.Status.UNCOMMITTED_CHANGES) {
					conflictedPaths = rebaseResult.getUncommittedChanges();
					vs = VersionStatus.MODIFIED;
					ret.setMsgCode(3);
				} else if (rebaseResult.getStatus() == RebaseResult.Status.ABORTED) {
					throw new VersionControlException("rebase aborted");
				} else {
					if (rebaseResult.getStatus() == RebaseResult.Status.OK) {
						try {
							PushCommand pushCommand = _jgitInstance.push();
							_authenticator.authenticate(pushCommand);
							pushCommand.call();
						} catch (SshNotExceptedException e) {
							throw new GitVersionControlException(e, _authenticator._isSSH);
						}
					} else if (rebaseResult.getStatus() != RebaseResult.Status.UP_TO_DATE && rebaseResult.getStatus() != RebaseResult.Status.FAST_FORWARD) {
						throw new VersionControlException("rebase failed");
					}
				}
				
				if (conflictedPaths != null) {
					for (String conflictFile : conflictedPaths) {
						if (conflictFile.equalsIgnoreCase(resolvedFilePath)) {
							fiList.remove(resolvedFileInfo);
						}
						
						FileInfo fi = new FileInfo(_homeDir, new File(_homeDir, conflictFile));
						if (vs != null) {
							fi.setVersionStatus(vs);
						}
						fiList.add(fi);
					}
				}
			}
			
			if (!fiList.isEmpty()) {
				ret.setList(fiList);
			}
			
			return ret;
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		}
	}
	
	/**
	 * Turns a merge outcome into a result the same way. FAILED lists failing paths with code 2 or
	 * 3. CONFLICTING writes side files with the pre-pull HEAD as .mine and origin's branch as
	 * .theirs and sets code 1. CHECKOUT_CONFLICT lists the blocking files as MODIFIED with code 3,
	 * a merge left uncommitted sets code 4, and ABORTED and NOT_SUPPORTED throw. Every other
	 * status, such as a fast-forward, a completed merge or already up to date, pushes.
	 */
	private CommandResult processMergeResult(MergeResult mergeResult, ObjectId oldCommit) throws VersionControlException {
		try {
			CommandResult ret = new CommandResult(true);
			List<FileInfo> fiList = new ArrayList<>();
			
			if (mergeResult.getMergeStatus() == MergeResult.MergeStatus.FAILED) {
				boolean cantDeleteError = false;
				for (Map.Entry<String, ResolveMerger.MergeFailureReason> failure : mergeResult.getFailingPaths().entrySet()) {
					FileInfo fi = new FileInfo(_homeDir, new File(_homeDir, failure.getKey()));
					if (failure.getValue() == ResolveMerger.MergeFailureReason.COULD_NOT_DELETE) {
						fi.setProperty("message", "cannot delete");
						cantDeleteError = true;
					} else {
						fi.setProperty("message", "conflicting changes");
						fi.setVersionStatus(VersionStatus.MODIFIED);
					}
					fiList.add(fi);
				}
				if (cantDeleteError) {
					ret.setMsgCode(2);
				} else {
					ret.setMsgCode(3);
				}
			} else {
				Collection<String> conflictedPaths = null;
				VersionStatus vs = null;
				
				// getConflicts maps each conflicting path to its conflict details; only the paths
				// are used.
				if (mergeResult.getMergeStatus() == MergeResult.MergeStatus.CONFLICTING) {
					conflictedPaths = mergeResult.getConflicts().keySet();
					createConflictingFileVersions(conflictedPaths,
							_jgitInstance.getRepository().resolve(String.format(ORIGINBRANCH, findBranchName())),
							oldCommit);
					vs = VersionStatus.CONFLICTED;
					ret.setMsgCode(1);
				} else if (mergeResult.getMergeStatus() == MergeResult.MergeStatus.CHECKOUT_CONFLICT) {
					conflictedPaths = mergeResult.getCheckoutConflicts();
					vs = VersionStatus.MODIFIED;
					ret.setMsgCode(3);
				} else if (mergeResult.getMergeStatus() == MergeResult.MergeStatus.MERGED_NOT_COMMITTED
						|| mergeResult.getMergeStatus() == MergeResult.MergeStatus.MERGED_SQUASHED_NOT_COMMITTED) {
					ret.setMsgCode(4);
				} else if (mergeResult.getMergeStatus() == MergeResult.MergeStatus.ABORTED) {
					throw new VersionControlException("merge aborted");
				} else if (mergeResult.getMergeStatus() == MergeResult.MergeStatus.NOT_SUPPORTED) {
					throw new VersionControlException("merging not supported");
				} else {
					try {
						PushCommand pushCommand = _jgitInstance.push();
						_authenticator.authenticate(pushCommand);
						pushCommand.call();
					} catch (SshNotExceptedException e) {
						throw new GitVersionControlException(e, _authenticator._isSSH);
					}
				}
				
				if (conflictedPaths != null) {
					for (String conflictFile : conflictedPaths) {
						FileInfo fi = new FileInfo(_homeDir, new File(_homeDir, conflictFile));
						if (vs != null) {
							fi.setVersionStatus(vs);
						}
						fiList.add(fi);
					}
				}
			}
			
			if (!fiList.isEmpty()) {
				ret.setList(fiList);
			}
			
			return ret;
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Lists untracked files under the path, or in the whole home, as UNVERSIONED, keyed and
	 * ordered by relative path; ignored files are not included.
	 */
	private synchronized CommandResult canBeAddedList(FileList command)
			throws VersionControlException {
		init(false);
		Map<String, FileInfo> addMap = new TreeMap<>();
		try {
			
			StatusCommand statusCommand = _jgitInstance.status();
			if (command.getFilePath() != null && command.getFilePath().length() > 0) {
				String relPath = new FileInfo(_homeDir, new File(_homeDir, command.getFilePath())).getRelativePath();
				if (!relPath.equals(".")) {
					statusCommand.addPath(command.getFilePath());
				}
			}
			
			Status status = statusCommand.call();
			
			CommandResult result = new CommandResult(true);
			Set<String> untrackedFileNames = status.getUntracked();
			ArrayList<File> untrackedFiles = new ArrayList<>();
			for (String fileName : untrackedFileNames) {
				untrackedFiles.add(new File(_homeDir, fileName));
			}
			Collections.sort(untrackedFiles, new FileComparator());
			for (File file : untrackedFiles) {
				FileInfo fi = new FileInfo(_homeDir, file);
				fi.setVersionStatus(VersionStatus.UNVERSIONED);
				addMap.put(fi.getRelativePath(), fi);
			}

			ArrayList<FileInfo> ret = new ArrayList<>();
			ret.addAll(addMap.values());
			result.setList(ret);
			return result;
		} catch (NoWorkTreeException | GitAPIException e) {
			throw new VersionControlException(e);
		}
	}
	
	/**
	 * Immediate children of the directory, depth 1, with every status and with directories
	 * included.
	 */
	private synchronized CommandResult dirList(FileList command) throws VersionControlException {
    	init(false);
    	
    	try {
    		Map<String, FileInfo> fileList = getStatusList(command.getFilePath(),
					ALLVERSIONSTATI, false, true, false, false, false, false);
			CommandResult result = new CommandResult(true);
			result.setList(new ArrayList<>(fileList.values()));
			
			return result;
		} catch (NoWorkTreeException | GitAPIException | IOException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Like dirList but recursive on request, with last-commit details per entry and, with
	 * checkRemote, a fetch and a remote status per entry.
	 */
	private synchronized CommandResult changesList(FileList command) throws VersionControlException {
    	init(false);
    	
    	try {
    		Map<String, FileInfo> fileList = getStatusList(command.getFilePath(),
					ALLVERSIONSTATI, command.isRecurse(), true, false, false, true, command.isCheckRemote());
			CommandResult result = new CommandResult(true);
			result.setList(new ArrayList<>(fileList.values()));
			
			return result;
		} catch (NoWorkTreeException | GitAPIException | IOException e) {
			throw new VersionControlException(e);
		}
	}
	
	/**
	 * Entries with a committable change, ADDED, MODIFIED, DELETED, MISSING or REPLACED, searched
	 * recursively. With NORMAL excluded, getStatusList builds the list for a directory from Git's
	 * status sets instead of walking files.
	 */
	private synchronized CommandResult canBeCommitedList(FileList command) throws VersionControlException {
    	init(false);

    	try {
    		List<VersionStatus> includedStati = new ArrayList<>(ALLVERSIONSTATI);
    		includedStati.remove(VersionStatus.NORMAL);
    		includedStati.remove(VersionStatus.READONLY);
    		includedStati.remove(VersionStatus.IGNORED);
    		includedStati.remove(VersionStatus.UNVERSIONED);
    		includedStati.remove(VersionStatus.CONFLICTED);
    		
    		Map<String, FileInfo> fileList = getStatusList(command.getFilePath(),
					includedStati, true, true, false, false, false, false);
			CommandResult result = new CommandResult(true);
			result.setList(new ArrayList<>(fileList.values()));
			
			return result;
		} catch (NoWorkTreeException | GitAPIException | IOException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Revertable entries are exactly the committable ones.
	 */
	private synchronized CommandResult canBeRevertedList(FileList command) throws VersionControlException {
		return canBeCommitedList(command);
	}

	/**
	 * Files, not directories, that the current user has not locked; files locked by other users
	 * are included because only the current user's lock counts as locked here.
	 */
	private synchronized CommandResult canBeLockedList(FileList command) throws VersionControlException {
    	init(false);

    	try {
    		List<VersionStatus> includedStati = new ArrayList<>(ALLVERSIONSTATI);
    		includedStati.remove(VersionStatus.IGNORED);
    		includedStati.remove(VersionStatus.UNVERSIONED);

    		Map<String, FileInfo> fileList = getStatusList(command.getFilePath(),
					includedStati, true, false, false, true, false, false);
			CommandResult result = new CommandResult(true);
			result.setList(new ArrayList<>(fileList.values()));
			
			return result;
		} catch (NoWorkTreeException | GitAPIException | IOException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Files that the current user has locked.
	 */
	private synchronized CommandResult canBeUnlockedList(FileList command) throws VersionControlException {
    	init(false);

    	try {
    		List<VersionStatus> includedStati = new ArrayList<>(ALLVERSIONSTATI);
    		includedStati.remove(VersionStatus.IGNORED);
    		includedStati.remove(VersionStatus.UNVERSIONED);

    		Map<String, FileInfo> fileList = getStatusList(command.getFilePath(),
					includedStati, true, false, true, false, false, false);
			CommandResult result = new CommandResult(true);
			result.setList(new ArrayList<>(fileList.values()));
			
			return result;
		} catch (NoWorkTreeException | GitAPIException | IOException e) {
			throw new VersionControlException(e);
		}
	}

    /**
     * Compares two revisions, either of which may be the working tree, as code "-5" parses to
     * null; when both are null the list is empty. Entries are ADDED, DELETED or MODIFIED, never
     * UPDATED, optionally limited to one path.
     */
    private synchronized CommandResult diffList(DiffList command) throws VersionControlException {
    	init(false);

    	Repository repo = _jgitInstance.getRepository();
		List<FileInfo> diffList = new ArrayList<>();

    	try {
    		String revOldString = parseRevision(command.getOldRevision(), repo);
    		String revNewString = parseRevision(command.getNewRevision(), repo);

    		// Two working-tree sides would compare the work tree with itself, so the diff is
    		// skipped.
    		if (revOldString != null || revNewString != null) {
    			PathFilter pathFilter = null;
    			if (command.getFilePath() != null && command.getFilePath().length() > 0) {
    				pathFilter = PathFilter.create(command.getFilePath());
    			}

    			List<DiffEntry> diffEntries = getDiffs(getTreeIterator(revNewString), getTreeIterator(revOldString), pathFilter);
    			diffList = getDiffsAsFileInfos(diffEntries, null, false);
    		}

    		CommandResult result = new CommandResult(true);
    		result.setList(diffList);

			return result;
		} catch (GitAPIException | IOException e) {
			throw new VersionControlException(e);
		}
	}

    /**
     * Every changed or conflicted path in the whole home, searched recursively and without
     * directories; stash apply uses it to keep only changes that still show.
     */
    private List<FileInfo> containsChangesList() throws VersionControlException {
		try {
    		List<VersionStatus> includedStati = new ArrayList<>(ALLVERSIONSTATI);
    		includedStati.remove(VersionStatus.NORMAL);
    		includedStati.remove(VersionStatus.READONLY);
    		includedStati.remove(VersionStatus.IGNORED);
    		includedStati.remove(VersionStatus.UNVERSIONED);

    		Map<String, FileInfo> fileList = getStatusList(null, includedStati,
    				true, false, false, false, false, false);

			return new ArrayList<FileInfo>(fileList.values());
		} catch (NoWorkTreeException | GitAPIException | IOException e) {
			throw new VersionControlException(e);
		}
	}

	/**
	 * Core of the file lists; returns FileInfos keyed and ordered by relative path. For a
	 * directory with NORMAL included it walks the files one level deep or fully, starts each as
	 * NORMAL, applies the lock filter and commit details, then lets updateGitStatus overwrite or
	 * drop entries by Git status. For a directory without NORMAL it builds entries from Git's
	 * status sets only, and for a single file it derives the status from a query limited to it.
	 * useRemote fetches and adds a "remoteStatus" property.
	 */
	private Map<String, FileInfo> getStatusList(String relFilePath, List<VersionStatus> includedStati,
			boolean recursive, boolean includeDirs, boolean onlyIfLocked, boolean onlyIfNotLocked, boolean addCommitDetails,
			boolean useRemote)
			throws VersionControlException, GitAPIException, NoWorkTreeException, IOException {
		Map<String, FileInfo> fileList = new TreeMap<>();
		
		StatusCommand statusCommand = _jgitInstance.status();
		
		File filePath = _homeDir;
		if (!StringUtil.isEmpty(relFilePath)) {
			// Canonicalized so that a path such as "a/../b" is queried as "b".
			filePath = new File(_homeDir, relFilePath).getCanonicalFile();
			String canRelFilePath = new FileInfo(_homeDir, filePath).getRelativePath();
			if (!canRelFilePath.equals(".")) {
				statusCommand.addPath(canRelFilePath);
			}
		}
		
		Status status = statusCommand.call();
		
		if (useRemote) {
			fetchRemoteCommits();
		}
		
		// Walking all files is needed only when NORMAL entries are wanted, because Git's status
		// sets never contain unchanged files.
		if (filePath.isDirectory()) {
    		if (includedStati.contains(VersionStatus.NORMAL)) {
    			int depth = 1;
    			if (recursive) {
    				depth = Integer.MAX_VALUE;
    			}
    			Iterator<Path> iter = getFileList(filePath, depth, true, includeDirs).iterator();
    			while(iter.hasNext()) {
    				FileInfo fi = new FileInfo(_homeDir, iter.next().toFile());
    				if (fi.getRelativePath().equals(".")) {
    					continue;
    				}
    				fi.setVersionStatus(VersionStatus.NORMAL);
    				if (useRemote) {
    					fi.setProperty("remoteStatus", VersionStatus.NORMAL.getName());
    				}
    				boolean locked = setLockedInfo(fi, false, true);
    				// locked means locked by the current user; onlyIfLocked drops unlocked entries
    				// and onlyIfNotLocked drops locked ones.
    				if (!locked && onlyIfLocked || locked && onlyIfNotLocked) {
    					continue;
    				}
    				if (addCommitDetails) {
    					setLastCommitFileDetails(fi, useRemote);
    				}
    				fileList.put(fi.getRelativePath(), fi);
    			}
    			updateGitStatus(filePath, fileList, status, includedStati, includeDirs, useRemote);
    		} else {
				addGitStatus(fileList, status, includedStati, recursive, onlyIfLocked, onlyIfNotLocked, addCommitDetails,
						useRemote);
        	}
    	}
		else {
			FileInfo fi = new FileInfo(_homeDir, filePath);
			setGitStatus(fi, status, false);
    		if (includedStati.contains(fi.getVersionStatus())) {
    			boolean locked = setLockedInfo(fi, false, true);
    			if (!locked && onlyIfLocked || locked && onlyIfNotLocked) {
    				;
    			} else {
    				if (addCommitDetails) {
    					setLastCommitFileDetails(fi, useRemote);
    				}
    				if (useRemote) {
    					if (fi.getVersionStatus() == VersionStatus.IGNORED
    							|| fi.getVersionStatus() == VersionStatus.UNVERSIONED) {
    						fi.setProperty("remoteStatus", VersionStatus.UNVERSIONED.getName());
    					} else {
    						fi.setProperty("remoteStatus", VersionStatus.NORMAL.getName());
    					}
    				}
					fileList.put(fi.getRelativePath(), fi);
    			}
    		}
		}

		// Only entries already in the list get a remote status, and nothing is set when origin's
		// branch equals HEAD or does not resolve.
		if (useRemote) {
			Repository repo = _jgitInstance.getRepository();
			ObjectId remoteHead = repo.resolve(String.format(ORIGINBRANCH, findBranchName()));
			ObjectId localHead = repo.resolve(Constants.HEAD);
			if (remoteHead != null && !remoteHead.equals(localHead)) {
				List<DiffEntry> diffEntries = getDiffs(repo.resolve(String.format(ORIGINBRANCH, findBranchName())),
						repo.resolve(Constants.HEAD), null);
				List<FileInfo> remoteDiffs = getDiffsAsFileInfos(diffEntries, null, false);
				for (FileInfo diffFi : remoteDiffs) {
					if (fileList.containsKey(diffFi.getRelativePath())) {
						FileInfo fi = fileList.get(diffFi.getRelativePath());
						fi.setProperty("remoteStatus", diffFi.getVersionStatus().getName());
					}
				}
			}
		}

		return fileList;
	}
	
	/**
	 * Overlays Git status on walked entries: each status set updates matching entries to its
	 * status when that status is wanted and removes them otherwise. With includeDirs the
	 * directories under the request path are classified as well: contents of ignored directories
	 * and of untracked folders get IGNORED or UNVERSIONED, and every other directory gets a status
	 * summarizing the paths below it.
	 */
	private void updateGitStatus(File reqFilePath, Map<String, FileInfo> fileList, Status status, List<VersionStatus> includingStati,
			boolean includeDirs, boolean addRemoteStatus) throws IOException, GitAPIException {
		Map<String, Set<String>> statusInfo = new HashMap<>();
		// Changed in the index or modified in the work tree, minus paths that are new, which count
		// as ADDED.
		Set<String> modified = new HashSet<>();
		modified.addAll(status.getChanged());
		modified.addAll(status.getModified());
		modified.removeAll(status.getAdded());
		statusInfo.put(VersionStatus.MODIFIED.getName(), modified);
		statusInfo.put(VersionStatus.ADDED.getName(), status.getAdded());
		statusInfo.put(VersionStatus.CONFLICTED.getName(), status.getConflicting());
		statusInfo.put(VersionStatus.DELETED.getName(), status.getRemoved());
		statusInfo.put(VersionStatus.IGNORED.getName(), status.getIgnoredNotInIndex());
		statusInfo.put(VersionStatus.MISSING.getName(), status.getMissing());
		Set<String> unversioned = new HashSet<>();
		unversioned.addAll(status.getUntracked());
		unversioned.addAll(status.getUntrackedFolders());
		statusInfo.put(VersionStatus.UNVERSIONED.getName(), unversioned);
		
		for (Map.Entry<String, Set<String>> entry : statusInfo.entrySet()) {
			VersionStatus versionStatus = VersionStatus.getInstance(entry.getKey());
			
			// Only status paths that are also keys of the map are touched.
			entry.getValue().forEach(string -> {
				if (fileList.containsKey(string)) {
    				FileInfo listItem = fileList.get(string);
    				if (addRemoteStatus && (versionStatus == VersionStatus.ADDED
    						|| versionStatus == VersionStatus.UNVERSIONED || versionStatus == VersionStatus.IGNORED)) {
    					listItem.setProperty("remoteStatus", VersionStatus.UNVERSIONED.getName());
    				}
    				if (includingStati.contains(versionStatus)) {
						if (versionStatus == VersionStatus.CONFLICTED) {
							setConflictingStatus(listItem);
						} else {
							listItem.setVersionStatus(versionStatus);
						}
						setLockedInfo(listItem, false, true);
    				} else {
    					fileList.remove(string);
    				}
				}
			});
		}
		
		// Canonical paths of every directory below the request path; covered folders are taken off
		// this list so the final loop handles only the rest.
		if (includeDirs && reqFilePath.isDirectory()) {
			List<String> folderList = new ArrayList<>();
			Iterator<Path> folderIter = getFileList(reqFilePath, Integer.MAX_VALUE, false, true).iterator();
			while(folderIter.hasNext()) {
				folderList.add(folderIter.next().toFile().getCanonicalPath());
			}
			
			// First pass: ignored directories, whose files and folders all become IGNORED; second
			// pass: untracked folders, whose subfolders become UNVERSIONED.
			Set<String> processList = status.getIgnoredNotInIndex();
			VersionStatus[] stati = {VersionStatus.IGNORED, VersionStatus.UNVERSIONED};
			
			for (VersionStatus vs : stati) {
				for (String folderPath : processList) {
					File folderFile = new File(_homeDir, folderPath);
					if (folderFile.isDirectory()) {
						
						folderList.remove(folderFile.getCanonicalPath());
						
						boolean includeFiles = false;
						if (vs == VersionStatus.IGNORED) {
							includeFiles = true;
						}
						
						Iterator<Path> subFolderIter = getFileList(folderFile, Integer.MAX_VALUE, includeFiles, true).iterator();
						while (subFolderIter.hasNext()) {
							File subFolderFile = subFolderIter.next().toFile();
							FileInfo subFolderFi = new FileInfo(_homeDir, subFolderFile);
							subFolderFi.setVersionStatus(vs);
							String relPath = subFolderFi.getRelativePath();
							if (fileList.containsKey(relPath)) {
	    						FileInfo listItem = fileList.get(relPath);
	    						if (includingStati.contains(vs)) {
	    							listItem.setVersionStatus(vs);
									setLockedInfo(listItem, false, true);
									if (addRemoteStatus) {
										listItem.setProperty("remoteStatus", VersionStatus.UNVERSIONED.getName());
									}
	    						} else {
	    							fileList.remove(relPath);
	    						}
							}
							folderList.remove(subFolderFile.getCanonicalPath());
						}
					}
				}
				processList = status.getUntrackedFolders();
			}
			
			// Remaining directories get a derived status from setGitStatus with direct false, that
			// is by prefix match against the reported paths.
			for (String otherFolder : folderList) {
				FileInfo fi = new FileInfo(_homeDir, new File(otherFolder));
				setGitStatus(fi, status, false);
				String relPath = fi.getRelativePath();
				if (fileList.containsKey(relPath)) {
					FileInfo listItem = fileList.get(relPath);
					VersionStatus vs = fi.getVersionStatus();
					if (includingStati.contains(vs)) {	
						listItem.setVersionStatus(vs);
						setLockedInfo(listItem, false, true);
					} else {
						fileList.remove(relPath);
					}
				}
			}
		}
	}

	/**
	 * Sets fi's status from a Status. For a directory queried directly, an untracked or ignored
	 * ancestor decides first, then any conflict or change in the status applies to it; otherwise,
	 * and except for the root, it is CONFLICTED or MODIFIED only when a reported path starts with
	 * its relative path. For a file the status must concern that file alone, and the outcome
	 * follows a fixed order: clean gives NORMAL or READONLY, then CONFLICTED, ADDED, MISSING,
	 * DELETED, IGNORED or NORMAL, UNVERSIONED, and MODIFIED last.
	 */
	private void setGitStatus(FileInfo fi, Status status, boolean direct) {
		File f = new File(_homeDir, fi.getRelativePath());
		if (f.isDirectory()) {
			 
			VersionStatus vs = null;
			
			if (direct) {
				String relPath = fi.getRelativePath();
				// Walks up the path, for example "a/b/c", then "a/b", then "a", until getParent
				// returns null.
				while (relPath != null && vs == null) {
					if (status.getUntrackedFolders().contains(relPath)) {
						vs = VersionStatus.UNVERSIONED;
					} else if (status.getIgnoredNotInIndex().contains(relPath)) {
						vs = VersionStatus.IGNORED;
					}
					relPath = new File(relPath).getParent();
				}
			}
			
			// Conflicts take precedence over other changes for a directory.
			if (vs == null && !status.getConflicting().isEmpty()) {
				if (direct || fi.getRelativePath().equals(".")) {
					vs = VersionStatus.CONFLICTED;
				} else {
					if (status.getConflicting().stream().anyMatch(s -> s.startsWith(fi.getRelativePath()))) {
						vs = VersionStatus.CONFLICTED;
					}
				}
			}
			if (vs == null && (!status.getModified().isEmpty() || !status.getAdded().isEmpty()
					|| !status.getRemoved().isEmpty() || !status.getMissing().isEmpty())) {
				if (direct || fi.getRelativePath().equals(".")) {
					vs = VersionStatus.MODIFIED;
				} else {
					if (status.getModified().stream().anyMatch(s -> s.startsWith(fi.getRelativePath()))
							|| status.getAdded().stream().anyMatch(s -> s.startsWith(fi.getRelativePath()))
							|| status.getRemoved().stream().anyMatch(s -> s.startsWith(fi.getRelativePath()))
							|| status.getMissing().stream().anyMatch(s -> s.startsWith(fi.getRelativePath()))) {
						vs = VersionStatus.MODIFIED;
					}
				}
			}
			if (vs == null) {
				vs = VersionStatus.NORMAL;
			}
			
			fi.setVersionStatus(vs);
		} else {
			// Clean with no ignored or untracked entry: the file is unchanged, and read-only only
			// when it cannot be written.
			if (status.isClean() && status.getIgnoredNotInIndex().isEmpty() && status.getUntracked().isEmpty()
					&& status.getUntrackedFolders().isEmpty()) {
				if (!fi.canWrite()) {
					fi.setVersionStatus(VersionStatus.READONLY);
				} else {
					fi.setVersionStatus(VersionStatus.NORMAL);
				}
			} else if (!status.getConflicting().isEmpty()) {
				setConflictingStatus(fi);				
			} else if (!status.getAdded().isEmpty()) {
				fi.setVersionStatus(VersionStatus.ADDED);
			} else if (status.getModified().isEmpty() && status.getChanged().isEmpty()) {
				if (!status.getMissing().isEmpty()) {
					fi.setVersionStatus(VersionStatus.MISSING);		
				} else if (!status.getRemoved().isEmpty()) {
					fi.setVersionStatus(VersionStatus.DELETED);
				} else if (status.getUntracked().isEmpty() && status.getUntrackedFolders().isEmpty()) {
					if (!status.getIgnoredNotInIndex().isEmpty()) {
						fi.setVersionStatus(VersionStatus.IGNORED);
					} else {
						fi.setVersionStatus(VersionStatus.NORMAL);
					}
				} else {
					fi.setVersionStatus(VersionStatus.UNVERSIONED);
				}
			} else {
				fi.setVersionStatus(VersionStatus.MODIFIED);
			}
		}
	}

	/**
	 * Adds one entry per path of each wanted status set. Later puts replace earlier ones, so the
	 * order of includingStati decides between sets; with ALLVERSIONSTATI a path that is both
	 * modified and conflicted ends up CONFLICTED.
	 */
	private void addGitStatus(Map<String, FileInfo> fileList, Status status, List<VersionStatus> includingStati,
			boolean recursive, boolean onlyIfLocked, boolean onlyIfNotLocked, boolean addDetails, boolean useRemote)
			throws VersionControlException, IOException {
		for (VersionStatus versionStatus : includingStati) {
    		if (versionStatus == VersionStatus.ADDED) {
    			addFiles(fileList, status.getAdded(), VersionStatus.ADDED, recursive, onlyIfLocked, onlyIfNotLocked, addDetails, useRemote);
    		} else if (versionStatus == VersionStatus.MODIFIED) {
				Set<String> modified = new HashSet<>();
				modified.addAll(status.getChanged());
				modified.addAll(status.getModified());
				modified.removeAll(status.getAdded());
    			addFiles(fileList, modified, VersionStatus.MODIFIED, recursive, onlyIfLocked, onlyIfNotLocked, addDetails, useRemote);
    		} else if (versionStatus == VersionStatus.CONFLICTED) {
    			addFiles(fileList, status.getConflicting(), VersionStatus.CONFLICTED, recursive, onlyIfLocked, onlyIfNotLocked, addDetails, useRemote);
    		} else if (versionStatus == VersionStatus.DELETED) {
    			addFiles(fileList, status.getRemoved(), VersionStatus.DELETED, recursive, onlyIfLocked, onlyIfNotLocked, addDetails, useRemote);
    		} else if (versionStatus == VersionStatus.IGNORED) {
    			addFiles(fileList, status.getIgnoredNotInIndex(), VersionStatus.IGNORED, recursive, onlyIfLocked, onlyIfNotLocked, addDetails, useRemote);
    		} else if (versionStatus == VersionStatus.MISSING) {
    			addFiles(fileList, status.getMissing(), VersionStatus.MISSING, recursive, onlyIfLocked, onlyIfNotLocked, addDetails, useRemote);
    		} else if (versionStatus == VersionStatus.UNVERSIONED) {
    			addFiles(fileList, status.getUntracked(), VersionStatus.UNVERSIONED, recursive, onlyIfLocked, onlyIfNotLocked, addDetails, useRemote);
    			addFiles(fileList, status.getUntrackedFolders(), VersionStatus.UNVERSIONED, recursive, onlyIfLocked, onlyIfNotLocked, addDetails, useRemote);
    		}
    	}
	}
	
	/**
	 * Adds the paths of one status set with the lock filter and optional commit details; keys are
	 * the paths as Git reports them.
	 */
	private void addFiles(Map<String, FileInfo> fileList, Set<String> fileNames, VersionStatus status, boolean recursive,
			boolean onlyIfLocked, boolean onlyIfNotLocked, boolean addDetails, boolean useRemote) throws VersionControlException, IOException {
		for (String fileName : fileNames) {
			// Without recursion only top-level paths are kept: "a.txt" stays and "src/a.txt" is
			// skipped.
			if (!recursive && (fileName.contains("\\") || fileName.contains("/"))) {
				continue;
			}
			
			FileInfo fi = new FileInfo(_homeDir, new File(_homeDir, fileName));
			if (status == VersionStatus.CONFLICTED) {
				setConflictingStatus(fi);
			} else {
				fi.setVersionStatus(status);
			}
			boolean locked = setLockedInfo(fi, false, true);
			if (!locked && onlyIfLocked || locked && onlyIfNotLocked) {
				continue;
			}
			if (addDetails) {
					setLastCommitFileDetails(fi, useRemote);
			}
			fileList.put(fileName, fi);
		}
	}
	
	/**
	 * Sets "author", "date" and "committedRevision" from the newest commit that touches the file
	 * on the current branch, or on origin's copy with useRemote. With no such commit only "date"
	 * is set, from the file's modification time, and Git errors leave the properties unset.
	 */
	private void setLastCommitFileDetails(FileInfo fi, boolean useRemote) throws VersionControlException, IOException {
		try {
			LogCommand command = _jgitInstance.log();
			String startRevision;
			if (useRemote) {
				startRevision = String.format(ORIGINBRANCH, findBranchName());
			} else {
				startRevision = findBranchName();
			}
			command.add(_jgitInstance.getRepository().resolve(startRevision));
			command.addPath(fi.getRelativePath());
			command.setMaxCount(1);
			Iterator<RevCommit> logResult = command.call().iterator();
			
			if (logResult.hasNext()) {
				RevCommit rev = logResult.next();
				fi.setProperty("author", rev.getAuthorIdent().getName());
				// Commit time is in seconds; the format keeps whole seconds, which
				// isMostRecentVersion relies on when it parses the value back.
				ZonedDateTime zdt =  Instant.ofEpochMilli(rev.getCommitTime() * 1000l).atZone(ZoneId.systemDefault());
				fi.setProperty("date", zdt.format(TIME_FORMATTER));
				fi.setProperty("committedRevision", rev.abbreviate(REVISION_STRING_LENGTH).name());
			} else {
				// Fallback date for files that no commit has touched.
				ZonedDateTime zdt = Instant.ofEpochMilli(new File(_homeDir, fi.getRelativePath()).lastModified()).atZone(ZoneId.systemDefault());
				fi.setProperty("date", zdt.format(TIME_FORMATTER));
			}
		} catch (GitAPIException e) {
			// ignore
		}
	}
	
	/**
	 * JGit's getBranch returns the full commit id instead of a branch name when HEAD is detached,
	 * so equality with HEAD's full id means detached. A repository without commits yields "0" for
	 * HEAD and counts as not detached.
	 */
	private boolean isDetachedMode() throws GitAPIException, IOException {
		
		String branchName = _jgitInstance.getRepository().getBranch();
		String headCommitHash = getHeadRevisionName(false);

		if (headCommitHash.equals(branchName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The checked-out branch, or when HEAD is detached the configured branch, else the server
	 * default, which is then cached in _gitBranch so that later calls skip the remote query.
	 */
	private String findBranchName() throws IOException, GitAPIException, VersionControlException {
		
		if (!isDetachedMode()) {
			return _jgitInstance.getRepository().getBranch();
		} else {
			if (StringUtil.isEmpty(_gitBranch)) {
				String branchName = findServerDefaultBranchName();
				if (branchName == null) {
					throw new VersionControlException("Can't find default branch.");
				}
	
				// cache branch name
				_gitBranch = branchName;
			}
			return _gitBranch;
		}
	}
	
	/**
	 * Asks the remote for HEAD. A symbolic HEAD gives "refs/heads/x", which becomes "x". A
	 * non-symbolic HEAD gives its object id. Without a remote HEAD, the local and
	 * remote-tracking branch names decide: a single name wins, and otherwise exactly one of
	 * "master" or "main" must be present.
	 */
	private String findServerDefaultBranchName() throws GitAPIException, VersionControlException {
		// ls-remote against the URL itself, so it works without a configured remote and before
		// anything has been fetched.
		LsRemoteCommand command = Git.lsRemoteRepository().setRemote(_gitUrl);
		_authenticator.authenticate(command);
		Map<String, Ref> headMap = command.callAsMap();

		Ref head = headMap.get(Constants.HEAD);
		String branchName = null;
		if (head != null) {
			// A symbolic HEAD points at a branch ref such as "refs/heads/main", which the prefix
			// strip below turns into "main".
			if (head.isSymbolic()) {
				Ref b = head.getTarget();
				branchName = b.getName();
			} else {
				AnyObjectId id = head.getObjectId();
				branchName = id.getName(); 
			}
			if (branchName.startsWith("refs/heads/")) {
				branchName = branchName.substring("refs/heads/".length());
			}
		}
		
		// Fallback over local and origin branches, with "origin/" stripped so a local branch and
		// its tracking branch count once. For example {main, feature} gives main, while {master,
		// main} and {a, b} both give null.
		if (branchName == null) {
			List<Ref> branchList = _jgitInstance.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
			Set<String> branchNames = new HashSet<String>();
			for (Ref branch : branchList) {
				String name = branch.getName();
				if (name.startsWith("refs/heads/")) {
					branchNames.add(name.substring("refs/heads/".length()));
				} else if (name.startsWith("refs/remotes/")) {
					String originName = name.substring("refs/remotes/".length());
					if (originName.startsWith("origin/")) {
						originName = originName.substring("origin/".length());
					}
					branchNames.add(originName);
				}
			}

			// A single branch name wins without looking at the default names.
			if (branchNames.size() == 1) {
				branchName = branchNames.iterator().next();
			} else if (branchNames.size() > 1) {
				for (String defaultName : DEFAULT_BRANCH_NAMES) {
					if (branchNames.contains(defaultName)) {
						if (branchName != null) {
							// multiple default branches -> ambiguity
							branchName = null;
							break;
						} else {
							branchName = defaultName;
						}
					}
				}
			}
		}
		
		return branchName;
	}
	
	/**
	 * A null commit stands for the working tree; any other is resolved through "<commit>^{tree}"
	 * to its tree.
	 */
	private AbstractTreeIterator getTreeIterator(String commit) throws IOException {
		if (commit == null) {
			return new FileTreeIterator(_jgitInstance.getRepository());
		}
		
		// For example "HEAD^{tree}" resolves to HEAD's root tree id.
		ObjectId treeId = _jgitInstance.getRepository().resolve(String.format(REFERENCE, commit));
		
		return getTreeIterator(treeId);
	}
	
	/**
	 * The parser reads the tree content during reset, so the reader can be closed before the
	 * parser is used.
	 */
	private AbstractTreeIterator getTreeIterator(ObjectId treeId) throws IOException {
		CanonicalTreeParser treeParser = new CanonicalTreeParser();
		Repository repository = _jgitInstance.getRepository();
		
		try (ObjectReader reader = repository.newObjectReader()) {
			treeParser.reset(reader, treeId);
		}
		
		return treeParser;
	}
	
	/**
	 * Streams paths under filePath up to depth levels, always including filePath itself, which
	 * callers skip as ".". Entries inside <home>/.git and lock files are hidden; includeDirs alone
	 * keeps directories, includeFiles alone keeps files, and both keep everything.
	 */
	private Stream<Path> getFileList(File filePath, int depth, boolean includeFiles, boolean includeDirs) throws IOException {
		if (!includeFiles && !includeDirs) {
			// With neither files nor directories wanted, depth 0 yields only the start path.
			return Files.walk(filePath.toPath(), 0);
		}
		// Each walk must be closed or fully consumed by the caller to release its directory
		// handles.
		Stream<Path> fileStream = Files.walk(filePath.toPath(), depth)
					.filter(path -> !path.startsWith(new File(_homeDir, ".git").toPath())
						&& !path.getFileName().toString().endsWith(LOCK_FILE_SUFFIX)
						&& (!includeDirs || includeFiles || Files.isDirectory(path))
						&& (includeDirs || !includeFiles || !Files.isDirectory(path)));
		return fileStream;
	}

	/**
	 * Rewrites an ignore file. Unless replaceAll, the existing lines are kept minus the removed
	 * patterns and minus any pattern about to be added, and the added ones are appended, so
	 * re-adding a pattern moves it to the end instead of duplicating it. Patterns are split at any
	 * character of delimiter and, with patternBaseDir, prefixed as "dir/pattern". For example
	 * existing [a, b] with set "b;c" and delimiter ";," keeps [a] and writes a, b, c.
	 */
	private void updateIgnoreFile(String ignoreFileName, String patternSet, String patternRemove,
			boolean replaceAll, String delimiter, String patternBaseDir) throws IOException {
		
		List<String> ignoredList = new ArrayList<>();
		// readIgnorePattern joins lines with CRLF, so splitting on CRLF gives back the lines.
		if (!replaceAll) {
			String fileIgnorePattern = readIgnorePattern(ignoreFileName, null);
			ignoredList.addAll(Arrays.asList(fileIgnorePattern.split("\r\n")));
		}
		List<String> tokenListSet = new ArrayList<>();
		List<String> tokenListRemove = new ArrayList<>();
		
		StringBuilder builder = new StringBuilder();

		if (!StringUtil.isEmpty(patternSet)) {
			StringTokenizer st = new StringTokenizer(patternSet, delimiter);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (patternBaseDir == null) {
					tokenListSet.add(token);
				} else {
					builder.append(patternBaseDir).append("/").append(token);
					tokenListSet.add(builder.toString());
					builder.setLength(0);
				}
			}
		}
		
		if (!StringUtil.isEmpty(patternRemove) && !replaceAll) {
			StringTokenizer st = new StringTokenizer(patternRemove, delimiter);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (patternBaseDir == null) {
					tokenListRemove.add(token);
				} else {
					builder.append(patternBaseDir).append("/").append(token);
					tokenListRemove.add(builder.toString());
					builder.setLength(0);
				}
			}
		}
		
		// Removing the added patterns from the kept lines avoids writing them twice.
		ignoredList.removeAll(tokenListSet);
		ignoredList.removeAll(tokenListRemove);

		File ignoreFile = new File(_homeDir, ignoreFileName);
		// Creates .git/info the first time the local exclude file is written.
		ignoreFile.getParentFile().mkdirs();

		try (BufferedWriter writer = new BufferedWriter(new FileWriter(ignoreFile))) {
			for (String token : ignoredList) {
				writer.write(token);
				writer.newLine();
			}
			for (String token : tokenListSet) {
				writer.write(token);
				writer.newLine();
			}
		}
	}

	
	private String readIgnorePattern(String ignoreFileName, String relFilePath) throws IOException {
		StringBuilder builder = new StringBuilder();
		String linebreak = "\r\n";

		File ignoreFile = new File(_homeDir, ignoreFileName);
		if (ignoreFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(ignoreFile))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					// Both '/' and '\' after the directory name count as its prefix.
					if (!StringUtil.isEmpty(relFilePath) && !relFilePath.equals(".")) {
						if (line.startsWith(relFilePath + "/") || line.startsWith(relFilePath + "\\")) {
							line = line.substring(relFilePath.length() + 1);
							builder.append(line);
							builder.append(linebreak);
						}
					} else {
						builder.append(line);
						builder.append(linebreak);
					}
				}
			}

			// Drops the trailing CRLF after the last line.
			if (builder.length() > 0) { 
				builder.delete(
						builder.length() - linebreak.length(), builder.length());
			}
		}
		
		return builder.toString();
	}

	/**
	 * Takes a lock on one file for the current user. Under the class monitor and a shared lock on
	 * the repo map file it reloads the registry if needed, refuses or steals a lock held by
	 * someone else, and refuses when origin has a newer commit for the file. It then writes the
	 * lock file, copies it into every other home registered for the same lock URI, and makes the
	 * file writable.
	 */
	private void lockFile(String filepath, boolean stealLock,
			String message) throws VersionControlException, GitAPIException, IOException {

		File f = getHomeFile(filepath);
		if (f.exists() && f.isDirectory()) {
			throw new VersionControlException("Can't lock directory.");
		}
		// The shared file lock keeps updateRepoMap's exclusive write out while the registry is
		// used here.
		synchronized (GitManager.class) {
		try (FileInputStream fileInputStream = new FileInputStream(getRepoMapFileName());
				FileChannel channel = fileInputStream.getChannel();
				FileLock lock = channel.lock(0, Long.MAX_VALUE, true)) {
			if (!isRepoMapUptodate()) {
				byte[] content = IOUtils.toByteArray(new BufferedInputStream(fileInputStream));
				File repoFile = new File(getRepoMapFileName());
				initRepoMap(new ByteArrayInputStream(content), repoFile.lastModified());
			}
			
			String relFilePath = getLockFileName(filepath);
	
			File lockFile = getHomeFile(relFilePath);
	
			if (lockFile.exists()) {
				// Lock file content is owner, CRLF, message; a file without CRLF has no recognized
				// owner and is overwritten, and a lock already held by the current user is
				// rewritten with the new message.
				String[] userNameAndMsg = new String(FileUtil.readFile(lockFile), DEFAULT_ENCODING).split("\r\n", 2);
				if (userNameAndMsg != null && userNameAndMsg.length > 1) {
					if (!getUserName().equals(userNameAndMsg[0])) {
						if (!stealLock) {
							throw new VersionControlException(
									String.format("Already locked by user '%s'. Lock message: '%s'", userNameAndMsg[0], userNameAndMsg[1]));
						} else {
							if (!lockFile.delete()) {
								throw new IOException("Could not delete lock file " + lockFile.getAbsolutePath());
							}
							// Stealing removes the other user's lock locally and in the other
							// homes before the new one is written.
							deleteLockfileFromRemote(relFilePath, getLockUri(), _homeDir);
						}
					}
				}
			}
			
			// Fetches and compares commit times, so a lock is refused while the local copy is
			// behind origin for this file.
			if (!isMostRecentVersion(filepath)) {
				throw new VersionControlException("Lock failed. Newer version exists.");
			}
			
			try {
				try (FileOutputStream os = new FileOutputStream(lockFile)) {
					// The owner is written as UTF-8, matching how the content is decoded and split
					// when read back.
					os.write(getUserName().getBytes(DEFAULT_ENCODING));
					os.write("\r\n".getBytes());
					if (message != null) {
						os.write(message.getBytes());
					}
				}
				pushLockFile(relFilePath, lockFile, false);
				// The lock holder gets write access even when needs-lock handling made the file
				// read-only.
				if (!f.isDirectory()) {
					if (!f.canWrite()) {
						f.setWritable(true);
					}
				}
			} catch (IOException e) {
				// On failure the copies in other homes and the local lock file are removed again,
				// so no partial lock remains; errors during that cleanup are only logged.
				try {
					deleteLockfileFromRemote(relFilePath, getLockUri(), _homeDir);
					if (!lockFile.delete()) {
						throw new IOException("Could not delete lock file " + lockFile.getAbsolutePath());
					}
				} catch (IOException inner) {
					log.warn(inner);
				}
				throw e;
			}
		}
		}
	}
	
	/**
	 * Releases a lock; a path without a lock file is a no-op. The lock file is removed from the
	 * other homes and then locally, under the same locks as lockFile, and afterwards a tracked
	 * file matching the needs-lock patterns is made read-only again. If this fails with an
	 * IOException, the lock file is copied back into homes that lost it before the error is
	 * rethrown.
	 */
	private void unlockFile(String filepath, boolean breakLock) throws VersionControlException, IOException {

		String relFilePath = getLockFileName(filepath);
		
		File lockFile = getHomeFile(relFilePath);

		if (lockFile.exists()) {
			// Without breakLock only the owner may unlock; a file without a recognized owner can
			// be unlocked by anyone.
			if (!breakLock) {
				String[] userNameAndMsg = new String(FileUtil.readFile(lockFile), DEFAULT_ENCODING).split("\r\n", 2);
				if (userNameAndMsg != null && userNameAndMsg.length > 1) {
					if (!getUserName().equals(userNameAndMsg[0])) {
						throw new VersionControlException("Unlock failed. Not locked by current user.");
					}
				}
			}
			
			// Same serialization as lockFile: the class monitor inside this JVM and a shared lock
			// on the repo map file.
			synchronized (GitManager.class) {
			try (FileInputStream fileInputStream = new FileInputStream(getRepoMapFileName());
					FileChannel channel = fileInputStream.getChannel();
					FileLock lock = channel.lock(0, Long.MAX_VALUE, true)) {
				if (!isRepoMapUptodate()) {
					byte[] content = IOUtils.toByteArray(new BufferedInputStream(fileInputStream));
					File repoFile = new File(getRepoMapFileName());
					initRepoMap(new ByteArrayInputStream(content), repoFile.lastModified());
				}
				
				try {
					deleteLockfileFromRemote(relFilePath, getLockUri(), _homeDir);
					if (!lockFile.delete()) {
						throw new IOException("Could not delete lock file " + lockFile.getAbsolutePath());
					}
					
					// status is re-entered on this thread; both monitors are reentrant, so holding
					// them does not block the call.
					com.pelvonia.asteria.vc.command.Status statusCommand = new com.pelvonia.asteria.vc.command.Status(filepath);
					FileInfo fileInfo = (FileInfo) status(statusCommand).getList().get(0);

					File file = new File(_homeDir, filepath);
					// ADDED, IGNORED and UNVERSIONED files are never made read-only, matching
					// setLockedInfo.
					if (!file.isDirectory() && file.canWrite() && isNeedLock(file)
							&& fileInfo.getVersionStatus() != VersionStatus.ADDED
							&& fileInfo.getVersionStatus() != VersionStatus.IGNORED
							&& fileInfo.getVersionStatus() != VersionStatus.UNVERSIONED) {
						
						file.setReadOnly();
					}
				} catch (IOException e) {
					// ifNotExists restores the lock only in homes where it was already deleted.
					pushLockFile(relFilePath, lockFile, true);
					throw e;
				}
			}
			}
		}
	}
	
	/**
	 * Copies the lock file to the same relative path in each other registered home that still
	 * exists; with fewer than two homes nothing is shared. With ifNotExists, homes that already
	 * hold a lock file are left alone; otherwise their file is replaced.
	 */
	private void pushLockFile(String relFilePath, File lockFile, boolean ifNotExists) throws IOException, VersionControlException {
		Set<String> conHomes = GITREPO_HOMEFOLDER_MAP.get(getLockUri());
		if (conHomes != null && conHomes.size() > 1) {
			for (String conHome : conHomes) {
				if (!new File(conHome).exists() || conHome.equals(_homeDir.getAbsolutePath())) {
					continue;
				}
				
				File remoteLockFile = new File(conHome, relFilePath);
				if (ifNotExists && remoteLockFile.exists()) {
					continue;
				}
				if (remoteLockFile.exists()) {
					remoteLockFile.delete();
				}
				FileUtil.copy(lockFile, remoteLockFile);
			}
		}
	}
    
	/**
	 * Reads the file's lock file into "lockOwner", "lockComment" and "lockKind" and applies
	 * needs-lock permissions. It returns true when the lock belongs to another user and
	 * checkRemoteLock is set, or to the current user and checkLocalLock is set. Tracked files
	 * matching the needs-lock patterns without the current user's lock become read-only, NORMAL
	 * turning into READONLY; other read-only files become writable, READONLY turning back into
	 * NORMAL.
	 */
	private boolean setLockedInfo(FileInfo fi, boolean checkRemoteLock, boolean checkLocalLock) {
		boolean ret = false;
		
		// The lock file lives next to the file: "<path>_vc.$$$".
		String lockedFileName = getLockFileName(fi.getRelativePath());
		File lockFile = new File(_homeDir, lockedFileName);

		boolean localLock = false;
		if (lockFile.exists()) {
			try {
				String[] userNameAndMsg = new String(FileUtil.readFile(lockFile), DEFAULT_ENCODING).split("\r\n", 2);
				if (userNameAndMsg != null && userNameAndMsg.length > 1) {
					if (!StringUtil.isEmpty(userNameAndMsg[0])) {
						fi.setProperty("lockOwner", userNameAndMsg[0]);
						fi.setProperty("lockComment", userNameAndMsg[1]);
						
						// "local" means locked by the current user, "remote" by anyone else.
						if (getUserName().equals(userNameAndMsg[0])) {
							fi.setProperty("lockKind", "local");
							localLock = true;
							if (checkLocalLock) {
								ret = true;
							}
						} else {
							fi.setProperty("lockKind", "remote");
							if (checkRemoteLock) {
								ret = true;
							}
						}
					}
				}
			} catch (IOException e) {
				// An unreadable lock file counts as no lock and skips the permission handling.
				return false;
			}
		}
		File file = new File(_homeDir, fi.getRelativePath());

		// Directories are never made read-only or writable here.
		if (!file.isDirectory()) {
			if (isNeedLock(file) && !localLock
					&& fi.getVersionStatus() != VersionStatus.ADDED
					&& fi.getVersionStatus() != VersionStatus.IGNORED
					&& fi.getVersionStatus() != VersionStatus.UNVERSIONED) {
				
				if (fi.getVersionStatus() != VersionStatus.READONLY) {
					file.setReadOnly();
					if (fi.getVersionStatus() == VersionStatus.NORMAL) {
						fi.setVersionStatus(VersionStatus.READONLY);
					}
				}
			} else if (!file.canWrite()) {
				file.setWritable(true);
				if (fi.getVersionStatus() == VersionStatus.READONLY) {
					fi.setVersionStatus(VersionStatus.NORMAL);
				}
			}
		}
		
		return ret;
	}

	/**
	 * Fetches, then checks whether the newest commit on origin's branch touching the file is later
	 * than HEAD. No such commit, or one equal to HEAD, means up to date. Otherwise commit times
	 * are compared at second precision in the system zone, so a remote commit at 10:05:00 against
	 * HEAD at 10:00:00 returns false; equal times count as up to date.
	 */
	private boolean isMostRecentVersion(String filepath) throws GitAPIException, VersionControlException, IOException {
		fetchRemoteCommits();
		FileInfo fi = new FileInfo(_homeDir, new File(_homeDir, filepath));
		setLastCommitFileDetails(fi, true);
		
		Repository repo = _jgitInstance.getRepository();
		ObjectId headId = repo.resolve(Constants.HEAD);

		String recentRev = fi.getProperty("committedRevision");
		// getHeadRevisionName(true) gives the same 8-character form as committedRevision, so both
		// names compare directly.
		if (recentRev == null || recentRev.equalsIgnoreCase(getHeadRevisionName(true))) {
			return true;
		}
		
		try (RevWalk revWalk = new RevWalk(repo)) {
			RevCommit commit = revWalk.parseCommit(headId);
			// Commit time is in seconds; multiplying by 1000 as long converts to milliseconds.
			ZonedDateTime headTime = Instant.ofEpochMilli(commit.getCommitTime() * 1000l).atZone(ZoneId.systemDefault());
			
			String revDate = fi.getProperty("date");
			ZonedDateTime lastCommitTime =
					LocalDateTime.parse(revDate, TIME_FORMATTER).atZone(ZoneId.systemDefault());

			if (lastCommitTime.isAfter(headTime)) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * Lists the changes a commit introduced: a root commit against the empty tree, so every file
	 * is an ADD, a merge through getMergeDiff, and any other commit against its only parent.
	 */
	private Collection<DiffEntry> getCommitChanges(RevCommit commit) throws IOException, GitAPIException {
		try (RevWalk walk = new RevWalk(_jgitInstance.getRepository())) {
			walk.markStart(walk.parseCommit(commit));
			// Re-parses the commit in this walk so that its parents are available.
			RevCommit fullCommit = walk.next();
			if (fullCommit.getParentCount() == 0) {
				return getDiffs(fullCommit, null, null);
			} else if (fullCommit.getParentCount() > 1) {
				return getMergeDiff(fullCommit, fullCommit.getParents());
			} else {
				return getDiffs(fullCommit, fullCommit.getParent(0), null);
			}
		}
	}

	/**
	 * Diffs the trees of two commits, with changes read from parent to child; a null parent stands
	 * for the empty tree.
	 */
	private List<DiffEntry> getDiffs(ObjectId child, ObjectId parent, TreeFilter pathFilter) throws IOException, GitAPIException {
		Repository repo = _jgitInstance.getRepository();
		
		RevCommit parentCommit = null;
		RevCommit childCommit;
		
		try (RevWalk walk = new RevWalk(repo)) {
			if (parent != null) {
				parentCommit = walk.parseCommit(parent);
			}
			childCommit = walk.parseCommit(child);
		}
		
		AbstractTreeIterator parentIterator;
		
		// With no parent every file of the child appears as ADD.
		if (parent == null) {
			parentIterator = new EmptyTreeIterator();
		} else {
			parentIterator = getTreeIterator(parentCommit.getTree().getId());
		}
		
		return getDiffs(getTreeIterator(childCommit.getTree().getId()), parentIterator, pathFilter);
	}
	
	/**
	 * Scans two tree iterators for changed entries without writing any diff text, with rename
	 * detection on, so renames appear as RENAME instead of delete plus add.
	 */
	private List<DiffEntry> getDiffs(AbstractTreeIterator childTreeIter, AbstractTreeIterator parentTreeIter, TreeFilter pathFilter) throws IOException, GitAPIException {
		Repository repo = _jgitInstance.getRepository();

		try (DiffFormatter formatter = new DiffFormatter(NullOutputStream.INSTANCE)) {
			formatter.setRepository(repo);
			formatter.setDetectRenames(true);
			
			if (pathFilter != null) {
				formatter.setPathFilter(pathFilter);
			}
			
			// Parent first, so entries describe the change from parent to child.
			return formatter.scan(parentTreeIter, childTreeIter);
		}		
	}
	
	/**
	 * Keeps only changes that appear identically against every parent, so the result is what the
	 * merge itself introduced. For example a file changed only on the second parent's side appears
	 * in the diff against the first parent but not against the second, and is dropped.
	 */
	private Collection<DiffEntry> getMergeDiff(RevCommit commit, RevCommit[] parents) throws IOException, GitAPIException {
		Map<String, DiffEntry> commonDiffs = new HashMap<>();
		for (DiffEntry entry : getDiffs(commit, parents[0], null)) {
			commonDiffs.put(String.format(CHANGETYPE, entry.getChangeType(), entry.getOldPath(), entry.getNewPath()), entry);
		}

		// Each further parent narrows the set to keys present in its own diff.
		for (int i = 1; i < parents.length; i++) {
			Map<String, DiffEntry> curMap = new HashMap<>();
			for (DiffEntry entry : getDiffs(commit, parents[i], null)) {
				curMap.put(String.format(CHANGETYPE, entry.getChangeType(), entry.getOldPath(), entry.getNewPath()), entry);
			}

			Set<String> keys = commonDiffs.keySet();
			List<String> notContainedKeys = new ArrayList<>();
			for (String key : keys) {
				if (!curMap.containsKey(key)) {
					notContainedKeys.add(key);
				}
			}
			for (String key : notContainedKeys) {
				commonDiffs.remove(key);
			}
		}
		
		return commonDiffs.values();
	}
	
	/**
	 * Turns diff entries into FileInfos keyed and ordered by relative path. COPY, ADD and RENAME
	 * give ADDED at the new path, and a rename also gives DELETED at the old path. DELETE gives
	 * DELETED, and MODIFY gives UPDATED with asUpdate or MODIFIED otherwise, both at the old path.
	 * Paths in conflictedPaths are skipped, and a later entry for the same path replaces an
	 * earlier one.
	 */
	private List<FileInfo> getDiffsAsFileInfos(List<DiffEntry> diffEntries, Collection<String> conflictedPaths, boolean asUpdate) throws IOException, GitAPIException {
		Map<String, FileInfo> updates = new TreeMap<>();
		
		for (DiffEntry entry : diffEntries) {
			VersionStatus updateStatus;
			String path;
			
			// Copies, additions and renames create the new path.
			if (entry.getChangeType() == DiffEntry.ChangeType.COPY || entry.getChangeType() == DiffEntry.ChangeType.ADD
					|| entry.getChangeType() == DiffEntry.ChangeType.RENAME) {
				updateStatus = VersionStatus.ADDED;
				path = entry.getNewPath();
				if (entry.getChangeType() == DiffEntry.ChangeType.RENAME) {
					FileInfo info = new FileInfo(_homeDir, new File(_homeDir, entry.getOldPath()));
					info.setVersionStatus(VersionStatus.DELETED);
					updates.put(info.getRelativePath(), info);
				}
			} else {
				if (entry.getChangeType() == DiffEntry.ChangeType.DELETE) {
					updateStatus = VersionStatus.DELETED;
				} else if (asUpdate) {
					updateStatus = VersionStatus.UPDATED;
				} else {
					updateStatus = VersionStatus.MODIFIED;
				}
				path = entry.getOldPath();
			}
			
			FileInfo info = new FileInfo(_homeDir, new File(_homeDir, path));

			// Conflicted paths are left out because callers report them separately with their
			// conflict status.
			if (conflictedPaths != null && conflictedPaths.contains(path)) {
				continue;
			}

			info.setVersionStatus(updateStatus);
			updates.put(info.getRelativePath(), info);
		}
		List<FileInfo> ret = new ArrayList<>();
		ret.addAll(updates.values());
		
		return ret;
	}
	
	/**
	 * Writes the versions of each conflicted path next to it: .mine from oldHeadId, .theirs from
	 * newHeadId, and .base from their merge base, found by a walk with the MERGE_BASE filter. A
	 * version missing from its commit is skipped.
	 */
	private void createConflictingFileVersions(Collection<String> conflictedPaths, ObjectId newHeadId, ObjectId oldHeadId) throws VersionControlException {
		try {
			RevCommit baseCommit = null;
			
			Repository repo = _jgitInstance.getRepository();
			try (RevWalk walk = new RevWalk(repo)) {
				// The first commit yielded under MERGE_BASE is a common ancestor of both starts.
				walk.setRevFilter(RevFilter.MERGE_BASE);
				walk.markStart(walk.parseCommit(oldHeadId));
				walk.markStart(walk.parseCommit(newHeadId));
				baseCommit = walk.next();
			}
			
			for (String path : conflictedPaths) {
				File fileVersionMine = new File(_homeDir, String.format(FILEVERSIONMINE, path));
				try {
					readFileVersion(oldHeadId, path, fileVersionMine.getAbsolutePath());
				} catch (FileNotFoundException e) {
					// file not contained in the local commit
				}

				if (new File(_homeDir, path).length() == 0 && fileVersionMine.exists()) {
					// empty working file: restore the local version
					FileUtils.copyFile(fileVersionMine, new File(_homeDir, path));
				}
				
				try {
					readFileVersion(newHeadId, path, new File(_homeDir, String.format(FILEVERSIONTHEIRS, path)).getAbsolutePath());
				} catch (FileNotFoundException e) {
				}
				
				File baseFile = new File(_homeDir, String.format(FILEVERSIONBASE, path));
				try {
					readFileVersion(baseCommit.toObjectId(), path, baseFile.getAbsolutePath());
				} catch (FileNotFoundException e) {
				}
			}
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
	}
	
	/**
	 * Marks the entry CONFLICTED and points its properties at whichever side files exist, so
	 * callers can offer them for resolution.
	 */
	private void setConflictingStatus(FileInfo fi) {
		fi.setVersionStatus(VersionStatus.CONFLICTED);

		File fileMine = new File(_homeDir, String.format(FILEVERSIONMINE, fi.getRelativePath()));
		if (fileMine.exists()) {
			fi.setProperty(CONFLICTINGFILE, new FileInfo(_homeDir, fileMine).getRelativePath());
		}
		File fileTheirs = new File(_homeDir, String.format(FILEVERSIONTHEIRS, fi.getRelativePath()));
		if (fileTheirs.exists()) {
			fi.setProperty(CONFLICTNEWFILE, new FileInfo(_homeDir, fileTheirs).getRelativePath());
		}
		File fileBase = new File(_homeDir, String.format(FILEVERSIONBASE, fi.getRelativePath()));
		if (fileBase.exists()) {
			fi.setProperty(CONFLICTOLDFILE, new FileInfo(_homeDir, fileBase).getRelativePath());
		}
	}
	
	/**
	 * Finds the path in the commit's tree with a recursive walk and writes its blob to the target,
	 * replacing any existing file; a path not in the tree raises FileNotFoundException, which
	 * callers treat as a missing version.
	 */
	private void readFileVersion(ObjectId commitId, String srcFilePathRelative, String targetFilePathAbsolute) throws IOException {
		Repository repository = _jgitInstance.getRepository();

		try (RevWalk revWalk = new RevWalk(repository)) {
			RevCommit commit = revWalk.parseCommit(commitId);
			RevTree tree = commit.getTree();
			try (TreeWalk treeWalk = new TreeWalk(repository)) {
		        treeWalk.addTree(tree);
		        treeWalk.setRecursive(true);
		        // PathFilter matches the exact path and paths below it.
		        treeWalk.setFilter(PathFilter.create(srcFilePathRelative));
		        if (!treeWalk.next()) {
		            throw new FileNotFoundException(srcFilePathRelative);
		        }
		        ObjectId objectId = treeWalk.getObjectId(0);
		        ObjectLoader loader = repository.open(objectId);
		
		        try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(targetFilePathAbsolute))) {
		        	loader.copyTo(fos);
		        	}
				}
			revWalk.dispose();
		}
	}
	
	/**
	 * Stashes the work tree, untracked files included, and applies the stash straight back, so the
	 * files are unchanged and the entry stays at stash@{0} as a restore point. Returns false when
	 * there was nothing to stash and so no entry was made.
	 */
	private boolean createStateBackup(boolean includeUntracked) throws VersionControlException {
		
		try {
			StashCreateCommand stashCreate = _jgitInstance.stashCreate();
			if (includeUntracked) {
				stashCreate.setIncludeUntracked(true);
			}
			RevCommit ret = stashCreate.call();
			if (ret == null) {
				return false;
			}
			
			// Applying with restoreUntracked brings back the untracked files the stash removed.
			StashApplyCommand stashApply = _jgitInstance.stashApply();
			if (includeUntracked) {
				stashApply.setRestoreUntracked(true);
			}
			
			
			stashApply.call();
			
			return true;
		} catch (GitAPIException e) {
			throw new VersionControlException("Error creating backup.");
		}
	}

	/**
	 * Hard-resets to resetRef or HEAD, with includeUntracked also removes untracked files and
	 * folders, then reapplies stash@{0} with untracked files and drops it. The backup must still
	 * be the newest stash entry.
	 */
	private void restoreStateBackup(String resetRef, boolean includeUntracked) throws VersionControlException {
		
		try {
			ResetCommand resetCommand = _jgitInstance.reset();
			resetCommand.setMode(ResetCommand.ResetType.HARD);
			if (StringUtil.isEmpty(resetRef)) {
				resetCommand.setRef(Constants.HEAD);
			} else {
				resetCommand.setRef(resetRef);
			}
			resetCommand.call();
			
			if (includeUntracked) {
				CleanCommand cleanCommand = _jgitInstance.clean();
				cleanCommand.setForce(true);
				cleanCommand.setCleanDirectories(true);
				cleanCommand.call();
			}

			// The clean above leaves no untracked files in the way of restoring the stashed ones.
			StashApplyCommand stashApply = _jgitInstance.stashApply();
			stashApply.setRestoreUntracked(true);
			stashApply.call();
			
			deleteStateBackup();
		} catch (NoWorkTreeException | GitAPIException e) {
			throw new VersionControlException("Error restoring backup.");
		}
	}
	
	/**
	 * Drops stash@{0}, the newest entry; a failure is only logged.
	 */
	private void deleteStateBackup() {
		try {
			StashDropCommand stashDrop = _jgitInstance.stashDrop();
			stashDrop.call();
		} catch (GitAPIException e) {
			log.warn(e);
		}
	}
	
	/**
	 * Maps revision codes to a revision string: "-5" to null, "-1" to origin's copy of the current
	 * branch, "-2" to HEAD, and "0" to the first commit of HEAD's history found by a reversed
	 * walk. Anything else must parse as a non-negative hexadecimal number and is returned
	 * unchanged; for example "3fa9c1e2" passes, while "-ab" and "main" are rejected.
	 */
	private String parseRevision(String revision, Repository repo) throws VersionControlException, GitAPIException, IOException {
		
		if ("-5".equals(revision)) {
			return null;
		} else if ("-1".equals(revision)) {
			return String.format(ORIGINBRANCH, findBranchName());
		} else if ("-2".equals(revision)) {
			return Constants.HEAD;
		} else if ("0".equals(revision)) {
			// Reverse sorting makes the walk yield the oldest reachable commit first.
			try (RevWalk walk = new RevWalk(repo)) {
				walk.markStart(walk.parseCommit(repo.resolve(Constants.HEAD)));
				walk.sort(RevSort.REVERSE);
				return walk.next().abbreviate(REVISION_STRING_LENGTH).name();
			} catch (IOException e) {
				throw new VersionControlException(e);
			}
		} else {
			long revAsLong;
			try {
				// signum is 0 or 1 for a hex id and -1 for a negative number; -6 marks unparsable
				// input, so both rejected cases share one check.
				revAsLong = new BigInteger(revision, 16).signum();
			} catch (NumberFormatException e){
				revAsLong = -6;
			}
			if (revAsLong < 0) {
				throw new VersionControlException("revision type not supported");
			}
			return revision;
		}
	}
	
	/**
	 * Walks from origin's branch and returns the first commit committed before the date, or the
	 * root commit via code "0" when none is.
	 */
	private String parseRevision(Date date) throws VersionControlException, GitAPIException, IOException {
		
		Repository repo = _jgitInstance.getRepository();
		try (RevWalk walk = new RevWalk(repo)) {
			walk.markStart(walk.parseCommit(repo.resolve(String.format(ORIGINBRANCH, findBranchName()))));
			// The filter keeps only commits whose commit time lies before the date.
			RevFilter dateFilter = CommitTimeRevFilter.before(date); 

			walk.setRevFilter(dateFilter);
			RevCommit commit = walk.next();
			
			if (commit != null) {
				return commit.abbreviate(REVISION_STRING_LENGTH).name();
			} else {
				return parseRevision("0", repo);
			}
		}
	}

	/**
	 * Returns the entries of fiList2 whose relative path also occurs in fiList1, in fiList2's
	 * order, keeping fiList2's objects and statuses.
	 */
	private List<FileInfo> createCommonItemsList(List<FileInfo> fiList1, List<FileInfo> fiList2) {
		List<FileInfo> ret = new ArrayList<>();

		List<String> fiList1Names = new ArrayList<>();
		for (FileInfo fi : fiList1) {
			fiList1Names.add(fi.getRelativePath());
		}
		for (FileInfo fi : fiList2) {
			if (fiList1Names.contains(fi.getRelativePath())) {
				ret.add(fi);
			}
		}

		return ret;
	}

	/**
	 * Registry key for sharing locks: the URL, or "url:branch" when a branch is set, so homes on
	 * different branches of one repository keep separate locks.
	 */
	private String getLockUri() {
		if (StringUtil.isEmpty(_gitBranch)) {
			return _gitUrl;
		} else {
			return String.format("%s:%s", _gitUrl, _gitBranch);
		}
	}
	
	/**
	 * For example "src/a.txt" gives "src/a.txt_vc.$$$".
	 */
	private static String getLockFileName(String relFilePath) {
		return String.format("%s%s", relFilePath, GIT_LOCK_FILE_SUFFIX);
	}

	/**
	 * "<system data path>/vc/rM"; every process using the same data path shares this registry
	 * file.
	 */
	private static String getRepoMapFileName() {
		return new StringBuilder(128).append(PathManager.getSystemDataPath()).append(PathManager.separator)
				.append("vc").append(PathManager.separator)
				.append("rM").toString();
	}
	
	/**
	 * Deletes the lock file at the same relative path in each other home registered under
	 * gitLockUri; the first failed delete stops with an IOException and leaves later homes
	 * untouched.
	 */
	private static void deleteLockfileFromRemote(String relFilePath, String gitLockUri, File homeDir)
			throws VersionControlException, IOException {
		Set<String> conHomes = GITREPO_HOMEFOLDER_MAP.get(gitLockUri);
		if (conHomes != null && conHomes.size() > 1) {
			for (String conHome : conHomes) {
				if (conHome.equals(homeDir.getAbsolutePath())) {
					continue;
				}
				
				File lockFile = new File(conHome, relFilePath);
				if (lockFile.exists()) {
					if (!lockFile.delete()) {
						throw new IOException("Could not delete remote lock file " + lockFile.getAbsolutePath());
					}
				}
			}
		}
	}
	
	/**
	 * Unregisters the home from the lock URI and removes its lock files, passing no new URI and
	 * version control off; errors are only logged.
	 */
	public static void deleteUser(File homeFolder, String userName, String gitLockUri) {
		
		try {
			updateRepoMap(false, userName, gitLockUri, null, homeFolder);
		} catch (VersionControlException e) {
			log.warn(String.format("Could not delete Git user files: %s", e.getMessage()));
		}
	}

	/**
	 * Moves a home between lock URIs in the registry and writes the registry back. It holds the
	 * class monitor and an exclusive file lock for the whole read-modify-write, so it cannot
	 * interleave with the shared-lock readers. The old URI is left when it differs from the new
	 * one or version control is off or unset; the new one is joined only when useVC is true.
	 */
	public static synchronized void updateRepoMap(Boolean useVC, String userName, String oldLockUri, String newLockUri, File homeFolder) throws VersionControlException {

		File repoMapFile = new File(getRepoMapFileName());
		File parent = repoMapFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (RandomAccessFile raf = new RandomAccessFile(repoMapFile, "rw");
				FileChannel channel = raf.getChannel();
				FileLock lock = channel.lock()) {
			
			// The channel reads the current content only when it changed since the last load.
			if (!isRepoMapUptodate()) {
				InputStream is = Channels.newInputStream(channel);
				byte[] content = IOUtils.toByteArray(is);
				initRepoMap(new ByteArrayInputStream(content), repoMapFile.lastModified());
				// Rewinds after reading so the new content is written from the start.
				channel.position(0);
			}
			
			// remove or unregister old IDE home from gitlock repo
			if (!StringUtil.isEmpty(oldLockUri) && (!oldLockUri.equals(newLockUri) || useVC == null || !useVC)) {
				// removeObsoleteLocks deletes every lock file in this home, and elsewhere only the
				// copies of this user's locks.
				Set<String> homeFolderList = GITREPO_HOMEFOLDER_MAP.get(oldLockUri);
				if (homeFolderList != null) {
					// remove locks on old IDE home from repo
					removeObsoleteLocks(homeFolder, userName, oldLockUri);
					// A URI left with no homes is removed, so it is not written back.
					homeFolderList.remove(homeFolder.getAbsolutePath());
					if (homeFolderList.isEmpty()) {
						GITREPO_HOMEFOLDER_MAP.remove(oldLockUri);
					}
				}
			}
			
			// register new IDE home on gitlock repo
			if (useVC != null && useVC && !StringUtil.isEmpty(newLockUri)) {
				Set<String> otherUserHomes = GITREPO_HOMEFOLDER_MAP.get(newLockUri);
				String newHomePath = homeFolder.getAbsolutePath();
				// A home joining a URI that already has homes copies the lock files of whichever
				// home the set yields first, so existing locks show up here too.
				if (otherUserHomes != null && !otherUserHomes.contains(newHomePath)) {
					// other home exists -> copy local locks
					for (String otherHome : otherUserHomes) {
						initLockFiles(homeFolder, new File(otherHome));
						break;
					}
					otherUserHomes.add(newHomePath);
				} else {
					// Covers both a new URI and a home that is already registered.
					GITREPO_HOMEFOLDER_MAP.computeIfAbsent(newLockUri, key -> new HashSet<>()).add(newHomePath);
				}
			}
			
			// The XML is built in memory first so that the file is written in one go.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			writeRepoMap(bos);
			
			OutputStream os = Channels.newOutputStream(channel);
			
			byte[] fileContent = bos.toByteArray();
			os.write(fileContent);
			// Truncating to the written length removes the tail of longer earlier content.
			channel.truncate(fileContent.length);

			// Recording the new modification time keeps this JVM from reloading what it just
			// wrote.
			GITREPO_HOMEFOLDER_MAP_LAST_MODIFIED = repoMapFile.lastModified();
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
	}
	
	/**
	 * Copies every lock file outside .git from the other home to the same relative path in
	 * homeFolder, replacing existing ones.
	 */
	private static void initLockFiles(File homeFolder, File otherUserHome) throws IOException {
		Iterator<Path> fileStreamIter = Files.walk(otherUserHome.toPath(), Integer.MAX_VALUE)
			.filter(candidate -> !candidate.startsWith(new File(otherUserHome, ".git").toPath())
				&& candidate.getFileName().toString().endsWith(GIT_LOCK_FILE_SUFFIX)
				&& !Files.isDirectory(candidate)).iterator();
		
		while (fileStreamIter.hasNext()) {
			Path lockFilePath = fileStreamIter.next();
			String relFilePath = FileUtil.normalizeSeparator(FileUtil.getRelativePath(otherUserHome, lockFilePath.toFile()));
			Files.copy(lockFilePath, new File(homeFolder, relFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}	

	/**
	 * Deletes every lock file in the home regardless of owner; for those owned by userName the
	 * copies in the other homes of the URI are deleted too. Failures are logged per file, naming
	 * the locked file, so an unreadable "src/a.txt_vc.$$$" is reported as "src/a.txt".
	 */
	private static void removeObsoleteLocks(File homeFolder, String userName, String gitLockUri)
			throws VersionControlException, IOException {
		Iterator<Path> fileStreamIter = Files.walk(homeFolder.toPath(), Integer.MAX_VALUE)
		.filter(path -> !path.startsWith(new File(homeFolder, ".git").toPath()) && path.getFileName().toString().endsWith(GIT_LOCK_FILE_SUFFIX)
				&& !Files.isDirectory(path)).iterator();

		while (fileStreamIter.hasNext()) {
			File lockFile = fileStreamIter.next().toFile();
			String relFilePath = FileUtil.normalizeSeparator(FileUtil.getRelativePath(homeFolder, lockFile));
			try {
				// Only a lock with a recognized owner equal to userName is removed from the other
				// homes.
				String[] userNameAndMsg = new String(FileUtil.readFile(lockFile), DEFAULT_ENCODING).split("\r\n", 2);
				if (userNameAndMsg != null && userNameAndMsg.length > 1) {
					if (userName.equals(userNameAndMsg[0])) {
						deleteLockfileFromRemote(relFilePath, gitLockUri, homeFolder);
					}
				}
				boolean success = lockFile.delete();
				if (!success) {
					log.warn(String.format("Could not delete lock file %s.",
							FileUtil.normalizeSeparator(FileUtil.getRelativePath(homeFolder, lockFile))));
				}
			} catch (IOException e) {
				// Cuts the suffix to name the locked file in the warning.
				String versionedFile = relFilePath.substring(0, relFilePath.indexOf(GIT_LOCK_FILE_SUFFIX));
				log.warn(String.format("Could not unlock file %s: %s", versionedFile, e.getMessage()));
			}
		}
	}

	/**
	 * Replaces the registry with the content of XML shaped as repoList, repo elements with a url
	 * attribute, and conHome children holding home paths. Repos without a url or without any
	 * non-empty conHome are skipped.
	 */
	private static void initRepoMap(InputStream is, long lastModified) throws IOException, VersionControlException {

		// The map is replaced before parsing; on a parse error it stays empty and the old
		// timestamp is kept, so the next check reloads.
		GITREPO_HOMEFOLDER_MAP = new HashMap<>();
		DOMUtil dom = DOMUtil.newInstance();
		Document doc;
		Element root;
		try {
    		doc = dom.parse(is);
    		root = doc.getDocumentElement();
    		NodeList repoNodes = root.getElementsByTagName("repo");
    		for (int i = 0; i < repoNodes.getLength(); i++) {
    			Node repoNode = repoNodes.item(i);
    			if (repoNode.getNodeType() == Node.ELEMENT_NODE) {
    				Element repoElem = (Element) repoNode;
    				String lockUri = repoElem.getAttribute("url");
    				if (!StringUtil.isEmpty(lockUri)) {
    					NodeList homes = repoElem.getElementsByTagName("conHome");
    					Set<String> conHomeFolders = new HashSet<>();
    					for (int j = 0; j < homes.getLength(); j++) {
    						Node conHomeNode = homes.item(j);
    						String homePath = conHomeNode.getTextContent();
    						if (!StringUtil.isEmpty(homePath)) {
    							conHomeFolders.add(homePath);
    						}
    					}
    					if (!conHomeFolders.isEmpty()) {
    						GITREPO_HOMEFOLDER_MAP.put(lockUri, conHomeFolders);
    					}
    				}
    			}
    		}
		} catch (ProcessorException e) {
			throw new VersionControlException(e);
		}

		// The timestamp is recorded only after a successful parse.
		GITREPO_HOMEFOLDER_MAP_LAST_MODIFIED = lastModified;
	}

	/**
	 * Writes the registry as indented XML in the format initRepoMap reads, then closes os.
	 */
	private static void writeRepoMap(OutputStream os) throws VersionControlException {
		if (GITREPO_HOMEFOLDER_MAP != null) {
			DOMUtil dom = DOMUtil.newInstance();
			Document doc = dom.createDocument();
			Element root = doc.createElement("repoList");
			doc.appendChild(root);
			Element repo, conHome;
			for (String lockUri : GITREPO_HOMEFOLDER_MAP.keySet()) {
				repo = doc.createElement("repo");
				repo.setAttribute("url", lockUri);
				for (String homeFolder : GITREPO_HOMEFOLDER_MAP.get(lockUri)) {
					conHome = doc.createElement("conHome");
					DOMUtil.setChildText(conHome, homeFolder);					
					repo.appendChild(conHome);
				}
				root.appendChild(repo);
			}

			try {
				try {
					XMLWriter writer = new XMLWriter(new OutputStreamByStream(os));
					writer.setIndent(true);
					writer.write(doc);
				} finally {
					if (os != null) {
						os.close();
					}
				}
			} catch (IOException e) {
				throw new VersionControlException(e);
			}
		}
	}
	
	/**
	 * True when the file is missing or empty, because there is nothing to load; false when no map
	 * is loaded or the file is newer than the last load or write.
	 */
	private static boolean isRepoMapUptodate() {
		boolean uptodate = true;
		
		File repoMapFile = new File(getRepoMapFileName());
		if (repoMapFile.exists() && repoMapFile.length() > 0) {
			if (GITREPO_HOMEFOLDER_MAP != null) {
				if (GITREPO_HOMEFOLDER_MAP_LAST_MODIFIED < repoMapFile.lastModified()) {
					uptodate = false;
				}
			} else {
				uptodate = false;
			}
		}
		
		return uptodate;
	}

	/**
	 * JVM-wide Authenticator that answers credential requests from registered proxy hosts and from
	 * nothing else. The first registration installs it as the default; it stays installed, and its
	 * host map is shared by all GitManager instances.
	 */
	private static class JavaPasswordAuthenticator extends Authenticator {

		private static JavaPasswordAuthenticator _instance = null;
		private static Map<String, String[]> PROXYHOSTS = new HashMap<>();

		/**
		 * A later call for the same proxy host replaces its credentials.
		 */
		protected static void addProxyHost(String host, String username, String password) {
	
			PROXYHOSTS.put(host, new String[] { username, password });

			if (_instance == null) {
				_instance = new JavaPasswordAuthenticator();
				Authenticator.setDefault(_instance);
			}
		}

		@Override
		public PasswordAuthentication getPasswordAuthentication() {
	
			// The requesting host is the proxy here; other hosts get null, so no credentials are
			// offered to them.
			String host = super.getRequestingHost();
			if (PROXYHOSTS.containsKey(host)) {
				String[] userNamePw = PROXYHOSTS.get(host);
				return new PasswordAuthentication(userNamePw[0], userNamePw[1].toCharArray());
			}
			
			return null;
		}
	}
	
	/**
	 * JVM-wide ProxySelector that sends connections to registered Git hosts through their HTTP
	 * proxy and all others to the selector that was the default when this class was loaded.
	 */
	private static class JavaProxySelector extends ProxySelector {

		/**
		 * Captured once at class initialization, before this selector replaces it.
		 */
		private static final ProxySelector PROXY_DELEGATE = ProxySelector.getDefault();
		private static JavaProxySelector _instance = null;
		private static Map<String, String> PROXYHOSTS = new HashMap<>();
		private static Map<String, Integer> PROXYPORTS = new HashMap<>();
	
		protected static void addProxyHost(String gitHost, String proxyHost, int port) {
			PROXYHOSTS.put(gitHost, proxyHost);
			PROXYPORTS.put(gitHost, port);
	
			if (_instance == null) {
				_instance = new JavaProxySelector();
				ProxySelector.setDefault(_instance);
			}
		}
		

		protected static void removeProxyHost(String gitHost) {
			
			PROXYHOSTS.remove(gitHost);
			PROXYPORTS.remove(gitHost);
			
			// When the last host is removed the original selector is put back, so no JVM-wide
			// override remains.
			if (PROXYHOSTS.isEmpty() && _instance != null) {
				ProxySelector.setDefault(PROXY_DELEGATE);
				_instance = null;
			}
		}

		/**
		 * Falls back to the original selector, or to a direct connection if there was none.
		 */
		@Override
		public List<Proxy> select(URI uri) {
			String uriString = uri.toString();
            for (String gitHost : PROXYHOSTS.keySet()) {
            	// Matches by substring of the lowercased URI; if several hosts match, the first
            	// one the map yields wins.
            	if (uriString.toLowerCase().contains(gitHost)) {
            		return Arrays.asList(new Proxy(Proxy.Type.HTTP,
            				InetSocketAddress.createUnresolved(PROXYHOSTS.get(gitHost), PROXYPORTS.get(gitHost))));
            	}
            }
            
			return PROXY_DELEGATE == null ? Arrays.asList(Proxy.NO_PROXY) : PROXY_DELEGATE.select(uri);
		}

		/**
		 * Connection failures are only printed.
		 */
		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			if (ioe != null) {
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Credentials for transport commands: username and password, or an SSH key with passphrase and
	 * accepted server fingerprints. In SSH mode init must run before authenticate, because
	 * authenticate hands out the session factory built there.
	 */
	public static class GitAuthenticator {
		private boolean _isSSH = false;
		private String _username;
		private String _password;
		private File _sshKeyFile;
		private String _passphrase;
		private String[] _fingerprints;
		private SshdSessionFactory _sshSessionFactory;
		
		public GitAuthenticator(String username, String password) {
			_username = username;
			_password = password;
		}
		
		public GitAuthenticator(File sshKeyFile, String passphrase, String[] fingerprints) {
			_isSSH = true;
			_sshKeyFile = sshKeyFile;
			_passphrase = passphrase;
			_fingerprints = fingerprints;
		}
		
		/**
		 * Builds the SSH session factory in SSH mode; in password mode nothing is prepared.
		 * GitManager.init calls this with the proxy data of the instance.
		 */
		protected void init(String gitHost, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword)
				throws VersionControlException {
			
			if (_isSSH) {
				SshdSessionFactoryBuilder builder = new SshdSessionFactoryBuilder();
				builder.setHomeDirectory(new File(""));
				builder.setSshDirectory(new File(""));
				
				// Only the configured key file is offered as identity.
				builder.setDefaultIdentities(dir -> Arrays.asList(_sshKeyFile.toPath()));
				GitServerKeyDatabase keyDB = new GitServerKeyDatabase();
				for (String fingerprint : _fingerprints) {
					keyDB.addFingerprint(fingerprint);
				}
				// Host keys of every host and address are checked against the configured
				// fingerprints.
				builder.setServerKeyDatabase((host, address) -> keyDB);
				
				builder.setKeyPasswordProvider(dir -> new KeyPasswordProvider() {
					
					@Override
					public void setAttempts(int maxNumberOfAttempts) {
					}
					
					// Returning false after a load attempt means no retry with another passphrase.
					@Override
					public boolean keyLoaded(URIish uri, int attempt, Exception error) throws IOException, GeneralSecurityException {
						return false;
					}
					
					@Override
					public char[] getPassphrase(URIish uri, int attempt) throws IOException {
						return _passphrase.toCharArray();
					}
				});
				
				// SSH connections to the git host go through the HTTP proxy when one is set; other
				// addresses connect directly.
				if (!StringUtil.isEmpty(proxyHost) && !StringUtil.isEmpty(gitHost)) {
					builder.setProxyDataFactory(new ProxyDataFactory() {
						
						@Override
						public ProxyData get(InetSocketAddress remoteAddress) {
							if (remoteAddress.toString().toLowerCase().contains(gitHost)) {
								return new ProxyData(
										new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)),
										proxyUsername, proxyPassword.toCharArray());
							} else {
								return null;
							}
						}
					});
				}
				
				_sshSessionFactory = builder.build(null);
			}
		}
		
		/**
		 * For SSH, installs the session factory on the transport when the command opens it; a
		 * non-SSH transport, such as an HTTPS URL used with key credentials, raises
		 * SshNotExceptedException, which callers wrap as GitVersionControlException. Otherwise
		 * sets a username and password provider on the command.
		 */
		protected void authenticate(TransportCommand<?, ?> command) throws VersionControlException {
			if (_isSSH) {
				command.setTransportConfigCallback(transport -> {
					if (transport instanceof SshTransport) {
						SshTransport sshTransport = (SshTransport) transport;
						sshTransport.setSshSessionFactory(_sshSessionFactory);
					} else {
						throw new SshNotExceptedException();
					}
				});
			} else {
				command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(_username, _password));
			}
		}
	}
}
