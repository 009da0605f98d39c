/*
 * Command object describing a request to create a named branch, optionally checking it out and
 * pushing it; issueCommand hands the object itself to the manager's branchCreate method, which can
 * read the name and flags back through the getters.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class BranchCreate extends AbstractCommand
{
    private static final long serialVersionUID = -7336865720732696092L;

    private String _branchName;
    /**
     * Both flags start false, so a freshly constructed BranchCreate asks for creation only until a
     * setter changes them.
     */
    private boolean _checkoutBranch = false;
    private boolean _pushBranch = false;
    
    public BranchCreate(String branchName)
    {
        _branchName = branchName;
    }
    
    public String getBranchName()
    {
        return _branchName;
    }
    
    public boolean isCheckoutBranch()
    {
        return _checkoutBranch;
    }

    public void setCheckoutBranch(boolean checkoutBranch)
    {
        this._checkoutBranch = checkoutBranch;
    }
    
    public boolean isPushBranch()
    {
        return _pushBranch;
    }

    public void setPushBranch(boolean pushBranch)
    {
        this._pushBranch = pushBranch;
    }

    @Override
    public CommandResult issueCommand(VersionControlManager man) throws VersionControlException
    {
        return man.branchCreate(this);
    }

}
