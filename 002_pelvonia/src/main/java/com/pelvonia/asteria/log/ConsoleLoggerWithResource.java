/*
 * Writes log messages to standard output, each line prefixed with its level name and filtered by a
 * threshold Level that setLevel can change. Messages given as int codes are turned into text by
 * the MessageFormat passed to the constructor, with up to three arguments. Throwables are printed
 * as a stack trace after the message line. The five level groups repeat the same structure, and
 * the format methods call the MessageFormat without any level check.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.asteria.util.resource.MessageFormat;
import com.pelvonia.log.Level;

/**
 * Console Logger (MessageFormat 사용).
 */
public class ConsoleLoggerWithResource implements ILogger {

	/**
	 * Resolves message codes and arguments into text. The code-based methods call it directly, so
	 * it must be non-null before they run at an enabled level.
	 */
	private MessageFormat _mf = null;
	/**
	 * Threshold for output; each is...Enabled check compares its fixed level against it.
	 */
	private Level _level = null;

	/**
	 * Uses INFO as the threshold.
	 */
	public ConsoleLoggerWithResource(MessageFormat mf) {
		this(Level.INFO, mf);
	}

	public ConsoleLoggerWithResource(Level level, MessageFormat mf) {
		_level = level;
		_mf = mf;
	}

	public Level getLevel() {
		return _level;
	}

	public void setLevel(Level level) {
		_level = level;
	}

	/**
	 * A level is enabled when it is greater than or equal to the threshold. With threshold WARN,
	 * isInfoEnabled is false while warn, error and fatal are enabled.
	 */
	public boolean isInfoEnabled() {
		return Level.INFO.isGreaterOrEqual(getLevel());
	}

	public boolean isWarnEnabled() {
		return Level.WARN.isGreaterOrEqual(getLevel());
	}

	public boolean isErrorEnabled() {
		return Level.ERROR.isGreaterOrEqual(getLevel());
	}

	public boolean isFatalEnabled() {
		return Level.FATAL.isGreaterOrEqual(getLevel());
	}

	public boolean isDebugEnabled() {
		return Level.DEBUG.isGreaterOrEqual(getLevel());
	}


	//------------------------------------------------------------------
	// Console
	//------------------------------------------------------------------

	public void info(String m) {
		if (isInfoEnabled()) {
			System.out.println("INFO " + m);
		}
	}

	public void info(int code) {
		if (isInfoEnabled()) {
			String m = _mf.format(code);
			System.out.println("INFO " + m);
		}
	}

	/**
	 * When o1 is an Object[], its length picks the overload: an empty array calls info(code), one
	 * element is unwrapped, two call the two-argument form, and three or more pass only the first
	 * three. Anything else is used as a single argument.
	 */
	public void info(int code, Object o1) {
		if (isInfoEnabled()) {
			if (o1 instanceof Object[]) {
				Object[] args = (Object[])o1;
				switch (args.length) {
				case 0:
					info(code);
					return;
				case 1:
					o1 = args[0];
					break;
				case 2:
					info(code, args[0], args[1]);
					return;
				default:
					info(code, args[0], args[1], args[2]);
					return;
				}
			}
			String m = _mf.format(code, o1);
			System.out.println("INFO " + m);
		}
	}

	public void info(int code, Object o1, Object o2) {
		if (isInfoEnabled()) {
			String m = _mf.format(code, o1, o2);
			System.out.println("INFO " + m);
		}
	}

	public void info(int code, Object o1, Object o2, Object o3) {
		if (isInfoEnabled()) {
			String m = _mf.format(code, o1, o2, o3);
			System.out.println("INFO " + m);
		}
	}

	/**
	 * Prints the throwable's message after the prefix, which reads null when the throwable has no
	 * message, then its stack trace, which printStackTrace writes to standard error.
	 */
	public void info(Throwable t) {
		if (isInfoEnabled()) {
			System.out.println("INFO " + t.getMessage());
			t.printStackTrace();
		}
	}

	public void info(String m, Throwable t) {
		if (isInfoEnabled()) {
			System.out.println("INFO " + m);
			t.printStackTrace();
		}
	}

	/**
	 * The cast makes the call resolve to info(int, Object), so the throwable becomes a format
	 * argument and no stack trace is printed.
	 */
	public void info(int code, Throwable t) {
		info(code, (Object )t);
	}

	/**
	 * Forwards to the two-argument form with the throwable as the second argument, again without a
	 * stack trace.
	 */
	public void info(int code, Object o, Throwable t) {
		info(code, o, (Object )t);
	}

	public void warn(String m) {
		if (isWarnEnabled()) {
			System.out.println("WARN " + m);
		}
	}

	public void warn(int code) {
		if (isWarnEnabled()) {
			String m = _mf.format(code);
			System.out.println("WARN " + m);
		}
	}

	/**
	 * Same array unpacking as info: a two-element array goes to warn(code, a, b), and longer
	 * arrays lose every element after the third.
	 */
	public void warn(int code, Object o1) {
		if (isWarnEnabled()) {
			if (o1 instanceof Object[]) {
				Object[] args = (Object[])o1;
				switch (args.length) {
				case 0:
					warn(code);
					return;
				case 1:
					o1 = args[0];
					break;
				case 2:
					warn(code, args[0], args[1]);
					return;
				default:
					warn(code, args[0], args[1], args[2]);
					return;
				}
			}
			String m = _mf.format(code, o1);
			System.out.println("WARN " + m);
		}
	}

	public void warn(int code, Object o1, Object o2) {
		if (isWarnEnabled()) {
			String m = _mf.format(code, o1, o2);
			System.out.println("WARN " + m);
		}
	}

	public void warn(int code, Object o1, Object o2, Object o3) {
		if (isWarnEnabled()) {
			String m = _mf.format(code, o1, o2, o3);
			System.out.println("WARN " + m);
		}
	}

	public void warn(Throwable t) {
		if (isWarnEnabled()) {
			System.out.println("WARN " + t.getMessage());
			t.printStackTrace();
		}
	}

	public void warn(String m, Throwable t) {
		if (isWarnEnabled()) {
			System.out.println("WARN " + m);
			t.printStackTrace();
		}
	}

	/**
	 * Casting to Object passes the throwable to the format as its argument instead of printing its
	 * stack trace.
	 */
	public void warn(int code, Throwable t) {
		warn(code, (Object )t);
	}

	public void warn(int code, Object o, Throwable t) {
		warn(code, o, (Object )t);
	}

	public void error(String m) {
		if (isErrorEnabled()) {
			System.out.println("ERROR " + m);
		}
	}

	public void error(int code) {
		if (isErrorEnabled()) {
			String m = _mf.format(code);
			System.out.println("ERROR " + m);
		}
	}

	/**
	 * Unpacks an Object[] argument by its length exactly as info does, at ERROR level.
	 */
	public void error(int code, Object o1) {
		if (isErrorEnabled()) {
			if (o1 instanceof Object[]) {
				Object[] args = (Object[])o1;
				switch (args.length) {
				case 0:
					error(code);
					return;
				case 1:
					o1 = args[0];
					break;
				case 2:
					error(code, args[0], args[1]);
					return;
				default:
					error(code, args[0], args[1], args[2]);
					return;
				}
			}
			String m = _mf.format(code, o1);
			System.out.println("ERROR " + m);
		}
	}

	public void error(int code, Object o1, Object o2) {
		if (isErrorEnabled()) {
			String m = _mf.format(code, o1, o2);
			System.out.println("ERROR " + m);
		}
	}

	public void error(int code, Object o1, Object o2, Object o3) {
		if (isErrorEnabled()) {
			String m = _mf.format(code, o1, o2, o3);
			System.out.println("ERROR " + m);
		}
	}

	public void error(Throwable t) {
		if (isErrorEnabled()) {
			System.out.println("ERROR " + t.getMessage());
			t.printStackTrace();
		}
	}

	/**
	 * The message m is printed as given, not looked up in the MessageFormat, followed by the stack
	 * trace.
	 */
	public void error(String m, Throwable t) {
		if (isErrorEnabled()) {
			System.out.println("ERROR " + m);
			t.printStackTrace();
		}
	}

	public void error(int code, Throwable t) {
		error(code, (Object )t);
	}

	public void error(int code, Object o, Throwable t) {
		error(code, o, (Object )t);
	}

	public void fatal(String m) {
		if (isFatalEnabled()) {
			System.out.println("FATAL " + m);
		}
	}

	public void fatal(int code) {
		if (isFatalEnabled()) {
			String m = _mf.format(code);
			System.out.println("FATAL " + m);
		}
	}

	/**
	 * Unpacks an Object[] argument by length like the other levels; an empty array prints the
	 * message for the code alone.
	 */
	public void fatal(int code, Object o1) {
		if (isFatalEnabled()) {
			if (o1 instanceof Object[]) {
				Object[] args = (Object[])o1;
				switch (args.length) {
				case 0:
					fatal(code);
					return;
				case 1:
					o1 = args[0];
					break;
				case 2:
					fatal(code, args[0], args[1]);
					return;
				default:
					fatal(code, args[0], args[1], args[2]);
					return;
				}
			}
			String m = _mf.format(code, o1);
			System.out.println("FATAL " + m);
		}
	}

	public void fatal(int code, Object o1, Object o2) {
		if (isFatalEnabled()) {
			String m = _mf.format(code, o1, o2);
			System.out.println("FATAL " + m);
		}
	}

	public void fatal(int code, Object o1, Object o2, Object o3) {
		if (isFatalEnabled()) {
			String m = _mf.format(code, o1, o2, o3);
			System.out.println("FATAL " + m);
		}
	}

	public void fatal(Throwable t) {
		if (isFatalEnabled()) {
			System.out.println("FATAL " + t.getMessage());
			t.printStackTrace();
		}
	}

	public void fatal(String m, Throwable t) {
		if (isFatalEnabled()) {
			System.out.println("FATAL " + m);
			t.printStackTrace();
		}
	}

	public void fatal(int code, Throwable t) {
		fatal(code, (Object )t);
	}

	public void fatal(int code, Object o, Throwable t) {
		fatal(code, o, (Object )t);
	}

	public void debug(String m) {
		if (isDebugEnabled()) {
			System.out.println("DEBUG " + m);
		}
	}

	public void debug(int code) {
		if (isDebugEnabled()) {
			String m = _mf.format(code);
			System.out.println("DEBUG " + m);
		}
	}

	/**
	 * Unpacks an Object[] argument like the other levels. Nothing is formatted unless
	 * isDebugEnabled is true, so a disabled call costs only the check.
	 */
	public void debug(int code, Object o1) {
		if (isDebugEnabled()) {
			if (o1 instanceof Object[]) {
				Object[] args = (Object[])o1;
				switch (args.length) {
				case 0:
					debug(code);
					return;
				case 1:
					o1 = args[0];
					break;
				case 2:
					debug(code, args[0], args[1]);
					return;
				default:
					debug(code, args[0], args[1], args[2]);
					return;
				}
			}
			String m = _mf.format(code, o1);
			System.out.println("DEBUG " + m);
		}
	}

	public void debug(int code, Object o1, Object o2) {
		if (isDebugEnabled()) {
			String m = _mf.format(code, o1, o2);
			System.out.println("DEBUG " + m);
		}
	}

	public void debug(int code, Object o1, Object o2, Object o3) {
		if (isDebugEnabled()) {
			String m = _mf.format(code, o1, o2, o3);
			System.out.println("DEBUG " + m);
		}
	}

	public void debug(Throwable t) {
		if (isDebugEnabled()) {
			System.out.println("DEBUG " + t.getMessage());
			t.printStackTrace();
		}
	}

	public void debug(String m, Throwable t) {
		if (isDebugEnabled()) {
			System.out.println("DEBUG " + m);
			t.printStackTrace();
		}
	}

	public void debug(int code, Throwable t) {
		debug(code, (Object )t);
	}

	public void debug(int code, Object o, Throwable t) {
		debug(code, o, (Object )t);
	}

	/**
	 * The format methods fill missing arguments with null and call the four-argument format,
	 * returning the text without printing it or checking the level.
	 */
	public String format(int code) {
		return _mf.format(code, null, null, null);
	}

	public String format(int code, Object o1) {
		return _mf.format(code, o1, null, null);
	}

	public String format(int code, Object o1, Object o2) {
		return _mf.format(code, o1, o2, null);
	}

	public String format(int code, Object o1, Object o2, Object o3) {
		return _mf.format(code, o1, o2, o3);
	}
}
