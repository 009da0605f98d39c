/*
 * Holds a file path and an authentication flag, then passes itself to the manager's status method,
 * which does the actual work.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Status extends AbstractCommand {
	private static final long serialVersionUID = 270173885914729831L;
	private String _filepath;
	/**
	 * False unless a caller sets it, so no authentication check is requested by default.
	 */
	private boolean _verifyAuthentication = false;

	public Status() {
		super();
	}

	public Status(String filepath) {
		this();
		setFilePath(filepath);
	}

	public String getFilePath() {
		return _filepath;
	}

	public void setFilePath(String filepath) {
		_filepath = filepath;
	}

	public boolean verifyAuthentication() {
		return _verifyAuthentication;
	}

	public void setVerifyAuthentication(boolean doVerify) {
		_verifyAuthentication = doVerify;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man) throws VersionControlException {
		// The manager, not this class, decides how status is computed from the fields set here.
		return man.status(this);
	}
}
