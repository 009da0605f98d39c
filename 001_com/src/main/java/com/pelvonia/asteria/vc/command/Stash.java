/*
 * A version-control command that carries a StashMode. issueCommand passes the command itself to
 * the manager's stash method, which can read the mode through getStashMode.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Stash extends AbstractCommand {

	final private StashMode _stashMode;

	public Stash(StashMode stashMode) {
		_stashMode = stashMode;
	}

	public StashMode getStashMode() {
		return _stashMode;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man) throws VersionControlException {
		return man.stash(this);
	}

	public static enum StashMode {
		STASH_EXISTS, STASH_CREATE, STASH_APPLY
	}
}
