/*
 * Signals that an SshTask timed out, and keeps that task so callers can read its status and
 * partial response.
 */
package com.elrorio.inet.ssh;

public class SshTaskTimeoutException extends SshException {

	private static final long serialVersionUID = 2159866950340366808L;

	private SshTask task;

	/**
	 * @param task
	 *            The task that timed out.
	 */
	public SshTaskTimeoutException(SshTask task) {
		// The message always quotes the end-prompt timeout, for example 120000 ms for a task left
		// at its defaults.
		super("Exceeded task timeout of " + task.getEndPromptTimeout() + "ms waiting for end prompt.");
		this.task = task;
	}

	public SshTask getTask() {
		return task;
	}

}
