/*
 * Command holding one branch name, set through the constructor or the setter, that hands itself to
 * the manager's checkoutBranch method when issued.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class CheckoutBranch extends AbstractCommand {

	private static final long serialVersionUID = 4384369266778168091L;
	private String _branch;

	/**
	 * Leaves the branch name null until setBranchName is called.
	 */
	public CheckoutBranch() {
		super();
	}

	public CheckoutBranch(String branchName) {
		super();
		_branch = branchName;
	}

	public String getBranchName() {
		return _branch;
	}

	public void setBranchName(String branchName) {
		_branch = branchName;
	}

	@Override
	public CommandResult issueCommand(VersionControlManager man)
			throws VersionControlException
	{
		return man.checkoutBranch(this);
	}
}
