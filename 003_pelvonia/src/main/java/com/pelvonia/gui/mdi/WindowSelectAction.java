/*
 * Opens a modal input dialog listing every frame by title, preselecting the frame that is
 * currently selected. It selects the frame the user picks. The menus add it only when the frame
 * count exceeds their entry limit.
 */
package com.pelvonia.gui.mdi;

import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;

import javax.swing.Action;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

/**
 * 選択可能なウインドウのリストです。
 *
 */
public class WindowSelectAction extends AbstractWindowAction {

    /**
     * コンストラクタ
     *
     * @param desktop DesktopPanelオブジェクト
     */
    public WindowSelectAction(JDesktopPane desktop) {
        super(desktop);
        String name = RESOURCE.getString("WindowMenu.SELECT");
        int n = KeyEvent.VK_S;
        putValue(Action.NAME, name);
        putValue(Action.MNEMONIC_KEY, new Integer(n));
    }

    protected void doAction(JInternalFrame[] frames) {
        JInternalFrame selectedFrame = getDesktop().getSelectedFrame();
        // Frames are wrapped so the dialog displays each one through Item.toString, that is, by
        // its title.
        Item[] items = new Item[frames.length];
        // Stays null when no frame is selected, so the dialog opens with no initial choice.
        Item sel = null;
        for (int i = 0; i < frames.length; i++) {
            items[i] = new Item(frames[i]);
            if (frames[i] == selectedFrame) {
                sel = items[i];
            }
        }

        // showInputDialog returns null when the dialog is cancelled, leaving the selection
        // unchanged.
        sel = (Item)JOptionPane.showInputDialog(getDesktop(),
            null, RESOURCE.getString("WindowMenu.SELECT_DIALOG_TITLE"),
            JOptionPane.PLAIN_MESSAGE, null, items, sel);
        if (sel != null) {
            try {
                // A vetoed selection is ignored silently.
                sel.frame.setSelected(true);
            } catch (PropertyVetoException e) {}
        }
    }

    /**
     * Wrapper pairing a frame with its title for display in the dialog.
     */
    private static class Item {
        public JInternalFrame frame;
        public Item(JInternalFrame frame) {
            this.frame = frame;
        }
        public String toString() {
            return frame.getTitle();
        }
    }
}
