/*
 * Builds CSV rows: each record becomes one string array laid out by field index and added to the
 * factory.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryCSV;
import com.pelvonia.asteria.value.Value;

import java.util.List;

class StreamBuilderCSV extends StreamBuilder {

	// StreamBuilderCSV -----------------------------
	public StreamBuilderCSV(StreamFactory factory) {
		super(factory);
		_factory.initialize();
	}

	// addRecordList --------------------------------
	@Override
	public void addRecordList(List<? extends FieldValue> record) {

		try {
			// Sized to all definition fields; slots with no item or a null value stay null, so 3
			// fields with items at index 0 and 2 give [a, null, c].
			String[] nullableRecord = new String[_fieldDef.getFieldCount()];

			int size = record.size();
			for (int i = 0; i < size; i++) {
				FieldValue v = record.get(i);
				Value value = v.getFinalValue();
				if (value == null || value.isNull()) {
					continue;
				}

				// An item repeated for one index overwrites the earlier string.
				nullableRecord[v.getFieldIndex()] = value.strValue();
			}
			((StreamFactoryCSV) _factory).add(nullableRecord);
		} catch (StreamException e) {
			_factory.terminate();
			throw new IllegalStateException(e.toString());
		}
	}

}
