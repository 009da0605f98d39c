/*
 * Renders a choice property's cell as the display name that its ChoiceItemProvider gives for the
 * value, or as the raw value when there is no provider. setProperty must be called before
 * rendering, because the adapter lookup goes through the stored property.
 */
package com.pelvonia.gui.property.editor;

import com.pelvonia.gui.property.provider.ChoiceItemProvider;

import java.awt.Component;

import javax.swing.JTable;

public class ChoicePropertyRenderer extends DefaultPropertyRenderer {
    
    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // Called first so that colors, border and font follow the table's selection and focus
        // state; only the text is replaced afterwards.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        
        Object o = getDisplayName(value);
        setText(o == null ? "" : o.toString());
        return this;
    }
    
    private Object getDisplayName(Object o) {
        ChoiceItemProvider cip = (ChoiceItemProvider) getProperty().getAdapter(ChoiceItemProvider.class);
        if (cip != null && cip.getChoiceItemDisplayNameProvider() != null) {
            return cip.getChoiceItemDisplayNameProvider().getDisplayName(o);
        }
        return o;
    }
    
}
