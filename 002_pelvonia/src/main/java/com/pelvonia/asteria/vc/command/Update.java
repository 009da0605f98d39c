/*
 * Collects update options and passes itself to the manager's update method, which reads them back
 * through the getters.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

import java.util.Date;

public class Update extends FileCommand {
	private static final long serialVersionUID = 7230241982819374839L;
	/**
	 * Recursion is on unless a caller turns it off; the other flags start off.
	 */
	private boolean _bRecurse = true;
	private boolean _bIgnoreExternals = false;
	/**
	 * Stored as a string, not a number, and starts at "-1" until setRevision is called.
	 */
	private String _revision = "-1";
	private boolean _bForce = false;
	/**
	 * Null until setDate is called; the getter hands that null to the manager as it is.
	 */
	private Date _date = null;

	public boolean isRecurse() {
		return _bRecurse;
	}

	public void setRecurse(boolean recurse) {
		_bRecurse = recurse;
	}

	public String getRevision() {
		return _revision;
	}

	public void setRevision(String revision) {
		_revision = revision;
	}

	public Date getDate() {
		return _date;
	}

	public void setDate(Date date) {
		_date = date;
	}

	public boolean isIgnoreExternals() {
		return _bIgnoreExternals;
	}

	public void setIgnoreExternals(boolean ignoreExternals) {
		_bIgnoreExternals = ignoreExternals;
	}

	public boolean isForce() {
		return _bForce;
	}

	public void setForce(boolean force) {
		_bForce = force;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man) throws VersionControlException {
		return man.update(this);
	}
}
