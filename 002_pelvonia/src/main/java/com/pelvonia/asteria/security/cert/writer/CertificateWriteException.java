/*
 * Signals a failure while writing a certificate store. Its constructors pass their arguments
 * unchanged to the parent CertificateException. They take either an integer message id with an
 * optional argument and cause, or a plain message, a cause, or both.
 */
package com.pelvonia.asteria.security.cert.writer;

import com.pelvonia.asteria.security.cert.CertificateException;

public class CertificateWriteException extends CertificateException {
	private static final long serialVersionUID = -8648896229834651719L;

	public CertificateWriteException() {
		super();
	}

	public CertificateWriteException(int msgId) {
		super(msgId);
	}

	public CertificateWriteException(int msgId, Throwable t) {
		super(msgId, t);
	}

	public CertificateWriteException(int msgId, Object arg) {
		super(msgId, arg);
	}

	public CertificateWriteException(int msgId, Object arg0, Throwable t) {
		super(msgId, arg0, t);
	}

	public CertificateWriteException(String message) {
		super(message);
	}

	public CertificateWriteException(Throwable t) {
		super(t);
	}

	public CertificateWriteException(String message, Throwable t) {
		super(message, t);
	}
}
