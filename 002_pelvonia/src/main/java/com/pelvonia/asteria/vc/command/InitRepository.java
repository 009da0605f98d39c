/*
 * Command carrying only a force flag, false by default, that is passed to the manager's
 * initRepository method when issued; its result comes back unchanged.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class InitRepository extends AbstractCommand {

	private static final long serialVersionUID = 4527035715239565773L;
	private boolean _bForce;

	public InitRepository() {
		super();
		_bForce = false;
	}

	public boolean isForce() {
		return _bForce;
	}

	public void setForce(boolean b) {
		_bForce = b;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
		return man.initRepository(this);
	}
}
