/*
 * Logging event that copies its logger's address and service name when it is created, so later
 * changes to the logger do not affect events already made.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.log.Priority;
import com.pelvonia.log.spi.LoggingEvent;

import java.io.Serializable;
import java.net.InetAddress;

public class ALoggingEvent extends LoggingEvent implements Serializable
{
	private static final long serialVersionUID = -4461899590054529927L;
	
	private InetAddress _address;
	private String _servicename;
	
	/**
	 * The category must be an ALogger, because the address and service name are read from it here,
	 * once.
	 */
	public ALoggingEvent(String fqcn,
						 ALogger category,
						 Priority priority,
						 Object message,
						 Throwable t) {
		super(fqcn, category, priority, message, t);
		
		_address = category.getAddress();
		_servicename = category.getServiceName();
	}
	
	public InetAddress getAddress()
	{
		return _address;
	}
	
	public String getServiceName()
	{
		return _servicename;
	}
	
	public void setAddress(InetAddress address)
	{
		_address = address;
	}
	
	public void setServiceName(String servicename)
	{
		_servicename = servicename;
	}
}
