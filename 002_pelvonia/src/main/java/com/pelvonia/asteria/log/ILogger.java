package com.pelvonia.asteria.log;

/**
 * Logger interface.
 */
public interface ILogger {

	/**
	 * Log a message string with the INFO level.
	 * @param s - the message string to be logged
	 */
	public void info(String s);
	public void info(String s, Throwable t);

	/**
	 * The code-based overloads take a message code in place of text. In ConsoleLoggerWithResource
	 * the code is resolved through MessageFormat.
	 */
	public void info(int code);
	/**
	 * In ConsoleLoggerWithResource, the throwable becomes a format argument; no stack trace is
	 * printed.
	 */
	public void info(int code, Throwable t);
	/**
	 * In ConsoleLoggerWithResource, an Object[] passed here is spread into up to three arguments.
	 */
	public void info(int code, Object o1);
	public void info(int code, Object o, Throwable t);

	/**
	 * Log a message string with the WARN level.
	 * @param s - the message string to be logged
	 */
	public void warn(String s);
	public void warn(String s, Throwable t);

	public void warn(int code);
	public void warn(int code, Throwable t);
	public void warn(int code, Object o1);
	public void warn(int code, Object o, Throwable t);

	/**
	 * Log a message string with the ERROR level.
	 * @param s - the message string to be logged
	 */
	public void error(String s);
	public void error(String s, Throwable t);

	public void error(int code);
	public void error(int code, Throwable t);
	public void error(int code, Object o1);
	public void error(int code, Object o, Throwable t);

	/**
	 * Log a message string with the FATAL level.
	 * @param s - the message string to be logged
	 */
	public void fatal(String s);
	public void fatal(String s, Throwable t);

	public void fatal(int code);
	public void fatal(int code, Throwable t);
	public void fatal(int code, Object o1);
	public void fatal(int code, Object o, Throwable t);


	/**
	 * Log a message string with the DEBUG level.
	 * @param s - the message string to be logged
	 */
	public void debug(String s);
	public void debug(String s, Throwable t);
	public void debug(int code);
	public void debug(int code, Throwable t);
	public void debug(int code, Object o1);
	public void debug(int code, Object o, Throwable t);

	/**
	 * Lets callers skip building message arguments when a level is off.
	 */
	public boolean isInfoEnabled();
	public boolean isWarnEnabled();
	public boolean isErrorEnabled();
	public boolean isFatalEnabled();
	public boolean isDebugEnabled();

	/**
	 * These argument forms and the bare Throwable forms are part of the contract too; every
	 * implementation must supply all of them for each level.
	 */
	public void info(int code, Object o1, Object o2);
	public void info(int code, Object o1, Object o2, Object o3);
	public void info(Throwable t);

	public void warn(int code, Object o1, Object o2);
	public void warn(int code, Object o1, Object o2, Object o3);
	public void warn(Throwable t);

	public void error(int code, Object o1, Object o2);
	public void error(int code, Object o1, Object o2, Object o3);
	public void error(Throwable t);

	public void fatal(int code, Object o1, Object o2);
	public void fatal(int code, Object o1, Object o2, Object o3);
	public void fatal(Throwable t);

	public void debug(int code, Object o1, Object o2);
	public void debug(int code, Object o1, Object o2, Object o3);
	public void debug(Throwable t);
}
