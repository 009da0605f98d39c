/*
 * Reloads the license expiry date whenever the license file's modification stamp changes, and then
 * has the observer check that date. The new date goes to both the observer and the optional
 * updater, so the warning or expiry checks and the renewal schedule use the same date. The
 * constructor takes the starting stamp, so a file left unchanged since start is not re-read.
 */
package com.pelvonia.asteria.monitor.task.licensechecker;

import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.monitor.Main;
import com.pelvonia.asteria.monitor.task.MonitorTask;
import com.pelvonia.asteria.monitor.task.licenseupdater.LicenseUpdater;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LicenseCheckTask extends MonitorTask<Void> {

	private LicenseObserver _licenseObserver;
	private LicenseUpdater _licenseUpdater;
	private long 	_licenseFileModified = 0;
	
	public LicenseCheckTask(LicenseObserver licenseObserver, LicenseUpdater licenseUpdater, long licenaseFileModified) {
		_licenseObserver = licenseObserver;
		_licenseUpdater = licenseUpdater;
		_licenseFileModified = licenaseFileModified;
	}
	
	/**
	 * If license key was updated, update expire time.
	 * Call LicenseObserver check method
	 */
	@Override
	public void runOnMainThread(Void result) throws Exception {
		if(_licenseObserver == null) {
			return;
		}
		if(isFileUpdated()) {
			Date date;
			try {
				// If the date cannot be read, it is set ten days in the past.
				// LicenseObserver.check treats more than one day past expiry as expired, so the
				// next check reports the license as expired.
				date = Main.getExpireDate(true);
			} catch(LicenseException e) {
				// set expireDate to (now() - 10 days)
				date = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
			}
			_licenseObserver.updateExpiryTime(date);
			if (_licenseUpdater != null) {
				_licenseUpdater.setExpiryTime(date);
			}
		}
		
		// This runs on every call, even when the file did not change.
		_licenseObserver.check();
	}
	
	/**
	 * Returns check result of expiry date change
	 * @return true : modified, false : not modified
	 */
	private boolean isFileUpdated() {
		long modified = Main.getLicenseFileModified();
		// Any difference in the stamp counts, even an older time. The stored stamp is updated so
		// that the next call returns false.
		if(modified != _licenseFileModified) {
			_licenseFileModified = modified;
			return true;
		}
		
		return false;
	}
	
}
