/*
 * Fans each SVN event-handler callback out to two handlers in a fixed order, first then second, so
 * a single handler slot can serve two listeners.
 */
package com.pelvonia.asteria.vc.svn;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;

//------------------------------------------------------------------------------
//
//  com.pelvonia.asteria.vc.svn.CompoundEventHandler
//
//    Compound SVN event handler
//
//------------------------------------------------------------------------------

public class CompoundEventHandler implements ISVNEventHandler {

    public CompoundEventHandler(ISVNEventHandler first, ISVNEventHandler second) {
        _first = first;
        _second = second;
    }

    /**
     * A cancellation raised by the first handler propagates at once, so the second is not asked in
     * that case.
     */
    @Override
    public void checkCancelled() throws SVNCancelException {
        _first.checkCancelled();
        _second.checkCancelled();
    }

    /**
     * An SVNException from the first handler is held until the second has also seen the event,
     * then rethrown; if both throw, the second's exception propagates and the first's is lost.
     */
    @Override
    public void handleEvent(SVNEvent event, double progress) throws SVNException {
        SVNException ex = null;
        try {
            _first.handleEvent(event, progress);
        } catch (SVNException e) {
            ex = e;
        }
        _second.handleEvent(event, progress);
        if (ex != null) {
            throw ex;
        }
    }


    private ISVNEventHandler _first;
    private ISVNEventHandler _second;
}
