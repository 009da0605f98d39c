/*
 * Refreshes the system notification mail's OAuth token in two steps. call writes a new credential
 * into a fresh temporary directory. runOnMainThread installs it through the updater and then
 * deletes the directory. init must run first, because the updater loads its mail settings there.
 */
package com.pelvonia.asteria.monitor.task.notificationmailtokenupdater;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.task.MonitorTask;
import com.pelvonia.asteria.monitor.task.TaskResult;
import com.pelvonia.asteria.util.file.FileUtil;

import java.nio.file.Files;
import java.nio.file.Path;

public class NotificationMailTokenUpdateTask extends MonitorTask<Path> {
	private NotificationMailTokenUpdater _updater;
	
	public NotificationMailTokenUpdateTask(Logger logger) {
		_updater = new NotificationMailTokenUpdater(logger);
	}
	
	@Override
	public void init() {
		_updater.init();
	}
	
	@Override
	public void term() {
		_updater.term();
	}
	
	@Override
	public TaskResult<Path> call() throws Exception {
		boolean ret = false;
		Path temporaryStoredFolderPath = Files.createTempDirectory("Warp_SYSTEM_SMTP_");
		try {
			ret = _updater.updateToken(temporaryStoredFolderPath);
			return ret 
					? new TaskResult<>(TaskResult.RESULT_STATUS.SUCCESS, temporaryStoredFolderPath) 
					: new TaskResult<>(TaskResult.RESULT_STATUS.SKIP, null);
		} finally {
			// The directory is kept only when a token was written, because its path goes on to
			// runOnMainThread. On SKIP or an exception it is deleted here.
			if(!ret) {
				FileUtil.deleteRecursive(temporaryStoredFolderPath.toFile());
			}
		}
	}

	@Override
	public void runOnMainThread(Path tempCredentialFolderPath) throws Exception {
		try {
			_updater.replaceCredentialFile(tempCredentialFolderPath);
		} finally {
			FileUtil.deleteRecursive(tempCredentialFolderPath.toFile());
		}
	}
}
