/*
 * Command that gathers file paths together with a message, a recursion flag and a keep-locks flag,
 * then passes itself to the manager's commit method when issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Commit extends FileCommand {

	private static final long serialVersionUID = 5377327341658487210L;
	private boolean _bRecurse;
	private String _message;
	private boolean _bKeepLocks;

	public Commit() {
		// Both flags start false, and the message stays null until setMessage is called.
		super();
		_bRecurse = false;
		_bKeepLocks = false;
	}

	public String getMessage() {
		return _message;
	}

	public void setMessage(String s) {
		_message = s;
	}

	public boolean isKeepLocks() {
		return _bKeepLocks;
	}

	public void setKeepLocks(boolean b) {
		_bKeepLocks = b;
	}

	public boolean isRecurse() {
		return _bRecurse;
	}

	public void setRecurse(boolean b) {
		_bRecurse = b;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
		return man.commit(this);
	}
}
