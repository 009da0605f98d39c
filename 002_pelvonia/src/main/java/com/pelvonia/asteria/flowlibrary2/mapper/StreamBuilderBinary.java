/*
 * Builds a binary stream: each record item's final value becomes one byte, added in list order.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryBinary;

import java.util.List;

class StreamBuilderBinary extends StreamBuilder {

	// StreamBuilderBinary ---------------------------
	public StreamBuilderBinary(StreamFactory factory) {
		super(factory);
		_factory.initialize();
	}

	// addRecordList ---------------------------
	@Override
	public void addRecordList(List<? extends FieldValue> record) {

		int size = record.size();
		try {
			for (int i = 0; i < size; i++) {
				FieldValue v = record.get(i);
				((StreamFactoryBinary) _factory).add(v.getFinalValue().byteValue());
			}
		} catch (StreamException e) {
			// On failure the factory is terminated before the error is rethrown as
			// IllegalStateException.
			_factory.terminate();
			throw new IllegalStateException(e.toString());
		}
	}

}
