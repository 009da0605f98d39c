/*
 * Base for monitor task clients that allows sending only while a marker file is absent and sends
 * log calls through an optional Logger. Each logging helper does nothing when the logger is null,
 * and the error helpers drop to debug level when error logging was turned off at construction.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.Logger;

import java.io.File;

public abstract class MonitorTaskClientBase
{
	private static final String PERMISSION_FILE_NAME = "dontsend.txt";
	/**
	 * The path is fixed when the instance is built, but hasPermission checks it on every call, so
	 * creating or deleting the file takes effect at once.
	 */
	private File _file = new File(PathManager.getSystemLicensePath(), PERMISSION_FILE_NAME);
	
	private boolean _enableErrorLog = true;
	
	protected Logger _logger = null;
	
	public MonitorTaskClientBase(Logger logger)
	{
		// Error logging is on by default.
		this(logger, true);
	}
	
	public MonitorTaskClientBase(Logger logger, boolean enableErrorLog)
	{
		_logger = logger;
		_enableErrorLog = enableErrorLog;
	}
	
	/**
	 * 정보 전송 가능 여부를 확인한다.
	 * <ul>
	 * 	<li>
	 * 	라이선스 경로에 있는 특정한 파일(dontsend.txt)의 존재여부로 결정하며,
	 *	해당 파일이 존재하는 경우에는 정보 전송을 중단한다.
	 * 	</li>
	 * </ul>
	 * 
	 * @return	정보 전송 가능 여부
	 */
	protected boolean hasPermission()
	{
		if(_file.exists())
		{
			return false;
		}
		
		return true;
	}
	
	protected boolean isDebugEnabled()
	{
		// Reports false when there is no logger.
		return _logger != null ? _logger.isDebugEnabled() : false;
	}
	
	protected void debug(String msg)
	{
		if(_logger != null)
		{
			_logger.debug(msg);
		}
	}
	
	protected void debug(String msg, Throwable t)
	{
		if(_logger != null)
		{
			_logger.debug(msg, t);
		}
	}
	
	protected void info(String msg)
	{
		if(_logger != null)
		{
			_logger.info(msg);
		}
	}
	
	protected void warn(String msg)
	{
		if(_logger != null)
		{
			_logger.warn(msg);
		}
	}
	
	protected void error(String msg, Throwable t)
	{
		if(_logger != null)
		{
			if(_enableErrorLog)
			{
				_logger.error(msg, t);
			}
			else
			{
				_logger.debug(msg, t);
			}
		}
	}
	
	protected void error(String msg)
	{
		if(_logger != null)
		{
			if(_enableErrorLog)
			{
				_logger.error(msg);
			}
			else
			{
				_logger.debug(msg);
			}
		}
	}
	
	protected boolean enableErrorLog()
	{
		return _enableErrorLog;
	}
}
