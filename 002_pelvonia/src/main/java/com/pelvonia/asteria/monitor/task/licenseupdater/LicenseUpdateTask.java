/*
 * Renews the license in two steps. call asks the updater for a new key and returns it as SUCCESS,
 * or SKIP with null when there is no updater or nothing new. runOnMainThread then writes that key
 * to the license file.
 */
package com.pelvonia.asteria.monitor.task.licenseupdater;

import com.pelvonia.asteria.monitor.task.MonitorTask;
import com.pelvonia.asteria.monitor.task.TaskResult;

/**
 * Update License
 */
public class LicenseUpdateTask extends MonitorTask<String> {
	private LicenseUpdater _updater;

	public LicenseUpdateTask(LicenseUpdater updater) {
		_updater = updater;
	}

	/**
	 * Retrieves license key if needed
	 */
	@Override
	public TaskResult<String> call() throws Exception {
		if (_updater != null) {
			String licenseKey = _updater.retrieveLicenseIfNeeded();
			if (licenseKey != null) {
				return new TaskResult<>(TaskResult.RESULT_STATUS.SUCCESS, licenseKey);
			}
		}
		return new TaskResult<>(TaskResult.RESULT_STATUS.SKIP, null);
	}

	@Override
	public void runOnMainThread(String licenseKey) throws Exception {
		if (_updater != null) {
			_updater.updateLicenseFile(licenseKey);
		}
	}

}
