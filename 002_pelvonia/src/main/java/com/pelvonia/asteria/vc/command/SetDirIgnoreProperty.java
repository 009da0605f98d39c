/*
 * Command pairing one file path with an ignore pattern string and handing itself to the manager's
 * setDirIgnoreProperty method when issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class SetDirIgnoreProperty extends AbstractCommand {
	
	private static final long serialVersionUID = -4635011888891650876L;
	private String _filepath;
	/**
	 * Null until setIgnorePattern runs; the string is stored as given, with no parsing or check.
	 */
	private String _ignorePattern;
	
	public SetDirIgnoreProperty() {
		super();
	}
	
	public String getFilePath() {
		return _filepath;
	}
	
	public void setFilePath(String s) {
		_filepath = s;
	}

	public String getIgnorePattern() {
		return _ignorePattern;
	}

	public void setIgnorePattern(String ignorePattern) {
		this._ignorePattern = ignorePattern;
	}

	@Override
    public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
    	return man.setDirIgnoreProperty(this);
    }
}
