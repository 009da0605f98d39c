/*
 * Turns DocumentListener into a single callback: on any insert, removal or attribute change it
 * reads the whole document text and passes it to textChanged, which subclasses implement. If
 * reading the text fails, the exception is dropped and textChanged is not called.
 */
package com.pelvonia.gui.util;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public abstract class TextHandler implements DocumentListener {

    public abstract void textChanged(String str);

    private void checkString(DocumentEvent e) {
        try {
            String s = e.getDocument().getText(0, e.getDocument().getLength());
            textChanged(s);
        } catch (BadLocationException e1) {
        }
    }

    // DocumentListener
    public void changedUpdate(DocumentEvent e) {
        checkString(e);
    }

    public void insertUpdate(DocumentEvent e) {
        checkString(e);
    }

    public void removeUpdate(DocumentEvent e) {
        checkString(e);
    }

}
