/*
 * Creates HTML stream data objects by wrapping bytes, text or fully read input streams in
 * StreamDataHTML. It relies on the parent text strategy for the add and output-stream modes.
 * Direct creation is refused while either mode is active.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataHTML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;

import java.io.IOException;
import java.io.InputStream;

/**
 * A strategy to implement functions for HTML stream.
 */
public class StreamStrategyHTML extends StreamStrategyText {

	private static final long serialVersionUID = 7927530850746945159L;

	@Override
	public IStreamStrategy newInstance() {
		return new StreamStrategyHTML();
	}

	@Override
	public StreamDataObject create(byte[] data, StreamProperties streamProperties)
			throws StreamException {
		// Direct creation would bypass data being collected by add or by the output stream, so it
		// fails while either mode is active.
		if (isAddDataMode() || isOutputStreamMode()) {
			throw new StreamException(new IllegalStateException());
		}
		return new StreamDataHTML(data);
	}

	@Override
	public StreamDataObject create(StreamProperties streamProperties)
			throws StreamException {
		try {
			// Output-stream mode wins: the bytes written to _os become the data, otherwise the
			// collected _buf text is used. terminate runs even if construction throws.
			if(isOutputStreamMode()) {
				return new StreamDataHTML(_os.toByteArray());
			}
			return new StreamDataHTML(_buf.toString());
		}
		finally {
			terminate();
		}
	}

	@Override
	public StreamDataObject create(String text,
			StreamProperties streamProperties) throws StreamException {
		if (isAddDataMode() || isOutputStreamMode()) {
			throw new StreamException(new IllegalStateException());
		}
		return new StreamDataHTML(text);
	}

	@Override
	public StreamDataObject create(byte[] data, String enc,
			StreamProperties streamProperties) throws StreamException {
		if (isAddDataMode() || isOutputStreamMode()) {
			throw new StreamException(new IllegalStateException());
		}
		return new StreamDataHTML(data, enc);
	}

	@Override
	public StreamDataObject create(InputStream is, String enc,
			StreamProperties streamProperties) throws StreamException,
			IOException {
		if (isAddDataMode() || isOutputStreamMode()) {
			throw new StreamException(new IllegalStateException());
		}
		// The whole stream is read into memory before wrapping, and the given encoding is kept for
		// decoding.
		return new StreamDataHTML(StreamFactory.readStream(is), enc);
	}

}
