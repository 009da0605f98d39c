/*
 * Keeps the flow engine's project registry in step with Subversion working-copy events in a user's
 * home directory. Revert and restore of an .xfp file are handled at once: the file is registered
 * if needed and its cached project is evicted. Update add and delete events only queue files in
 * _addList and _removeList through checkUpdate. On UPDATE_COMPLETED the queues are drained through
 * process, emptied directories are deleted and the user's project cache is cleared, so queued work
 * runs only once that event arrives.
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
import com.pelvonia.asteria.vc.svn.SVNEventHandlerEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.w3c.dom.Document;

public class SVNProjectHandler implements SVNEventHandlerEx {

    // 初期化時とupdate完了後はnull
    private List<File> _addList = null;
    /**
     * Holds both project files and directories; completion handles the files first and the
     * directories second.
     */
    private List<File> _removeList = null;

    /**
     * EXPORT while SVNManager exports: the exported copy is not a working project, so its events
     * are not handled.
     */
    private Action _action = Action.NONE;

    /**
     * handleEvent compares this value only with EXPORT, so any other action lets events through.
     */
    public void setAction(Action action) {
        _action = action;
    }

    /**
     * Empty body, so this handler never cancels a running operation.
     */
    public void checkCancelled(User user) throws SVNCancelException {
    }

    public void handleEvent(User user, SVNEvent event, double progress) throws SVNException {
        if (_action == Action.EXPORT) return;
        SVNEventAction action = event.getAction();
        File file = event.getFile();

        // revertさせた場合UPDATEに準ずる
        if (action == SVNEventAction.REVERT || action == SVNEventAction.RESTORE) {
            // .xfp以外は対象外
            if (!file.getName().toLowerCase().endsWith(".xfp")) return;
            // Registers the file if it is not yet known and returns its id, so the cached copy
            // from before the revert can be dropped.
            ProjectId pid = process(user, file, true);
            if (pid != null) {
                FlowEngine.getProjectCache().remove(pid);
            }
        } else
        // updateの場合は完了後にまとめて処理する
        if (action == SVNEventAction.UPDATE_ADD) {
            checkUpdate(user, file, true);
        } else if (action == SVNEventAction.UPDATE_DELETE) {
            // A deleted directory can queue every registered project beneath it, not just one
            // file.
            checkUpdate(user, file, false);
        } else if (action == SVNEventAction.UPDATE_COMPLETED) {
            if (_addList != null) {
                for (int i = 0; i < _addList.size(); i ++) {
                    // The returned id is ignored and failures are only printed or logged, so one
                    // bad file does not stop the rest.
                    process(user, _addList.get(i), true);
                }
                _addList = null;
            }
            if (_removeList != null) {
                // まずは.xfpファイルを削除
                for (int i = 0; i < _removeList.size(); i ++) {
                    File rmfile = _removeList.get(i);
                    // Directories wait for the second pass, after the project files inside them
                    // have been unregistered.
                    if (rmfile.isDirectory()) continue;
                    process(user, rmfile, false);
                }
                // DIRは最後に
                for (int i = 0; i < _removeList.size(); i ++) {
                    final File rmDir = _removeList.get(i);
                    // This pass walks the whole list, and plain .xfp entries match neither branch.
                    // A directory is deleted only if it is empty; if it is not empty, or deletion
                    // fails, its canonical path is logged under message 206.
                    if (FileUtil.isEmptyDirectory(rmDir)) {
                        if (!rmDir.delete()) {
                            try {
                                FlowEngine.getLogger().info(206, rmDir.getCanonicalPath());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (rmDir.isDirectory()) {
                        try {
                            FlowEngine.getLogger().info(206, rmDir.getCanonicalPath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                _removeList = null;
            }
            // キャッシュクリア
            FlowEngine.getProjectCache().clear(user);
        }
    }

    /**
     * updateイベントから.xfpのチェックを行う
     */
    private void checkUpdate(User user, File file, boolean bAdd) {
        // A delete may name a directory, so projects are matched by path prefix. Deleting "flows"
        // gives "flows/", which matches "flows/a.xfp". Deleting "a.xfp" gives "a.xfp/", which
        // matches only through the equality with the file name plus "/".
        if (!bAdd) {
            try {
                File homeDir = new File(user.getCanonicalHomeDirectory());
                String path = FileUtil.getRelativePath(homeDir, file);
                // The trailing slash keeps "flows/" from matching "flowsX/b.xfp".
                path = FileUtil.normalizeSeparator(path)+"/";

                boolean deleted = false;
                ProjectManager pm = FlowEngine.getProjectManager();
                ProjectId[] ids = pm.getProjectList(user);
                for (int i = 0; i < ids.length; i ++) {
                    if (ids[i].getFileName().startsWith(path) || (ids[i].getFileName() + "/").equals(path)) {
                        if (_removeList == null) _removeList = new ArrayList<File>();
                        File projectFile = new File(homeDir, ids[i].getFileName());
                        _removeList.add(projectFile);
                        // .xfp2も削除対象にしないとディレクトリごと削除できない
                        File backupFile = new File(projectFile.getParentFile(), projectFile.getName()+"2");
                        if (backupFile.exists() && backupFile.delete()) deleted = true;
                    }
                }
                // DIRだったらto-be追加
                if (file.exists() && file.isDirectory() && deleted) {
                    _removeList.add(file);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        // .xfp以外は対象外
        if (!file.getName().toLowerCase().endsWith(".xfp")) return;

        try {
            File homeDir = new File(user.getCanonicalHomeDirectory());
            String path = FileUtil.getRelativePath(homeDir, file);
            path = FileUtil.normalizeSeparator(path);

            ProjectManager pm = FlowEngine.getProjectManager();
            // A null name means the path is not registered; only such files are queued for adding.
            String projectName = pm.getProjectName(user, path);
            if (bAdd) {
                // 未登録ファイルなら追加対象へ
                if (projectName == null) {
                    if (_addList == null) _addList = new ArrayList<File>();
                    _addList.add(file);
                }
            } else {
                // 登録済みなら削除対象へ
                // （config管理外にある＝未登録であることを考慮）
                if (projectName != null) {
                    if (_removeList == null) _removeList = new ArrayList<File>();
                    _removeList.add(file);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * add/revert/restore/removeイベントを処理する
     */
    private ProjectId process(User user, File file, boolean bAdd) {
        ProjectId pid = null;
        try {
            File homeDir = new File(user.getCanonicalHomeDirectory());
            String path = FileUtil.getRelativePath(homeDir, file);
            path = FileUtil.normalizeSeparator(path);

            ProjectManager pm = FlowEngine.getProjectManager();
            String projectName = pm.getProjectName(user, path);
            if (bAdd) {
                if (projectName == null) {
                    // 新規プロジェクトなので登録しに行く
                    Document doc = DOMUtil.newInstance().parse(file);
                    // A new project takes its name from the root element's name attribute, and its
                    // file name is set to the home-relative path before registering.
                    projectName = doc.getDocumentElement().getAttribute("name");
                    pid = new ProjectId(user.getCanonicalName(), projectName);
                    pid.setFileName(path);
                    pm.regist(pid);
                } else {
                    // An already registered file is not registered again; only its id is built, so
                    // the caller can evict the cache entry.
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
        // Null when a removal finds no registered project, or when a failure occurs before the id
        // is built.
        return pid;
    }

}
