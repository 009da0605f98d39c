/*
 * A mutable holder for one log entry's settings: name, category, level, enabled flag and message.
 * It has a shallow clone and value equality over all five fields. Static helpers convert a level
 * between its text and int forms, falling back to INFO when the input is not recognized.
 */
package com.pelvonia.asteria.flowbuilder2.component;

import com.pelvonia.log.Level;

public class LogItem implements Cloneable {

	public static final int DEFAULT_LOGLEVEL = Level.INFO.toInt();

	public static int strToLogLevel(String s) {
		return Level.toLevel(s, Level.INFO).toInt();
	}

	public static String logLevelToStr(int n) {
		return Level.toLevel(n, Level.INFO).toString();
	}

	private String _name = null;
	private String _category = null;
	private int _logLevel = 20000;
	private boolean _bEnabled = true;
	private String _message = null;

	public String getName() {
		return _name;
	}

	public void setName(String s) {
		_name = s;
	}

	public String getCategory() {
		return _category;
	}

	public void setCategory(String s) {
		_category = s;
	}

	public int getLogLevel() {
		return _logLevel;
	}

	public void setLogLevel(int n) {
		_logLevel = n;
	}

	public boolean isEnabled() {
		return _bEnabled;
	}

	public void setEnabled(boolean b) {
		_bEnabled = b;
	}

	public String getMessage() {
		return _message;
	}

	public void setMessage(String s) {
		_message = s;
	}

	/**
	 * Object.clone copies the fields one by one; every field is a String or a primitive.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// ここに来る場合はアプリバグ
			throw new IllegalStateException();
		}
	}

	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null.
	 */
	private static boolean compare(Object o1, Object o2) {
		if (o1 == null) {
			return o2 == null;
		} else {
			return o1.equals(o2);
		}
	}

	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof LogItem) {
			LogItem log = (LogItem) o;
			return compare(_name, log._name) &&
				compare(_category, log._category) &&
				_logLevel == log._logLevel &&
				_bEnabled == log._bEnabled &&
				compare(_message, log._message);
		} else {
			return false;
		}
	}

	/**
	 * Combines the same five fields that equals compares, each step multiplying by 31, so equal
	 * items always hash alike; a null field adds 0.
	 */
	public int hashCode() {
		int h = _name == null ? 0 : _name.hashCode();
		h = h * 31 + (_category == null ? 0 : _category.hashCode());
		h = h * 31 + _logLevel;
		h = h * 31 + (_bEnabled ? 1 : 0);
		h = h * 31 + (_message == null ? 0 : _message.hashCode());
		return h;
	}

}
