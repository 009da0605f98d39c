package com.pelvonia.ipex.stream;

import java.io.Reader;

public class InputStreamBase {
	protected String _strURI;
	protected String _strOriginalURI;
	protected InputStreamBase(java.io.InputStream stream, String encoding) {}
	protected InputStreamBase(java.io.InputStream stream) {}
	protected InputStreamBase(Reader reader) {}
	protected InputStreamBase() {}
}
