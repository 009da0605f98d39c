/*
 * A change event that carries either migration progress, as a state and a percent, or a text
 * message.
 */
package com.pelvonia.asteria.gui.migration;

import javax.swing.event.ChangeEvent;

public class MigrationEvent extends ChangeEvent {

    public static final int STATE_START = 1;
    public static final int STATE_PROCESS = 2;
    public static final int STATE_MESSAGE = 3;
    public static final int STATE_FINISH = 4;
    public static final int STATE_ERROR = -1;
    public static final int STATE_CANCEL = -2;
    
    
    
    private int _state;
    private int _percent;
    private String _message = null;
    
    /**
     * For progress states. MigratingPane shows the percent on its bar and treats 100 as complete.
     */
    public MigrationEvent(Object source, int state, int percent) {
        super(source);
        _state = state;
        _percent = percent;
    }
    
    /**
     * Message events always have STATE_MESSAGE and percent -1, so receivers must check the state
     * before reading the percent.
     */
    public MigrationEvent(Object source, String message) {
        super(source);
        _state = STATE_MESSAGE;
        _percent = -1;
        _message = message;
    }
    
    public int getState() {
        return _state;
    }
    public int getPercent() {
        return _percent;
    }
    public String getMessage() {
        return _message;
    }

    
}
