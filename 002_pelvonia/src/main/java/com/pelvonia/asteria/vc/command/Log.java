/*
 * Command over a list of file paths that bounds a log query by a start and an end revision,
 * optional start and end dates, a limit and two flags. It hands itself to the manager's log method
 * when issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

import java.util.Date;

public class Log extends FileCommand {

	private static final long serialVersionUID = 8723161321223460935L;
	private String _startRevision;
	private String _endRevision;
	private Date _startDate;
	private Date _endDate;
	private int _limit;
	private boolean _bStopOnCopy;
	private boolean _bIncludeMergedRevisions;

	public Log() {
		super();
		// The defaults run from REVISION_HEAD ("-1") to REVISION_INITIAL ("0") with a limit of
		// 100. Both dates stay null, stop-on-copy is on and merged revisions are off.
		_startRevision = REVISION_HEAD;
		_endRevision = REVISION_INITIAL;
		_limit = 100;
		_bStopOnCopy = true;
		_bIncludeMergedRevisions = false;
	}

	public String getStartRevision() {
		return _startRevision;
	}

	public void setStartRevision(String n) {
		_startRevision = n;
	}

	public String getEndRevision() {
		return _endRevision;
	}

	public void setEndRevision(String n) {
		_endRevision = n;
	}

	public Date getStartDate() {
		return _startDate;
	}

	public void setStartDate(Date d) {
		_startDate = d;
	}

	public Date getEndDate() {
    return _endDate;
  }

  public void setEndDate(Date d) {
    _endDate = d;
  }

  public int getLimit() {
		return _limit;
	}

	/**
	 * No range check is made, so zero or negative values are stored as given.
	 */
	public void setLimit(int n) {
		_limit = n;
	}

	public boolean isStopOnCopy() {
		return _bStopOnCopy;
	}

	public void setStopOnCopy(boolean b) {
		_bStopOnCopy = b;
	}

	public boolean isIncludeMergedRevisions() {
		return _bIncludeMergedRevisions;
	}

	public void setIncludeMergedRevisions(boolean b) {
		_bIncludeMergedRevisions = b;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
		return man.log(this);
	}
}
