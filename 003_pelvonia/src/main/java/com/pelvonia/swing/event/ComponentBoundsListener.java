/*
 * Listener told when a component move or resize has finished; each call receives the earlier
 * bounds.
 */
package com.pelvonia.swing.event;

import java.util.EventListener;

/**
 * コンポーネント移動・拡大縮小の処理を終えたイベントのリスナー
 */
public interface ComponentBoundsListener extends EventListener {
    public void moveFinished(ComponentBoundsEvent e);
    public void resizeFinished(ComponentBoundsEvent e);
}
