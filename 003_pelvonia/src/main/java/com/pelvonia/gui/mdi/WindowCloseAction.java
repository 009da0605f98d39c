/*
 * Closes frames on the desktop by disposing them, either all frames or all except the selected
 * one. The bExceptSelected flag is fixed at construction and also chooses the label and mnemonic.
 */
package com.pelvonia.gui.mdi;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * ウインドウを閉じるメニュー項目です。
 *
 */
public class WindowCloseAction extends AbstractWindowAction {

    private boolean _bExceptSelected;

    /**
     * コンストラクタ
     *
     * @param desktop DesktopPanelオブジェクト
     */
    public WindowCloseAction(JDesktopPane desktop, boolean bExceptSelected) {
        super(desktop);
        _bExceptSelected = bExceptSelected;
        String name = (bExceptSelected)? RESOURCE.getString("WindowMenu.CLOSE_EXCEPT_ACTIVE")
            : RESOURCE.getString("WindowMenu.CLOSE_ALL");
        int n = (bExceptSelected) ? KeyEvent.VK_B : KeyEvent.VK_A;
        putValue(Action.NAME, name);
        putValue(Action.MNEMONIC_KEY, new Integer(n));
    }

    protected void doAction(JInternalFrame[] frames) {
        JDesktopPane desktop = getDesktop();
        JInternalFrame sf = desktop.getSelectedFrame();
        for (int i = 0; i < frames.length; i++) {
            // In close-others mode only the selected frame is kept; when no frame is selected, sf
            // is null and every frame is disposed.
            if (!_bExceptSelected || frames[i] != sf) {
                frames[i].dispose();
            }
        }
        // Repaints the desktop so the area left by the disposed frames is redrawn.
        desktop.repaint();  // 背景を再描画
    }

    /**
     * Close-others needs at least two frames to have something to close: with frameCount 1 it is
     * disabled while close-all stays enabled.
     */
    public void calcEnabled(int frameCount) {
        int n = (_bExceptSelected) ? 1 : 0;
        setEnabled(frameCount > n);
    }
}
