/*
 * Component event that also carries the bounds the source had before a move or resize, for
 * delivery to ComponentBoundsListener.
 */
package com.pelvonia.swing.event;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;

/**
 * コンポーネント移動・拡大縮小変更のイベント
 */
public class ComponentBoundsEvent extends ComponentEvent {
    /**
     * Stored as passed in, without a copy.
     */
    private Rectangle _oldBounds;
    
    public ComponentBoundsEvent(Component source, Rectangle oldBounds, int id) {
        super(source, id);
        _oldBounds = oldBounds;
    }
    
    public Rectangle getOldBounds() {
        return _oldBounds;
    }
}
