/*
 * Unlock request for a file, issued by passing itself to the manager's unlock method; its only
 * option of its own is whether to break the lock.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Unlock extends FileCommand {

	private static final long serialVersionUID = 5471937131846375313L;
	private boolean _bBreakLock = false;

	public boolean isBreakLock() {
		return _bBreakLock;
	}

	public void setBreakLock(boolean breakLock) {
		_bBreakLock = breakLock;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man) throws VersionControlException {
		return man.unlock(this);
	}
}
