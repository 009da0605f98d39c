/*
 * Factory for binary streams (type code 1), which always carries the shared binary field
 * definition. It can feed byte arrays to its strategy through add, or build a stream directly from
 * a byte array. The copy constructor takes type and field definition from the base copy.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyBinary;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyBinary;

public class StreamFactoryBinary extends StreamFactory {

	StreamFactoryBinary() {
		_type = 1;
		setFieldDefinition(FIELD_DEF_BINARY);
	}

	StreamFactoryBinary(StreamDataBinary stream) {
		// Uses a new instance of the stream's strategy, so the factory does not share strategy
		// state with the stream.
		super(((IStreamStrategyBinary)stream.getStrategyForFactory()).newInstance());
		_type = 1;
		setFieldDefinition(FIELD_DEF_BINARY);
	}

	StreamFactoryBinary(IStreamStrategyBinary strategy) {
		super(strategy);
		_type = 1;
		setFieldDefinition(FIELD_DEF_BINARY);
	}

	StreamFactoryBinary(StreamFactoryBinary factory) {
		// Type and field definition come from the base copy constructor.
		super(factory);
	}

	public void add(byte[] data) throws StreamException {
		((IStreamStrategyBinary)getStrategy()).add(data);
	}

	public StreamDataObject create(byte[] data) throws StreamException {
		// Unlike the strategy-backed create methods in the base class, terminate is not called
		// here.
		StreamDataObject ret = getStrategy().create(data, getStreamProperties());
		setProperties(ret);
		return ret;
	}

	protected IStreamStrategy getDefaultStrategy() {
		return new StreamStrategyBinary();
	}

	protected StreamProperties getDefaultStreamProperties() {
		return new StreamProperties();
	}
}
