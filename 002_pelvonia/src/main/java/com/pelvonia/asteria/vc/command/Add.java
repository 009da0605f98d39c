/*
 * Command that carries a list of file paths plus a force flag, off by default, and when issued
 * passes itself to the manager's add method, returning its result unchanged.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Add extends FileCommand {

	private static final long serialVersionUID = 3531896815507401165L;
	private boolean _bForce = false;

	public Add() {
		super();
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
		return man.add(this);
	}
}
