/*
 * Adjusts HTTPContentParser so that encoding writes no content and adds a Content-Length header,
 * carrying the length given at construction, only for a part with no parent.
 */
package com.pelvonia.asteria.flowengine2.isd;

import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.HTTPContentParser;
import com.pelvonia.imime.Part;

import java.io.UnsupportedEncodingException;

class HTTPContentParserEx extends HTTPContentParser {

	private int _length;
	/**
	 * Ends the added header line.
	 */
	private static final byte[] CRLF = { '\r', '\n' };

	public HTTPContentParserEx(int length) {
		_length = length;
	}

	/**
	 * Left empty so encoding writes no content of its own.
	 */
	protected void encodeContent(Part part, ByteBuffer strContent) {
		// NOP
	}

	protected void encodeAddtionalHeader(Part part, ByteBuffer strBody, ByteBuffer strContent) {
		try {
			if (part.getParentPart() == null) {
				strContent.append("Content-Length: ", "UTF8");
				strContent.append(Integer.toString(_length), "UTF8");
				strContent.append(CRLF);
			}
		} catch (UnsupportedEncodingException e) {
		}
	}
}
