/*
 * Command asking the manager's list method about files under one path. It carries an integer kind
 * code drawn from the KIND_ constants, plus flags for remote checking and recursion.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class FileList extends AbstractCommand {

	private static final long serialVersionUID = -1122919630354864893L;

	/**
	 * The kind codes run from 0 to 8. setKind does not check the range, so any int is stored, and
	 * the default is KIND_UNKNOWN (0) because the field starts at zero.
	 */
	public static final int KIND_UNKNOWN	= 0;
	public static final int KIND_BE_ADD	= 1;
	public static final int KIND_BE_COMMIT	= 2;
	public static final int KIND_DIR		= 3;
	public static final int KIND_BE_REVERT	= 4;
	public static final int KIND_BE_LOCK	= 5;
	public static final int KIND_BE_UNLOCK	= 6;
	public static final int KIND_CHANGES	= 7;
	public static final int KIND_DIFF	= 8;

	private String _filepath;
	private int _kind;
	private boolean _bCheckRemote;
	private boolean _bRecurse;

	public FileList() {
		super();
		// The remote check starts off and recursion starts on; the path stays null until set.
		_bCheckRemote = false;
		_bRecurse = true;
	}

	public String getFilePath() {
		return _filepath;
	}

	public void setFilePath(String s) {
		_filepath = s;
	}

	public int getKind() {
		return _kind;
	}

	public void setKind(int k) {
		_kind = k;
	}

	public boolean isCheckRemote() {
		return _bCheckRemote;
	}

	public void setCheckRemote(boolean b) {
		_bCheckRemote = b;
	}

	public boolean isRecurse() {
		return _bRecurse;
	}

	public void setRecurse(boolean b) {
		_bRecurse = b;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
		return man.list(this);
	}
}
