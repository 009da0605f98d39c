/*
 * JFrame that hosts a dialog built by a factory, acting as that dialog's owner. The constructor
 * hands this frame to the factory and copies the dialog's title onto the frame. show places the
 * frame at the screen's width and height coordinates, just past its bottom-right corner, shows the
 * frame and then the dialog; if the dialog is modal, that last call blocks until it closes.
 */
package com.pelvonia.asteria.usutils.swing;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * ダイアログを画面外に置いたフレームで包んで表示する。
 *
 */
public class DialogWrapper extends JFrame {
    private JDialog dialog;
    
    /**
     * ダイアログを生成するファクトリ
     *
     */
    public static interface DialogFactory {
        /**
         * Dialogを生成する。
         * @param owner
         * @return　JDialog ダイアログ
         */
        public JDialog createDialog(JFrame owner);
    }
    
    /**
     * ファクトリからダイアログを生成する。
     * @param factory
     */
    public DialogWrapper(DialogFactory factory) {
        super();
        // The factory must return a dialog; a null one fails on the title lookup in the next line.
        this.dialog = factory.createDialog(this);
        this.setTitle(this.dialog.getTitle());
    }
    
    /**
     * (non-Javadoc)
     * @see java.awt.Component#setVisible(boolean)
     */
    public void setVisible(boolean b) {
        super.setVisible(b);
    }
    
    /**
     * (non-Javadoc)
     * @see java.awt.Window#show()
     */
    public void show() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        this.setLocation(screen.width, screen.height);
        super.show();
        // The frame is shown first so that the owner is displayed before its dialog.
        this.dialog.show();
    }
    
    /**
     * (non-Javadoc)
     * @see java.awt.Window#hide()
     */
    public void hide() {
        // Hides only the frame; the dialog is not hidden here.
        super.hide();
    }
    
    /**
     * ダイアログを返す。
     * @return dialog　ダイアログ
     */
    public JDialog getDialog() {
        return this.dialog;
    }
}
