/*
 * Command holding a force flag, off by default, that passes itself to a VersionControlManager's
 * checkout to get its result.
 */
package com.pelvonia.asteria.vc.command;

import com.pelvonia.asteria.vc.VersionControlException;
import com.pelvonia.asteria.vc.VersionControlManager;

public class Checkout extends AbstractCommand {
    private boolean _bForce = false;

    public boolean isForce() {
        return _bForce;
    }

    public void setForce(boolean bForce) {
        _bForce = bForce;
    }

    /**
     * Passes this object so the manager has its settings; any VersionControlException from the
     * manager propagates to the caller.
     */
    public CommandResult issueCommand(VersionControlManager man) throws VersionControlException {
        return man.checkout(this);
    }

}
