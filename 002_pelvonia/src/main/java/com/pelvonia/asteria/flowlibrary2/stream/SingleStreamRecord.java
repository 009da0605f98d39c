/*
 * Presents one value as a record with one row. The value is a byte array when the definition's
 * first field is binary; otherwise it is a string.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.value.Value;

public class SingleStreamRecord extends AbstractRecord implements Record {

	private Value _value = null;

	public SingleStreamRecord(StreamDataObject stream) throws StreamException {
		super(stream.getFieldDefinition());
		if (getField(0).getType() == FieldType.BINARY) {
			_value = new Value(stream.byteValue());
		}
		else {
			_value = new Value(stream.strValue());
		}
	}

	public SingleStreamRecord(byte[] value) throws StreamException {
		super(StreamFactory.FIELD_DEF_BINARY);
		_value = new Value(value);
	}
	
	public SingleStreamRecord(String value) throws StreamException {
		super(StreamFactory.FIELD_DEF_STRING);
		_value = new Value(value);
	}

	public Value getValue (int idx) throws StreamException {
		if (idx != 0) return null;
		return _value;
	}

	/**
	 * The single row is always present, so first always succeeds and next never does.
	 */
	public boolean first () throws StreamException {
		return true;
	}

	public boolean next () throws StreamException {
		return false;
	}

	public boolean absolute (int row) throws StreamException {
		// Row 0 is the only row that exists.
		return row == 0;
	}

	public int getRowIndex () throws StreamException {
		return 0;
	}

}
