/*
 * Provides version control over a local working directory using JGit, as one implementation of
 * VersionControlManager. The constructor loads a process-wide repository map and pulls a host name
 * out of the remote URL, which setProxy and init later use to register a proxy and to prepare the
 * authenticator. Each command first calls init, which opens the existing repository lazily once,
 * except initRepository, which clones into the home directory instead. add stages files,
 * optionally with the ignore files emptied for the duration. update moves HEAD to a resolved
 * revision, or pulls, and reports added and deleted files to the VcProjectUpdater.
 */
package com.pelvonia.asteria.vc.git;

import com.pelvonia.asteria.log.LoggerByResource;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.file.PatternFilenameFilter;
import com.pelvonia.asteria.util.resource.MessageFormatByResource;
import com.pelvonia.asteria.vc.VcProjectUpdater;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.Add;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.InitRepository;
import com.pelvonia.asteria.vc.command.Update;
import com.pelvonia.asteria.vc.resource.VersionControlInfoResourceBundle;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.tools.ant.DirectoryScanner;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

public class GitManager implements VersionControlManager {

	private static final LoggerByResource log = new LoggerByResource(
			"com.pelvonia.asteria.vc.VersionControl",
			new MessageFormatByResource(
					"VCTL",
					ResourceBundle.getBundle(VersionControlInfoResourceBundle.class.getName())));

	/**
	 * Ten statuses in a fixed order.
	 */
	private static final List<VersionStatus> ALLVERSIONSTATI = Arrays.asList(VersionStatus.ADDED, VersionStatus.MODIFIED, VersionStatus.CONFLICTED,
			VersionStatus.DELETED, VersionStatus.IGNORED, VersionStatus.MISSING, VersionStatus.NORMAL, VersionStatus.READONLY, VersionStatus.REPLACED,
			VersionStatus.UNVERSIONED);

	private static final String LOCK_FILE_SUFFIX = ".$$$";
	/**
	 * Evaluates to "_vc.$$$".
	 */
	private static final String GIT_LOCK_FILE_SUFFIX = String.format("_vc%s", LOCK_FILE_SUFFIX);

	private static final String IGNORE_FILE_REPO = ".gitignore";

	private static final String IGNORE_FILE_LOCAL = ".git/info/exclude";

	private static final String STASH_COMMIT_MSG = "aswarp_stash";

	private static final String[] DEFAULT_BRANCH_NAMES = { "master", "main" };

	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy/MM/dd HH:mm:ss");

	private static final String HOSTPATTERN = ".*[^a-zA-Z0-9\\-\\.]([a-zA-Z0-9\\\\-]+(\\.[a-zA-Z0-9\\-]+){1,})[^a-zA-Z0-9\\-\\.].*";

	private static final String DEFAULT_ENCODING = "utf-8";
	
	/**
	 * The length of revision string to be returned.
	 */
	private static final int REVISION_STRING_LENGTH = 8;

	/**
	 * Static, so every GitManager in the process shares one map, filled by the constructor.
	 */
	private static Map<String, Set<String>> GITREPO_HOMEFOLDER_MAP = new HashMap<>();
	/**
	 * Starts at -1, a value File.lastModified never returns, so the first instance built does not
	 * find the map current.
	 */
	private static long GITREPO_HOMEFOLDER_MAP_LAST_MODIFIED = -1;
	
	private User _user;

	private String _gitUrl;

	private String _gitHost;
	private String _gitBranch;


	private File _homeDir;

	private Git _jgitInstance = null;

	private String _needsLock = null;

	private PatternFilenameFilter _needsLockFilter = null;

	private VcProjectUpdater _projectUpdater = null;

	private GitAuthenticator _authenticator;

	private String _proxyHost = null;
	private int _proxyPort;
	private String _proxyUsername;
	private String _proxyPassword;

	public GitManager(String url, User user, String gitBranch, File homeDir, GitAuthenticator authenticator) throws VersionControlException {
		_user = user;
		this._homeDir = homeDir;
		this._gitUrl = url;
		this._gitBranch = gitBranch;
		this._authenticator = authenticator;

		// The map file is read under a shared lock, so other readers may hold it at the same time
		// while an exclusive lock holder is kept out. Its whole content and its modification time
		// go to initRepoMap.
		if (!isRepoMapUptodate()) {
			try {
				File f = new File(getRepoMapFileName());
				try (FileInputStream fis = new FileInputStream(f); FileChannel ch = fis.getChannel();
						FileLock lock = ch.lock(0L, Long.MAX_VALUE, true)) {
					byte[] b = IOUtils.toByteArray(new BufferedInputStream(fis));
					initRepoMap(new ByteArrayInputStream(b), f.lastModified());
				}
			} catch (IOException e) {
				throw new VersionControlException(e);
			}
		}
		Pattern p = Pattern.compile(HOSTPATTERN);
		Matcher m = p.matcher(_gitUrl);
		// With no match, _gitHost stays empty, and setProxy then refuses to register a proxy.
		if ( m.matches() ) {
			_gitHost = m.group(1).toLowerCase();
		} else {
			_gitHost = "";
		}
	}

	/**
	 * An empty proxyHost is ignored. Otherwise the credentials go to the Java password
	 * authenticator, and the proxy is bound to _gitHost in the proxy selector.
	 */
	public void setProxy(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword) {
		if ( !StringUtil.isEmpty(proxyHost) ) {
			if ( StringUtil.isEmpty(_gitHost) ) {
				log.warn("GIT Server URL matcher failed. Proxy not set.");
			} else {
				this._proxyHost = proxyHost;
				this._proxyPort = proxyPort;
				this._proxyUsername = proxyUsername;
				this._proxyPassword = proxyPassword;
				JavaPasswordAuthenticator.addProxyHost(proxyHost, proxyUsername, proxyPassword);
				JavaProxySelector.addProxyHost(_gitHost, proxyHost, proxyPort);
			}
		}
	}

	public void setVcProjectUpdater(VcProjectUpdater projectUpdater) {
		this._projectUpdater = projectUpdater;
	}

	/**
	 * Runs only while no Git instance exists. With forcePrepare true, the repository is not opened
	 * because a clone will create it, so the authenticator setup repeats on later calls until an
	 * instance is set. Without a configured proxy, any selector entry for this host is removed.
	 */
	private void init(boolean forcePrepare) throws VersionControlException {
		try {
			if (_jgitInstance == null) {
				if ( ! forcePrepare ) {
					_jgitInstance = Git.open(_homeDir);
				}
				if ( _proxyHost == null ) {
					JavaProxySelector.removeProxyHost(_gitHost);
				}
				_authenticator.init(_gitHost, _proxyHost, _proxyPort, _proxyUsername, _proxyPassword);
			}
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
	}
	
	private String getUserName() {
		return _user.getCanonicalName();
	}

	@Override
	public String getIgnorePatterns() throws IOException {
		StringBuilder sb = new StringBuilder();
		File ignoreFile = new File(_homeDir, IGNORE_FILE_LOCAL);
		if (ignoreFile.exists() ) {
			try ( BufferedReader br = new BufferedReader(new FileReader(ignoreFile)) ) {
				String line = br.readLine();
				while ( line != null ) {
					if ( !StringUtil.isEmpty(line) ) {
						sb.append(line);
						sb.append(";");
					}
					line = br.readLine();
				}
			}
			if ( sb.length() > 0 ) {
				sb.deleteCharAt(sb.length()-1);
			}
		}
		return sb.toString();
	}
	
	@Override
	public void setIgnorePatterns(String pattern) throws VersionControlException {
		try {
			// An empty pattern removes the exclude file. Otherwise the pattern is split on ';' or
			// ',', the form getIgnorePatterns returns.
			if ( StringUtil.isEmpty(pattern) ) {
				new File(_homeDir, IGNORE_FILE_LOCAL).delete();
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

	@Override
	public void setNeedsLockPatterns(String pattern) {
		// The raw string is kept for getNeedsLockPatterns. A malformed pattern prints its stack
		// trace and leaves _needsLockFilter with its earlier value.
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
	 * With no filter set, no file needs a lock.
	 */
	private boolean isNeedLock(File f) {
		if (_needsLockFilter == null) {
			return false;
		}
		return _needsLockFilter.accept(f);
	}
	
	@Override
	public void setUserDetails(String username, String emailAddress) throws VersionControlException {
		init(false);
		try {
			StoredConfig config = _jgitInstance.getRepository().getConfig();
			config.setString(ConfigConstants.CONFIG_USER_SECTION, null, ConfigConstants.CONFIG_KEY_NAME, username);
			config.setString(ConfigConstants.CONFIG_USER_SECTION, null, ConfigConstants.CONFIG_KEY_EMAIL, emailAddress);
			config.save();
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
	}

	@Override
	public synchronized CommandResult initRepository(InitRepository command) throws VersionControlException {
		init(true);
		File temp = null;
		try {
			if ( command.isForce() ) {
				temp = backup(_homeDir);
			}
			CloneCommand cloneCmd = Git.cloneRepository();
			cloneCmd.setURI(_gitUrl);
			cloneCmd.setDirectory(_homeDir);
			if ( ! StringUtil.isEmpty(_gitBranch) ) {
				cloneCmd.setBranch(_gitBranch);
			}
			// The cast relies on CloneCommand being a TransportCommand in JGit.
			_authenticator.authenticate((TransportCommand) cloneCmd);
			_jgitInstance = cloneCmd.call();
			List<String> branch = new ArrayList<>();
			branch.add(_jgitInstance.getRepository().getBranch());
			// The result holds the head revision name and a one-element list with the checked-out
			// branch.
			CommandResult res = new CommandResult(getHeadRevisionName(true));
			res.setList(branch);
			return res;
		} catch (TransportException | InvalidRemoteException | SshNotExceptedException e) {
			throw new GitVersionControlException(e, _authenticator._isSSH);
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		} finally {
			if ( command.isForce() ) {
				try {
					restore(temp, _homeDir);
				} catch (IOException e) {
					log.warn("Error restoring home directory: " + e.getMessage());
				}
				if ( temp != null ) {
					FileUtil.deleteRecursive(temp);
				}
			}
		}
	}
	
	/**
	 * The Ant include ".git" matches only the .git directory directly under the home directory,
	 * which is then deleted.
	 */
	private void disableGitVersioning() {
		DirectoryScanner ds = new DirectoryScanner();
		ds.setBasedir(_homeDir);
		ds.setIncludes(new String[] {".git"});
		ds.scan();
		String [] files = ds.getIncludedDirectories();
		for ( int i=0; i<files.length; i++ ) {
			FileUtil.deleteRecursive(new File(_homeDir, files[i]));
		}
	}
	
	/**
	 * createTempFile only reserves a unique name. The file is deleted and recreated as a
	 * directory, then each top-level entry is moved into it. An empty or unreadable directory
	 * returns null, which restore treats as nothing to do. If a move fails, the entries already
	 * moved are put back before the exception is rethrown.
	 */
	private File backup(File dir) throws IOException {
		File temp = File.createTempFile("asteria", "");
		try {
			File [] files = dir.listFiles();
			if ( files == null || files.length == 0 ) {
				return null;
			}
			temp.delete();
			temp.mkdir();
			for ( int i=0; i<files.length; i++ ) {
				if ( files[i].isDirectory() ) {
					FileUtils.moveDirectory(files[i], new File(temp, files[i].getName()));
				} else {
					FileUtils.moveFile(files[i], new File(temp, files[i].getName()));
				}
			}
			return temp;
		} catch (IOException e) {
			restore(temp, _homeDir);
			if ( temp != null ) {
				FileUtil.deleteRecursive(temp);
			}
			throw e;
		}
	}

	/**
	 * Merges srcDir back into destDir. Directories present on both sides are merged recursively,
	 * and a file is moved only where dest has none, so cloned files win over backed-up ones.
	 * Whatever stays in srcDir is deleted by the caller.
	 */
	private void restore(File srcDir, File destDir) throws IOException {
		if ( srcDir == null ) {
			return;
		}
		File [] files = srcDir.listFiles();
		for ( int i=0; i<files.length; i++ ) {
			File src = files[i];
			File dest = new File(destDir, src.getName());
			if ( src.isDirectory() ) {
				if ( dest.exists() && dest.isDirectory() ) {
					restore(src, dest);
				} else {
					FileUtils.moveDirectory(src, dest);
				}
			} else    {
				if ( ! dest.exists() ) {
					FileUtils.moveFile(src, dest);
				}
			}
		}
	}

	@Override
	public synchronized CommandResult add(Add command) throws VersionControlException {
		init(false);
		// The log shows the single path for one file, or a count such as "3 files".
		String filesNumStr = command.getFileCount() == 1 ? command.getFilePath(0) : Integer.toString(command.getFileCount()) + " files";
		log.info(2, getUserName(), filesNumStr);
		try {
			String localIgnorePattern = null;
			String remoteIgnorePattern = null;
			// Forced adds keep both ignore patterns so the ignore files can be emptied and then
			// rebuilt.
			if ( command.isForce() ) {
				localIgnorePattern= readIgnorePattern(IGNORE_FILE_LOCAL, null);
				remoteIgnorePattern = readIgnorePattern(IGNORE_FILE_REPO, null);
			}
			AddCommand addCmd = _jgitInstance.add();
			try {
				if ( command.isForce() ) {
					if ( ! StringUtil.isEmpty(localIgnorePattern) ) {
						// Opening a FileOutputStream truncates the file to zero length, so nothing
						// is ignored while the add runs.
						new FileOutputStream(new File(_homeDir, IGNORE_FILE_LOCAL)).close();
					}
					if ( ! StringUtil.isEmpty(remoteIgnorePattern) ) {
						new FileOutputStream(new File(_homeDir, IGNORE_FILE_REPO)).close();
					}
				}
				for ( int i=0; i<command.getFileCount(); i++ ) {
					addCmd.addFilepattern(command.getFilePath(i));
				}
				addCmd.call();
			} finally {
				// Runs in finally so the ignore files are rebuilt even when the add throws. The
				// local file goes through setIgnorePatterns, and the repository file is rebuilt
				// from line-separated patterns.
				if ( command.isForce() ) {
					if ( ! StringUtil.isEmpty(localIgnorePattern)) {
						setIgnorePatterns(localIgnorePattern);
					}
					if ( ! StringUtil.isEmpty(remoteIgnorePattern)) {
						updateIgnoreFile(IGNORE_FILE_REPO, remoteIgnorePattern, "", true, "\r\n", null);
					}
				}
			}
			// The same paths are staged a second time after .gitignore has been rewritten, and
			// only when it had patterns.
			if ( command.isForce() ) {
				if ( ! StringUtil.isEmpty(remoteIgnorePattern)) {
					addCmd = _jgitInstance.add();
					for ( int i=0; i<command.getFileCount(); i++ ) {
						addCmd.addFilepattern(command.getFilePath(i));
					}
					addCmd.call();
				}
			}
			return new CommandResult(true);
		} catch (GitAPIException | IOException e) {
			throw new VersionControlException(e);
		}
	}

	@Override
	public synchronized CommandResult update(Update command) throws VersionControlException {
		init(false);
		Repository repo = _jgitInstance.getRepository();
		try {
			String revision = null;
			// A date takes precedence. The revision string is used only when the date is absent or
			// resolves to nothing.
			if ( command.getDate() != null ) {
				revision = parseRevision(command.getDate());
			}
			if ( revision == null ) {
				revision = parseRevision(command.getRevision(), repo);
			}
			// Logged before anything changes, so the file count is always "0 files".
			log.info(13, getUserName(), revision, "0 files");
			// HEAD is captured before the checkout so the diff below can compare old and new
			// commits.
			ObjectId head = repo.resolve(Constants.HEAD);
			// Nothing to resolve: current head returned with an empty list.
			if ( revision == null ) {
				CommandResult ret = new CommandResult(getHeadRevisionName(true));
				ret.setList(new ArrayList<>());
				return ret;
			} else if ( revision.equals(String.format("origin/%s", findBranchName())) ) {
				return pull(command);
			} else {
				CheckoutCommand checkoutCommand = _jgitInstance.checkout();
				checkoutCommand.setStartPoint(revision);
				checkoutCommand.setName(revision);
				// Checks out the revision itself without creating a branch, so no local branch is
				// created for it.
				checkoutCommand.setCreateBranch(false);
				checkoutCommand.call();
				Ref newHead = repo.findRef(Constants.HEAD);
				
				// Diffs the new head against the old one. Only ADDED and DELETED entries trigger a
				// notification, and the completion call is made only when the list is non-empty.
				List<FileInfo> updateList = getDiffsAsFileInfos(getDiffs(newHead.getObjectId(), head, null), new ArrayList<>(), true);
				if ( ! updateList.isEmpty() ) {
					for (FileInfo info : updateList) {
						if ( info.getVersionStatus() == VersionStatus.ADDED ) {
							_projectUpdater.notifyAdded(_user, new File(_homeDir, info.getRelativePath()));
						} else if ( info.getVersionStatus() == VersionStatus.DELETED ) {
							_projectUpdater.notifyDeleted(_user, new File(_homeDir, info.getRelativePath()));
						}
					}
					_projectUpdater.notifyUpdateCompleted(_user);
				}
				// The returned revision is the new head id shortened to REVISION_STRING_LENGTH, 8
				// characters.
				CommandResult ret = new CommandResult(newHead.getObjectId().abbreviate(REVISION_STRING_LENGTH).name());
				ret.setList(updateList);
				return ret;
			}
		} catch (GitAPIException | IOException e) {
			throw new VersionControlException(e);
		}
	}

}
