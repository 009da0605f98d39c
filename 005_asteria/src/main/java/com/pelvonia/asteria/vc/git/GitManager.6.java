package com.pelvonia.asteria.vc.git;
import com.pelvonia.asteria.log.LoggerByResource;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.resource.MessageFormatByResource;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.resource.VersionControlInfoResourceBundle;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Stream;
import org.apache.commons.io.IOUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.FileTreeIterator;

public class GitManager implements VersionControlManager {

	private static final LoggerByResource log = new LoggerByResource("com.pelvonia.asteria.vc.VersionControl",
			new MessageFormatByResource("VCTL",
			ResourceBundle.getBundle(VersionControlInfoResourceBundle.class.getName())));

	/**
	 * Consulted only when the server HEAD is unknown and several branches exist.
	 */
	private static final String[] DEFAULT_BRANCH_NAMES = {"master", "main"};

	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

	/**
	 * Static, so every instance in the JVM shares it; maps a lock URI to home folder absolute
	 * paths.
	 */
	private static Map<String, Set<String>> GITREPO_HOMEFOLDER_MAP = new HashMap<>();

	private String _gitUrl;
	private String _gitBranch;
	private File _homeDir;

	private Git _jgitInstance = null;
	private GitAuthenticator _authenticator;

	private void setLastCommitFileDetails(FileInfo fi, boolean useRemote) throws VersionControlException, IOException {

		try {
			LogCommand command = _jgitInstance.log();
			
			// Start from the remote-tracking branch when requested.
			String startRevision;
			if (useRemote) {
				startRevision = String.format("origin/%s", findBranchName());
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
			
				// Commit time is in seconds; the long literal keeps the product from overflowing
				// int, for example 2000000000 s becomes 2000000000000 ms.
				ZonedDateTime zdt = Instant.ofEpochMilli(rev.getCommitTime() * 1000L).atZone(ZoneId.systemDefault());
				fi.setProperty("date", zdt.format(TIME_FORMATTER));
				// The first 8 hex characters of the commit id.
				fi.setProperty("committedRevision", rev.abbreviate(8).name());
			} else {
				// No commit touches this path, so the working file time is used; a missing file
				// reports 0, which is the epoch.
				ZonedDateTime zdt = Instant.ofEpochMilli(new File(_homeDir, fi.getRelativePath()).lastModified()).atZone(ZoneId.systemDefault());
				fi.setProperty("date", zdt.format(TIME_FORMATTER));				
			}
		} catch (GitAPIException e) {
		}
	}
	
	private boolean isDetachedMode() throws GitAPIException, IOException {
		// In detached mode the branch name is the HEAD commit hash.
		String branchName = _jgitInstance.getRepository().getBranch();
		String headCommitHash = getHeadRevisionName(false);
		
		// With a detached HEAD, Repository.getBranch returns the commit id instead of a branch
		// name, so equality with the head revision name signals detached mode.
		if (headCommitHash.equals(branchName)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * On a branch, returns its name. When detached, uses _gitBranch or else the server default,
	 * caching it in _gitBranch; throws when neither gives a name.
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
				
				_gitBranch = branchName;
			}

			return _gitBranch;
		}
	}

	private String findServerDefaultBranchName()  throws  GitAPIException, VersionControlException {
		// First lookup remote
		LsRemoteCommand command = Git.lsRemoteRepository().setRemote(_gitUrl);
		_authenticator.authenticate(command);
	
		Map<String, Ref> headMap = command.callAsMap();
		// A symbolic HEAD yields its target ref, for example "refs/heads/Main" becomes "main". A
		// non-symbolic HEAD yields a commit id, returned unchanged.
		Ref head = headMap.get("HEAD");
		
		String branchName = null;
		if (head != null) {
			if (head.isSymbolic()) {
				Ref b = head.getTarget();
				branchName = b.getName();
			} else {
				AnyObjectId id = head.getObjectId();
				branchName = id.getName();
			}
			
			if (branchName.startsWith("refs/heads/")) {
				branchName = branchName.substring("refs/heads/".length()).toLowerCase();
			}
		}
		
		// If found, return it.
		if (branchName != null) {
			return branchName;
		}

		// Otherwise collect the local and remote branch names.
		List<Ref> branchList = _jgitInstance.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		Set<String> branchNames = new HashSet<String>();
		
		for (Ref branch : branchList) {
			String name = branch.getName();
			if (name.startsWith("refs/heads/")) {
				branchNames.add(name.substring("refs/heads/".length()).toLowerCase());
			} else if (name.startsWith("refs/remotes/")) {
				String originName = name.substring("refs/remotes/".length()).toLowerCase();
				if (originName.startsWith("origin/")) {
					originName = originName.substring("origin/".length());
				}
				branchNames.add(originName);
			}
		}
		
		// One distinct name is used as is. With several, exactly one of "master" or "main" must be
		// present: {feature, main} gives "main", while {master, main} or {a, b} gives null. No
		// branches also gives null.
		if (branchNames.size() == 1) {
			// If there is only 1 branch, it's certain what branch we want to use
			branchName = branchNames.iterator().next();
		} else if (branchNames.size() > 1) {
			// Find default names.
			for (String defaultName : DEFAULT_BRANCH_NAMES) {
				if (branchNames.contains(defaultName)) {
					if (branchName != null) {
						// Found more than 1. We can't be sure what to use.
						branchName = null;
						break;
					} else {
						// Found the first one.
						branchName = defaultName;
					}
				}
			}
		}
		
		return branchName;

	}

	/**
	 * Prepare the canonical iterator.
	 * 
	 * @param commit if null, returns iterator from working files.
	 */
	private AbstractTreeIterator getTreeIterator(String commit) throws IOException {
		if (commit == null) {
			return new FileTreeIterator(_jgitInstance.getRepository());
		} else {
			// "^{tree}" peels the commit to its root tree.
			ObjectId treeId = _jgitInstance.getRepository().resolve(String.format("%s^{tree}", commit));
			return getTreeIterator(treeId);
		}
	}

	/**
	 * Get the canonical iterator from the tree id.
	 */
	private AbstractTreeIterator getTreeIterator(final ObjectId treeId) throws IOException {
		CanonicalTreeParser treeParser = new CanonicalTreeParser();
		Repository repository = _jgitInstance.getRepository();
		try (ObjectReader reader = repository.newObjectReader()) {
			treeParser.reset(reader, treeId);
		}
		return treeParser;
	}

	private Stream<Path> getFileList(File filePath, int depth, boolean includeFiles, boolean includeDirs) throws IOException{

		// Depth 0 yields only filePath itself. The caller must close the returned stream.
		if(!includeFiles && !includeDirs)
			return Files.walk(filePath.toPath(), 0);
		// Both flags keep everything, dirs only keeps directories, files only keeps
		// non-directories. The starting path is included when it passes the filter.
		Stream<Path> fileStream = Files.walk(filePath.toPath(), depth).filter(path -> 
                // Skip the .git folder and ".$$$" files, then filter by files and directories
                !path.startsWith(new File(_homeDir, ".git").toPath()) && !path.getFileName().toString().endsWith(".$$$") && (!includeDirs || (includeFiles || Files.isDirectory(path))) && (includeDirs || (!includeFiles || !Files.isDirectory(path))));
		return fileStream;
	}

	/**
	 * Rewrites the whole file as the kept existing lines, then the set patterns at the end.
	 * Re-adding a pattern moves it to the end instead of duplicating it. Remove patterns are
	 * ignored when replaceAll is true.
	 */
	private void updateIgnoreFile(String ignoreFileName, String patternSet, String patternRemove, boolean replaceAll, String delimiter, String patternBaseDir) throws IOException {
		
		// When replacing all patterns, the existing ones are not read.
		List<String> ignoredList = new ArrayList<String>();
		if (!replaceAll) {
			String fileIgnorePattern = readIgnorePattern(ignoreFileName, null);
			// readIgnorePattern joins lines with CRLF. A missing or empty file gives one empty
			// entry, written back as a blank line.
			ignoredList.addAll(Arrays.asList(fileIgnorePattern.split("\r\n")));
		}
		
		List<String> tokenListSet = new ArrayList<String>();
		List<String> tokenListRemove = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();

		if (!StringUtil.isEmpty(patternSet)) {
			// The delimiter is a set of characters, and runs of delimiters produce no empty
			// tokens.
			StringTokenizer st = new StringTokenizer(patternSet, delimiter);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (patternBaseDir == null) {
					tokenListSet.add(token);
				} else {
					// With a base dir, token "x" becomes "base/x", matching how readIgnorePattern
					// strips that prefix.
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
		
		ignoredList.removeAll(tokenListSet);
		ignoredList.removeAll(tokenListRemove);
		
		File ignoreFile = new File(_homeDir, ignoreFileName);
		// The ignore file name may include subfolders.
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
	
	/**
	 * Empty, null or "." returns every line. Otherwise only lines under relFilePath are returned
	 * with the prefix removed: "a/b.txt" gives "b.txt", while "ab/x" does not match. A missing
	 * file gives "".
	 */
	private String readIgnorePattern(String ignoreFileName, String relFilePath) throws IOException {
		StringBuilder builder = new StringBuilder();
		String linebreak = "\r\n";
		
		File ignoreFile = new File(_homeDir, ignoreFileName);
		if (ignoreFile.exists()) {
			// Read file and extract the ignores for the given directory
			try (BufferedReader reader = new BufferedReader(new FileReader(ignoreFile))) {
				String line = reader.readLine();
				while (line != null) {
					if (StringUtil.isEmpty(relFilePath) || relFilePath.equals(".")) {
						builder.append(line);
						builder.append(linebreak);
					} else {
						if (line.startsWith(relFilePath + "/") || line.startsWith(relFilePath + "\\")) {
							line = line.substring(relFilePath.length() + 1);
							builder.append(line);
							builder.append(linebreak);
						}
					}

					line = reader.readLine();
				}
			}

			if (builder.length() > 0) {
				builder.delete(builder.length() - linebreak.length(), builder.length());
			}
		}
		
		return builder.toString();
	}
	
	private void lockFile(String filepath, boolean stealLock, String message) throws VersionControlException, GitAPIException, IOException {
		File f = new File(_homeDir, filepath);
		
		// Can't lock directory
		if (f.exists() && f.isDirectory()) {
			throw new VersionControlException("Can't lock directory.");
		}
		
		try (FileInputStream fileInputStream = new FileInputStream(getRepoMapFileName())) {
			try (FileChannel channel = fileInputStream.getChannel()) {
				// The lock is shared, because a FileInputStream channel is read-only and an
				// exclusive lock on it would throw NonWritableChannelException. Holding it keeps
				// the repo map file stable while it is reloaded and the lock file is written.
				try (FileLock lock = channel.lock(0, Long.MAX_VALUE, true)) { // shared
					
					if (!isRepoMapUptodate()) {
						// Nothing has been read from the stream yet, so this reads the whole repo
						// map file from its start.
						byte[] content = IOUtils.toByteArray(new BufferedInputStream(fileInputStream));
						File repoFile = new File(getRepoMapFileName());
						initRepoMap(new ByteArrayInputStream(content), repoFile.lastModified());
					}
					
					String relFilePath = getLockFileName(filepath);
					File lockFile = new File(_homeDir, relFilePath);
					
					// A lock held by another user is only replaced when stealing it
					if (lockFile.exists()) {
						// Lock file layout is the user name, a CRLF, then the optional message. A
						// file with no CRLF gives one element and is overwritten without an owner
						// check, as is a lock already held by the current user.
						String[] userNameAndMsg = new String(FileUtil.readFile(lockFile), "utf-8").split("\r\n", 2);
						if (userNameAndMsg != null && userNameAndMsg.length > 1) {
							if (!getUserName().equals(userNameAndMsg[0])) {
								if (!stealLock) {
									throw new VersionControlException(String.format(
											"Already locked by user '%s'. Lock message: '%s'", userNameAndMsg[0],
											userNameAndMsg[1]));
								} else {
									if (!lockFile.delete()) {
										throw new IOException("Could not delete lock file " + lockFile.getAbsolutePath());
									}
									deleteLockfileFromRemote(relFilePath, getLockUri(), this._homeDir);
								}
							}
						}
					}
					
					// The lock is refused when a newer version exists, even after a stolen lock
					// was already removed.
					if (!isMostRecentVersion(filepath)) {
						throw new VersionControlException("Lock failed. Newer version exists.");
					} else {
						try {
							try (FileOutputStream os = new FileOutputStream(lockFile)) {
								os.write(getUserName().getBytes("utf-8"));
								os.write("\r\n".getBytes());
								if (message != null) {
									os.write(message.getBytes("utf-8"));
								}
							}
							
			
							// If there are other instances push the lock file.
							pushLockFile(relFilePath, lockFile, false);
			
							// The lock holder gets a writable file; unlocking may set it read-only
							// again.
							if (!f.isDirectory() && !f.canWrite()) {
								f.setWritable(true);						
							}
						} catch (IOException e) {
							// Lock failed: revert.
							try {
								deleteLockfileFromRemote(relFilePath, _gitUrl, this._homeDir);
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
		}
	}

	/**
	 * breakLock skips the owner check; a missing lock file makes this a no-op.
	 */
	private void unlockFile(String filepath, boolean breakLock) throws VersionControlException, IOException {
		String relFilePath = getLockFileName(filepath);
		File lockFile = new File(_homeDir, relFilePath);
		
		if (lockFile.exists()) {
			if (!breakLock) {
				String[] userNameAndMsg = new String(FileUtil.readFile(lockFile), "utf-8").split("\r\n", 2);
				if (userNameAndMsg != null && userNameAndMsg.length > 1) {
					if (!getUserName().equals(userNameAndMsg[0])) {
						throw new VersionControlException("Unlock failed. Not locked by current user.");
					}
				}
			}
			
			try (FileInputStream fileInputStream = new FileInputStream(getRepoMapFileName())) {
				try (FileChannel channel = fileInputStream.getChannel()) {
					try (FileLock lock = channel.lock(0, Long.MAX_VALUE, true)) { // shared		
						if (!isRepoMapUptodate()) {
							byte[] content = IOUtils.toByteArray(new BufferedInputStream(fileInputStream));
							File repoFile = new File(getRepoMapFileName());
							initRepoMap(new ByteArrayInputStream(content), repoFile.lastModified());
						}
						
						try {
							deleteLockfileFromRemote(relFilePath, getLockUri(), this._homeDir);

							if (!lockFile.delete()) {
								throw new IOException("Could not delete lock file " + lockFile.getAbsolutePath());
							}

							com.pelvonia.asteria.vc.command.Status statusCommand = new com.pelvonia.asteria.vc.command.Status(filepath);
							FileInfo fileInfo = (FileInfo) status(statusCommand).getList().get(0);
							File file = new File(_homeDir, filepath);
							// Only files that need locking and are already versioned go back to
							// read-only.
							if (!file.isDirectory() && file.canWrite() && this.isNeedLock(file) && 
								fileInfo.getVersionStatus() != VersionStatus.ADDED && 
								fileInfo.getVersionStatus() != VersionStatus.IGNORED && 
								fileInfo.getVersionStatus() != VersionStatus.UNVERSIONED) {
								file.setReadOnly();
							}
						} catch (IOException e) {
							// Unlock failed: revert.
							pushLockFile(relFilePath, lockFile, true);
							throw e;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Copies the lock into every other existing home folder registered for the same lock URI.
	 * Nothing is copied when only this folder is registered.
	 */
	private void pushLockFile(String relFilePath, File lockFile, boolean ifNotExists) throws IOException, VersionControlException {
		Set<String> conHomes = GITREPO_HOMEFOLDER_MAP.get(getLockUri());
		if (conHomes != null && conHomes.size() > 1) {
			for (String conHome : conHomes) {
				if (new File(conHome).exists() && !conHome.equals(this._homeDir.getAbsolutePath())) {
					File remoteLockFile = new File(conHome, relFilePath);
					
					if (ifNotExists && remoteLockFile.exists()) {
						continue;
					}
					
					// Remove the existing file before copying.
					if (remoteLockFile.exists()) {
						remoteLockFile.delete();
					}
										
					// copy
					FileUtil.copy(lockFile, remoteLockFile);
				}
			}
		}
	}

}
