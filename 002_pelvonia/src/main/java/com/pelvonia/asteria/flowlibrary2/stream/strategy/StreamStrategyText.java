/*
 * Holds plain text as a single-record stream. Text is gathered either by add calls into an
 * internal buffer or through an output stream kept by the superclass. create(StreamProperties)
 * turns whichever source was used into a StreamDataText and then calls terminate. The byte,
 * string, file and input-stream create variants build one directly and are refused while either
 * gathering mode is active. On the reading side, the byte and string forms are converted into each
 * other on demand using the text properties' encoding and cached in the content object.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.SingleStreamRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentDefault;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesText;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

@SuppressWarnings("nls")
public class StreamStrategyText extends StreamStrategy implements IStreamStrategyText,
		IStreamDataStrategyText {

	/** class serial id */
	private static final long serialVersionUID = -653026576610579769L;

	/**
	 * Collects text from add; initialize empties and reuses it rather than allocating a new one.
	 */
	protected transient StringBuilder _buf;

	private transient boolean _isAddDataMode = false;

	@Override
	@SuppressWarnings("hiding")
	public void initialize(StreamProperties streamProperties) {
		if (this._buf == null) {
			this._buf = new StringBuilder();
		} else {
			this._buf.setLength(0);
		}
		// The add-mode flag is cleared before the superclass initialize runs.
		this._isAddDataMode = false;

		super.initialize(streamProperties);
	}

	@Override
	@SuppressWarnings("hiding")
	public void add(String text) throws StreamException {
		// Refused in output-stream mode; initialize must have run first, because _buf is null
		// until then.
		if (isOutputStreamMode())
			throw new StreamException(new IllegalStateException());
		this._buf.append(text);
		if (!this._isAddDataMode)
			this._isAddDataMode = true;
	}

	@Override
	public StreamDataObject create(StreamProperties streamProperties) throws StreamException {
		try {
			// Output-stream bytes take precedence over the buffer, and with no buffer at all the
			// result is empty text.
			if (isOutputStreamMode())
				return new StreamDataText(_os.toByteArray());
			if (null != this._buf) {
				return new StreamDataText(this._buf.toString());
			} else {
				return new StreamDataText("");
			}
		} finally {
			terminate();
		}
	}

	@SuppressWarnings("hiding")
	@Override
	public StreamDataObject create(byte[] b, StreamProperties streamProperties) throws StreamException {
		// These one-shot variants are refused once add or the output stream has started gathering
		// data.
		if (isAddDataMode() || isOutputStreamMode())
			throw new StreamException(new IllegalStateException());
		return new StreamDataText(b);
	}

	@SuppressWarnings("hiding")
	@Override
	public StreamDataObject create(String text, StreamProperties streamProperties) throws StreamException {
		if (isAddDataMode() || isOutputStreamMode())
			throw new StreamException(new IllegalStateException());
		return new StreamDataText(text);
	}

	@SuppressWarnings("hiding")
	@Override
	public StreamDataObject create(byte[] b, String enc, StreamProperties streamProperties)
			throws StreamException {
		if (isAddDataMode() || isOutputStreamMode())
			throw new StreamException(new IllegalStateException());
		return new StreamDataText(b, enc);
	}

	@Override
	@SuppressWarnings("hiding")
	public StreamDataObject recreateCheckpointStream(
			StreamDataObject checkpointStream, String encoding,
			StreamProperties streamProperties) throws StreamException {
		if (isAddDataMode() || isOutputStreamMode())
			throw new StreamException(new IllegalStateException());
		// Rebuilds the stream from the checkpoint's bytes, decoded with the given encoding.
		return create(checkpointStream.byteValue(),encoding,streamProperties);
	}

	@SuppressWarnings("hiding")
	@Override
	public StreamDataObject create(File file, String enc, StreamProperties streamProperties)
			throws StreamException, IOException {
		if (isAddDataMode() || isOutputStreamMode())
			throw new StreamException(new IllegalStateException());
		InputStream is = new BufferedInputStream(new FileInputStream(file));
		// Reads file.length() bytes, cast to int, and decodes them with enc.
		return new StreamDataText(StreamFactory.readStream(is, (int) file.length()), enc);
	}

	@SuppressWarnings("hiding")
	@Override
	public StreamDataObject create(InputStream is, String enc, StreamProperties streamProperties)
			throws StreamException, IOException {
		if (isAddDataMode() || isOutputStreamMode())
			throw new StreamException(new IllegalStateException());
		return new StreamDataText(StreamFactory.readStream(is), enc);
	}

	@Override
	protected boolean isAddDataMode() {
		return _isAddDataMode;
	}

	/*
	 * for stream reference
	 */
	@Override
	@SuppressWarnings("hiding")
	public byte[] byteValue(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {

		StreamContentDefault content = (StreamContentDefault) streamContent;
		StreamPropertiesText textProperties = (StreamPropertiesText) streamProperties;

		// Bytes are derived once and cached: the string form is encoded with the properties'
		// encoding, or with the platform default when none is set. Because strValue and byteValue
		// each fill in from the other, content must hold at least one form.
		if (content.getByteValue() == null) {

			byte[] byteValue;
			String enc = textProperties.getEncoding();
			if (enc == null) {
				byteValue = this.strValue(streamContent, streamProperties).getBytes();
			} else {
				try {
					byteValue = this.strValue(streamContent, streamProperties).getBytes(enc);
				} catch (UnsupportedEncodingException e) {
					throw new StreamException(2061,
							enc);
				}
			}

			content.setByteValue(byteValue);
		}

		return content.getByteValue();
	}

	@Override
	@SuppressWarnings("hiding")
	public InputStream getDataInputStream(StreamContent streamContent,
			StreamProperties streamProperties, String encoding) throws StreamException {
		// A null encoding, or one equal to the properties' encoding ignoring case, reuses the
		// normal stream; any other encoding gets a converted byte copy.
		if ((encoding == null) || encoding.equalsIgnoreCase(
				((StreamPropertiesText) streamProperties).getEncoding())) {
			return getDataInputStream(streamContent, streamProperties);
		} else {
			return new ByteArrayInputStream(byteValue(streamContent, streamProperties, encoding));
		}
	}

	@Override
	@SuppressWarnings("hiding")
	public String strValue(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {

		StreamContentDefault content = (StreamContentDefault) streamContent;
		StreamPropertiesText textProperties = (StreamPropertiesText) streamProperties;

		if (content.getStrValue() == null) {

			String strValue;

			String encoding = textProperties.getEncoding();

			try {
				// With no encoding set, the bytes are decoded with JISAutoDetect, the JDK decoder
				// that guesses among Japanese encodings; the result is cached like the bytes.
				if (encoding == null) {
					strValue = new String(content.getByteValue(),
							"JISAutoDetect");
				} else {
					strValue = new String(content.getByteValue(), encoding);
				}

				content.setStrValue(strValue);

			} catch (UnsupportedEncodingException e) {
				throw new StreamException(2061,
						encoding);
			}
		}
		return content.getStrValue();
	}

	@Override
	public com.pelvonia.asteria.flowlibrary2.stream.Record getRecord(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {
		// The whole text is one record, matching getRecordCount, which returns 1 whatever the
		// content.
		return new SingleStreamRecord(this.strValue(streamContent, streamProperties));
	}

	@Override
	public int getRecordCount(StreamContent streamContent, StreamProperties streamProperties)
			throws StreamException {
		return 1;
	}

	/*
	 * for stream reference end
	 */

	@Override
	public IStreamStrategy newInstance() {
		return new StreamStrategyText();
	}

}
