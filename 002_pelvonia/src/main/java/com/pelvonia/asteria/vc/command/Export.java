/*
 * Command carrying a source path, a destination path, a revision, and recursion and overwrite
 * flags, passed to the manager's export method when issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Export extends AbstractCommand {

	private static final long serialVersionUID = -1184069248905416718L;
	private String _srcPath;
	private String _destPath;
	private String _revision;
	private boolean _bRecurse;
	private boolean _bOverwrite;

	public Export() {
		super();
		// Defaults: revision REVISION_HEAD ("-1"), recursion off, overwrite on. Both paths stay
		// null until their setters run.
		_revision = REVISION_HEAD;
		_bRecurse = false;
		_bOverwrite = true;
	}

	public String getSourcePath() {
		return _srcPath;
	}

	public void setSourcePath(String s) {
		_srcPath = s;
	}

	public String getDestPath() {
		return _destPath;
	}

	public void setDestPath(String s) {
		_destPath = s;
	}

	public String getRevision() {
		return _revision;
	}

	/**
	 * No parsing or range check is done here; the string reaches the manager as given.
	 */
	public void setRevision(String n) {
		_revision = n;
	}

	public boolean isRecurse() {
		return _bRecurse;
	}

	public void setRecurse(boolean b) {
		_bRecurse = b;
	}

	public boolean isOverwrite() {
		return _bOverwrite;
	}

	public void setOverwrite(boolean b) {
		_bOverwrite = b;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
		return man.export(this);
	}
}
