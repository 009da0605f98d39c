/*
 * Declares a user-aware form of the SVN event callbacks, where event handling and cancellation
 * checks each receive the User they concern, plus a settable Action.
 */
package com.pelvonia.asteria.vc.svn;

import com.pelvonia.asteria.security.aac.User;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNEvent;

//------------------------------------------------------------------------------
//
//  com.pelvonia.asteria.vc.svn.SVNEventHandlerEx
//
//    Extended SVN event handler
//
//------------------------------------------------------------------------------

public interface SVNEventHandlerEx {

    /**
     * NONE and EXPORT are the only actions declared.
     */
    enum Action {
        NONE,
        EXPORT,
    }

    public void setAction(Action action);

    /**
     * Same parameters as ISVNEventHandler.handleEvent, preceded by the User.
     */
    public void handleEvent(User user, SVNEvent event, double progress) throws SVNException;

    public void checkCancelled(User user) throws SVNCancelException;
}
