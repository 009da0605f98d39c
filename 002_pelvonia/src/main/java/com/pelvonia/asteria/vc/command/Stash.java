/*
 * Command whose mode, fixed at construction, is one of five StashMode values, with an optional
 * commit hash; it passes itself to the manager's stash method when issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Stash extends AbstractCommand {
	private static final long serialVersionUID = -4957726566983307755L;
	public enum StashMode {
		STASH_EXISTS, STASH_CREATE, STASH_APPLY, STASH_LIST, STASH_DELETE
	}
	private StashMode _stashMode;
	private String _stashCommitHash;
	
	/**
	 * There is no no-argument constructor and no mode setter, so the mode given here stays for the
	 * object's life.
	 */
	public Stash(StashMode stashMode) {
		_stashMode = stashMode;
	}
	
	public StashMode getStashMode() {
		return _stashMode;
	}
	
	public void setCommitHash(String stashCommit) {
		_stashCommitHash = stashCommit;
	}
	
	public String getCommitHash() {
		return _stashCommitHash;
	}

	@Override
    public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
    	return man.stash(this);
    }
}
