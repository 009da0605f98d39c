package com.pelvonia.asteria.license;

import java.util.Date;

/**
 * LicenseCheckerManager instantiates implementations reflectively, so each needs a no-argument
 * constructor.
 */
public interface LicenseChecker {

	/**
	 * throws exception if Core basic license is not found
	 * 
	 * @throws LicenseException
	 */
	public void checkCoreLicense() throws LicenseException;

	public boolean hasBasicLicenseKeys() throws LicenseException;
	
	public boolean hasTrialLicense();
	
	public void checkProduct(String product) throws LicenseException;
	
	public boolean getOptionEnabled(int licenseIndex);

	public Date getLatestExpiryTime();

	public void printLicenseList(String filePath);

}
