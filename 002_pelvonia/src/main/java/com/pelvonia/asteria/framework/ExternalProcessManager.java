/*
 * Abstract base that links an external implementation to its ProcessManager. internalInit, visible
 * only inside this package, stores the manager, and getManager returns it, null until internalInit
 * has run; a later call replaces the stored reference.
 */
package com.pelvonia.asteria.framework;

/***
 * <PRE>
 *
 * processmanager body interface
 *
 * </PRE>
 *****************************************************************************/

public abstract class ExternalProcessManager extends BaseExternalManager
{
    /*****************************************************************************
     * Manager の設定を行います。
     *****************************************************************************/
    void internalInit( ProcessManager manager )
    {
        _manager = manager;
    }

    /*****************************************************************************
     * 設定された Manager を取得します。
     *****************************************************************************/
    public ProcessManager getManager()
    {
        return _manager;
    }

    private ProcessManager _manager;

}
