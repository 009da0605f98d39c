package com.elrorio.inet.ssh;

/**
 * An <code>SshScriptEvent</code> that announces that a
 * <code>SshTask</code> has failed to execute.
 * 
 * @see SshScriptListener#taskFailed
 */
public class SshTaskFailedEvent extends SshScriptEvent {

	/**
	 * @param source
	 *            The <code>SshScript</code> that attempted to execute the
	 *            <code>SshTask</code>.
	 * @param task
	 *            The <code>SshTask</code> that failed.
	 */
	public SshTaskFailedEvent(SshScript source, SshTask task) {
		super(source, task);
	}

	/**
	 * @return The <code>Exception</code> that caused the <code>SshTask</code>
	 *         to fail.
	 */
	public Exception getException() {
		// Read from the task at call time. It is null if the task has been activated again since,
		// because activate clears the error.
		return task.getError();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param listener
	 *            The listener.
	 */
	@Override
	public void accept(SshScriptListener listener) {
		listener.taskFailed(this);
	}
}
