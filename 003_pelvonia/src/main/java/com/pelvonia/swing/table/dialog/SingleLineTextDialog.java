/*
 * Modal single-line variant holding a 40-column text field, not resizable, centered on its owner.
 * createDialog picks the Frame or Dialog constructor from the owner's type and treats a null owner
 * as a Frame.
 */
package com.pelvonia.swing.table.dialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JTextField;

public class SingleLineTextDialog extends AbstractTextDialog {
    public SingleLineTextDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
        setLocationRelativeTo(owner);
    }
    public SingleLineTextDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        init();
        setLocationRelativeTo(owner);
    }
    private void init() {
        JTextField text = new JTextField();
        // The column count sets the field's preferred width, which pack in init uses for the
        // dialog width.
        text.setColumns(40);
        super.init(text, text);
        getRootPane().setDefaultButton(getOKButton());
        // The size stays as computed by pack, since a single line needs no extra room.
        setResizable(false);
    }
    // Static Functions -------------------------------------------------------
    public static SingleLineTextDialog createDialog(Window owner, String title) {
        // Any owner that is neither null nor a Frame is cast to Dialog.
        if (owner == null || owner instanceof Frame) {
            return new SingleLineTextDialog((Frame)owner, title, true);
        } else {
            return new SingleLineTextDialog((Dialog)owner, title, true);
        }
    }
}
