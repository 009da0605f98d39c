/*
 * Builds fixed-string rows: each record's final values are wrapped in new Value objects, placed by
 * field index and added as one array.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryFixedString;
import com.pelvonia.asteria.value.Value;

import java.util.List;

class StreamBuilderFixedString extends StreamBuilder {

	// StreamBuilderFixedString ---------------------------
	public StreamBuilderFixedString(StreamFactory factory) {
		super(factory);
		_factory.initialize();
	}

	// addRecordList --------------------------------------
	@Override
	public void addRecordList(List<? extends FieldValue> record) {

		try {
			// Fields absent from the record leave null slots; unlike the CSV builder, no null
			// check is made before wrapping.
			Value[] values = new Value[_fieldDef.getFieldCount()];
			int size = record.size();
			for (int i = 0; i < size; i++) {
				FieldValue v = record.get(i);
				values[v.getFieldIndex()] = new Value(v.getFinalValue());
			}
			((StreamFactoryFixedString) _factory).add(values);
		} catch (StreamException e) {
			_factory.terminate();
			throw new IllegalStateException(e.toString());
		}
	}

}
