package com.elrorio.inet.ssh;

/**
 * An <code>SshScriptEvent</code> that announces that a
 * <code>SshTask</code> timed out.
 * 
 * @see SshScriptListener#taskTimeout
 */
public class SshTaskTimeoutEvent extends SshScriptEvent {

	public SshTaskTimeoutEvent(SshScript source, SshTask task) {
		super(source, task);
	}

	@Override
	public void accept(SshScriptListener listener) {
		// Dispatches to taskTimeout, not to taskEnd or taskFailed.
		listener.taskTimeout(this);
	}
}
