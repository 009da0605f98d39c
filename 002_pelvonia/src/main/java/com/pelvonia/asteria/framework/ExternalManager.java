/*
 * Abstract base that links an external manager implementation to the BaseManager that owns it.
 * internalInit, visible only inside this package, stores the manager, and getManager returns it,
 * null until internalInit has run; a later call replaces the stored reference.
 */
package com.pelvonia.asteria.framework;

/***
 * <PRE>
 *
 * organizedmanager body interface
 *
 * </PRE>
 *****************************************************************************/

public abstract class ExternalManager extends BaseExternalManager
{
    /*****************************************************************************
     * Manager の設定を行います。
     *****************************************************************************/
    void internalInit( BaseManager manager )
    {
        _manager = manager;
    }

    /*****************************************************************************
     * 設定された Manager を取得します。
     *****************************************************************************/
    public BaseManager getManager()
    {
        return _manager;
    }

    private BaseManager _manager;

}
