/*
 * Applies one state change to every frame: restore, minimize or maximize. The constructor takes
 * one of three constants, rejects any other value, and picks the matching label and mnemonic.
 * doAction dispatches on the stored state to a loop that changes each frame and ignores property
 * vetoes frame by frame.
 */
package com.pelvonia.gui.mdi;

import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;

import javax.swing.Action;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * ウインドウの状態を一括変更するメニューです。
 *
 */
public class WindowStateAction extends AbstractWindowAction {

    /**
     * Values 1 to 3 are the only ones the constructor accepts.
     */
    public static final int RESTORE = 1;

    public static final int MINIMIZE = 2;

    public static final int MAXIMIZE = 3;

    private int _state;

    /**
     * コンストラクタ
     *
     * @param desktop DesktopPanelオブジェクト
     */
    public WindowStateAction(JDesktopPane desktop, int state) {
        super(desktop);
        _state = state;
        String name = null;
        int n = 0;
        switch (state) {
        case RESTORE:
            name = RESOURCE.getString("WindowMenu.RESTORE_ALL");
            n = KeyEvent.VK_R;
            break;
        case MINIMIZE:
            name = RESOURCE.getString("WindowMenu.MINIMIZE_ALL");
            n = KeyEvent.VK_M;
            break;
        case MAXIMIZE:
            name = RESOURCE.getString("WindowMenu.MAXIMIZE_ALL");
            n = KeyEvent.VK_X;
            break;
        default:
            // Rejecting other values here means the switch in doAction always matches one case.
            throw new IllegalArgumentException();
        }
        putValue(Action.NAME, name);
        putValue(Action.MNEMONIC_KEY, new Integer(n));
    }

    protected void doAction(JInternalFrame[] frames) {
        switch (_state) {
        case RESTORE:
            restore(frames);
            break;
        case MINIMIZE:
            minimize(frames);
            break;
        case MAXIMIZE:
            maximize(frames);
            break;
        }
    }

    private void restore(JInternalFrame[] frames) {
        for (int i = 0; i < frames.length; i++) {
            try {
                // One step per call: an iconified frame is only de-iconified, and the maximum
                // check is reached only for frames that are not icons.
                if (frames[i].isIcon()) {
                    frames[i].setIcon(false);  // de-iconify
                } else if (frames[i].isMaximum()) {
                    frames[i].setMaximum(false);
                }
            } catch (PropertyVetoException e) {}
        }
    }

    private void minimize(JInternalFrame[] frames) {
        for (int i = 0; i < frames.length; i++) {
            try {
                // Each frame is iconified independently; a vetoing frame stays open.
                frames[i].setIcon(true);
            } catch (PropertyVetoException e) {}
        }
    }

    private void maximize(JInternalFrame[] frames) {
        for (int i = 0; i < frames.length; i++) {
            try {
                // Each frame is maximized in turn; a veto leaves that frame unchanged.
                frames[i].setMaximum(true);
            } catch (PropertyVetoException e) {}
        }
    }
}
