/*
 * Wraps a Git failure and classifies it when built: an SshNotExceptedException, or an SshException
 * in the cause chain while SSH authentication is not configured, counts as URL_AUTH_MISMATCH, and
 * every other case becomes INVALID_AUTH_DETAILS.
 */
package com.pelvonia.asteria.vc.git;

import com.pelvonia.asteria.vc.VersionControlException;

import org.apache.sshd.common.SshException;

public class GitVersionControlException extends VersionControlException {

	private static final long serialVersionUID = -6212280424722292975L;

	public enum ErrorType {
		URL_AUTH_MISMATCH,
		INVALID_AUTH_DETAILS
	}
	
	private ErrorType _errorType;
	
	private boolean _isSshAuthConfigured;

	protected GitVersionControlException(Exception e, boolean isSshAuthConfigured) {
		super(e);
		// Must be set before setErrorType runs, because that method reads it to decide between the
		// two types.
		_isSshAuthConfigured = isSshAuthConfigured;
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
			
			Throwable cause = e.getCause();
			// Walks the whole cause chain, so an SshException nested several levels deep still
			// counts.
			while (cause != null) {
				if (cause instanceof SshException) {
					isSshError = true;
					break;
				}
				cause = cause.getCause();
			}

			if (isSshError && !_isSshAuthConfigured) {
				_errorType = ErrorType.URL_AUTH_MISMATCH;
			} 
		}
		
		if (_errorType == null){
			_errorType = ErrorType.INVALID_AUTH_DETAILS;			
		}
	}
}
