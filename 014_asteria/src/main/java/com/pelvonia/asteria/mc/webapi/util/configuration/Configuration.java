/*
 * Contract for configuration files that can be loaded and saved back.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

public interface Configuration {
	void read() throws ConfigurationException;

	void write() throws ConfigurationException;
}
