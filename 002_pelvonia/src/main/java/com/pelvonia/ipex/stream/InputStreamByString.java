/*
 * Reads characters from a String through StringReader. Newline normalization is on by default and
 * can be turned off for each instance.
 */
package com.pelvonia.ipex.stream;

import java.io.StringReader;

public class InputStreamByString extends InputStream {
	private boolean _bNormalizeNewLine;
	public InputStreamByString(String str) {
		this(str, true);
	}
	public InputStreamByString(String str, boolean bNormalizeNewLine) {
		super(new StringReader(str));
		_bNormalizeNewLine = bNormalizeNewLine;
	}
	/**
	 * Any encoding request succeeds and is ignored, since the source is already characters.
	 */
	public boolean setEncoding(String strEncoding) {
		return true;
	}
	protected boolean isNormalizeNewLine() {
		return _bNormalizeNewLine;
	}
}
