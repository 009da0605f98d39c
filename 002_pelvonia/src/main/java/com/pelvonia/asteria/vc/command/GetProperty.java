/*
 * Command naming one file path and one property name, handed to the manager's getProperty method
 * when issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class GetProperty extends AbstractCommand {

	private static final long serialVersionUID = -8960542461221396748L;
	private String _filepath;
	/**
	 * Both this and the path start null, and the command does not check that either is set before
	 * it is issued.
	 */
	private String _propname;

	public GetProperty() {
		super();
	}

	public String getFilePath() {
		return _filepath;
	}

	public void setFilePath(String s) {
		_filepath = s;
	}

	public String getPropertyName() {
		return _propname;
	}

	public void setPropertyName(String s) {
		_propname = s;
	}

	@Override
    public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
    	return man.getProperty(this);
    }
}
