/*
 * Base for records whose field layout comes from a FieldDefinition: field lookups and
 * name-to-index resolution are delegated to it, while value access and cursor movement are left to
 * subclasses. nextRecord advances the cursor and returns this same object, so one record instance
 * stands for the current row.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.value.Value;

import java.util.Iterator;

public abstract class AbstractRecord implements Record {
	protected FieldDefinition _fieldDef;

	protected AbstractRecord(FieldDefinition fd) {
		_fieldDef = fd;
	}

	@Override
	public Field getField(String name) {
		return _fieldDef.getField(name);
	}

	@Override
	public Field getField(int idx) {
		return _fieldDef.getField(idx);
	}

	@Override
	public int getFieldCount() {
		return _fieldDef.getFieldCount();
	}

	@Override
	public Iterator<String> keys() {
		return _fieldDef.keys();
	}

	@Override
	public Value getValue(String name) throws StreamException {
		int idx = _fieldDef.indexOfName(name);
		// An unknown field name yields null rather than an exception; only index-based access can
		// throw.
		if (idx == -1)
			return null;

		return getValue(idx);
	}
	@Override
	public Record nextRecord() throws StreamException{
		// Returns the same instance, now positioned on the next row, or null at the end; a caller
		// holding the earlier reference sees the new row's values.
		return next() ? this : null;
	}

	@Override
	public abstract Value getValue(int idx) throws StreamException;

	@Override
	public abstract boolean first() throws StreamException;

	@Override
	public abstract boolean next() throws StreamException;

	@Override
	public abstract boolean absolute(int row) throws StreamException;

	@Override
	public abstract int getRowIndex() throws StreamException;
}
