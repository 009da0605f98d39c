/*
 * Command holding file paths and a recursion flag, on by default, passed to the manager's revert
 * method when issued; the result comes back unchanged.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Revert extends FileCommand {

	private static final long serialVersionUID = -4411992862503071729L;
	private boolean _bRecurse;

	public Revert() {
		super();
		_bRecurse = true;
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
		return man.revert(this);
	}
}
