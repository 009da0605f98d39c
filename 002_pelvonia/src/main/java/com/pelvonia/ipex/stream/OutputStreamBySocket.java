/*
 * Writes to a socket through DataOutputStreamBySocket and keeps that stream's encoding equal to
 * the one this writer resolved, both at construction and after each successful setEncoding.
 * Reports CR LF line endings.
 */
package com.pelvonia.ipex.stream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class OutputStreamBySocket extends OutputStream {

	public OutputStreamBySocket(Socket socket, String encoding, int nTimeout) throws IOException, UnsupportedEncodingException {
		// The socket stream starts with a null encoding and only receives getEncoding() once super
		// has run.
		super(new DataOutputStreamBySocket(socket, null, nTimeout), encoding);
		((DataOutputStreamBySocket)getStream()).setEncoding(getEncoding());
	}
	public OutputStreamBySocket(Socket socket, String encoding) throws IOException, UnsupportedEncodingException {
		this(socket, encoding, 60);
	}
	public OutputStreamBySocket(Socket socket) throws IOException, UnsupportedEncodingException {
		this(socket, null, 60);
	}

	public boolean setEncoding(String encoding) {
		// A rejected encoding returns false before the socket stream is touched, so both keep
		// their previous encoding.
		if (!super.setEncoding(encoding))
			return false;
		((DataOutputStreamBySocket)getStream()).setEncoding(getEncoding());
		return true;
	}

	protected boolean isCrLf() {
		return true;
	}
}
