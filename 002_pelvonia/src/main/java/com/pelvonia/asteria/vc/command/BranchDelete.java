/*
 * Command object carrying a branch name plus remote and force options for deletion; callers set
 * the options before issueCommand, which passes this object to the manager's branchDelete method
 * so the options can be read back.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class BranchDelete extends AbstractCommand
{
    private static final long serialVersionUID = -1795124665304566502L;

    private String _branchName;
    /**
     * Both options default to false until their setters are called.
     */
    private boolean _remote = false;
    private boolean _force = false;
    
    public BranchDelete(String branchName)
    {
        _branchName = branchName;
    }
    
    public String getBranchName()
    {
        return _branchName;
    }

    public boolean isRemote()
    {
        return _remote;
    }

    public void setRemote(boolean remote)
    {
        this._remote = remote;
    }

    public boolean isForce()
    {
        return _force;
    }

    public void setForce(boolean force)
    {
        this._force = force;
    }

    @Override
    public CommandResult issueCommand(VersionControlManager man) throws VersionControlException
    {
        return man.branchDelete(this);
    }
}
