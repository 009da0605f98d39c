/*
 * Command carrying a source path and a destination path, passed to the manager's move method when
 * issued, with the manager's result returned as is.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Move extends AbstractCommand {

	private static final long serialVersionUID = 3735152227417999768L;
	private String _srcPath;
	/**
	 * Both paths start null and are not validated here.
	 */
	private String _destPath;

	public Move() {
		super();
	}

	public String getSrcPath() {
		return _srcPath;
	}

	public void setSrcPath(String s) {
		_srcPath = s;
	}

	public String getDestPath() {
		return _destPath;
	}

	public void setDestPath(String s) {
		_destPath = s;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
		return man.move(this);
	}
}
