package com.pelvonia.asteria.logviewer.event;

import java.util.EventListener;

/**
 * ログアプリケーションのイベント通知用インターフェース
 */
public interface LogAppListener extends EventListener
{
    
    /**
     * アクティブなログペインが変更されたことを通知する
     * @param e　ログアプリケーションイベント
     */
    public void activeLogPaneChanged( LogAppEvent e );
}
