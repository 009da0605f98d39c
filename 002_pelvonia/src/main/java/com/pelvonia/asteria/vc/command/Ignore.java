/*
 * Command that pairs a file path with a pattern and a cancel flag and passes itself to the
 * manager's ignore method when issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Ignore extends AbstractCommand {

	private static final long serialVersionUID = 2604111548982090654L;
	private String _filepath;
	private String _pattern;
	private boolean _bCancel;

	public Ignore() {
		super();
		// Cancel starts false; the path and pattern stay null until their setters run.
		_bCancel = false;
	}

	public String getFilePath() {
		return _filepath;
	}

	public void setFilePath(String s) {
		_filepath = s;
	}

	public String getPattern() {
		return _pattern;
	}

	public void setPattern(String s) {
		_pattern = s;
	}

	public boolean isCancel() {
		return _bCancel;
	}

	/**
	 * Only stores the flag; the manager reads it through isCancel.
	 */
	public void setCancel(boolean b) {
		_bCancel = b;
	}

	@Override
    public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
    	return man.ignore(this);
    }
}
