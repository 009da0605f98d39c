/*
 * Declares a cursor over a stream's records: it is configured with the owning StreamContent and
 * its properties, initialized, moved with first, next or absolute, and read field by field. Values
 * are fetched by index, and the default named lookup turns a name into an index through the field
 * definition.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.value.Value;

public interface IRecordStrategy {

	public void configure(StreamContent parent, StreamProperties properties);

	public void initialize() throws StreamException;
	
	/**
	 * An unknown name returns null instead of throwing.
	 */
	public default Value getValue(String name) throws StreamException {
		int idx = getFieldDefinition().indexOfName(name);
		if (idx == -1) {
			return null;
		}
		return getValue(idx);
	}

	public Value getValue(int index) throws StreamException;
	
	public boolean first() throws StreamException;
	
	public boolean next() throws StreamException;

	public boolean absolute(int index) throws StreamException;

	public int getRowIndex() throws StreamException;
	
	public FieldDefinition getFieldDefinition();

	default public void closeResources() {}

}
