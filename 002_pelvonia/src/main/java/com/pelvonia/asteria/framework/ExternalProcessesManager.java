/*
 * Abstract base that links an external implementation to its ProcessesManager. internalInit,
 * visible only inside this package, stores the manager, and getManager returns it, null until
 * internalInit has run; a later call replaces the stored reference.
 */
package com.pelvonia.asteria.framework;

/***
 * <PRE>
 *
 * processesmanager body interface
 *
 * </PRE>
 *****************************************************************************/

public abstract class ExternalProcessesManager extends BaseExternalManager
{
    /*****************************************************************************
     * Manager の設定を行います。
     *****************************************************************************/
    void internalInit( ProcessesManager manager )
    {
        _manager = manager;
    }

    /*****************************************************************************
     * 設定された Manager を取得します。
     *****************************************************************************/
    public ProcessesManager getManager()
    {
        return _manager;
    }

    private ProcessesManager _manager;

}
