/*
 * Represents a stream with no data: it stores an empty byte array and uses an inner strategy that
 * reports no record, zero records, the stored bytes and an empty string, with INSTANCE available
 * as a shared copy.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategy;

/**
 * NULLタイプのストリームデータです。
 *
 * @see StreamContentDefault
 */
public class StreamDataNULL extends StreamDataObject {
	static final long serialVersionUID = 1792411882875097555L;

	/**
	 * 共有インスタンスです。
	 */
	public static final StreamDataNULL INSTANCE = new StreamDataNULL();

	/**
	 * 空のバイトバッファを持つインスタンスを生成します。
	 */
	public StreamDataNULL() {
		super(1023);

		((StreamContentDefault)_streamContent).setByteValue(new byte[0]);
	}

	/**
	 * {@link StreamDataObject#getDefaultStrategy()}をオーバライドします。
	 */
	protected IStreamDataStrategy getDefaultStrategy() {
		// Creates an instance of a non-static inner class, so each strategy keeps a reference to
		// the StreamDataNULL that made it.
		return new StreamDataStrategyNull();
	}

	/**
	 * {@link RecordSet#getRecord()}をオーバライドします。
	 */
	public Record getRecord()
	{
		return ((StreamDataStrategyNull)getStrategy()).getRecord(
				_streamContent, getStreamDataProperties());
	}

	/**
	 * {@link RecordSet#getRecordCount()}をオーバライドします。
	 */
	public int getRecordCount()
	{
		return ((StreamDataStrategyNull)getStrategy()).getRecordCount(
				_streamContent, getStreamDataProperties());
	}

	/**
	 * NULLタイプ用のIStreamDataStrategyです。
	 *
	 */
	class StreamDataStrategyNull extends StreamDataStrategy {
		private static final long serialVersionUID = -6351620260413493223L;

		public Record getRecord(StreamContent streamContent,
				StreamProperties properties) {

			// Always null, and the record count is always 0, so callers see an empty record set.
			return null;
		}

		public int getRecordCount(
				StreamContent streamContent, StreamProperties properties) {

			return 0;
		}

		public byte[] byteValue(
				StreamContent streamContent, StreamProperties properties) {

			// Returns what the content holds, which the constructor set to an empty array.
			return ((StreamContentDefault)streamContent).getByteValue();
		}

		public String strValue(
				StreamContent streamContent, StreamProperties properties) {

			return "";
		}
	}
}
