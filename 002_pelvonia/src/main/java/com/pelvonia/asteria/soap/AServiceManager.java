package com.pelvonia.asteria.soap;

import org.apache.soap.server.DeploymentDescriptor;

/**
 * SOAP Service Manager. The operations are not implemented and
 * do nothing.
 */
public class AServiceManager {
	/** The ConfigManager used by this ServiceManager */
	private AConfigManager _configManager = new AConfigManager();

	/**
	 * Does nothing.
	 */
	public void deploy(DeploymentDescriptor dd) throws ASOAPException {
	}

	/**
	 * Always returns null.
	 */
	public DeploymentDescriptor undeploy(String id) throws ASOAPException {
		// Every id, known or not, yields null rather than an exception.
		return null;
	}

	/**
	 * Always returns null.
	 */
	public DeploymentDescriptor query(String id) throws ASOAPException {
		return null;
	}
	
	/**
	 * Always returns null.
	 */
	public String[] list () throws ASOAPException {
		return null;
	}
}
