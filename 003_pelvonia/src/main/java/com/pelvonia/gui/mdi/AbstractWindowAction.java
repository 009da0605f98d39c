/*
 * Base for the Window-menu actions bound to one JDesktopPane. actionPerformed fetches the
 * desktop's frames and calls the subclass's doAction only when there is at least one. calcEnabled,
 * which the menus call whenever the desktop's children change, enables the item when at least one
 * frame exists.
 */
package com.pelvonia.gui.mdi;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * ウインドウメニュー項目クラスの基底クラスです。
 *
 */
public abstract class AbstractWindowAction extends AbstractAction {

    /**
     * Loaded once when the class is initialised; subclasses take their menu labels from it, and a
     * missing bundle fails class initialisation with MissingResourceException.
     */
    protected static final ResourceBundle RESOURCE = ResourceBundle.getBundle("com.pelvonia.gui.resource.Resource");

    private JDesktopPane _desktop;

    /**
     * コンストラクタ
     *
     * @param desktop DesktopPanelオブジェクト
     */
    public AbstractWindowAction(JDesktopPane desktop) {
        _desktop = desktop;
    }

    protected JDesktopPane getDesktop() {
        return _desktop;
    }

    /**
     * 表示中のフレームを引数としてdoAction()を呼び出します。
     *
     * @param e ActionEventオブジェクト
     */
    public void actionPerformed(ActionEvent e) {
        JInternalFrame[] frames = _desktop.getAllFrames();
        // Because of this guard, doAction implementations may index frames[0] without checking.
        if (frames == null || frames.length == 0) {
            return;
        }

        doAction(frames);
    }

    /**
     * 各クラスの動作を実装します。
     *
     * @param frames フレームリスト
     */
    protected abstract void doAction(JInternalFrame[] frames);

    /**
     * メニュー項目の有効化処理を行います。
     *
     * @param frameCount フレーム数
     */
    public void calcEnabled(int frameCount) {
        // Subclasses may override the threshold, as WindowCloseAction does for closing all but the
        // selected frame.
        setEnabled(frameCount > 0);
    }
}
