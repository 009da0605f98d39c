/*
 * Keeps the project registry in step with version-control events on a user's home directory, where
 * a flow project is an .xfp file. Add and delete notifications only queue files in `_addList` and
 * `_removeList`; `notifyUpdateCompleted` then unregisters queued projects, deletes emptied
 * directories, registers new projects, resets both lists and clears the user's project cache. A
 * revert is handled at once rather than queued. The lists are instance state that lasts across
 * calls, so one update's add and delete notifications must come before its
 * `notifyUpdateCompleted`.
 */
package com.pelvonia.asteria.flowengine2.vc;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.storage.ProjectManager;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.vc.VcProjectUpdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class FlowServiceVcProjectUpdater implements VcProjectUpdater {

	/**
	 * Added .xfp files that had no registered project when notified; null until the first entry
	 * and reset to null once processed.
	 */
	private List<File> _addList = null;

	/**
	 * Registered project files under a deleted path, plus the deleted directory when a companion
	 * "2" file was removed; null when nothing is queued.
	 */
	private List<File> _removeList = null;

	@Override
	public void notifyReverted(User user, File file) {
		if (!file.getName().toLowerCase().endsWith(".xfp")) return;

		// Registers the file if its path is not yet known and returns its id either way, or null
		// if lookup or parsing failed.
		ProjectId pid = process(user, file, true);
		if (pid != null) {
			// Drops the cached project so its reverted content is read again.
			FlowEngine.getProjectCache().remove(pid);
		}
	}

	@Override
	public void notifyAdded(User user, File file) {
		checkUpdate(user, file, true);
	}

	@Override
	public void notifyDeleted(User user, File file) {
		checkUpdate(user, file, false);
	}

	@Override
	public void notifyUpdateCompleted(User user) {

		if (_removeList != null) {

			// First pass unregisters file entries only; directory entries are left for the second
			// pass.
			for (int i = 0; i < _removeList.size(); i++) {
				File rmfile = _removeList.get(i);
				if (!rmfile.isDirectory()) {
					process(user, rmfile, false);
				}
			}

			// Second pass walks every entry again: empty directories are deleted, and a failed
			// delete or a directory that is not empty is logged under message 206. File entries
			// match neither branch.
			for (int i = 0; i < _removeList.size(); i++) {
				File rmDir = _removeList.get(i);
				if (FileUtil.isEmptyDirectory(rmDir)) {
					if (!rmDir.delete()) {
						// 파일삭제에 실패하였습니다.
						try {
							FlowEngine.getLogger().info(206, rmDir.getCanonicalPath());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					if (rmDir.isDirectory()) {
						try {
							FlowEngine.getLogger().info(206, rmDir.getCanonicalPath());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			_removeList = null;
		}

		if (_addList != null) {
			for (int i = 0; i < _addList.size(); i++) {
				process(user, _addList.get(i), true);
			}
			_addList = null;
		}

		// Runs even when nothing was queued, so every completed update drops the user's cached
		// projects.
		FlowEngine.getProjectCache().clear(user);
	}

	/**
	 * For a deletion, `f` may be a file or a directory, so it is matched against every registered
	 * project path rather than looked up directly. For an addition, only an unregistered .xfp file
	 * is queued.
	 */
	private void checkUpdate(User user, File f, boolean bAdd) {

		if (!bAdd) {
			try {
				File homeDir = new File(user.getCanonicalHomeDirectory());
				String path = FileUtil.getRelativePath(homeDir, f);
				// A "/" is appended to both sides so the prefix test matches whole path segments.
				// Deleting "a/b" gives "a/b/", which matches "a/b/x.xfp/" but not "a/bc/x.xfp/";
				// deleting "a/b/x.xfp" itself gives "a/b/x.xfp/", which matches that project.
				path = FileUtil.normalizeSeparator(path) + "/";

				boolean deleted = false;
				ProjectManager pm = FlowEngine.getProjectManager();
				ProjectId[] ids = pm.getProjectList(user);
				for (int i = 0; i < ids.length; i++) {
					if ((ids[i].getFileName() + "/").startsWith(path)) {
						if (_removeList == null) {
							_removeList = new ArrayList<File>();
						}
						File xfp = new File(homeDir, ids[i].getFileName());
						_removeList.add(xfp);
						// Companion file named after the project file with "2" appended, for
						// example "x.xfp2"; it is removed here, straight away.
						File xfp2 = new File(xfp.getParentFile(), xfp.getName() + "2");
						if (xfp2.exists() && xfp2.delete()) {
							deleted = true;
						}
					}
				}

				// Queued only if some companion file was actually deleted, which also means
				// `_removeList` already holds an entry and is not null.
				if (f.exists() && f.isDirectory() && deleted) {
					_removeList.add(f);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Deletions end here, so the code below only handles additions.
			return;
		}

		if (!f.getName().toLowerCase().endsWith(".xfp")) return;

		try {
			File homeDir = new File(user.getCanonicalHomeDirectory());
			String path = FileUtil.getRelativePath(homeDir, f);
			path = FileUtil.normalizeSeparator(path);

			ProjectManager pm = FlowEngine.getProjectManager();
			String projectName = pm.getProjectName(user, path);

			if (bAdd) {
				// A null name is treated as not yet registered; `process` checks again when the
				// update completes.
				if (projectName == null) {
					if (_addList == null) {
						_addList = new ArrayList<File>();
					}
					_addList.add(f);
				}
			} else {
				if (projectName != null) {
					if (_removeList == null) {
						_removeList = new ArrayList<File>();
					}
					_removeList.add(f);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the path relative to the home directory and looks up its project name. When adding
	 * an unknown file, it parses the XML, takes the root element's "name" attribute as the project
	 * name, records the relative path and registers the id. When removing, it unregisters the
	 * project if it is known.
	 */
	private ProjectId process(User user, File f, boolean bAdd) {
		ProjectId pid = null;
		try {
			File homeDir = new File(user.getCanonicalHomeDirectory());
			String path = FileUtil.getRelativePath(homeDir, f);
			path = FileUtil.normalizeSeparator(path);

			ProjectManager pm = FlowEngine.getProjectManager();
			String projectName = pm.getProjectName(user, path);

			if (bAdd) {
				if (projectName == null) {
					Document doc = DOMUtil.newInstance().parse(f);
					projectName = doc.getDocumentElement().getAttribute("name");
					pid = new ProjectId(user.getCanonicalName(), projectName);
					pid.setFileName(path);

					// `pid` is assigned before registering, so if `regist` throws EngineException
					// the unregistered id is still returned.
					pm.regist(pid);
				} else {
					pid = new ProjectId(user.getCanonicalName(), projectName);
				}
			} else {
				if (projectName != null) {
					pid = new ProjectId(user.getCanonicalName(), projectName);
					pm.remove(pid);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ProcessorException e) {
			e.printStackTrace();
		} catch (EngineException e) {
			FlowEngine.getLogger().error(e);
		}
		return pid;
	}
}
