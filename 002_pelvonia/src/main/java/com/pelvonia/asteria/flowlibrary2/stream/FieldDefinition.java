/*
 * Read access to an ordered set of fields by position or name, plus an iterator over their names.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import java.util.Iterator;

public interface FieldDefinition {
	public int getFieldCount();
	public Field getField(int idx);
	public Field getField(String name);
	public int indexOfName(String name);
	public Iterator<String> keys();
}
