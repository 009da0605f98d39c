/*
 * Adds a transient list of items to the default content, and it is lost on serialization. The
 * constructors are protected, so they can only be used from subclasses or from this package.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import java.util.List;

public class StreamContentTransientList<T> extends StreamContentDefault {

	private static final long serialVersionUID = -8852081769481932230L;

	private transient List<T> _data = null;

	protected StreamContentTransientList () {
	}

	protected StreamContentTransientList (byte[] byteValue) {
		super(byteValue);
	}

	protected StreamContentTransientList (String stringValue) {
		super(stringValue);
	}

	public List<T> getList () {
		return _data;
	}

	public void setList (List<T> data) {
		_data = data;
	}
}
