/*
 * Turns connection failures into flow exceptions. A ConnectionException's numeric code and its
 * three hints become message text through the shared ConnectionInfo formatter. The int-code
 * constructors first build a ConnectionException and then delegate to the ConnectionException
 * constructor, so each coded path keeps that exception attached as the original.
 */
package com.pelvonia.asteria.flowengine2.connection;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.util.resource.MessageFormat;

public class FlowConnectionException extends FlowException {
	private static final long serialVersionUID = -6523390930998643395L;
	private static final MessageFormat mf = ConnectionInfo.getInstance();

	public FlowConnectionException(Exception exception) {
		super(exception);
	}
	
	public FlowConnectionException(ConnectionException connectionException) {
		// A code of -1 means the ConnectionException already carries its own text, so its message
		// is used as is and no resource lookup happens.
		super(
			(
				connectionException.getCode() == -1
				?
				connectionException.getMessage()
				:
				mf.getMessage(
					connectionException.getCode(),
					connectionException.getHint1(),
					connectionException.getHint2(),
					connectionException.getHint3()
				)
			)
		);
		// Kept so handlers can reach the underlying connection error after the message has been
		// formatted.
		setOriginalException(connectionException);
	}
	
	public FlowConnectionException(int code) {
		this(new ConnectionException(code));
	}
	
	public FlowConnectionException(int code, Object param1) {
		this(new ConnectionException(code, param1));
	}
	
	public FlowConnectionException(int code, Object param1, Object param2) {
		this(new ConnectionException(code, param1, param2));
	}
	
	public FlowConnectionException(int code, Object param1, Object param2, Object param3) {
		this(new ConnectionException(code, param1, param2, param3));
	}
	
	public FlowConnectionException(String message) {
		super(message);
	}
}
