/*
 * Turns file additions and deletions reported during a version-control update into flow project
 * changes. notifyAdded and notifyDeleted only queue .xfp files in _addList or _removeList,
 * checking them against a project list fetched once from the admin client and cached in _ids.
 * notifyUpdateCompleted then unregisters the queued removals, registers the queued additions,
 * resets all three fields and clears the client's project. The queues and the cache last for one
 * update, so the completion call must follow the notifications it is meant to apply.
 */
package com.pelvonia.asteria.mc.webapi.util;

import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.vc.VcProjectUpdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class McVcProjectUpdater implements VcProjectUpdater {
    private FlowAdminClient _client;

    /**
     * Created on the first queued addition; holds the files to register at completion.
     */
    private List<File> _addList = null;

    private List<File> _removeList = null;

    /**
     * Snapshot of the registered projects, loaded lazily by buildProjectIdArray and kept until the
     * update completes.
     */
    private ProjectId[] _ids = null;

    private Logger _logger = null;

    public McVcProjectUpdater(FlowAdminClient client, Logger logger) {
        _client = client;
        _logger = logger;
    }

    /**
     * A revert queues nothing and changes no project.
     */
    public void notifyReverted(User user, File file) {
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
        // Removals run before additions, so a file deleted and re-added in the same update is
        // unregistered first and then registered again.
        if (_removeList != null) {
            for (int i = 0; i < _removeList.size(); ++i) {
                process(user, _removeList.get(i), false);
            }
            _removeList = null;
        }
        if (_addList != null) {
            for (int i = 0; i < _addList.size(); ++i) {
                process(user, _addList.get(i), true);
            }
            _addList = null;
        }
        // The snapshot is dropped only after both loops, because process looks up the names of
        // removed projects in it.
        _ids = null;

        try {
            _client.clearProject(user);
        } catch (IOException e) {
            _logger.warn(e.getMessage());
        }
    }

    private void checkUpdate(User user, File f, boolean bAdd) {

        // delete directory
        if (bAdd == false && f.isDirectory()) {
            // Every registered project whose file lies below the deleted directory is queued for
            // removal, found through the project list.
            buildProjectIdArray();
            try {
                File homeDir = new File(user.getCanonicalHomeDirectory());
                String path = FileUtil.getRelativePath(homeDir, f);
                // The trailing slash keeps the directory flows/a from matching a project under
                // flows/ab.
                path = FileUtil.normalizeSeparator(path) + "/";

                for (int i = 0; i < _ids.length; ++i) {
                    if (_ids[i].getFileName().startsWith(path)) {
                        if (_removeList == null) {
                            _removeList = new ArrayList<File>();
                        }
                        File xfp = new File(homeDir, _ids[i].getFileName());
                        _removeList.add(xfp);
                        // delete the companion file (.xfp + "2")
                        File xfp2 = new File(xfp.getParentFile(), xfp.getName() + "2");
                        if (xfp2.exists()) {
                            // The companion file is removed at once, not at completion.
                            xfp2.delete();
                        }
                    }
                }
            } catch (IOException e) {
                _logger.warn(e.getMessage());
            }
            return;
        }

        // only support xfp file
        if (f.getName().toLowerCase().endsWith(".xfp") == false) {
            return;
        }

        try {
            File homeDir = new File(user.getCanonicalHomeDirectory());
            String path = FileUtil.getRelativePath(homeDir, f);
            path = FileUtil.normalizeSeparator(path);

            // Null means no registered project has exactly this home-relative path.
            String projectName = getProjectName(path);
            if (bAdd) {
                // Only files not yet registered as a project, or already queued for removal, are
                // queued for adding; only registered ones are queued for removal.
                if (projectName == null || (_removeList != null && _removeList.contains(f))) {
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
                    // delete the companion file (.xfp + "2")
                    File xfp2 = new File(f.getParentFile(), f.getName() + "2");
                    if (xfp2.exists()) {
                        xfp2.delete();
                    }
                }
            }
        } catch (IOException e) {
            _logger.warn(e.getMessage());
        }
    }

    /**
     * A null list or a failed fetch leaves an empty array, so the loops never see null, and every
     * file then counts as unregistered.
     */
    private void buildProjectIdArray() {
        if (_ids == null) {
            try {
                _ids = _client.getProjectList();
                if (_ids == null) {
                    _ids = new ProjectId[0];
                }
            } catch (IOException e) {
                _logger.warn(e.getMessage());
                _ids = new ProjectId[0];
            }
        }
    }

    private String getProjectName(String filepath) {
        buildProjectIdArray();
        for (int i = 0; i < _ids.length; ++i) {
            ProjectId id = _ids[i];
            if (filepath.equals(id.getFileName())) {
                return id.getName();
            }
        }
        return null;
    }

    /**
     * Registers the file content under its home-relative path, or unregisters the project found
     * under that path. An IOException is logged, and the remaining queued files are still
     * processed.
     */
    private void process(User user, File f, boolean bAdd) {
        FlowDeployClient client = new FlowDeployClient(_client);
        try {
            File homeDir = new File(user.getCanonicalHomeDirectory());
            String path = FileUtil.getRelativePath(homeDir, f);
            path = FileUtil.normalizeSeparator(path);

            if (bAdd) {
                client.regist2(FileUtil.readFile(f), path, false);
            } else {
                client.unregist(getProjectName(path));
            }
        } catch (IOException e) {
            _logger.warn(e.getMessage());
        }
    }
}
