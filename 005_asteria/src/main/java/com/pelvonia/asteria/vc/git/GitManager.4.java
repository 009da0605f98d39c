package com.pelvonia.asteria.vc.git;

import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileComparator;
import com.pelvonia.asteria.vc.VcProjectUpdater;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CheckoutBranch;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.FileList;
import com.pelvonia.asteria.vc.command.Update;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.RebaseResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.ResolveMerger;

/**
 * Version control backed by one shared JGit instance for the project home directory. Public entry
 * points are synchronized so a fetch, checkout or status call never interleaves with another on
 * the same repository.
 */
public class GitManager implements VersionControlManager {
    private User _user;
    private File _homeDir;
    private Git _jgitInstance = null;
    private VcProjectUpdater _projectUpdater = null;
    private GitAuthenticator _authenticator;

    @Override
    public synchronized CommandResult checkoutBranch(CheckoutBranch command) throws VersionControlException {
        init(false);
        try {
            fetchRemoteCommits();

            // Captured before the checkout so the diff below covers exactly what the switch
            // changed. It is null in a repository with no commits yet.
            ObjectId oldHeadId = _jgitInstance.getRepository().resolve(Constants.HEAD);
            String branchName = command.getBranchName();
            // An empty name means the server's default branch. A missing default is only an error
            // once HEAD exists; with no commits the checkout is skipped and HEAD stays where it
            // is.
            if (StringUtil.isEmpty(branchName)) {
                branchName = findServerDefaultBranchName();
                if ((branchName == null) && (_jgitInstance.getRepository().resolve(Constants.HEAD) != null)) {
                    throw new VersionControlException("Can't find default branch.");
                }
            } else if (branchName.startsWith("origin/")) {
                branchName = branchName.substring("origin/".length());
            }
            // Already on the requested branch: no checkout, and the diff below comes out empty.
            if ((branchName != null) && (!branchName.equals(_jgitInstance.getRepository().getBranch()))) {
                try {
                    _jgitInstance.checkout().setName(branchName).call();
                } catch (RefNotFoundException e) {
                    CheckoutCommand jgitCommand = _jgitInstance.checkout();
                    jgitCommand.setName(branchName);
                    jgitCommand.setCreateBranch(true);
                    jgitCommand.setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK);
                    jgitCommand.setStartPoint("origin/" + branchName);
                    jgitCommand.call();
                }
            }
            // The new HEAD is passed first and the old one second, the same order pull uses.
            List<DiffEntry> diffEntries = getDiffs(_jgitInstance.getRepository().resolve(Constants.HEAD), oldHeadId, null);
            List<FileInfo> changes = getDiffsAsFileInfos(diffEntries, null, true);
            // Only additions and deletions are forwarded to the project updater; modified files
            // are not. The completion notice fires once, and only when something changed.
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

            // Eight-character abbreviated id, or "0" when HEAD has no commit.
            CommandResult result = new CommandResult(getHeadRevisionName(true));
            List<String> branch = new ArrayList<String>();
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

    @Override
    public void release() {
        // Does nothing if the Git instance was never created.
        if (_jgitInstance != null) {
            _jgitInstance.close();
        }
    }

    /**
     * Returns "0" for an unborn HEAD, for example right after a clone of an empty remote.
     * Otherwise abbreviate(8) keeps the first 8 of the 40 hex digits.
     */
    private String getHeadRevisionName(boolean abbreviate) throws IOException {
        String revString;
        ObjectId headId = _jgitInstance.getRepository().resolve(Constants.HEAD);
        if (headId != null) {
            if (abbreviate) {
                revString = headId.abbreviate(8).name();
            } else {
                revString = headId.getName();
            }
        } else {
            revString = "0";
        }
        return revString;
    }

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
     * Pulls the current branch and reports which files changed or conflicted. The resulting
     * revision is always the local HEAD after the pull.
     */
    private CommandResult pull(Update command) throws VersionControlException {
        Repository repo = _jgitInstance.getRepository();
        try {
            ObjectId oldHeadId = repo.resolve(Constants.HEAD);

            // Pulling needs a checked-out branch, so a detached HEAD is first moved onto the
            // branch from findBranchName.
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
                List<FileInfo> conflictFiles = new ArrayList<FileInfo>();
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
            // Resolved after the pull has fetched. It is origin's tip, not the local HEAD, so the
            // diff shows what arrived from the remote.
            ObjectId newHeadId = repo.resolve(String.format("origin/%s", findBranchName()));

            boolean createDiff = true;
            CommandResult ret;
            MergeResult mergeResult = result.getMergeResult();
            // A null merge result means the pull used rebase.
            if (mergeResult == null) {
                // merge strategy = rebase
                RebaseResult rebaseResult = result.getRebaseResult();
                ret = processRebaseResult(rebaseResult, null);
                // The diff is still built on success and on a stopped rebase or conflicting merge.
                // Any other failure returns only the processed result.
                if (!result.isSuccessful() && rebaseResult.getStatus() != RebaseResult.Status.STOPPED) {
                    createDiff = false;
                }
            } else {
                // merge strategy != rebase
                ret = processMergeResult(mergeResult, oldHeadId);
                if (!result.isSuccessful() && mergeResult.getMergeStatus() != MergeResult.MergeStatus.CONFLICTING) {
                    createDiff = false;
                }
            }
            if (createDiff) {
                // Paths already reported by the rebase or merge handling are left out of the diff
                // and appended afterwards. Each path then appears once, with the conflict status
                // taking precedence.
                List<String> ignorePaths = new ArrayList<>();
                if (ret != null && ret.getList() != null) {
                    for (FileInfo fi : (List<FileInfo>) ret.getList()) {
                        ignorePaths.add(fi.getRelativePath());
                    }
                }

                List<FileInfo> updateList = getDiffsAsFileInfos(getDiffs(newHeadId, oldHeadId, null), ignorePaths, true);
                if (ret.getList() != null) {
                    updateList.addAll(ret.getList());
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
                // Replaces the list with the combined diff and conflict entries.
                ret.setList(updateList);
            }
            ret.setRevision(getHeadRevisionName(true));
            return ret;
        } catch (IOException | GitAPIException e) {
            throw new VersionControlException(e);
        }
    }

    /**
     * Stages the given paths: existing files are added to the index, missing ones are removed from it.
     * If resetOthers is set, all other staged changes are unstaged first; their paths are returned.
     */
    private List<String> updateIndex(List<String> relFilePaths, boolean resetOthers) throws GitAPIException, IOException {
        Status repoStatus = _jgitInstance.status().call();
        List<String> indexFiles = new ArrayList<String>();
        if (resetOthers) {
            indexFiles.addAll(repoStatus.getAdded());
            indexFiles.addAll(repoStatus.getChanged());
            indexFiles.addAll(repoStatus.getRemoved());
            // Requested paths keep their staged state; only the other staged paths are unstaged.
            indexFiles.removeAll(relFilePaths);
            if (!indexFiles.isEmpty()) {
                // A reset limited to paths changes only the index, not the working tree.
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
            // Existence decides the command: a file deleted from disk has to go through rm to
            // stage its removal.
            if (new File(_homeDir, fileRel).exists()) {
                addCommand.addFilepattern(fileRel);
                callAdd = true;
            } else {
                rmCommand.addFilepattern(fileRel);
                callRm = true;
            }
        }
        // Each command runs only when it received a pattern, because JGit rejects add or rm calls
        // that have none.
        if (callAdd) {
            addCommand.call();
        }
        if (callRm) {
            rmCommand.call();
        }
        return indexFiles;
    }

    /**
     * resolvedFileInfo is a file the caller counts as resolved. It is dropped again if the rebase
     * still reports it. The list is set only when non-empty, so callers may get a null list.
     */
    private CommandResult processRebaseResult(RebaseResult rebaseResult, FileInfo resolvedFileInfo)
            throws VersionControlException {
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
                for (Map.Entry<String, ResolveMerger.MergeFailureReason> entry : rebaseResult.getFailingPaths()
                        .entrySet()) {
                    // file is not resolved now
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
                // A single COULD_NOT_DELETE makes the whole result code 2, even if other paths
                // conflicted.
                if (cantDeleteError) {
                    ret.setMsgCode(2);
                } else {
                    ret.setMsgCode(3);
                }
            } else {
                Collection<String> conflictedPaths = null;
                VersionStatus vs = null;
                // remote and local changes in the same file
                if (rebaseResult.getStatus() == RebaseResult.Status.STOPPED) {
                    conflictedPaths = _jgitInstance.status().call().getConflicting();
                    createConflictingFileVersions(
                            conflictedPaths,
                            _jgitInstance.getRepository().resolve(String.format("origin/%s", findBranchName())),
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
                } else if (rebaseResult.getStatus() == RebaseResult.Status.OK) {
                    try {
                        PushCommand pushCommand = _jgitInstance.push();
                        _authenticator.authenticate(pushCommand);
                        pushCommand.call();
                    } catch (SshNotExceptedException e) {
                        throw new GitVersionControlException(e, _authenticator._isSSH);
                    }
                } else if (!(rebaseResult.getStatus() == RebaseResult.Status.UP_TO_DATE
                        || rebaseResult.getStatus() == RebaseResult.Status.FAST_FORWARD)) {
                    throw new VersionControlException("rebase failed");
                }
                if (conflictedPaths != null) {
                    for (String conflictFile : conflictedPaths) {
                        // file is not resolved now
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
     * Mirrors processRebaseResult for a merge-based pull. oldCommit, the local HEAD before the
     * pull, is the local side of conflict versions.
     */
    private CommandResult processMergeResult(MergeResult mergeResult, ObjectId oldCommit)
            throws VersionControlException {
        try {
            CommandResult ret = new CommandResult(true);
            List<FileInfo> fiList = new ArrayList<>();
            if (mergeResult.getMergeStatus() == MergeResult.MergeStatus.FAILED) {
                boolean cantDeleteError = false;
                for (Map.Entry<String, ResolveMerger.MergeFailureReason> failure : mergeResult.getFailingPaths()
                        .entrySet()) {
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
                // remote and local changes in the same file
                if (mergeResult.getMergeStatus() == MergeResult.MergeStatus.CONFLICTING) {
                    conflictedPaths = mergeResult.getConflicts().keySet();
                    createConflictingFileVersions(conflictedPaths,
                            _jgitInstance.getRepository().resolve(String.format("origin/%s", findBranchName())),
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
     * Lists only untracked files, as UNVERSIONED.
     */
    private synchronized CommandResult canBeAddedList(FileList command) throws VersionControlException {
        init(false);
        Map<String, FileInfo> addMap = new TreeMap<>();
        try {
            StatusCommand statusCommand = _jgitInstance.status();
            // if command.getFilePath() NOT refers to the home dir
            if ((command.getFilePath() != null) && (command.getFilePath().length() > 0)) {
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
            for (File file : (List<File>) untrackedFiles) {
                FileInfo fi = new FileInfo(_homeDir, file);
                fi.setVersionStatus(VersionStatus.UNVERSIONED);
                // The TreeMap is keyed by relative path, so the output follows string order of
                // those paths and holds each path once.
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

    private synchronized CommandResult dirList(FileList command) throws VersionControlException {
        init(false);
        try {
            // The same query as changesList, but the third, seventh and eighth arguments are
            // always false.
            Map<String, FileInfo> fileList = getStatusList(
                    command.getFilePath(),
                    ALLVERSIONSTATI,
                    false,
                    true,
                    false,
                    false,
                    false,
                    false);
            CommandResult result = new CommandResult(true);
            result.setList(new ArrayList(fileList.values()));
            return result;
        } catch (NoWorkTreeException | GitAPIException | IOException e) {
            throw new VersionControlException(e);
        }
    }

    private synchronized CommandResult changesList(FileList command) throws VersionControlException {
        init(false);
        try {
            Map<String, FileInfo> fileList = getStatusList(
                    command.getFilePath(),
                    ALLVERSIONSTATI,
                    command.isRecurse(),
                    true,
                    false,
                    false,
                    true,
                    command.isCheckRemote());
            CommandResult result = new CommandResult(true);
            result.setList(new ArrayList(fileList.values()));
            return result;
        } catch (NoWorkTreeException | GitAPIException | IOException e) {
            throw new VersionControlException(e);
        }
    }

    private synchronized CommandResult canBeCommitedList(FileList command) throws VersionControlException {
        init(false);
        try {
            // Unchanged, read-only, ignored, untracked and conflicted files are excluded.
            // Untracked files appear through canBeAddedList instead, and conflicted ones only once
            // resolved. The listing always recurses.
            List<VersionStatus> includedStati = new ArrayList<VersionStatus>(ALLVERSIONSTATI);
            includedStati.remove(VersionStatus.NORMAL);
            includedStati.remove(VersionStatus.READONLY);
            includedStati.remove(VersionStatus.IGNORED);
            includedStati.remove(VersionStatus.UNVERSIONED);
            includedStati.remove(VersionStatus.CONFLICTED);
            Map<String, FileInfo> fileList = getStatusList(
                    command.getFilePath(),
                    includedStati,
                    true,
                    true,
                    false,
                    false,
                    false,
                    false);
            CommandResult result = new CommandResult(true);
            result.setList(new ArrayList(fileList.values()));
            return result;
        } catch (NoWorkTreeException | GitAPIException | IOException e) {
            throw new VersionControlException(e);
        }
    }

    /**
     * Revertible files are exactly the committable set.
     */
    private synchronized CommandResult canBeRevertedList(FileList command) throws VersionControlException {
        return canBeCommitedList(command);
    }

}
