/*
 * Command holding one file path, passed to the manager's getDirIgnoreProperty method when issued;
 * the manager's result, or its exception, comes back unchanged.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class GetDirIgnoreProperty extends AbstractCommand {
	
	private static final long serialVersionUID = 1145209808190232048L;
	/**
	 * Null until setFilePath is called.
	 */
	private String _filepath;
	
	public GetDirIgnoreProperty() {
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
    	return man.getDirIgnoreProperty(this);
    }
}
