/*
 * Factory that gives every logger it creates the same address and service name, passed to the
 * ALogger constructor.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.log.spi.LoggerFactory;

import java.net.InetAddress;

public class ALoggerFactory implements LoggerFactory {

	private InetAddress _address;
	private String _servicename;
	
	public ALoggerFactory(InetAddress address, String servicename)
	{
		_address = address;
		_servicename = servicename;
	}
	
	@Override
	public com.pelvonia.log.Logger makeNewLoggerInstance(String name) {

		return new ALogger(name, _address, _servicename);
	}
}
