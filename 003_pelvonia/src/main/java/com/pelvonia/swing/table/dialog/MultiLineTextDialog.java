/*
 * Modal multi-line variant holding a plain-text editor pane inside a scroll pane of fixed 400x300
 * preferred size, centered on its owner. createDialog picks the Frame or Dialog constructor from
 * the owner's type and treats a null owner as a Frame.
 */
package com.pelvonia.swing.table.dialog;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class MultiLineTextDialog extends AbstractTextDialog {
    public MultiLineTextDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
        setLocationRelativeTo(owner);
    }
    public MultiLineTextDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
        setLocationRelativeTo(owner);
    }
    // サイズは固定
    private void init() {
        // The text/plain type keeps the content as plain text rather than styled markup.
        JEditorPane text = new JEditorPane("text/plain", "");
        JScrollPane sp = new JScrollPane(text);
        // The preferred size is set on the scroll pane so pack gives the same size whatever the
        // text.
        sp.setPreferredSize(new Dimension(400, 300));
        super.init(sp, text);
    }
    // Static Functions -------------------------------------------------------
    public static MultiLineTextDialog createDialog(Window owner, String title) {
        // A null owner goes through the Frame constructor; any owner that is neither a Frame nor a
        // Dialog fails the Dialog cast.
        if (owner == null || owner instanceof Frame) {
            return new MultiLineTextDialog((Frame)owner, title, true);
        } else {
            return new MultiLineTextDialog((Dialog)owner, title, true);
        }
    }
}
