/*
 * Stores a serializable snapshot of license state. loadLicenseInfo fills it from ALM and
 * LicenseUtil and records the JVM's default zone id, and the getters answer from those stored
 * values. The feature array stays null until loadLicenseInfo runs.
 */
package com.pelvonia.asteria.license;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class LicenseInfo implements Serializable {
	static final String PRODUCTNAME = "Asteria";
	public static final String FEATURE_WORKGROUP = "flowservice-workgroup";
	public static final String FEATURE_SCENARIO = "flowservice-scenario";

	private String[] _features;
	private boolean _isLicenseNearExpiration = false;
	private Date _expirationDate = null;
	private String _serverTimeZoneId = null;

	public void loadLicenseInfo() {
    	// Reload if updated
    	com.pelvonia.asteria.license.ALM.reloadIfUpdated();

		// Read after the reload above, so the features come from any refreshed license.
		this._features = com.pelvonia.asteria.license.ALM.getLicense();
    	this._isLicenseNearExpiration = LicenseUtil.isLicenseNearExpiration();
    	this._expirationDate = LicenseUtil.getLicenseExpiryDate();
    	// Kept as an id string; getServerTimeZone rebuilds a ZoneId from it on each call.
    	this._serverTimeZoneId = ZoneId.systemDefault().getId();
	}

	public String[] getFeatures() {
    	return this._features;
	}

	public boolean hasLicense(String name) {
		if (name != null) {
			// Matching is exact and case-sensitive, and a null name returns false without reading
			// the array.
			for (int i = 0; i < _features.length; i++) {
				if (name.equals(_features[i])) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isLicenseNearExpiration() {
		return _isLicenseNearExpiration;
	}

	public Date getExpirationDate() {
    	return this._expirationDate;
	}

	public LocalDate getExpirationLocalDate() {
		// Before loading, the zone is null, so the overload falls back to the current default.
		return getExpirationLocalDate(getServerTimeZone());
	}

	public LocalDate getExpirationLocalDate(ZoneId zoneId) {
		if (this._expirationDate == null) {
			return null;
		}
		if (zoneId == null) {
			zoneId = ZoneId.systemDefault();
		}
		// For example, 23:30 UTC gives the following date in UTC+2.
		return this._expirationDate.toInstant().atZone(zoneId).toLocalDate();
	}

	public ZoneId getServerTimeZone() {
		if (_serverTimeZoneId != null) {
			return ZoneId.of(_serverTimeZoneId);
		}
		return null;
	}

	public String getServerTimeZoneId() {
		return _serverTimeZoneId;
	}

	public boolean hasWorkgroupLicense() {
		return hasLicense(FEATURE_WORKGROUP);
	}

	public boolean hasScenarioLicense() {
		return hasLicense(FEATURE_SCENARIO);
	}

	static final long serialVersionUID = -5171842996697553244L;
}
