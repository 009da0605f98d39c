/*
 * Exception raised when configuration input cannot be read or parsed. Each constructor passes its
 * arguments unchanged to ConfigurationException: a numeric message id with an optional argument
 * and cause, a plain message, or a wrapped exception.
 */
package com.pelvonia.asteria.config.reader;

import com.pelvonia.asteria.config.ConfigurationException;

public class ConfigurationReadException extends ConfigurationException 
{
	public ConfigurationReadException()
	{
		super();
	}

	public ConfigurationReadException(int msgId)
	{
		super(msgId);
	}

	public ConfigurationReadException(int msgId, Throwable t)
	{
		super(msgId, t);
	}

	/**
	 * The readers here pass an exception message or a URL string as arg.
	 */
	public ConfigurationReadException(int msgId, Object arg)
	{
		super(msgId, arg);
	}

	public ConfigurationReadException(int msgId, Object arg, Throwable t)
	{
		super(msgId, arg, t);
	}
	
	public ConfigurationReadException(String s)
	{
		super(s);
	}

	public ConfigurationReadException(Exception ex) 
	{
        super(ex);
    }

	public ConfigurationReadException(String s, Exception ex) 
	{
        super(s, ex);
    }
}
