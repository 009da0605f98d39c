/*
 * Maps fixed key names to file names read from the FileName resource bundle, so other code can
 * find keystore, CSR and certificate files without hard-coding them. Each getter looks up exactly
 * one key, and a key missing from the bundle makes getString throw MissingResourceException.
 */
package com.pelvonia.asteria.generic.pki.config;

import java.util.ResourceBundle;

public class ResourceManager 
{
	/**
	 * Loaded once, when the class is initialized; if the bundle cannot be found, getBundle throws
	 * MissingResourceException and the class fails to initialize.
	 */
	public static ResourceBundle FileNameResourceBundle = ResourceBundle.getBundle("com.pelvonia.asteria.generic.pki.config.FileName");
	
	/**
	 * These constants are bundle keys, not file names, so each one must match an entry in the
	 * FileName properties.
	 */
	private final String PARTNER_SERVER_CA = "PARTNER_SERVER_CA";
	private final String PARTNER_CLIENT_CA = "PARTNER_CLIENT_CA";
	
	private final String MY_SERVER = "MY_SERVER";
	private final String MY_CLIENT = "MY_CLIENT";
	
	private final String MY_SERVER_CSR = "MY_SERVER_CSR";
	private final String MY_CLIENT_CSR = "MY_CLIENT_CSR";
	
	private final String MY_CERTIFICATE = "MY_CERTIFICATE";
	
	private final String PARTNER_CA = "PARTNER_CA";
	private final String PARTNER_CERTIFICATE = "PARTNER_CERTIFICATE";
	
	
	
	
	public String getServerStore()
	{
		return FileNameResourceBundle.getString(MY_SERVER);
	}
	
	public String getServerCAStore()
	{
		return FileNameResourceBundle.getString(PARTNER_SERVER_CA);
	}
	
	public String getClientStore()
	{
		return FileNameResourceBundle.getString(MY_CLIENT);
	}
	
	public String getClientCAStore()
	{
		return FileNameResourceBundle.getString(PARTNER_CLIENT_CA);
	}
	
	public String getServerCSR()
	{
		return FileNameResourceBundle.getString(MY_SERVER_CSR);
	}
	
	public String getClientCSR()
	{
		return FileNameResourceBundle.getString(MY_CLIENT_CSR);
	}
	
	public String getUserCert()
	{
		return FileNameResourceBundle.getString(MY_CERTIFICATE);
	}
	
	public String getUserCA()
	{
		return FileNameResourceBundle.getString(PARTNER_CA);
	}
	
	public String getUserPartner()
	{
		return FileNameResourceBundle.getString(PARTNER_CERTIFICATE);
	}
}
