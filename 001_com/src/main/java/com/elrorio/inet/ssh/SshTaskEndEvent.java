package com.elrorio.inet.ssh;

/**
 * An <code>SshScriptEvent</code> that announces that a
 * <code>SshTask</code> has finished executing.
 * 
 * @see SshScriptListener#taskEnd
 */
public class SshTaskEndEvent extends SshScriptEvent {

	/**
	 * @param source
	 *            The <code>SshScript</code> that executed the
	 *            <code>SshTask</code>.
	 * @param task
	 *            The <code>SshTask</code> that completed.
	 */
	public SshTaskEndEvent(SshScript source, SshTask task) {
		// The task passed here is the one whose completion the event reports to taskEnd listeners.
		super(source, task);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param listener
	 *            The listener.
	 */
	@Override
	public void accept(SshScriptListener listener) {
		// Double dispatch: the event subclass picks the listener method, so callers need no type
		// checks.
		listener.taskEnd(this);
	}
}
