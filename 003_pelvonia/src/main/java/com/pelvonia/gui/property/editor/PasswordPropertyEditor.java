/*
 * Property cell editor that edits through a JPasswordField, hiding typed characters.
 */
package com.pelvonia.gui.property.editor;

import javax.swing.JPasswordField;

public class PasswordPropertyEditor extends DefaultPropertyEditor {
    public PasswordPropertyEditor() {
        super(new JPasswordField());
    }
}
