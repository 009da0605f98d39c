/*
 * Command holding file paths, a message and a steal-lock flag, passed to the manager's lock method
 * when issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Lock extends FileCommand {

	private static final long serialVersionUID = 4884069284804524300L;
	private String _message;
	private boolean _bStealLock;

	public Lock() {
		super();
		// Steal-lock starts false, and the message stays null until setMessage is called.
		_bStealLock = false;
	}

	public String getMessage() {
		return _message;
	}

	public void setMessage(String s) {
		_message = s;
	}

	public boolean isStealLock() {
		return _bStealLock;
	}

	public void setStealLock(boolean b) {
		_bStealLock = b;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
		return man.lock(this);
	}
}
