package com.pelvonia.asteria.vc.git;

import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.DiffList;
import com.pelvonia.asteria.vc.command.FileList;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.filter.PathFilter;

public class GitManager implements VersionControlManager {
   private File _homeDir;
   private Git _jgitInstance = null;

   /**
    * Lists every tracked file below the path that is not locked yet; ignored and unversioned files
    * are never offered.
    */
   private synchronized CommandResult canBeLockedList(FileList command) throws VersionControlException {
      init(false);
      try {
         List<VersionStatus> includedStati = new ArrayList<>(ALLVERSIONSTATI);
         includedStati.remove(VersionStatus.IGNORED);
         includedStati.remove(VersionStatus.UNVERSIONED);
         
         Map<String, FileInfo> fileList = getStatusList(command.getFilePath(), includedStati, true, false, false, true, false, false);
         CommandResult result = new CommandResult(true);
         result.setList(new ArrayList<FileInfo>(fileList.values()));
         return result;
      } catch (NoWorkTreeException | GitAPIException | IOException e) {
         throw new VersionControlException(e);
      }
   }

   /**
    * Same selection as canBeLockedList, but keeps only files that are currently locked.
    */
   private synchronized CommandResult canBeUnlockedList(FileList command) throws VersionControlException {
      init(false);
      try {
         List<VersionStatus> includedStati = new ArrayList<>(ALLVERSIONSTATI);
         includedStati.remove(VersionStatus.IGNORED);
         includedStati.remove(VersionStatus.UNVERSIONED);
         
         Map<String, FileInfo> fileList = getStatusList(command.getFilePath(), includedStati, true, false, true, false, false, false);
         CommandResult result = new CommandResult(true);
         result.setList(new ArrayList<FileInfo>(fileList.values()));
         return result;
      } catch (NoWorkTreeException | GitAPIException | IOException e) {
         throw new VersionControlException(e);
      }
   }

   /**
    * Uses _jgitInstance directly without calling init. If neither revision resolves, it returns a
    * successful result with an empty list.
    */
   private synchronized CommandResult diffList(DiffList command) throws VersionControlException {
      Repository repo = _jgitInstance.getRepository();
      List<FileInfo> diffList = new ArrayList<>();
      try {
         String revOldString = parseRevision(command.getOldRevision(), repo);
         String revNewString = parseRevision(command.getNewRevision(), repo);
         if (revOldString != null || revNewString != null) {
            PathFilter pathFilter = null;
            // A null or empty path means no filter, so the diff covers the whole tree.
            if (command.getFilePath() != null && command.getFilePath().length() > 0) {
               pathFilter = PathFilter.create(command.getFilePath());
            }
            // The new tree is passed first and the old tree second.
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
    * Lists changed files across the whole work tree. NORMAL is excluded, so only paths from the
    * status sets are listed and the file system is not walked.
    */
   private List<FileInfo> containsChangesList() throws VersionControlException {
      try {
         List<VersionStatus> includedStati = new ArrayList<>(ALLVERSIONSTATI);
         includedStati.remove(VersionStatus.NORMAL);
         includedStati.remove(VersionStatus.READONLY);
         includedStati.remove(VersionStatus.IGNORED);
         includedStati.remove(VersionStatus.UNVERSIONED);
         
         Map<String, FileInfo> fileList = getStatusList(null, includedStati, true, false, false, false, false, false);
         return new ArrayList<FileInfo>(fileList.values());
      } catch (NoWorkTreeException | GitAPIException | IOException e) {
         throw new VersionControlException(e);
      }
   }

   /**
    * Returns entries keyed by path relative to _homeDir, sorted by that path. If the path is a
    * directory and NORMAL is requested, the file system is walked and git status is laid over it.
    * Otherwise only paths that git reports are listed. Setting both onlyIfLocked and
    * onlyIfNotLocked yields an empty map.
    */
   private Map<String, FileInfo> getStatusList(String relFilePath, List<VersionStatus> includedStati, boolean recursive, boolean includeDirs, boolean onlyIfLocked, boolean onlyIfNotLocked, boolean addCommitDetails, boolean useRemote) throws VersionControlException, org.eclipse.jgit.api.errors.GitAPIException, org.eclipse.jgit.errors.NoWorkTreeException, IOException {
      Map<String, FileInfo> fileList = new TreeMap<String,FileInfo>();
      StatusCommand statusCommand = _jgitInstance.status();
      File filePath = _homeDir;
      if (!StringUtil.isEmpty(relFilePath)) {
         // The canonical form resolves ".." and links before the relative path is taken. A result
         // of "." is the home directory, for which no path filter is set and status covers the
         // whole work tree.
         filePath = new File(_homeDir,relFilePath).getCanonicalFile();
         String canRelFilePath = new FileInfo(_homeDir, filePath).getRelativePath();
         if (!canRelFilePath.equals(".")) {
            statusCommand.addPath(canRelFilePath);
         }
      }
      // Status is taken before the fetch, so it reflects local state only. The fetch affects only
      // the origin branch comparison below.
      Status status = statusCommand.call();
      if (useRemote) {
         fetchRemoteCommits();
      }
      if (filePath.isDirectory()) {
         // Git status lists only changed paths, so unchanged files can only be found by walking
         // the file system.
         if (includedStati.contains(VersionStatus.NORMAL)) {
            //get all files (including unversioned)
            int depth = 1;
            if (recursive) {
               depth = Integer.MAX_VALUE;
            }
            Iterator<Path> iter;
            iter = getFileList(filePath, depth, true, includeDirs).iterator();
            while (iter.hasNext()) {
               FileInfo fi = new FileInfo(_homeDir, iter.next().toFile());
               // The walk includes the start folder itself, which must not appear as an entry.
               if (fi.getRelativePath().equals(".")) {
                  continue;
               }
               fi.setVersionStatus(VersionStatus.NORMAL);
               // Files start as NORMAL on the remote; the head comparison further down replaces
               // this where the remote differs.
               if (useRemote) { //by default, it's normal, except if changes are detected
                  fi.setProperty("remoteStatus", VersionStatus.NORMAL.getName());
               }
               boolean locked = setLockedInfo(fi, false, true);
               // With both flags false every entry passes; onlyIfLocked keeps locked ones,
               // onlyIfNotLocked keeps unlocked ones.
               if ((locked || !onlyIfLocked) && (!locked || !onlyIfNotLocked) ) {
                  if (addCommitDetails) {
                     setLastCommitFileDetails(fi, useRemote);
                  }
                  fileList.put(fi.getRelativePath(), fi);
               }
            }
            updateGitStatus(filePath, fileList, status, includedStati, includeDirs, useRemote);
         } else {
            // Without NORMAL, only paths named in the status sets can qualify, so no walk is
            // needed.
            addGitStatus(fileList, status, includedStati, recursive, onlyIfLocked, onlyIfNotLocked, addCommitDetails, useRemote);
         }
      } else {
         FileInfo fi = new FileInfo(_homeDir, filePath);
         // The status was narrowed to this single path by addPath, so the set-wide checks in
         // setGitStatus describe this file alone.
         setGitStatus(fi, status, false);
         if (includedStati.contains(fi.getVersionStatus())) {
            boolean locked = setLockedInfo(fi, false, true);
            if ((locked || !onlyIfLocked) && (!locked || !onlyIfNotLocked) ) {
               if (addCommitDetails) {
                  setLastCommitFileDetails(fi, useRemote);
               }
               if (useRemote) {
                  if (fi.getVersionStatus() == VersionStatus.IGNORED || fi.getVersionStatus() == VersionStatus.UNVERSIONED) {
                     fi.setProperty("remoteStatus", VersionStatus.UNVERSIONED.getName());
                  } else {
                     fi.setProperty("remoteStatus", VersionStatus.NORMAL.getName()); //by default, it's normal, except if changes are detected
                  }
               }
               fileList.put(fi.getRelativePath(), fi);
            }
         }
      }
      if (useRemote) {
         Repository repo = _jgitInstance.getRepository();
         ObjectId remoteHead = repo.resolve(String.format("origin/%s", findBranchName()));
         ObjectId localHead = repo.resolve("HEAD");
         // A diff is made only when the two heads differ. Only paths already in the list get a
         // remote status from it.
         if (!remoteHead.equals(localHead)) {
            List<DiffEntry> diffEntries = getDiffs(repo.resolve(String.format("origin/%s", findBranchName())), repo.resolve("HEAD"), null);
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

   private void updateGitStatus(File reqFilePath, Map<String, FileInfo> fileList, Status status, List<VersionStatus> includingStati, boolean includeDirs, boolean addRemoteStatus) throws IOException, GitAPIException {
      Map<String, Set<String>> statusInfo = new HashMap<String, Set<String>>();
      Set<String> modified = new HashSet<>();
      // Changed (index vs HEAD) and modified (work tree vs index) both count as MODIFIED. Added
      // paths are taken out so that a new file edited after staging stays ADDED. Otherwise it
      // would depend on which set the HashMap loop visits last.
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
      for (Map.Entry<String, Set<String>> e : statusInfo.entrySet()) {
         VersionStatus versionStatus = VersionStatus.getInstance(e.getKey());
         e.getValue().forEach(string -> {
            if (fileList.containsKey(string)) {
               FileInfo listItem = fileList.get(string);
               // Added, untracked and ignored paths cannot yet exist on the remote, so they are
               // UNVERSIONED there whether or not they stay in the list.
               if (addRemoteStatus && (versionStatus == VersionStatus.ADDED || versionStatus == VersionStatus.UNVERSIONED || versionStatus == VersionStatus.IGNORED)) {
                  listItem.setProperty("remoteStatus", VersionStatus.UNVERSIONED.getName());
               }
               if (includingStati.contains(versionStatus)){
                  if (versionStatus == VersionStatus.CONFLICTED) {
                     setConflictingStatus(listItem);
                  } else {
                     listItem.setVersionStatus(versionStatus);
                  }
                  setLockedInfo(listItem, false, true);
               } else {
                  // A path whose git status was not asked for is dropped, even though the walk
                  // listed it as NORMAL.
                  fileList.remove(string);
               }
            }
         });
      }
      // Git reports folders only as untracked or ignored, so the remaining folders get their
      // status from their contents.
      if (includeDirs && reqFilePath.isDirectory()) {
         List<String> folderList = new ArrayList<>();
         Iterator<Path> folderIter = getFileList(reqFilePath, Integer.MAX_VALUE, false, true).iterator();
         while (folderIter.hasNext()) {
            folderList.add(folderIter.next().toFile().getCanonicalPath());
         }
         // The first pass handles ignored folders and the second handles untracked folders. Files
         // are re-marked only under ignored folders. Under untracked folders only subfolders are
         // visited here.
         Set<String> processList = status.getIgnoredNotInIndex();
         VersionStatus[] stati = {VersionStatus.IGNORED, VersionStatus.UNVERSIONED};
         for (VersionStatus vs : stati) {
            for (Iterator<String> iter = processList.iterator(); iter.hasNext();) {
               String folderPath = iter.next();
               File folderFile = new File(_homeDir, folderPath);
               if (folderFile.isDirectory()) {
                  // Folders handled here leave folderList so the final loop does not overwrite
                  // their status.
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
                        if (includingStati.contains(vs)){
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
         // Folders not under an ignored or untracked folder get a status derived from their
         // contents.
         for (Iterator<String> iter = folderList.iterator(); iter.hasNext();) {
            String otherFolder = iter.next();
            FileInfo fi = new FileInfo(_homeDir, new File(otherFolder));
            setGitStatus(fi, status, false);
            String relPath = fi.getRelativePath();
            if (fileList.containsKey(relPath)) {
               FileInfo listItem = fileList.get(relPath);
               VersionStatus vs = fi.getVersionStatus();
               if (includingStati.contains(vs)){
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
    * Directories get a status summed up from their contents. Conflicted wins over modified, and
    * modified wins over normal. With direct false and a path other than ".", only reported paths
    * starting with the folder's path count. Otherwise any reported change marks the folder. Files
    * read the whole status sets, so the status must already be limited to that file.
    */
   private void setGitStatus(FileInfo fi, Status status, boolean direct) {
      VersionStatus vs;
      File f = new File(_homeDir, fi.getRelativePath());
      if (f.isDirectory()) {
         vs = null;
         if (direct) {
            String relPath = fi.getRelativePath();
            while (relPath != null && vs == null) {
               if (status.getUntrackedFolders().contains(relPath)) {
                  vs = VersionStatus.UNVERSIONED;
               } else if (status.getIgnoredNotInIndex().contains(relPath)) {
                  vs = VersionStatus.IGNORED;
               }
               // getParent returns null at a top-level name, which ends the climb.
               relPath = new File(relPath).getParent();
            }
         }
         // Added, removed and missing paths under a folder all make the folder MODIFIED, not a
         // status of their own.
         if (vs == null && !status.getConflicting().isEmpty()) {
            if (direct == false && !fi.getRelativePath().equals(".")) {
               Iterator<String> iter = status.getConflicting().iterator();
               while(iter.hasNext()) {
                  String s = iter.next();
                  if (s.startsWith(fi.getRelativePath())) {
                     vs = VersionStatus.CONFLICTED;
                     break;
                  }
               }
            } else {
               vs = VersionStatus.CONFLICTED;
            }
         }
         if (vs == null && (!status.getModified().isEmpty() || !status.getAdded().isEmpty() || !status.getRemoved().isEmpty() || !status.getMissing().isEmpty())) {
            if (direct == false && !fi.getRelativePath().equals(".")) {
               Iterator<String> iter = status.getModified().iterator();
               while(iter.hasNext()) {
                  String s = iter.next();
                  if (s.startsWith(fi.getRelativePath())) {
                     vs = VersionStatus.MODIFIED;
                     break;
                  }
               }
               if (vs == null) {
                  iter = status.getAdded().iterator();
                  while(iter.hasNext()) {
                     String s = iter.next();
                     if (s.startsWith(fi.getRelativePath())) {
                        vs = VersionStatus.MODIFIED;
                        break;
                     }
                  }
               }
               if (vs == null) {
                  iter = status.getRemoved().iterator();
                  while(iter.hasNext()) {
                     String s = iter.next();
                     if (s.startsWith(fi.getRelativePath())) {
                        vs = VersionStatus.MODIFIED;
                        break;
                     }
                  }
               }
               if (vs == null) {
                  iter = status.getMissing().iterator();
                  while(iter.hasNext()) {
                     String s = iter.next();
                     if (s.startsWith(fi.getRelativePath())) {
                        vs = VersionStatus.MODIFIED;
                        break;
                     }
                  }
               }
            } else {
               vs = VersionStatus.MODIFIED;
            }
         }
         if (vs == null) {
            vs = VersionStatus.NORMAL;
         }
         fi.setVersionStatus(vs);
      } else if (status.isClean() && status.getIgnoredNotInIndex().isEmpty() && status.getUntracked().isEmpty() && status.getUntrackedFolders().isEmpty()) {
         if (!fi.canWrite()) {
            fi.setVersionStatus(VersionStatus.READONLY);
         } else {
            fi.setVersionStatus(VersionStatus.NORMAL);
         }
      } else if (!status.getConflicting().isEmpty()) {
         setConflictingStatus(fi);
      } else if (!status.getAdded().isEmpty()) {
         fi.setVersionStatus(VersionStatus.ADDED);
      } else if (!status.getModified().isEmpty() || !status.getChanged().isEmpty()) {
         fi.setVersionStatus(VersionStatus.MODIFIED);
      } else if (!status.getMissing().isEmpty()) {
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
   }

   /**
    * A path found in several sets ends up with the status of the last matching entry in
    * includingStati, because later puts replace earlier ones.
    */
   private void addGitStatus(Map<String, FileInfo> fileList, Status status, List<VersionStatus> includingStati, boolean recursive, boolean onlyIfLocked, boolean onlyIfNotLocked, boolean addDetails, boolean useRemote) throws VersionControlException, IOException {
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
            // Untracked files and untracked folders come from separate sets and are both listed as
            // UNVERSIONED.
            addFiles(fileList, status.getUntracked(), VersionStatus.UNVERSIONED, recursive, onlyIfLocked, onlyIfNotLocked, addDetails, useRemote);
            addFiles(fileList, status.getUntrackedFolders(), VersionStatus.UNVERSIONED, recursive, onlyIfLocked, onlyIfNotLocked, addDetails, useRemote);
         }
      }
   }

   private void addFiles(Map<String, FileInfo> fileList, Set<String> fileNames, VersionStatus status, boolean recursive, boolean onlyIfLocked, boolean onlyIfNotLocked, boolean addDetails, boolean useRemote) throws VersionControlException, IOException {
      for (String fileName : fileNames) {
         // In non-recursive mode only top-level names are kept; both separators are checked.
         if (!recursive && (fileName.contains("\\") || fileName.contains("/")))  {
            continue;
         }
         FileInfo fi = new FileInfo(_homeDir, new File(_homeDir, fileName));
         if (status == VersionStatus.CONFLICTED) {
            setConflictingStatus(fi);
         } else {
            fi.setVersionStatus(status);
         }
         boolean locked = setLockedInfo(fi, false, true);
         if ((locked || !onlyIfLocked) && (!locked || !onlyIfNotLocked) ) {
            if (addDetails) {
               setLastCommitFileDetails(fi, useRemote);
            }
            fileList.put(fileName, fi);
         }
      }
   }

}
