/*
 * Wraps a byte array as a MIME part that covers bytes pos to pos+length of it. Constructors given
 * a whole message as an array, stream or ByteBuffer parse it at once with RawContentParser. The
 * (array, offset, length) constructor only records the window, and the parser decodes that window
 * when it creates children.
 */
package com.pelvonia.imime;

import java.io.IOException;
import java.io.InputStream;

public class RawPart extends Part {
	protected byte[] rawMessage;
	protected int pos;
	protected int length;
	
	public RawPart(byte[] rawData, int nPos, int nLen) {
		super(Integer.MAX_VALUE);
		// Option 64 lets the parser accept a multipart body that starts with its first delimiter
		// and no CRLF.
		setOptions(64);
		rawMessage = rawData;
		pos = nPos;
		length = nLen;
	}

	public RawPart(InputStream stream) throws MIMEException, IOException {
		super(Integer.MAX_VALUE);
		setOptions(64); 
		rawMessage = stream.readAllBytes();
		pos = 0;
		length = rawMessage.length;

		RawContentParser rcp = new RawContentParser();
		rcp.decode(this, new ByteBuffer(rawMessage), pos, length);
	}
	
	public RawPart(byte[] msgData) throws MIMEException {
		super(Integer.MAX_VALUE);
		setOptions(64); 
		rawMessage = msgData;
		pos = 0;
		length = rawMessage.length;

		RawContentParser rcp = new RawContentParser();
		rcp.decode(this, new ByteBuffer(rawMessage), pos, length);
	}
	
	public RawPart(ByteBuffer strContent) throws MIMEException {
		this(strContent, new RawContentParser());
	}

	public RawPart(ByteBuffer strContent, RawContentParser parser) throws MIMEException {
		super(Integer.MAX_VALUE);
		setOptions(64); 
		rawMessage = strContent.toByteArray();
		pos = 0;
		length = rawMessage.length;
		
		parser.decode(this, strContent, pos, length);
	}

	/**
	 * Returns the array itself, which the part and all its children share.
	 */
	public byte[] getRawMessage() {
		return rawMessage;
	}

	public byte[] getRawContent() {
		if (rawMessage == null)
			return null;
		
		byte[] rawPart = new byte[length];
		System.arraycopy(rawMessage, pos, rawPart, 0, length);
		return rawPart;
	}
}
