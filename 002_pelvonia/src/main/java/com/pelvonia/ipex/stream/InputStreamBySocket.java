/*
 * Reads from a socket through DataInputStreamBySocket and adopts the encoding that stream reports.
 * The stream is attached only when that encoding is present, is not a UTF-16 form and is accepted
 * by the base.
 */
package com.pelvonia.ipex.stream;

import java.io.IOException;
import java.net.Socket;

public class InputStreamBySocket extends InputStream {
	public InputStreamBySocket(Socket socket, int nTimeout) throws IOException {
		DataInputStreamBySocket stream = new DataInputStreamBySocket(socket, nTimeout);
		String strEncoding = stream.getEncoding();
		if (strEncoding == null)
			return;
		strEncoding = strEncoding.toLowerCase();
		if (strEncoding.equals("utf-16") || strEncoding.equals("utf-16le") || strEncoding.equals("utf-16be"))
			return;
		// Calls super explicitly because this class's own setEncoding accepts anything and does
		// nothing.
		if (!super.setEncoding(strEncoding))
			return;
		setStream(stream);
	}
	public InputStreamBySocket(Socket socket) throws IOException {
		this(socket, 60);
	}
	/**
	 * Later encoding requests report success but change nothing, so the encoding fixed in the
	 * constructor stays in force.
	 */
	public boolean setEncoding(String strEncoding) {
		return true;
	}
	protected void analyzeEncoding() {
	}
}
