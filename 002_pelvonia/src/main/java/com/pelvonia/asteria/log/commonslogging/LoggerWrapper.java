/*
 * Adapts the project's ILogger to the Commons Logging Log interface. Each call turns the message
 * Object into a String and forwards it to the matching level of a Logger created for the given
 * name. A null message stays null. Trace has no level of its own here: trace calls and
 * isTraceEnabled both map to debug.
 */
package com.pelvonia.asteria.log.commonslogging;

import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.LogException;
import com.pelvonia.asteria.log.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;

public class LoggerWrapper implements Log
{
    /**
     * This is set once in the constructor; every method delegates to it.
     */
    private ILogger log; 

	public LoggerWrapper(String name)
    {
        // If Logger construction throws LogException, it is rethrown as a
        // LogConfigurationException, so no wrapper is created without a logger.
        try {
			log = new Logger(name);
		} catch (LogException e)
		{
			throw new LogConfigurationException(e);
		}
    }
	
    public boolean isDebugEnabled()
    {
        return log.isDebugEnabled();
    }

    public boolean isErrorEnabled()
    {
        return log.isErrorEnabled();
    }

    public boolean isFatalEnabled()
    {
        return log.isFatalEnabled();
    }

    public boolean isInfoEnabled()
    {
        return log.isInfoEnabled();
    }

    /**
     * Trace is reported as enabled exactly when debug is, which matches trace() writing at debug
     * level.
     */
    public boolean isTraceEnabled()
    {
        return log.isDebugEnabled();
    }

    public boolean isWarnEnabled()
    {
        return log.isWarnEnabled();
    }

    public void trace(Object message)
    {
        // toString is called here so the logger receives a String; a null message is passed on as
        // null rather than as the text "null".
        log.debug(message == null ? null : message.toString());
    }

    public void trace(Object message, Throwable t)
    {
        // The throwable is forwarded unchanged at debug level, the same as debug(Object,
        // Throwable).
        log.debug(message == null ? null : message.toString(), t);
    }

    public void debug(Object message)
    {
        log.debug(message == null ? null : message.toString());
    }

    public void debug(Object message, Throwable t)
    {
        log.debug(message == null ? null : message.toString(), t);
    }

    public void info(Object message)
    {
        log.info(message == null ? null : message.toString());
    }

    public void info(Object message, Throwable t)
    {
        log.info(message == null ? null : message.toString(), t);
    }

    public void warn(Object message)
    {
        log.warn(message == null ? null : message.toString());
    }

    public void warn(Object message, Throwable t)
    {
        log.warn(message == null ? null : message.toString(), t);
    }

    public void error(Object message)
    {
        log.error(message == null ? null : message.toString());
    }

    public void error(Object message, Throwable t)
    {
        log.error(message == null ? null : message.toString(), t);
    }

    public void fatal(Object message)
    {
        // Fatal maps directly to ILogger's own fatal level, unlike trace.
        log.fatal(message == null ? null : message.toString());
    }

    public void fatal(Object message, Throwable t)
    {
        log.fatal(message == null ? null : message.toString(), t);
    }
}
