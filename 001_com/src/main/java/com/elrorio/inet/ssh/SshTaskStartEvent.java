package com.elrorio.inet.ssh;

/**
 * An <code>SshScriptEvent</code> that announces that an
 * <code>SshTask</code> has started executing.
 * 
 * @see SshScriptListener#taskStart
 */
public class SshTaskStartEvent extends SshScriptEvent {

	/**
	 * @param source
	 *            The <code>SshScript</code> that executed the
	 *            <code>SshTask</code>.
	 * @param task
	 *            The <code>SshTask</code> that started executing.
	 */
	public SshTaskStartEvent(SshScript source, SshTask task) {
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
		// Double dispatch to taskStart, so a listener learns of the start without checking the
		// event's type.
		listener.taskStart(this);
	}
}
