package com.pelvonia.asteria.logviewer.event;

import java.util.EventListener;

/**
 * ログペインイベントをキャッチするクラスのインターフェース
 */
public interface LogPaneListener extends EventListener
{
    /**
     * ログペインのロード中イベントを通知する
     * @param e　ログペインイベント
     */
    public void logLoading( LogPaneEvent e );
    
    /**
     * ログペインのロード完了を通知する
     * @param e　ログペインイベント
     */
    public void logLoaded( LogPaneEvent e );
}
