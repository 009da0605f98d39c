/*
 * Logger that carries a host address and a service name and stamps both onto every event it logs,
 * through ALoggingEvent. A static factory, set before loggers are requested, decides whether
 * getLogger creates these loggers or plain ones.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.log.Priority;
import com.pelvonia.log.spi.LoggerFactory;

import java.net.InetAddress;

public class ALogger extends com.pelvonia.log.Logger {

	/**
	 * Shared by all callers; while it is null, getLogger uses the library's default logger
	 * creation.
	 */
	private static LoggerFactory _factory = null;
	
	private InetAddress _address = null;
	private String _servicename = null;
	
	protected ALogger(String category, InetAddress address, String servicename) {
		
		super(category);
		
		_address = address;
		_servicename = servicename;
	}
	
	public void setAddress(InetAddress address)
	{
		_address = address;
	}
	
	public InetAddress getAddress()
	{
		return _address;
	}
	
	public void setServiceName(String servicename)
	{
		_servicename = servicename;
	}
	
	public String getServiceName()
	{
		return _servicename;
	}
	
	@Override
	protected void forcedLog(String fqcn,
			 Priority priority, Object message, Throwable t) {
		
		// Every event is built as an ALoggingEvent, so appenders receive the address and service
		// name in effect at the moment of logging.
		callAppenders(new ALoggingEvent(fqcn, this, priority, message, t));
	}

	public static com.pelvonia.log.Logger getLogger(String name)
	{
		if (_factory == null) {
			return com.pelvonia.log.Logger.getLogger(name);
		}
		else {
			return com.pelvonia.log.Logger.getLogger(name, _factory);
		}
	}
	
	public static void setFactory(LoggerFactory factory)	
	{
		_factory = factory;
	}
	
	public static void setFactory(InetAddress iadd, String servicename)	
	{
		_factory = new ALoggerFactory(iadd, servicename);
	}
	
	public static LoggerFactory getFactory()
	{
		return _factory;
	}
}
