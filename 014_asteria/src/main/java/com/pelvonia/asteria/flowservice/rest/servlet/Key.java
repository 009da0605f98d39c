/*
 * A key of ordered string values, with an owning user name and an idle timeout counted from the
 * last access. Equality and hashing use only the values, in order.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import java.util.Arrays;

public class Key {
	private String _username;
	private String[] _values;
	private long _timeout = -1;
	/**
	 * A value of -1 marks the key as expired; the constructor sets this to the creation time.
	 */
	private long _lastAccess = -1;

	public Key(String ...values) {
		_values = Arrays.copyOf(values, values.length);
		_lastAccess = System.currentTimeMillis();
	}
	
	protected void setUserName(String userName) {
		_username = userName;
	}

	public String getUserName() {
		return _username;
	}

	protected void setTimeout(long time) {
		_timeout = time;
	}
	
	public long getTimeout() {
		return _timeout;
	}
	
	public String get(int idx) {
		if (_values.length <= idx)
			return null;
		return _values[idx];
	}
	
	/**
	 * A negative timeout never expires. Otherwise, with a timeout of 60000 and last access at time
	 * 0, a check at 60001 fails and sets the last access to -1. The key then stays invalid until
	 * updateLastAccess is called, because checking does not refresh the access time.
	 */
	public boolean isValid() {
		if (_lastAccess < 0)
			return false;
		if (_timeout < 0)
			return true;
		if (System.currentTimeMillis() > _lastAccess + _timeout ) {
			_lastAccess =  -1;
			return false;
		}
		return true;
	}
	
	public void updateLastAccess() {
		_lastAccess = System.currentTimeMillis();
	}

	public long lastAccess() {
		return _lastAccess;
	}

	public String first() {
		return get(0);
	}

	public String second() {
		return get(1);
	}

	public int size() {
		return _values.length;
	}

	public String[] keys() {
		return _values;
	}

	public boolean contains(String key) {
		for (String s : _values) {
			if (key.equals(s))
				return true;
		}
		return false;
	}

	/**
	 * True when the two keys share at least one value, in any position.
	 */
	public boolean contains(Key key) {
		for (String s : _values) {
			if (key.contains(s))
				return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;

		if (object instanceof Key) {
			Key another = (Key)object;
			if (_values.length != another._values.length)
				return false;
			int len = another._values.length;
			for (int i = 0; i < len; i++) {
				if (!_values[i].equals(another._values[i])) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(_values);
	}

	@Override
	public String toString() {
		return toString('\t');
	}

	public String toString(char separator) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < _values.length; i++) {
			if (i > 0)
				b.append(separator);
			b.append(_values[i]);
		}
		return b.toString();
	}
}
