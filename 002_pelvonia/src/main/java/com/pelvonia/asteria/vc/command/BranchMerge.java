/*
 * Command object naming a branch to merge, with an optional merge commit message and an
 * update-other-branch flag; issueCommand passes the object to the manager's branchMerge method,
 * which can read these values through the getters.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class BranchMerge extends AbstractCommand
{
    private static final long serialVersionUID = 5716699954642803791L;

    private String _branchName;
    /**
     * Null until setMergeCommitMessage is called, since the constructor sets only the branch name.
     */
    private String _mergeCommitMessage;
    /**
     * Starts false, as an uninitialised boolean field.
     */
    private boolean _updateOtherBranch;
    
    public BranchMerge(String branchName)
    {
        _branchName = branchName;
    }

    public String getBranchName()
    {
        return _branchName;
    }

    public String getMergeCommitMessage()
    {
		return _mergeCommitMessage;
	}

	public void setMergeCommitMessage(String mergeCommitMessage)
	{
		this._mergeCommitMessage = mergeCommitMessage;
	}

	public boolean isUpdateOtherBranch()
    {
        return _updateOtherBranch;
    }

    public void setUpdateOtherBranch(boolean updateOtherBranch)
    {
        this._updateOtherBranch = updateOtherBranch;
    }
    
    @Override
    public CommandResult issueCommand(VersionControlManager man) throws VersionControlException
    {
        return man.branchMerge(this);
    }
}
