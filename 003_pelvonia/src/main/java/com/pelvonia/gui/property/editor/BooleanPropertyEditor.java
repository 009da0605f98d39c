/*
 * Edits a boolean property with a check box centered in its cell, starting on a single click like
 * the default editor.
 */
package com.pelvonia.gui.property.editor;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

public class BooleanPropertyEditor extends DefaultPropertyEditor {
    
    public BooleanPropertyEditor() {
        super(new JCheckBox());
        JCheckBox cb = (JCheckBox) getComponent();
        cb.setHorizontalAlignment(SwingConstants.CENTER);
    }
    
}
