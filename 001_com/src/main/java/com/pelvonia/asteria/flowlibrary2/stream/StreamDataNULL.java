/*
 * Represents an absent stream with type code 511, content set to an empty byte array, and a
 * strategy for reads. That strategy reports no record and a record count of 0. It returns the
 * stored bytes as the byte value and an empty string as the text. INSTANCE offers one shared
 * object.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategy;

public class StreamDataNULL extends StreamDataObject {
	public static final StreamDataNULL INSTANCE = new StreamDataNULL(); 
	
	static final long serialVersionUID = 1792411882875097555L;

	public StreamDataNULL() {
		super(511);
		((StreamContentDefault)_streamContent).setByteValue(new byte[0]);
	}

	public Record getRecord() {
		return ((StreamDataStrategyNull)getStrategy()).getRecord(_streamContent, getStreamDataProperties());
	}
	
	public int getRecordCount() {
		return ((StreamDataStrategyNull)getStrategy()).getRecordCount(_streamContent, getStreamDataProperties());
	}
	
	@Override
	protected IStreamDataStrategy getDefaultStrategy() {
		return new StreamDataStrategyNull();
	}
	
	/**
	 * Overrides only these four reads; all other strategy behaviour comes from StreamDataStrategy.
	 */
	class StreamDataStrategyNull extends StreamDataStrategy {

		@Override
		public Record getRecord(StreamContent streamContent,
				StreamProperties streamProperties) {
			return null;
		}

		@Override
		public int getRecordCount(StreamContent streamContent,
				StreamProperties streamProperties) {
			return 0;
		}

		@Override
		public byte[] byteValue(StreamContent streamContent,
				StreamProperties streamProperties) {
			return ((StreamContentDefault)streamContent).getByteValue();
		}

		@Override
		public String strValue(StreamContent streamContent,
				StreamProperties streamProperties) {
			return "";
		}

	}

}
