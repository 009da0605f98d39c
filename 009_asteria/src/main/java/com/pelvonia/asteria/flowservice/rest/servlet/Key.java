/*
 * Authentication key made of an ordered list of string values, an optional user name and an idle
 * timeout. Validity counts from the last access: a negative timeout never expires. Once expired,
 * the key stays invalid until updateLastAccess is called, because _lastAccess is reset to -1.
 * equals and hashCode use only the values, in order.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import java.util.Arrays;

/**
 * Rest FlowService 인증 키
 *
 */
public class Key {

    private String _username;
    private String[] _values;
    /**
     * Milliseconds, since it is added to System.currentTimeMillis values; -1 means no expiry.
     */
    private long _timeout = -1;
    private long _lastAccess = -1;

    public Key(String ... values) {
        // The copy keeps later changes to the caller's array out of the key.
        _values = Arrays.copyOf(values, values.length);
        _lastAccess = System.currentTimeMillis();
    }

    protected void setUserName(String nm) {
        _username = nm;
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
        // An index past the end returns null instead of throwing; a negative index still throws.
        if (_values.length <= idx) return null;
        return _values[idx];
    }

    public boolean isValid() {
        if (_lastAccess < 0) return false;
        if (_timeout < 0) return true;
        // Example: last access at 1000 with timeout 500 is valid at 1500, but at 1501 it is
        // invalid and _lastAccess becomes -1.
        if (System.currentTimeMillis() > _lastAccess + _timeout) {
            _lastAccess = -1;
            return false;
        } else {
            return true;
        }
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
        // Returns the internal array itself, so changing it changes equals and hashCode.
        return _values;
    }

    public boolean contains(String key) {
        for (String s : _values) {
            // Null entries in _values never match; a null argument throws NullPointerException.
            if (key.equals(s)) return true;
        }
        return false;
    }

    public boolean contains(Key key) {
        for (String s : _values) {
            // True when the two keys share at least one value, in any position.
            if (key.contains(s)) return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object object) {
        if(this == object) return true;
        if (object instanceof Key) {
            Key another = (Key) object;
            if (_values.length != another._values.length) return false;
            int len = another._values.length;
            for (int i = 0; i < len; i++) {
                // Comparison is by position, so the same values in a different order are not
                // equal.
                if (!_values[i].equals(another._values[i])) return false;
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

    /**
     * Example: values "a" and "b" with ',' give "a,b"; no values give "".
     */
    public String toString(char separator) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < _values.length; i++) {
            if (i > 0) {
                b.append(separator);
            }
            b.append(_values[i]);
        }
        return b.toString();
    }
}
