/*
 * Unchecked exception with a fixed message, which GitVersionControlException maps to
 * URL_AUTH_MISMATCH.
 */
package com.pelvonia.asteria.vc.git;

class SshNotExceptedException extends RuntimeException {

	private static final long serialVersionUID = 8794336156725628517L;
	
	private static String SSH_NOT_ACCEPTED = "SSH authentication not accepted by server";
	
	protected SshNotExceptedException() {
		super(SSH_NOT_ACCEPTED);
	}
}
