/*
 * Command holding file paths and two flags; the whole object goes to the manager's delete method
 * when the command is issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Delete extends FileCommand {

	private static final long serialVersionUID = 3625727376348991559L;
	private boolean _bForce = false;
	/**
	 * Starts true while force starts false, so a fresh Delete has deleteFiles on and force off.
	 */
	private boolean _bDeleteFiles = true;

	public Delete() {
		super();
	}

	public boolean isForce() {
		return _bForce;
	}

	public void setForce(boolean b) {
		_bForce = b;
	}

	public boolean isDeleteFiles() {
		return _bDeleteFiles;
	}

	public void setDeleteFiles(boolean b) {
		_bDeleteFiles = b;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
		return man.delete(this);
	}
}
