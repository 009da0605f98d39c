package com.pelvonia.asteria.vc.git;
import com.pelvonia.asteria.log.LoggerByResource;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.resource.MessageFormatByResource;
import com.pelvonia.asteria.vc.LogEntry;
import com.pelvonia.asteria.vc.VcProjectUpdater;
import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.Cleanup;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Diff;
import com.pelvonia.asteria.vc.command.Export;
import com.pelvonia.asteria.vc.command.GetDirIgnoreProperty;
import com.pelvonia.asteria.vc.command.GetProperty;
import com.pelvonia.asteria.vc.command.MkDir;
import com.pelvonia.asteria.vc.command.Replace;
import com.pelvonia.asteria.vc.command.Resolve;
import com.pelvonia.asteria.vc.command.SetDirIgnoreProperty;
import com.pelvonia.asteria.vc.command.SetProperty;
import com.pelvonia.asteria.vc.command.Stash;
import com.pelvonia.asteria.vc.resource.VersionControlInfoResourceBundle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.DiffCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RebaseCommand;
import org.eclipse.jgit.api.RebaseResult;
import org.eclipse.jgit.api.StashCreateCommand;
import org.eclipse.jgit.api.StashDropCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.StashApplyFailureException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.filter.PathFilter;

public class GitManager implements VersionControlManager {
	private static final LoggerByResource log = new LoggerByResource("com.pelvonia.asteria.vc.VersionControl",
			new MessageFormatByResource("VCTL", ResourceBundle.
					getBundle(VersionControlInfoResourceBundle.class.getName())));

	private User _user;
	private File _homeDir;
	private Git _jgitInstance = null;
	private VcProjectUpdater _projectUpdater = null;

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

			String ignorePattern = readIgnorePattern(".gitignore", fi.getRelativePath());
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
			// Current ignore pattern of this path in the .gitignore file, to be replaced;
			// the other ignore patterns are not touched
			String fileIgnorePattern = readIgnorePattern(".gitignore", filepath);

			// New ignore pattern content to put in .gitignore files
			String newIgnorePattern = command.getIgnorePattern();

			// Update the .gitignore file with a new ignore pattern
			updateIgnoreFile(".gitignore", newIgnorePattern, fileIgnorePattern, false,
					"\r\n", filepath);

			return new CommandResult(true);
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
	}

	@Override
	public synchronized CommandResult getProperty(GetProperty command) throws VersionControlException {
		init(false);

		FileInfo fi = new FileInfo(_homeDir, _homeDir);
		List<String> propertyNames = new ArrayList<>();
		StoredConfig config = _jgitInstance.getRepository().getConfig();

		if (command.getPropertyName() == null) {
			// all properties
			for (String section : config.getSections()) {
				for (String name : config.getNames(section)) {
					Set<String> subSectionNames = config.getNames(section, name);
					if (subSectionNames == null || subSectionNames.isEmpty()) {
						String value = config.getString(section, null, name);
						String propertyName = String.format("%s.%s", section, name);
						fi.setProperty(propertyName, value);
						propertyNames.add(propertyName);
					} else {
						for (String subname : subSectionNames) {
							String value = config.getString(section, name, subname);
							String propertyName = String.format("%s.%s.%s", section, name, subname);
							fi.setProperty(propertyName, value);
							propertyNames.add(propertyName);
						}
					}
				}
			}
		} else {
			// only specified property
			String propName = command.getPropertyName();
			String[] propertyName = propName.split("\\.", 3);
			String section = propertyName[0];
			String subSection = (propertyName.length > 2) ? propertyName[1] : null;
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

	@Override
	public synchronized CommandResult setProperty(SetProperty command) throws VersionControlException {
		init(false);

		try {
			StoredConfig config = _jgitInstance.getRepository().getConfig();

			for (Map.Entry<String, String> entry : command.getProperties().entrySet()) {
				String[] propertyName = entry.getKey().split("\\.", 3);
				String section = propertyName[0];
				String subSection = (propertyName.length > 2) ? propertyName[1] : null;
				String name = propertyName[propertyName.length - 1];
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
			} else {
				DiffCommand diffCommand = _jgitInstance.diff();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				diffCommand.setOutputStream(bos);
				diffCommand.setNewTree(this.getTreeIterator(parseRevision(oldRevision, _jgitInstance.getRepository())));
				diffCommand.setOldTree(this.getTreeIterator(parseRevision(newRevision, _jgitInstance.getRepository())));
				diffCommand.setPathFilter(PathFilter.create(command.getNewPath()));
				diffCommand.call();

				CommandResult ret = new CommandResult(true);
				ret.setContent(bos.toByteArray());
				return ret;
			}

		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		}
	}

	@Override
	public synchronized CommandResult export(Export command) throws VersionControlException {
		init(false);
		if (command.isRecurse()) {
			throw new VersionControlException("Export recurse not supported");
		}

		String revisionString;
		File src = resolveInHomeDir(command.getSourcePath());
		File dest = resolveInHomeDir(command.getDestPath());
		if (!command.isOverwrite() && dest.exists()) {
			throw new VersionControlException(String.format("File already exists: %s", command.getDestPath()));
		}
		try {
			Repository repo = _jgitInstance.getRepository();
			// "-5" stands for the working copy
			if ((command.getRevision() == "-5") || ("-5".equals(command.getRevision()))) {
				FileUtils.copyFile(src, dest);
				revisionString = this.getHeadRevisionName(true);
			} else {
				ObjectId commit = repo.resolve(parseRevision(command.getRevision(), repo));
				readFileVersion(commit, command.getSourcePath(), dest.getAbsolutePath());
				revisionString = commit.abbreviate(8).name();
			}
			return new CommandResult(revisionString);
		} catch (IOException | GitAPIException e) {
			throw new VersionControlException(e);
		}
	}

	private File resolveInHomeDir(String path) throws VersionControlException {
		File file = new File(_homeDir, path);
		try {
			String base = _homeDir.getCanonicalPath();
			String target = file.getCanonicalPath();
			if (!target.equals(base) && !target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
				throw new VersionControlException(String.format("Path is outside of the working directory: %s", path));
			}
		} catch (IOException e) {
			throw new VersionControlException(e);
		}
		return file;
	}

	@Override
	public synchronized CommandResult mkdir(MkDir command) throws VersionControlException {
		return new CommandResult(false);
	}

	@Override
	public synchronized CommandResult resolve(Resolve command) throws VersionControlException {
		init(false);

		log.info(11, getUserName(), command.getFilePath());

		String filePath = command.getFilePath();
		File workingVersion = resolveInHomeDir(filePath);
		File fileMine = resolveInHomeDir(String.format("%s.mine", filePath));
		File fileTheirs = resolveInHomeDir(String.format("%s.theirs", filePath));
		File fileBase = resolveInHomeDir(String.format("%s.base", filePath));
		File[] files = new File[] { fileBase, fileTheirs, fileMine };
		try {
			int choice = command.getConflictChoice();
			if (choice > 5) throw new IllegalArgumentException();
			if (choice != 4 && choice != 5) {
				if(!files[choice - 1].exists()) {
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
			com.pelvonia.asteria.vc.command.Status statusCommand =
					new com.pelvonia.asteria.vc.command.Status(filePath);
			FileInfo resolvedFileInfo = (FileInfo) this.status(statusCommand).getList().get(0);

			Set<String> conflictedPaths = _jgitInstance.status().call().getConflicting();
			Repository repo = _jgitInstance.getRepository();
			RepositoryState repoState = repo.getRepositoryState();
			if (conflictedPaths.size() == 0) {
				if (repoState.isRebasing()) {
					RebaseCommand.Operation rebaseOperation = RebaseCommand.Operation.CONTINUE;
					while (repo.getRepositoryState().isRebasing() && conflictedPaths.size() == 0) {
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
				} else if (repoState.canCommit() && repoState.toString().toLowerCase().contains("merg")){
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

	@Override
	public synchronized CommandResult cleanup(Cleanup command) throws VersionControlException {
		return new CommandResult(false);
	}

	@Override
	public synchronized CommandResult replace(Replace command) throws VersionControlException {
		init(false);
		List<FileInfo> fiList;
		try {
			boolean backupExists = createStateBackup(true);
			try {
				Map<String, FileInfo> replacedMap = new TreeMap<>();
				if (command.getUpdateFileCount() > 0) {
					// check out
					CheckoutCommand checkoutCommand = _jgitInstance.checkout();
					checkoutCommand.setStartPoint(command.getRevision());
					String lockMessage = "Replace to revision " + command.getRevision();
					for (int i = 0; i < command.getUpdateFileCount(); i++) {
						String path = command.getUpdateFilePath(i);
						File file = resolveInHomeDir(path);
						FileInfo fi = new FileInfo(_homeDir, file);
						if (file.exists()) {
							try {
								if (this.isNeedLock(file)) {
									if (!setLockedInfo(fi, false, true)) {
										lockFile(path, false, lockMessage);
									}
								}
								// Updated
								fi.setVersionStatus(VersionStatus.UPDATED);
								checkoutCommand.addPath(path);
							} catch (VersionControlException e) {
								fi.setProperty("message", e.getMessage());
							} catch (IOException e) {
								// Failed to lock
								fi.setProperty("message", "Lock failed");
								log.error(e);
							}
						} else {
							// Added
							fi.setVersionStatus(VersionStatus.ADDED);
							checkoutCommand.addPath(path);
						}
						replacedMap.put(fi.getRelativePath(), fi);
					}
					checkoutCommand.call();
				}
				if (command.getDeleteFileCount() > 0) {
					// delete only
					for (int i = 0; i < command.getDeleteFileCount(); i++) {
						String path = command.getDeleteFilePath(i);
						File file = resolveInHomeDir(path);
						FileInfo fi = new FileInfo(_homeDir, file);
						if (!file.exists() || file.delete()) {
							// Deleted
							fi.setVersionStatus(VersionStatus.DELETED);
						} else {
							fi.setProperty("message", String.format("%s could not be deleted", path));
						}

						replacedMap.put(fi.getRelativePath(), fi);
					}
				}

				_jgitInstance.reset().call();

				if (backupExists) {
					deleteStateBackup();
				}

				CommandResult ret = new CommandResult(true);
				fiList = new ArrayList<>();
				fiList.addAll(replacedMap.values());
				// Notify the changes
				if (!fiList.isEmpty()) {
					for (FileInfo info : fiList) {
						if (info.getVersionStatus() == VersionStatus.ADDED) {
							_projectUpdater.notifyAdded(_user, new File(_homeDir, info.getRelativePath()));
						} else if (info.getVersionStatus() == VersionStatus.DELETED) {
							_projectUpdater.notifyDeleted(_user, new File(_homeDir, info.getRelativePath()));
						}
					}

					// Update project immediately
					_projectUpdater.notifyUpdateCompleted(_user);
				}

				ret.setList(fiList);
				return ret;
			} catch (GitAPIException e) {
				if (backupExists) {
					restoreStateBackup(null, true);
				}
				throw e;
			}
		} catch (GitAPIException e) {
			throw new VersionControlException(e);
		}
	}

	@Override
	public synchronized CommandResult stash(Stash command) throws VersionControlException {
		init(false);

		try {
			CommandResult result = new CommandResult(true);
			Stash.StashMode mode = command.getStashMode();
			Collection<RevCommit> stashes = _jgitInstance.stashList().call();

			if ((mode == Stash.StashMode.STASH_CREATE) || (mode == Stash.StashMode.STASH_APPLY)
					|| (mode == Stash.StashMode.STASH_EXISTS)) {
				// search for "aswarp_stash" commit
				RevCommit stashCommit = null;
				int refIndex = 0;
				for (RevCommit revCommit : stashes) {
					if (revCommit.getFullMessage().equals("aswarp_stash")) {
						stashCommit = revCommit;
						break;
					}
					refIndex++;
				}
				if (command.getStashMode() == Stash.StashMode.STASH_CREATE) {
					if (stashCommit != null) {
						// drop old stash commit
						_jgitInstance.stashDrop().setStashRef(refIndex).call();
					}
					StashCreateCommand stash = _jgitInstance.stashCreate();
					stash.setWorkingDirectoryMessage("aswarp_stash");
					RevCommit newStashCommit = stash.call();
					if (newStashCommit != null) {
						List<DiffEntry> diffEntries = getDiffs(newStashCommit.toObjectId(), _jgitInstance.
								getRepository().resolve("HEAD"), null);
						List<FileInfo> stashedChanges = getDiffsAsFileInfos(diffEntries, null, true);
						// Notify the changes
						if (!stashedChanges.isEmpty()) {
							for (FileInfo info : stashedChanges) {
								if (info.getVersionStatus() == VersionStatus.ADDED) {
									_projectUpdater.notifyDeleted(_user, new File(_homeDir, info.getRelativePath()));
								} else if (info.getVersionStatus() == VersionStatus.DELETED) {
									_projectUpdater.notifyAdded(_user, new File(_homeDir, info.getRelativePath()));
								}
							}

							// Update project immediately
							_projectUpdater.notifyUpdateCompleted(_user);
						}
					} else {
						throw new VersionControlException("There are no changes, that can be stashed.");
					}
				} else if (command.getStashMode() == Stash.StashMode.STASH_APPLY) {
					if (stashCommit == null) {
						throw new VersionControlException("No changes have been stashed.");
					}
					List<FileInfo> fileList = new ArrayList<>();
					Set<String> conflictedPaths = null;
					try {
						_jgitInstance.stashApply().setStashRef(stashCommit.getName()).call();
					} catch (StashApplyFailureException e) {
						Set<String> conflicting = _jgitInstance.status().call().getConflicting();
						if (conflicting.isEmpty()) {
							throw e;
						}
						// Merge conflicts occurred. Create the file objects for conflicting and apply changes
						conflictedPaths = _jgitInstance.status().call().getConflicting();
						createConflictingFileVersions(conflictedPaths,
								_jgitInstance.getRepository().resolve("HEAD"), stashCommit.toObjectId());

						for (String conflictPath : conflictedPaths) {
							FileInfo fi = new FileInfo(_homeDir, new File(_homeDir, conflictPath));
							fi.setVersionStatus(VersionStatus.CONFLICTED);
							fileList.add(fi);
						}
						result.setMsgCode(1);
					}

					List<DiffEntry> diffEntries = getDiffs(stashCommit.toObjectId(), _jgitInstance.
							getRepository().resolve("HEAD"), null);
					fileList.addAll(getDiffsAsFileInfos(diffEntries, conflictedPaths, true));
					_jgitInstance.stashDrop().setStashRef(refIndex).call();

					List<FileInfo> changesList = containsChangesList();
					// Create list of common elements from the list of modified files contained in the stash and
					// modified in working tree, and modify command's result to contain only them
					List<FileInfo> appliedChanges = createCommonItemsList(fileList, changesList);
					result.setList(appliedChanges);

					// Notify the changes
					if (!appliedChanges.isEmpty()) {
						for (FileInfo info : appliedChanges) {
							if (info.getVersionStatus() == VersionStatus.ADDED) {
								_projectUpdater.notifyAdded(_user, new File(_homeDir, info.getRelativePath()));
							} else if (info.getVersionStatus() == VersionStatus.DELETED) {
								_projectUpdater.notifyDeleted(_user, new File(_homeDir, info.getRelativePath()));
							}
						}

						// Update project immediately
						_projectUpdater.notifyUpdateCompleted(_user);
					}
				} else { // STASH_EXISTS
					List<Boolean> exists = new ArrayList<>();
					if (stashCommit != null) {
						exists.add(true);
					} else {
						exists.add(false);
					}
					result.setList(exists);
				}
			} else if (command.getStashMode() == Stash.StashMode.STASH_DELETE) {
				// search for command hash in stashed commits
				int stashIndex = -1;
				int i = 0;
				for (RevCommit revCommit : stashes) {
					String hash = revCommit.abbreviate(8).name();
					if (hash.equals(command.getCommitHash())) {
						stashIndex = i;
						break;
					}
					i++;
				}
				// if command is found prepare the drop stash command and the new revision string
				// to return as a command result
				if (stashIndex > -1) {
					StashDropCommand stashDropCommand = _jgitInstance.stashDrop();
					stashDropCommand.setStashRef(stashIndex);
					stashDropCommand.call();
					result.setRevision(command.getCommitHash());
				}
			} else { // any other mode: list the stashes
				List<LogEntry> stashList = new ArrayList<>();
				for (RevCommit revCommit : stashes){
					LogEntry item = new LogEntry(null, new Date(revCommit.getCommitTime() * 1000L),
							revCommit.getFullMessage(), revCommit.abbreviate(8).name(), null);
					stashList.add(item);
				}
				result.setList(stashList);
			}
			return result;
		} catch (GitAPIException |IOException e) {
			throw new VersionControlException(e);
		}
	}
}
