/*
 * Command that keeps two separate ordered path lists, one for update and one for delete, plus a
 * revision, and passes itself to the manager's replace method when issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

import java.util.ArrayList;
import java.util.List;

public class Replace extends AbstractCommand {

	private static final long serialVersionUID = -4724746739934735940L;
	private String _revision;
	private List<String> _updList;
	private List<String> _delList;

	public Replace() {
		super();
		// The revision defaults to REVISION_HEAD ("-1"), and both lists start empty.
		_revision = REVISION_HEAD;
		_updList = new ArrayList<String>();
		_delList = new ArrayList<String>();
	}

	public String getRevision() {
		return _revision;
	}

	public void setRevision(String n) {
		_revision = n;
	}

	public void addUpdateFilePath(String filepath) {
		_updList.add(filepath);
	}

	/**
	 * Indexes only the update list; an index outside 0 to getUpdateFileCount() - 1 throws
	 * IndexOutOfBoundsException.
	 */
	public String getUpdateFilePath(int idx) {
		return _updList.get(idx);
	}

	public int getUpdateFileCount() {
		return _updList.size();
	}

	public void addDeleteFilePath(String filepath) {
		_delList.add(filepath);
	}

	public String getDeleteFilePath(int idx) {
		return _delList.get(idx);
	}

	public int getDeleteFileCount() {
		return _delList.size();
	}

	/**
	 * Empties both lists but keeps the revision.
	 */
	public void clear() {
		_updList.clear();
		_delList.clear();
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
		return man.replace(this);
	}
}
