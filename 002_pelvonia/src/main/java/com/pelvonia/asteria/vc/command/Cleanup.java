/*
 * Command carrying a single file path that, when issued, passes itself to the manager's cleanup
 * method and returns whatever result that method produces.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Cleanup extends AbstractCommand {

	private static final long serialVersionUID = -3677942489393083831L;
	/**
	 * Null until setFilePath is called.
	 */
	private String _filepath;

	public Cleanup() {
		super();
	}

	public String getFilePath() {
		return _filepath;
	}

	public void setFilePath(String s) {
		_filepath = s;
	}

	@Override
    public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
    	return man.cleanup(this);
    }
}
