/*
 * Holds rows as arrays of Value. Unlike the byte and string fields it inherits, this list is not
 * transient, so it is written with the object.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.value.Value;

import java.util.List;

public class StreamContentValueList extends StreamContentDefault {

	private static final long serialVersionUID = -1322655385125581275L;

	private List<Value[]> _data = null;

	protected StreamContentValueList () {
	}

	protected StreamContentValueList (byte[] byteValue) {
		super(byteValue);
	}

	protected StreamContentValueList (String stringValue) {
		super(stringValue);
	}

	public List<Value[]> getList () {
		return _data;
	}

	public void setList (List<Value[]> data) {
		_data = data;
	}

}
