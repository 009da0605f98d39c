/*
 * Describes a stream that has exactly one field, named "Object", whose type is given at
 * construction. Name lookups call equals on the argument, so a null name throws a
 * NullPointerException.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

class SingleFieldDefinition implements FieldDefinition, Serializable {

	private static final String FIELD_NAME = "Object";

	private Field _field = null;

	static final long serialVersionUID = -3523291375230920549L;

	public SingleFieldDefinition(FieldType type) {
		_field = new Field(FIELD_NAME, type);
	}

	public int getFieldCount() {
		return 1;
	}

	public Field getField(int idx) {
		return idx == 0 ? _field : null;
	}

	public Field getField(String name) {
		return name.equals(FIELD_NAME) ? _field : null;
	}

	public int indexOfName(String name) {
		return name.equals(FIELD_NAME) ? 0 : -1;
	}

	public Iterator<String> keys() {
		return new FieldNameIterator();
	}

	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof SingleFieldDefinition)) return false;
		SingleFieldDefinition fd = (SingleFieldDefinition)o;
		// Two definitions are equal when their single fields are equal.
		return _field.equals(fd._field);
	}

	/**
	 * Yields the single field name once, then throws NoSuchElementException. Calling remove throws
	 * IllegalStateException.
	 */
	private static class FieldNameIterator implements Iterator<String> {

		private boolean _hasNext = true;

		public boolean hasNext() {
			return _hasNext;
		}

		public String next() {
			if (_hasNext) {
				_hasNext = false;
				return FIELD_NAME;
			}
			else {
				throw new NoSuchElementException();
			}
		}

		public void remove() {
			throw new IllegalStateException();
		}
	}
}
