/*
 * Command naming one file path and an integer conflict-choice code, passed to the manager's
 * resolve method when issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Resolve extends AbstractCommand {

	private static final long serialVersionUID = 2660075617111350308L;

	/** 충돌 해결 방법 Int Code 정의. */
	public static final int CHOICE_BASE			= 1;
	public static final int CHOICE_THEIRS			= 2;
	public static final int CHOICE_MINE			= 3;
	public static final int CHOICE_MERGED		= 4;
	public static final int CHOICE_MERGE_TOOL	= 5;

	private String _filepath;
	/**
	 * Starts at 0, which matches none of the CHOICE_ codes 1 to 5, so an unset choice reaches the
	 * manager as 0.
	 */
	private int _conflictChoice;

	public Resolve() {
		super();
	}

	public String getFilePath() {
		return _filepath;
	}

	public void setFilePath(String s) {
		_filepath = s;
	}

	public int getConflictChoice() {
		return _conflictChoice;
	}

	public void setConflictChoice(int n) {
		// Any int is stored; values outside 1 to 5 are not rejected here.
		_conflictChoice = n;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
	  	return man.resolve(this);
	}
}
