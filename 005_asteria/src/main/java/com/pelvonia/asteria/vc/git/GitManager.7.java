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
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.CleanCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.StashApplyCommand;
import org.eclipse.jgit.api.StashCreateCommand;
import org.eclipse.jgit.api.StashDropCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.NullOutputStream;

/*
 * 버전 관리 Git 구현
 */
public class GitManager implements VersionControlManager {

	private static final LoggerByResource log = 
			new LoggerByResource("com.pelvonia.asteria.vc.VersionControl", new MessageFormatByResource("VCTL", 
					ResourceBundle.getBundle(VersionControlInfoResourceBundle.class.getName())));

	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"); 

	private File _homeDir;
	private Git _jgitInstance = null;
	
	/**
	 * Returns true only when a lock exists and its kind was asked for: a lock held by the current
	 * user counts when checkLocalLock is set, and one held by anyone else counts when
	 * checkRemoteLock is set. As a side effect, it also syncs the file's read-only flag.
	 */
	private boolean setLockedInfo(FileInfo fi, boolean checkRemoteLock, boolean checkLocalLock) {
		boolean ret = false;
		boolean localLock = false;
		String lockedFileName = getLockFileName(fi.getRelativePath());
		File lockFile = new File(_homeDir, lockedFileName);
		if (lockFile.exists()) {
			try {
				// The lock file holds "owner\r\ncomment". The limit of 2 keeps any further line
				// breaks inside the comment. A file without the separator, or with an empty owner,
				// is treated as no lock.
				String[] userNameAndMsg = new String(FileUtil.readFile(lockFile), "utf-8").split("\r\n", 2);
				if (userNameAndMsg != null && userNameAndMsg.length > 1 && !StringUtil.isEmpty(userNameAndMsg[0])) {
					fi.setProperty("lockOwner", userNameAndMsg[0]);
					fi.setProperty("lockComment", userNameAndMsg[1]);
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
			} catch (IOException e) {
				// A lock file that cannot be read skips the read-only handling below entirely.
				return false;
			}
		}

		File file = new File(_homeDir, fi.getRelativePath());
		// 읽기 전용 속성 관리
		if (!file.isDirectory()) {
			// 지역 락 소유, Untracked, Unversioned 아닌 경우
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
			} else {
				if (!file.canWrite()) {
					file.setWritable(true);
					if (fi.getVersionStatus() == VersionStatus.READONLY) {
						fi.setVersionStatus(VersionStatus.NORMAL);
					}
				}
			}
		}

		return ret;
	}

	private boolean isMostRecentVersion(String filepath) throws GitAPIException, VersionControlException, IOException {
		// Fetches first, so that the last-commit details and HEAD reflect the remote.
		fetchRemoteCommits();

		FileInfo fi = new FileInfo(_homeDir, new File(_homeDir, filepath));
		setLastCommitFileDetails(fi, true);

		Repository repo = _jgitInstance.getRepository();
		ObjectId headId = repo.resolve(Constants.HEAD);

		String recentRev = fi.getProperty("committedRevision");
		// repository HEAD 버전과 다른 경우 수정된 내용이 있을 가능성이 있음
		if (recentRev.equalsIgnoreCase(getHeadRevisionName(true))) {
			return true;
		} else {
			try (RevWalk revWalk = new RevWalk(repo)) {
				RevCommit commit = revWalk.parseCommit(headId);
				ZonedDateTime headTime = Instant.ofEpochMilli(
						1000L * commit.getCommitTime()).atZone(ZoneId.systemDefault()); 

				String revDate = fi.getProperty("date");
				ZonedDateTime lastCommitTime = LocalDateTime.parse(revDate, TIME_FORMATTER).atZone(ZoneId.systemDefault());	

				// Returns false only when the file's last commit is strictly newer than HEAD.
				// Equal times count as up to date.
				if (lastCommitTime.isAfter(headTime)) {
					return false;
				} else {
					return true;
				}
			}
		}
	}

	private Collection<DiffEntry> getCommitChanges(RevCommit commit) throws IOException, GitAPIException {
		try (RevWalk walk = new RevWalk(_jgitInstance.getRepository())) {
			// Re-walking the commit yields a fully parsed commit, so its parent count and parents
			// can be read.
			walk.markStart(walk.parseCommit(commit));
			RevCommit fullCommit = walk.next();
			// A root commit is diffed against an empty tree, so every file shows as ADD.
			if (fullCommit.getParentCount() == 0) {
				return getDiffs(fullCommit, null, null);
			} else if (fullCommit.getParentCount() > 1) {
				return getMergeDiff(fullCommit, fullCommit.getParents());
			} else {
				return getDiffs(fullCommit, fullCommit.getParent(0), null);
			}
		}
	}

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

		AbstractTreeIterator parentIter;
		// A null parent means the child is compared with an empty tree.
		if (parent == null) {
			parentIter = new EmptyTreeIterator();
		} else {
			parentIter = getTreeIterator(parentCommit.getTree().getId());
		}
		return getDiffs(getTreeIterator(childCommit.getTree().getId()), parentIter, pathFilter);
	}

	private List<DiffEntry> getDiffs(AbstractTreeIterator childTreeIter, AbstractTreeIterator parentTreeIter, TreeFilter pathFilter) throws IOException, GitAPIException {
		Repository repo = _jgitInstance.getRepository();
		try (DiffFormatter formatter = new DiffFormatter(NullOutputStream.INSTANCE)) {
			formatter.setRepository(repo);
			// With rename detection on, a moved file comes back as one RENAME entry instead of a
			// DELETE and an ADD.
			formatter.setDetectRenames(true);
			if (pathFilter != null) {
				formatter.setPathFilter(pathFilter);
			}

			// The parent is the old side and the child is the new side.
			return formatter.scan(parentTreeIter, childTreeIter);
		}
	}

	/**
	 * Keeps only the changes that appear identically (same type, old path and new path) against
	 * every parent. These are changes that no parent already had, for example the key
	 * "MODIFY:a.txt:a.txt".
	 */
	private Collection<DiffEntry> getMergeDiff(RevCommit commit, RevCommit[] parents) throws IOException, GitAPIException {
		Map<String, DiffEntry> commonDiffs = new HashMap<>();
		for (DiffEntry entry : getDiffs(commit, parents[0], null)) {
			commonDiffs.put(String.format("%s:%s:%s", entry.getChangeType(), entry.getOldPath(), entry.getNewPath()), entry);
		}
		for (int i = 1; i < parents.length; i++) {
			Map<String, DiffEntry> curMap = new HashMap<>();
			for (DiffEntry entry : getDiffs(commit, parents[i], null)) {
				curMap.put(String.format("%s:%s:%s", entry.getChangeType(), entry.getOldPath(), entry.getNewPath()), entry);
			}
			Set<String> keys = commonDiffs.keySet();
			// Keys are collected first and removed afterwards, because removing while iterating
			// the key set would fail.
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

	private List<FileInfo> getDiffsAsFileInfos(List<DiffEntry> diffEntries, 
			Collection<String> conflictedPaths, boolean asUpdate) throws IOException, GitAPIException {
		// Keyed by relative path, so the result is sorted and a later entry for the same path
		// replaces an earlier one.
		Map<String, FileInfo> updates = new TreeMap<>();
		for (DiffEntry entry : diffEntries) {
			VersionStatus updateStatus;
			String path;
			if (entry.getChangeType() == DiffEntry.ChangeType.COPY || 
					entry.getChangeType() == DiffEntry.ChangeType.ADD || 
					entry.getChangeType() == DiffEntry.ChangeType.RENAME) {
				updateStatus = VersionStatus.ADDED;
				path = entry.getNewPath();
				// A rename also reports its old path as DELETED. This happens even when the new
				// path is skipped as conflicted.
				if (entry.getChangeType() == DiffEntry.ChangeType.RENAME) {
					FileInfo info = new FileInfo(_homeDir, new File(_homeDir, entry.getOldPath()));
					info.setVersionStatus(VersionStatus.DELETED);
					updates.put(info.getRelativePath(), info);
				}
			} else if (entry.getChangeType() == DiffEntry.ChangeType.DELETE) {
				updateStatus = VersionStatus.DELETED;
				path = entry.getOldPath();
			} else {
				if (asUpdate) {
					updateStatus = VersionStatus.UPDATED;
				} else {
					updateStatus = VersionStatus.MODIFIED;
				}
				path = entry.getOldPath();
			}

			FileInfo info = new FileInfo(_homeDir, new File(_homeDir, path));

			// Conflicted paths are left out here. Their status is set from the .mine, .theirs and
			// .base files instead.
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

	private void createConflictingFileVersions(Collection<String> conflictedPaths, ObjectId newHeadId, ObjectId oldHeadId) throws VersionControlException {
		try {
			RevCommit baseCommit = null;
			try (RevWalk walk = new RevWalk(_jgitInstance.getRepository())) {
				// The merge base is computed once for all paths, from the old and new heads.
				walk.setRevFilter(RevFilter.MERGE_BASE);
				walk.markStart(walk.parseCommit(oldHeadId));
				walk.markStart(walk.parseCommit(newHeadId));
				baseCommit = walk.next();
			}
			for (String path : conflictedPaths) {
				File fileVersionMine = new File(_homeDir, String.format("%s.mine", path));
				try {
					// A path missing from a revision gets no file for that side. The
					// FileNotFoundException is expected and ignored.
					readFileVersion(oldHeadId, path, fileVersionMine.getAbsolutePath());
				} catch (FileNotFoundException fnfex) {
					// File not found for old revision
				}
				// An empty working file is filled from the local version so that it is not left
				// blank.
				if (new File(_homeDir, path).length() == 0 && fileVersionMine.exists()) {
					FileUtils.copyFile(fileVersionMine, new File(_homeDir, path));
				}
				try {
					readFileVersion(newHeadId, path, new File(_homeDir, String.format("%s.theirs", path)).getAbsolutePath());
				} catch (FileNotFoundException fnfex) {
					// File not found for new revision
				}

				File baseFile = new File(_homeDir, String.format("%s.base", path));
				try { 
					readFileVersion(baseCommit.toObjectId(), path, baseFile.getAbsolutePath());
				} catch (FileNotFoundException fnfex) {
					// File not found for base revision
				}
			}
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
	}

	private void setConflictingStatus(FileInfo fi) {
		fi.setVersionStatus(VersionStatus.CONFLICTED);
		File fileMine = new File(_homeDir, String.format("%s.mine", fi.getRelativePath())); 
		if (fileMine.exists()) {
			fi.setProperty("conflictWorkFile", new FileInfo(_homeDir, fileMine).getRelativePath());
		}
		File fileTheirs = new File(_homeDir, String.format("%s.theirs", fi.getRelativePath())); 
		if (fileTheirs.exists()) {
			fi.setProperty("conflictNewFile", new FileInfo(_homeDir, fileTheirs).getRelativePath());
		}
		File fileBase = new File(_homeDir, String.format("%s.base", fi.getRelativePath())); 
		if (fileBase.exists()) {
			fi.setProperty("conflictOldFile", new FileInfo(_homeDir, fileBase).getRelativePath());
		}
	}

	/**
	 * Writes the blob at the given path in the commit to the target, replacing any existing file.
	 * Throws FileNotFoundException when the path is not in that commit's tree.
	 */
	private void readFileVersion(ObjectId commitId, String srcFilePathRelative, String targetFilePathAbsolute) throws IOException {
		Repository repository = _jgitInstance.getRepository();
		try (RevWalk revWalk = new RevWalk(repository)) {
			RevCommit commit = revWalk.parseCommit(commitId);
			RevTree tree = commit.getTree();
			try (TreeWalk treeWalk = new TreeWalk(repository)) {
				treeWalk.addTree(tree);
				// The walk is recursive so that paths inside subdirectories match.
				treeWalk.setRecursive(true);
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
	 * Stashes and then applies the stash at once. The working tree is left unchanged, and the
	 * stash entry stays behind as the backup. Returns false when there was nothing to stash,
	 * meaning no backup entry exists to restore.
	 */
	private boolean createStateBackup(boolean includeUntracked) throws VersionControlException {
		try {
			StashCreateCommand stashCreate = _jgitInstance.stashCreate();
			if (includeUntracked) {
				stashCreate.setIncludeUntracked(true);
			}
			RevCommit ret = stashCreate.call();
			if (ret == null) {
				// 변경된 사항 없음 
				return false;
			} 
			// stash save 후 restore로 restore하여 .git 경로에 back-up 파일 생성
			StashApplyCommand stashApply = _jgitInstance.stashApply();
			if (includeUntracked) {
				stashApply.setRestoreUntracked(true);
			}
			stashApply.call();
			
		} catch (GitAPIException e) {
			throw new VersionControlException("Error creating backup.");
		}
		
		return true;
	}

	private void restoreStateBackup(String resetRef, boolean includeUntracked) throws VersionControlException {
		try {
			// .git 경로에 back-up 파일 읽어서 restore
			ResetCommand resetCommand = _jgitInstance.reset();
			// A hard reset drops every change made since the backup.
			resetCommand.setMode(ResetCommand.ResetType.HARD);
			if (StringUtil.isEmpty(resetRef)) {
				resetCommand.setRef(Constants.HEAD);
			} else {
				resetCommand.setRef(resetRef);
			}
			resetCommand.call();
			
			if (includeUntracked) {
				// Untracked files are removed first so that restoring the stashed untracked files
				// does not collide with them.
				CleanCommand cleanCommand = _jgitInstance.clean();
				cleanCommand.setForce(true);
				cleanCommand.setCleanDirectories(true);
				cleanCommand.call();
			}

			// Applies the most recent stash entry. This matches the backup only if
			// createStateBackup returned true and nothing was stashed after it.
			StashApplyCommand stashApply = _jgitInstance.stashApply();
			stashApply.setRestoreUntracked(true);
			stashApply.call();
			
			deleteStateBackup();
			
		} catch (NoWorkTreeException | GitAPIException e) {
			throw new VersionControlException("Error restoring backup.");
		}
	}
	
	private void deleteStateBackup() {
		try {
			// Drops the most recent stash entry, which is the backup once it has been restored.
			StashDropCommand stashDrop = _jgitInstance.stashDrop();
			stashDrop.call();
		} catch (GitAPIException e) {
			// backup 정보 stash 삭제 중 예외는 backup 복원 프로세스에는 문제 없음
			log.warn(e);
		}
	}
	
	private String parseRevision(String revision, Repository repo) throws VersionControlException, GitAPIException, IOException {
		// Special codes: "-5" means none, "-1" means the remote branch head, "-2" means local
		// HEAD, and "0" means the root commit.
		if ("-5".equals(revision)) {
			return null;

		} else if ("-1".equals(revision)) {
			// remote branch head
			return "origin/" + findBranchName();

		} else if ("-2".equals(revision)) {
			// local HEAD
			return Constants.HEAD;

		} else if ("0".equals(revision)) {
			// first commit reachable from HEAD
			try (RevWalk walk = new RevWalk(repo)) {
				walk.markStart(walk.parseCommit(repo.resolve(Constants.HEAD)));
				walk.sort(RevSort.REVERSE);
				// Abbreviated to 8 hex digits, the same form that parseRevision(Date) returns.
				return walk.next().abbreviate(8).name();
			} catch (IOException e) {
				throw new VersionControlException(e);
			}
		} else {
			// otherwise only a hexadecimal commit id is accepted
			long revAsLong;
			try {
				// Parsing as a long accepts at most 16 hex digits below the sign bit. A full
				// 40-digit commit id overflows and is rejected.
				revAsLong = Long.parseLong(revision, 16);
			} catch (NumberFormatException e) {
				// -6 marks text that is not hexadecimal, so the check below rejects it.
				revAsLong = -6;
			}
			if(revAsLong < 0) {
				throw new VersionControlException("revision type not supported");
			}
			return revision;
		}
	}

	private String parseRevision(Date date) throws VersionControlException, GitAPIException, IOException {
		String ret = null;
		Repository repo = _jgitInstance.getRepository(); 
		try (RevWalk walk = new RevWalk(repo)) {
			// Searches the remote branch, taking the first commit the walk yields with a commit
			// time before the date.
			walk.markStart(walk.parseCommit(repo.resolve("origin/" + findBranchName())));
			RevFilter dateFilter = CommitTimeRevFilter.before(date);
			walk.setRevFilter(dateFilter);
			RevCommit commit = walk.next();
			if (commit != null) {
				ret = commit.abbreviate(8).name();
			}
		}
		if (StringUtil.isEmpty(ret)) {
			// When no commit is that old, the root commit is returned.
			return parseRevision("0", repo);
		}
		return ret;
	}

}
