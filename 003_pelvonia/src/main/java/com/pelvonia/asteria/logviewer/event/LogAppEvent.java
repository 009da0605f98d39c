/*
 * Event object carrying the LogApp that raised it; getLogApp casts the stored source back, so the
 * event must be built with a LogApp.
 */
package com.pelvonia.asteria.logviewer.event;

import com.pelvonia.asteria.logviewer.LogApp;

import java.util.EventObject;

/**
 * ログアプリケーションのイベント通知用クラス
 */
public class LogAppEvent extends EventObject
{
    /** アクティブなログペイン変更のイベントID */
    public static final int ACTIVE_LOGPANE_CHANGED = 1;
 
    public LogAppEvent( LogApp source )
    {
        super( source );
    }

    public LogApp getLogApp()
    {
        return (LogApp)getSource();
    }
}
