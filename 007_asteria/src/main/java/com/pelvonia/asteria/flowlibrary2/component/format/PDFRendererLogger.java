/*
 * Adapts an ExecuteContext to the ILogger interface. Each log call goes, with the same arguments,
 * to the context method of the same level.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.log.ILogger;

public class PDFRendererLogger implements ILogger
{
	/**
	 * Set once in the constructor; every method uses it.
	 */
	private ExecuteContext _executeContext;

	/**
	 * Rejects null at construction, so no later call has to check the context.
	 */
	public PDFRendererLogger(ExecuteContext executeContext)
	{
		if (executeContext == null)
			throw new IllegalArgumentException();
		_executeContext = executeContext;
	}

	/**
	 * The debug overloads here and below, taking a message, a code, a Throwable or a single
	 * parameter, call debugInfo on the context.
	 */
	@Override
	public void debug(String message)
	{
		_executeContext.debugInfo(message);
	}

	public void debug(int messageCode)
	{
		_executeContext.debugInfo(messageCode);
	}

	public void debug(String message, Throwable t)
	{
		_executeContext.debugInfo(message, t);
	}

	public void debug(int messageCode, Throwable t)
	{
		_executeContext.debugInfo(messageCode, t);
	}

	public void debug(int messageCode, Object param1)
	{
		_executeContext.debugInfo(messageCode, param1);
	}

	public void debug(int messageCode, Object param1, Throwable t)
	{
		_executeContext.debugInfo(messageCode, param1, t);
	}

	public void error(String message)
	{
		_executeContext.error(message);
	}

	/**
	 * The overloads that take an int message code pass the code to the context unchanged, along
	 * with any parameters and Throwable.
	 */
	public void error(int messageCode)
	{
		_executeContext.error(messageCode);
	}

	public void error(String message, Throwable t)
	{
		_executeContext.error(message, t);
	}

	public void error(int messageCode, Throwable t)
	{
		_executeContext.error(messageCode, t);
	}

	public void error(int messageCode, Object param1)
	{
		_executeContext.error(messageCode, param1);
	}

	public void error(int messageCode, Object param1, Throwable t)
	{
		_executeContext.error(messageCode, param1, t);
	}

	public void fatal(String message)
	{
		_executeContext.fatal(message);
	}

	public void fatal(int messageCode)
	{
		_executeContext.fatal(messageCode);
	}

	public void fatal(String message, Throwable t)
	{
		_executeContext.fatal(message, t);
	}

	public void fatal(int messageCode, Throwable t)
	{
		_executeContext.fatal(messageCode, t);
	}

	public void fatal(int messageCode, Object param1)
	{
		_executeContext.fatal(messageCode, param1);
	}

	public void fatal(int messageCode, Object param1, Throwable t)
	{
		_executeContext.fatal(messageCode, param1, t);
	}

	public void info(String message)
	{
		_executeContext.info(message);
	}

	public void info(int messageCode)
	{
		_executeContext.info(messageCode);
	}

	public void info(String message, Throwable t)
	{
		_executeContext.info(message, t);
	}

	public void info(int messageCode, Throwable t)
	{
		_executeContext.info(messageCode, t);
	}

	public void info(int messageCode, Object param1)
	{
		_executeContext.info(messageCode, param1);
	}

	public void info(int messageCode, Object param1, Throwable t)
	{
		_executeContext.info(messageCode, param1, t);
	}

	/**
	 * The enabled checks come straight from the context, so level settings are decided there and
	 * not in this adapter.
	 */
	public boolean isDebugEnabled()
	{
		return _executeContext.isDebugEnabled();
	}

	public boolean isErrorEnabled()
	{
		return _executeContext.isErrorEnabled();
	}

	public boolean isFatalEnabled()
	{
		return _executeContext.isFatalEnabled();
	}

	public boolean isInfoEnabled()
	{
		return _executeContext.isInfoEnabled();
	}

	public boolean isWarnEnabled()
	{
		return _executeContext.isWarnEnabled();
	}

	public void warn(String message)
	{
		_executeContext.warn(message);
	}

	public void warn(int messageCode)
	{
		_executeContext.warn(messageCode);
	}

	public void warn(String message, Throwable t)
	{
		_executeContext.warn(message, t);
	}

	public void warn(int messageCode, Throwable t)
	{
		_executeContext.warn(messageCode, t);
	}

	public void warn(int messageCode, Object param1)
	{
		_executeContext.warn(messageCode, param1);
	}

	public void warn(int messageCode, Object param1, Throwable t)
	{
		_executeContext.warn(messageCode, param1, t);
	}

	/**
	 * The overloads with two or three parameters and those taking only a Throwable pass to the
	 * context method of the same name for each level.
	 */
	public void info(int messageCode, Object param1, Object param2)
	{
		_executeContext.info(messageCode, param1, param2);
	}

	public void info(int messageCode, Object param1, Object param2, Object param3)
	{
		_executeContext.info(messageCode, param1, param2, param3);
	}

	public void info(Throwable t)
	{
		_executeContext.info(t);
	}

	public void warn(int messageCode, Object param1, Object param2)
	{
		_executeContext.warn(messageCode, param1, param2);
	}

	public void warn(int messageCode, Object param1, Object param2, Object param3)
	{
		_executeContext.warn(messageCode, param1, param2, param3);
	}

	public void warn(Throwable t)
	{
		_executeContext.warn(t);
	}

	public void error(int messageCode, Object param1, Object param2)
	{
		_executeContext.error(messageCode, param1, param2);
	}

	public void error(int messageCode, Object param1, Object param2, Object param3)
	{
		_executeContext.error(messageCode, param1, param2, param3);
	}

	public void error(Throwable t)
	{
		_executeContext.error(t);
	}

	public void fatal(int messageCode, Object param1, Object param2)
	{
		_executeContext.fatal(messageCode, param1, param2);
	}

	public void fatal(int messageCode, Object param1, Object param2, Object param3)
	{
		_executeContext.fatal(messageCode, param1, param2, param3);
	}

	public void fatal(Throwable t)
	{
		_executeContext.fatal(t);
	}

	/**
	 * Unlike the single-parameter debug overloads above, the two- and three-parameter forms and
	 * the Throwable-only form call debug on the context, not debugInfo.
	 */
	public void debug(int messageCode, Object param1, Object param2)
	{
		_executeContext.debug(messageCode, param1, param2);
	}

	public void debug(int messageCode, Object param1, Object param2, Object param3)
	{
		_executeContext.debug(messageCode, param1, param2, param3);
	}

	public void debug(Throwable t)
	{
		_executeContext.debug(t);
	}

}
