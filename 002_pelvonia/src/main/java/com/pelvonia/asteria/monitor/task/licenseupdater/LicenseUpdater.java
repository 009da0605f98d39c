/*
 * Fetches a renewed subscription license key from a license server once the known expiry date
 * falls within a set number of days, and installs it in the license file. The static factory
 * builds an instance only for subscription licenses. The check task passes expiry dates in through
 * setExpiryTime. retrieveLicenseIfNeeded keeps at most one pending attempt time in
 * _nextExecuteTimeInMillis, where 0 means nothing is scheduled. A key it returns is written by
 * updateLicenseFile, which also refreshes the stored expiry.
 */
package com.pelvonia.asteria.monitor.task.licenseupdater;

import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.license.LicenseKey;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.MonitorTaskClientBase;
import com.pelvonia.asteria.monitor.UpdateProperties;
import com.pelvonia.asteria.monitor.net.LicenseClient;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class LicenseUpdater extends MonitorTaskClientBase {
	/**
	 * Returns null when the key cannot be parsed or the license is not a subscription. Otherwise
	 * it builds an updater, which fetches and installs a new key at once if the flow service
	 * license check throws.
	 */
	public static LicenseUpdater getLicenseUpdater(Logger logger, UpdateProperties properties) {
		String plan = LicenseUtil.getLicensePlan();
		// With no stored plan, a plan name is derived from the key's product type for the five
		// listed types only. For any other type it stays null, and here it only feeds the debug
		// messages.
		if(plan == null) {
			String key = LicenseUtil.readLicenseKey();
			try {
				LicenseKey licenseKey  = new LicenseKey(key);
				final String productType = licenseKey.getProductType();			
				if ("awc".equals(productType)) {
					plan = "plan-core";
				}
				else if ("awp".equals(productType)) {
					plan = "plan-coreplus";
				}
				else if ("awd".equals(productType)) {
					plan = "plan-coredoubleplus";
				}
				else if ("aws".equals(productType)) {
					plan = "plan-standard";
				}
				else if ("awe".equals(productType)) {
					plan = "plan-enterprise";
				}
			} catch (LicenseException e) {
				logger.debug("License key is invalid.");
				return null;
			}
		}
		
		if(LicenseUtil.hasSubscriptionLicense()) {
			logger.debug("license plan is " + plan );
			boolean needUpdateLicense = false;
			try {
				// Any exception, not only a license error, marks the license as needing an update.
				ALM.checkFlowServiceLicense();
			} catch (Exception e) {
				logger.debug("license expired");
				needUpdateLicense = true;
			}
			return new LicenseUpdater(logger , properties, needUpdateLicense);
		}
		else {
			logger.debug("license is not a subscription : " + plan );				
			return null;
		}
	}
	
	private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

	private final int _thresholdInDays;
	private final long _thresholdInMillis;
	private final Random _random = new Random();
	
	private Date _expiryTime = null;
	private long _nextExecuteTimeInMillis = 0;
	private String _licenseServerUrl = "";

	private LicenseUpdater(Logger logger, UpdateProperties properties, boolean needUpdateLicense) {
		super(logger);
		
		_thresholdInDays = properties.getLicenseUpdateThresholdDays();
		// This is the lead time before expiry when retrieval starts; for example, 30 days gives
		// 2592000000 ms.
		_thresholdInMillis = TimeUnit.DAYS.toMillis(_thresholdInDays);
		_licenseServerUrl = properties.getLicenseUrl();

		// The network call therefore happens inside getLicenseUpdater. _expiryTime is still null
		// at this point, but updateLicenseFile sets it if a new key is written.
		if(needUpdateLicense) {
			retrieveAndUpdateLicense();
		}
	}
	
	@Override
	protected boolean hasPermission() {
		return true;
	}
	
	/**
	 * Retrieve license key if needed
	 * 
	 * @return String for Package type License Key if updated. Otherwise, null
	 */
	public String retrieveLicenseIfNeeded() {
		// A positive value means an attempt is already scheduled, and nothing happens until the
		// clock passes it.
		if(_nextExecuteTimeInMillis > 0) {
			if(Calendar.getInstance().getTimeInMillis() > _nextExecuteTimeInMillis) {				
				if (needToRetrieveLicense()) {
					String nextLicense = retrieveLicense();
					if(nextLicense != null) {
						_nextExecuteTimeInMillis = 0;
						return nextLicense;
					}
					// A failed fetch moves the attempt one day later. The day is added to the
					// scheduled time, not to now, so after a long gap the next call may try again
					// at once.
					_nextExecuteTimeInMillis = _nextExecuteTimeInMillis + ONE_DAY_MILLIS;
				} else {
					_nextExecuteTimeInMillis = 0;
				}				
			}
		} else {
			if (needToRetrieveLicense()) {
				// Schedules today at 21:00 plus a random minute from 0 to 58, keeping the current
				// seconds. If that time has passed, for example at 22:10, it moves to tomorrow.
				// The first call that sees the threshold reached only schedules; a later call does
				// the fetch.
				Calendar now = Calendar.getInstance();
				long nowInMillis = now.getTimeInMillis();
				
				now.set(Calendar.HOUR_OF_DAY, 21);
				now.set(Calendar.MINUTE, _random.nextInt(59));
				_nextExecuteTimeInMillis = now.getTimeInMillis();
				if(nowInMillis > _nextExecuteTimeInMillis) {
					_nextExecuteTimeInMillis = _nextExecuteTimeInMillis + ONE_DAY_MILLIS;
				}
			} else {
				_nextExecuteTimeInMillis = 0;
			}
		}
		return null;
	}
	
	/**
	 * Update license File
	 * 
	 * @param licenseKey Package type License Key 
	 * @return Updated
	 * @throws IOException
	 */
	public boolean updateLicenseFile(String licenseKey) throws IOException {

		String currentLicense = LicenseUtil.readLicenseKey();

		// readLicenseKey must not return null here. A different key is added, and then the license
		// manager is reloaded so that getLatestExpiryTime reflects it, which normally pushes the
		// expiry past the threshold.
		if(!currentLicense.equals(licenseKey)) {
			LicenseUtil.addLicenseKey(licenseKey);
			ALM.reload( true );
			info("The product license was updated successfully.");
			setExpiryTime(ALM.getLatestExpiryTime());
			return true;
		}
		
		debug("License was not updated.");
		return false;
	}
	
	/**
	 * Update license if needed
	 * 
	 * @return Updated
	 */
	public boolean updateLicenseIfNeeded() {
		// This fetches immediately and bypasses the 21:00 schedule.
		if(needToRetrieveLicense()) {
			return retrieveAndUpdateLicense();
		}
		return false;
	}
	
	/**
	 * sets expiry time of the license
	 * 
	 * @param expiryTime
	 */
	public void setExpiryTime(Date expiryTime) {
		_expiryTime = expiryTime;
	}

	private boolean needToRetrieveLicense() {
		if(_expiryTime != null) {
			// elaps is the time left before expiry. With a 30-day threshold, an expiry 10 days
			// ahead gives true, and so does any expiry already past, because elaps is then
			// negative. With no known expiry the result is false.
			long elaps = _expiryTime.getTime() - Calendar.getInstance().getTimeInMillis();
			if(elaps <= _thresholdInMillis) {
				return true;
			}
		}
		return false;
	}

	private boolean retrieveAndUpdateLicense() {
		try {
			String nextLicense = retrieveLicense();
			if(nextLicense == null) {
				return false;
			}
			return updateLicenseFile(nextLicense);
		} catch (IOException e) {
			error(e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * A new client is built on each call. IO and HTTP failures are logged and become null, so
	 * callers see them as no new key.
	 */
	private String retrieveLicense() {
		LicenseClient licenseClient = new LicenseClient(_licenseServerUrl);
		licenseClient.setLogger(_logger);
		
		try {
			return licenseClient.execute();
		} catch (IOException | HttpClientException e) {
			error(e.getMessage(), e);
			return null;
		}
	}
}
