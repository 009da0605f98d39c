/*
 * Event carrying a source LogPane and a millisecond timestamp. LOADING and LOADED name the two
 * kinds of load notification, though the event object itself stores neither value.
 */
package com.pelvonia.asteria.logviewer.event;

import com.pelvonia.asteria.logviewer.LogPane;

import java.util.EventObject;

/**
 * ログペインイベント通知用クラス
 */
public class LogPaneEvent extends EventObject
{
    /** ロード中のイベント識別ID */
    public static final int LOADING = 1;    // ロード中
    
    /** ロード完了のイベント識別ID */
    public static final int LOADED  = 2;    // ロード済み
    
    private long _loadStartTime = 0;
    
    /**
     * 表示窓の情報を基にLogPaneEvent オブジェクトを構築する
     * @param source　表示窓インスタンス
     */
    public LogPaneEvent( LogPane source )
    {
        super( source );
        // The timestamp is taken when this event object is created, so getLoadStartTime reports
        // the construction time in milliseconds since the epoch.
        _loadStartTime = System.currentTimeMillis();
    }

    /**
     * LogPaneインスタンスを返す
     * @return LogPaneオブジェクト（詳細はLogPaneを参照）
     */
    public LogPane getLogPane()
    {
        return (LogPane)getSource();
    }
    
    /**
     * ロード開始時間をミリ秒単位で取得する
     * @return ロード開始時間（ミリ秒）
     */
    public long getLoadStartTime()
    {
        return _loadStartTime;
    }
}
