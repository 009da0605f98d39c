/*
 * Wraps a failure from a Git operation and sorts it at construction into one of two ErrorType
 * values. The choice rests on the exception's type, any SshException in its cause chain, and
 * whether SSH authentication was configured.
 */
package com.pelvonia.asteria.vc.git;

import com.pelvonia.asteria.vc.VersionControlException;

import org.apache.sshd.common.SshException;

public class GitVersionControlException extends VersionControlException {

	private static final long serialVersionUID = -6212280424722292975L;

	private ErrorType _errorType;
	private boolean _isSshAuthConfigured;

	public static enum ErrorType {
		URL_AUTH_MISMATCH, INVALID_AUTH_DETAILS
	}

	protected GitVersionControlException(Exception e, boolean isAuthConfigured) {
		super(e);
		// This must be set before setErrorType runs, because setErrorType reads it.
		_isSshAuthConfigured = isAuthConfigured;
		setErrorType(e);
	}

	public ErrorType getErrorType() {
		return _errorType;
	}

	private void setErrorType(Exception e) {
		_errorType = null;

		if (e instanceof SshNotExceptedException) {
			_errorType = ErrorType.URL_AUTH_MISMATCH;
		} else if (e.getCause() != null) {
			boolean isSshError = false;
			// The search starts at the cause, so an SshException passed directly as e is not
			// matched here.
			Throwable ex = e.getCause();
			while (ex != null) {
				if (ex instanceof SshException) {
					isSshError = true;
					break;
				}
				ex = ex.getCause();
			}
			if (isSshError && !_isSshAuthConfigured) {
				_errorType = ErrorType.URL_AUTH_MISMATCH;
			}
		}
		// Any case not matched above ends as INVALID_AUTH_DETAILS, so getErrorType never returns
		// null.
		if (_errorType == null) {
			_errorType = ErrorType.INVALID_AUTH_DETAILS;
		}
	}
}
