/*
 * Command asking the manager to list branches, with ListMode choosing between local and remote;
 * issueCommand passes the object itself to branchList.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class BranchList extends AbstractCommand
{
    private static final long serialVersionUID = -3919405758136728445L;

    public enum ListMode
    {
        LOCAL,
        REMOTE
    }
        
    /**
     * No default is assigned, so the mode stays null unless setListMode runs before the command is
     * issued.
     */
    private ListMode _listMode;

    public ListMode getListMode()
    {
        return _listMode;
    }
    
    public void setListMode(ListMode listMode)
    {
        this._listMode = listMode;
    }
     
    @Override
    public CommandResult issueCommand(VersionControlManager man) throws VersionControlException
    {
        return man.branchList(this);
    }
}
