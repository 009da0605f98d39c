/*
 * Runs a VersionUpdater as a monitor task in two phases that share one updater built in the
 * constructor. In the first phase, call checks for updates and downloads new asar files into a
 * temporary folder. In the second, the post-processing hook copies them into the system archives
 * path and then deletes that folder. The hook depends on the VersionUpdateTaskResult that call
 * produced.
 */
package com.pelvonia.asteria.monitor.task.versionupdater;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.UpdateProperties;
import com.pelvonia.asteria.monitor.task.MonitorTask;
import com.pelvonia.asteria.monitor.task.TaskResult;
import com.pelvonia.asteria.util.file.FileUtil;

/**
 * Asterlor及びモジュール群のバージョンアップタスクです。
 */
public class VersionUpdateTask extends MonitorTask<VersionUpdateTaskResult> {
    // ================================================================================
    // Field
    // ================================================================================

    /** アップデーター */
    private VersionUpdater _updater;

    // ================================================================================
    // Constructor
    // ================================================================================

    public VersionUpdateTask(UpdateProperties props, Logger logger, boolean enableLog) {
        _updater = new VersionUpdater(props.getUpdateUrl(), PathManager.getSystemLicensePath(), logger, enableLog);
    }


    // ================================================================================
    // Method
    // ================================================================================

    /**
     * アップデート情報を取得し、新しいバージョンが存在すれば、一時フォルダにダウンロードします。<br/>
     * ダウンロードした対象は{@link #runOnMainThread}で{@link PathManager#getSystemArchivesPath()}配下に移動し、展開します。
     */
    @Override
    public TaskResult<VersionUpdateTaskResult> call() throws Exception {
        TaskResult<VersionUpdateTaskResult> result = _updater.execute();
        return result;
    }

    /**
     * ダウンロードしたモジュールを移動し、一時フォルダを削除します。
     */
    @Override
    public void runOnMainThread(VersionUpdateTaskResult taskResult) throws Exception {
        try {
            // A null list means no check was made (no version, plan or update info). An empty list
            // means every link was rejected, already present or lost to a failed download. In both
            // cases only the cleanup in finally runs.
            if (taskResult._fileNameList == null || taskResult._fileNameList.isEmpty()) {
                return;
            }
            _updater.moveDownloadedModules(taskResult);
        } finally {
            // Runs after the early return and after a failed move as well, so the temporary folder
            // recorded by execute is removed in every case where it reaches here.
            if (taskResult._storedFolder != null) {
                FileUtil.deleteRecursive(taskResult._storedFolder.toFile());
            }
        }
    }

}
