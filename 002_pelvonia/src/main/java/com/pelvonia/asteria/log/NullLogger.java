/*
 * Swallows every log call: each logging method of ILogger has an empty body, and each is...Enabled
 * check returns false. One instance is made when the class loads and is handed out by getInstance.
 * Because it keeps no state, any number of callers can share it.
 */
package com.pelvonia.asteria.log;

/**
 * A logger that writes nothing and reports every level as disabled. Used where no real logger
 * could be made, so callers need no null checks.
 */
public class NullLogger implements ILogger {

	/**
	 * Created once when the class is initialized; getInstance returns this same object on every
	 * call.
	 */
	private static final NullLogger INSTANCE = new NullLogger();

	/**
	 * Private so that no second instance can be made outside this class.
	 */
	private NullLogger() {
	}

	public static NullLogger getInstance() {
		return INSTANCE;
	}

	/**
	 * Arguments are ignored without being read, so null messages, codes and throwables are all
	 * accepted.
	 */
	@Override
	public void info(String s) {
	}

	@Override
	public void info(String s, Throwable t) {
	}

	@Override
	public void info(int code) {
	}

	@Override
	public void info(int code, Throwable t) {
	}

	@Override
	public void info(int code, Object o1) {
	}

	@Override
	public void info(int code, Object o, Throwable t) {
	}

	@Override
	public void warn(String s) {
	}

	@Override
	public void warn(String s, Throwable t) {
	}

	@Override
	public void warn(int code) {
	}

	@Override
	public void warn(int code, Throwable t) {
	}

	@Override
	public void warn(int code, Object o1) {
	}

	@Override
	public void warn(int code, Object o, Throwable t) {
	}

	@Override
	public void error(String s) {
	}

	@Override
	public void error(String s, Throwable t) {
	}

	@Override
	public void error(int code) {
	}

	@Override
	public void error(int code, Throwable t) {
	}

	@Override
	public void error(int code, Object o1) {
	}

	@Override
	public void error(int code, Object o, Throwable t) {
	}

	@Override
	public void fatal(String s) {
	}

	@Override
	public void fatal(String s, Throwable t) {
	}

	@Override
	public void fatal(int code) {
	}

	@Override
	public void fatal(int code, Throwable t) {
	}

	@Override
	public void fatal(int code, Object o1) {
	}

	@Override
	public void fatal(int code, Object o, Throwable t) {
	}

	/**
	 * Debug output is dropped the same as every other level; no level is treated differently.
	 */
	@Override
	public void debug(String s) {
	}

	@Override
	public void debug(String s, Throwable t) {
	}

	@Override
	public void debug(int code) {
	}

	@Override
	public void debug(int code, Throwable t) {
	}

	@Override
	public void debug(int code, Object o1) {
	}

	@Override
	public void debug(int code, Object o, Throwable t) {
	}

	/**
	 * Returning false lets callers that check before building a message skip the work of
	 * formatting it.
	 */
	@Override
	public boolean isInfoEnabled() {
		return false;
	}

	@Override
	public boolean isWarnEnabled() {
		return false;
	}

	@Override
	public boolean isErrorEnabled() {
		return false;
	}

	@Override
	public boolean isFatalEnabled() {
		return false;
	}

	@Override
	public boolean isDebugEnabled() {
		return false;
	}

	/**
	 * The overloads with two or three message arguments are just as empty as the ones above.
	 */
	@Override
	public void info(int code, Object o1, Object o2) {
	}

	@Override
	public void info(int code, Object o1, Object o2, Object o3) {
	}

	@Override
	public void info(Throwable t) {
	}

	@Override
	public void warn(int code, Object o1, Object o2) {
	}

	@Override
	public void warn(int code, Object o1, Object o2, Object o3) {
	}

	@Override
	public void warn(Throwable t) {
	}

	@Override
	public void error(int code, Object o1, Object o2) {
	}

	@Override
	public void error(int code, Object o1, Object o2, Object o3) {
	}

	@Override
	public void error(Throwable t) {
	}

	@Override
	public void fatal(int code, Object o1, Object o2) {
	}

	@Override
	public void fatal(int code, Object o1, Object o2, Object o3) {
	}

	@Override
	public void fatal(Throwable t) {
	}

	@Override
	public void debug(int code, Object o1, Object o2) {
	}

	@Override
	public void debug(int code, Object o1, Object o2, Object o3) {
	}

	/**
	 * The throwable is neither printed nor kept, so an exception logged here leaves no trace.
	 */
	@Override
	public void debug(Throwable t) {
	}

}
