/*
 * Event naming one WorkInfo that is to be disposed of. It is created inside this package with its
 * target, and listeners read the target back with getTargetWorkInfo.
 */
package com.pelvonia.asteria.framework;

/****
 * <PRE>
 *
 * フレームワークの WorkInfo 破棄イベント
 *
 * </PRE>
 *****************************************************************************/

public class DisposeWorkInfoEvent implements IEvent
{
    /*****************************************************************************
     * Workinfo から DisposeWorkInfoEvent を作成します。
     *****************************************************************************/
    DisposeWorkInfoEvent( WorkInfo workinfo )
    {
        // The reference is stored as given, with no copy and no null check.
        _workinfo = workinfo;
    }

    /*****************************************************************************
     * 破棄対象の workinfo を取得します。
     *****************************************************************************/
    public WorkInfo getTargetWorkInfo()
    {
        return _workinfo;
    }

    /*****************************************************************************
     * イベントの内容を文字列化します。
     *****************************************************************************/
    public String toString()
    {
        StringBuilder buff = new StringBuilder( 80 );

        // Calls toString on the target directly, so the event can be printed only while it holds a
        // non-null WorkInfo.
        buff.append( "DisposeWorkInfoEvent{target=" ).append( _workinfo.toString() ).append( "}" );

        return buff.toString();
    }

    private WorkInfo _workinfo;

}
