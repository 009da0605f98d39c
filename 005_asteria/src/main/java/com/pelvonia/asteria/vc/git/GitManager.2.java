package com.pelvonia.asteria.vc.git;

import com.pelvonia.asteria.log.LoggerByResource;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.resource.MessageFormatByResource;
import com.pelvonia.asteria.vc.ChangedFileInfo;
import com.pelvonia.asteria.vc.LogEntry;
import com.pelvonia.asteria.vc.VcProjectUpdater;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Commit;
import com.pelvonia.asteria.vc.command.Delete;
import com.pelvonia.asteria.vc.command.DiffList;
import com.pelvonia.asteria.vc.command.FileList;
import com.pelvonia.asteria.vc.command.Ignore;
import com.pelvonia.asteria.vc.command.Lock;
import com.pelvonia.asteria.vc.command.Log;
import com.pelvonia.asteria.vc.command.Move;
import com.pelvonia.asteria.vc.command.Revert;
import com.pelvonia.asteria.vc.command.Unlock;
import com.pelvonia.asteria.vc.resource.VersionControlInfoResourceBundle;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.diff.DiffConfig;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.FollowFilter;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.MaxCountRevFilter;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * Git-backed version control manager.
 */
public class GitManager implements VersionControlManager {
    private static final LoggerByResource log = new LoggerByResource(
            "com.pelvonia.asteria.vc.VersionControl",
            new MessageFormatByResource("VCTL", ResourceBundle.getBundle(VersionControlInfoResourceBundle.class.getName())));

    private User _user;
    private File _homeDir;

    private Git _jgitInstance = null;

    private VcProjectUpdater _projectUpdater = null;

    private GitAuthenticator _authenticator;

    @Override
    public synchronized CommandResult commit(Commit command) throws VersionControlException {
        init(false);
        String filename = command.getFileCount() == 1
                ? command.getFilePath(0)
                : Integer.toString(command.getFileCount()) + " files";
        log.info(4, getUserName(), filename);
        try {
            if (isDetachedMode()) {
                CommandResult ret = new CommandResult(false);
                ret.setList(new ArrayList<>());
                ret.setMsgCode(5);
                return ret;
            }
            ObjectId oldHead = _jgitInstance.getRepository().resolve("HEAD");
            List<String> filesRelative = new ArrayList<>();
            for (int i = 0; i < command.getFileCount(); i++) {
                String path = command.getFilePath(i);
                if (".".equals(path)) {
                    continue;
                }
                filesRelative.add(path);
                FileInfo commitFile = new FileInfo(_homeDir, new File(_homeDir, path));
                boolean hasOtherLock = setLockedInfo(commitFile, true, false);
                if (hasOtherLock) {
                    throw new VersionControlException(
                            String.format("Commit failed. File '%s' is locked by user '%s'.", path,
                                    commitFile.getProperty("lockOwner")));
                }
            }

            List<String> indexFiles = updateIndex(filesRelative, true);

            boolean emptyIndex = false;
            Status repoStatus = _jgitInstance.status().call();
            if (repoStatus.getAdded().isEmpty()
                    && repoStatus.getChanged().isEmpty()
                    && repoStatus.getRemoved().isEmpty()) {
                emptyIndex = true;
            }

            VersionControlException pushException = null;

            if (!emptyIndex) {
                CommitCommand commit = _jgitInstance.commit();
                commit.setMessage(command.getMessage()).call();

                try {
                    PushCommand pushCommand = _jgitInstance.push();
                    _authenticator.authenticate(pushCommand);
                    Iterable<PushResult> pushResults = pushCommand.call();

                    for (PushResult pushResult : pushResults) {
                        for (RemoteRefUpdate remUpdate : pushResult.getRemoteUpdates()) {
                            RemoteRefUpdate.Status status = remUpdate.getStatus();
                            if (status != RemoteRefUpdate.Status.OK && status != RemoteRefUpdate.Status.UP_TO_DATE) {
                                throw new VersionControlException("Rejected by remote. Try to stash changes and Update to Head Revision.");
                            }
                        }
                    }
                } catch (SshNotExceptedException | GitAPIException | VersionControlException e) {
                    // undo the local commit so that it is not left unpushed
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

                    if (e instanceof VersionControlException) {
                        pushException = (VersionControlException) e;
                    } else if (e instanceof SshNotExceptedException || e instanceof TransportException) {
                        pushException = new GitVersionControlException(e, _authenticator._isSSH);
                    } else {
                        pushException = new VersionControlException(e);
                    }
                }
            }

            updateIndex(indexFiles, false);

            if (pushException != null) {
                throw pushException;
            }

            CommandResult ret = new CommandResult(getHeadRevisionName(true));

            if (!command.isKeepLocks()) {
                try {
                    for (String fileRel : filesRelative) {
                        try {
                            unlockFile(fileRel, false);
                        } catch (VersionControlException e) {
                            // ignore
                        }
                    }
                } catch (IOException e) {
                    log.error(e);
                    ret.setSucceed(false);
                    ret.setMsgCode(6);
                }
            }

            List<FileInfo> fileList = new ArrayList<>();
            for (int i = 0; i < command.getFileCount(); i++) {
                String path = command.getFilePath(i);
                if (".".equals(path)) {
                    continue;
                }
                fileList.add(new FileInfo(_homeDir, new File(_homeDir, path)));
            }
            ret.setList(fileList);

            return ret;
        } catch (GitAPIException | IOException e) {
            throw new VersionControlException(e);
        }
    }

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
            return result;
        } catch (IOException e) {
            throw new VersionControlException(e);
        }
    }

    @Override
    public synchronized CommandResult status(com.pelvonia.asteria.vc.command.Status command)
            throws VersionControlException {
        init(false);
        try {
            File f = _homeDir;
            String filePath = command.getFilePath();
            if (null != filePath && filePath.length() > 0) {
                f = new File(_homeDir, filePath).getCanonicalFile();
            }
            FileInfo fi = new FileInfo(_homeDir, f);
            StatusCommand statusCommand = _jgitInstance.status();
            if (!fi.getRelativePath().equals(".")) {
                statusCommand.addPath(fi.getRelativePath());
            }
            Status status = statusCommand.call();
            setGitStatus(fi, status, true);
            setLockedInfo(fi, false, false);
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

    @Override
    public synchronized CommandResult delete(Delete command) throws VersionControlException {
        init(false);
        String files = command.getFileCount() == 1
                ? command.getFilePath(0)
                : Integer.toString(command.getFileCount()) + " files";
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

    @Override
    public synchronized CommandResult move(Move command) throws VersionControlException {
        init(false);
        log.info(9, getUserName(), command.getSrcPath(), command.getDestPath());

        File src = new File(_homeDir, command.getSrcPath());
        File dest = new File(_homeDir, command.getDestPath());

        try {
            checkInsideHome(src, command.getSrcPath());
            checkInsideHome(dest, command.getDestPath());
            Files.move(src.toPath(), dest.toPath());
            _jgitInstance.add().addFilepattern(command.getDestPath()).call();
            _jgitInstance.rm().addFilepattern(command.getSrcPath()).call();
        } catch (IOException | GitAPIException e) {
            throw new VersionControlException(e);
        }

        return new CommandResult(true);
    }

    private void checkInsideHome(File file, String path) throws IOException, VersionControlException {
        File base = _homeDir.getCanonicalFile();
        File target = file.getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new VersionControlException(String.format("Path '%s' is outside the repository", path));
        }
    }

    @Override
    public synchronized CommandResult revert(Revert command) throws VersionControlException {
        init(false);
        String filename = command.getFileCount() == 1
                ? command.getFilePath(0)
                : Integer.toString(command.getFileCount()) + " files";
        log.info(12, getUserName(), filename);
        try {
            List<String> resetList = new ArrayList<>();
            for (int i = 0; i < command.getFileCount(); i++) {
                String relPath = new FileInfo(_homeDir, new File(_homeDir, command.getFilePath(i))).getRelativePath();
                if (!relPath.equals(".")) {
                    resetList.add(relPath);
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
            return new CommandResult(true);
        } catch (GitAPIException e) {
            throw new VersionControlException(e);
        }
    }

    @Override
    public synchronized CommandResult log(Log command) throws VersionControlException {
        init(false);
        List<LogEntry> logRetList = new ArrayList<>();
        Repository repo = _jgitInstance.getRepository();
        ObjectId newest = null;
        ObjectId oldest = null;
        try {
            fetchRemoteCommits();
            if (repo.resolve("HEAD") != null) {
                String defaultNewestCommit = String.format("origin/%s", findBranchName());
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
                }

                if (oldestRev != null) {
                    oldest = repo.resolve(oldestRev);
                    if (oldest == null) {
                        throw new VersionControlException(String.format("Revision %s not found", oldestRev));
                    }
                }

                // "." means the whole repository, so no path filter is applied
                List<String> filePaths = new ArrayList<>();
                for (int i = 0; i < command.getFileCount(); i++) {
                    String path = command.getFilePath(i);
                    if (".".equals(path)) {
                        filePaths.clear();
                        break;
                    }
                    filePaths.add(path);
                }

                try (RevWalk walk = new RevWalk(repo)) {
                    walk.markStart(walk.parseCommit(newest));

                    if (!filePaths.isEmpty()) {
                        if (command.isStopOnCopy() || filePaths.size() != 1) {
                            List<PathFilter> pathFilters = new ArrayList<>();
                            for (int i = 0; i < command.getFileCount(); i++) {
                                pathFilters.add(PathFilter.create(command.getFilePath(i)));
                            }

                            walk.setTreeFilter(
                                    AndTreeFilter.create(PathFilterGroup.create(pathFilters), TreeFilter.ANY_DIFF));
                        } else {
                            Config config = _jgitInstance.getRepository().getConfig();
                            config.setBoolean("diff", null, "renames", true);
                            DiffConfig dc = config.get(DiffConfig.KEY);
                            walk.setTreeFilter(FollowFilter.create(command.getFilePath(0), dc));
                        }
                    }

                    walk.setRevFilter(MaxCountRevFilter.create(command.getLimit()));

                    for (RevCommit commit : walk) {
                        ArrayList<ChangedFileInfo> changes = new ArrayList<>();

                        Collection<DiffEntry> diffEntries = getCommitChanges(commit);
                        for (DiffEntry entry : diffEntries) {
                            char changeType;
                            String path;
                            String copyPath = null;

                            if (entry.getChangeType() == DiffEntry.ChangeType.COPY
                                    || entry.getChangeType() == DiffEntry.ChangeType.RENAME) {
                                changeType = 'A';
                                path = entry.getNewPath();
                                copyPath = entry.getOldPath();
                                if (entry.getChangeType() == DiffEntry.ChangeType.RENAME) {
                                    changes.add(new ChangedFileInfo(copyPath, 'D', null, -1L));
                                }
                            } else {
                                changeType = entry.getChangeType().toString().charAt(0);
                                if (entry.getChangeType() != DiffEntry.ChangeType.DELETE
                                        && entry.getChangeType() != DiffEntry.ChangeType.MODIFY) {
                                    path = entry.getNewPath();
                                } else {
                                    path = entry.getOldPath();
                                }
                            }

                            changes.add(new ChangedFileInfo(path, changeType, copyPath, -1L));
                        }

                        LogEntry item = new LogEntry(
                                commit.getCommitterIdent().getName(),
                                new Date(((long) commit.getCommitTime()) * 1000),
                                commit.getShortMessage(), commit.abbreviate(8).name(),
                                changes);
                        logRetList.add(item);
                        if (oldest != null && commit.getId().equals(oldest)) {
                            break;
                        }
                    }
                }

            }
            CommandResult ret = new CommandResult(true);
            ret.setList(logRetList);
            return ret;
        } catch (IOException | GitAPIException e) {
            throw new VersionControlException(e);
        }
    }

    @Override
    public synchronized CommandResult lock(Lock command) throws VersionControlException {
        init(false);

        String filename = command.getFileCount() == 1
                ? command.getFilePath(0)
                : Integer.toString(command.getFileCount()) + " files";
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

    @Override
    public synchronized CommandResult unlock(Unlock command) throws VersionControlException {
        init(false);

        String filename = command.getFileCount() == 1
                ? command.getFilePath(0)
                : Integer.toString(command.getFileCount()) + " files";
        log.info(7, getUserName(), filename);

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
                updateIgnoreFile(".gitignore", "", target, false, "\r\n", dir);
            } else {
                updateIgnoreFile(".gitignore", target, "", false, "\r\n", dir);
            }
        } catch (IOException e) {
            throw new VersionControlException(e);
        }

        return new CommandResult(true);
    }
}
