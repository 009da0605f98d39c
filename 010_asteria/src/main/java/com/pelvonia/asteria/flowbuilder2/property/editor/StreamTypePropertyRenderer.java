/*
 * Renders a stream-type property cell using the choice item's display name as its text, and
 * switches to italics when the property's stream definition has a reference id.
 */
package com.pelvonia.asteria.flowbuilder2.property.editor;

import com.pelvonia.asteria.flowbuilder2.stream.StreamTypeProperty;
import com.pelvonia.gui.property.editor.DefaultPropertyRenderer;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

public class StreamTypePropertyRenderer extends DefaultPropertyRenderer {

    public StreamTypePropertyRenderer() {
    }

    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component cmp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // A null display name is shown as an empty string.
        Object o = getDisplayName(value);// this set displayname to the label text.
        setText((o == null) ? "" : o.toString());
        StreamTypeProperty stp = (StreamTypeProperty) getProperty();
        // The italic font reuses the table's font family and size; unreferenced definitions keep
        // the font set by the superclass.
        if (stp != null && stp.getStreamDefinition().getReferenceId() != null) {
            Font font = table.getFont();
            setFont(new Font(font.getFamily(), Font.ITALIC, font.getSize()));
        }
        return cmp;
    }

    protected Object getDisplayName(Object o) {
        // Without a choice provider or its display-name provider, the value is returned unchanged.
        ChoiceItemProvider cip = (ChoiceItemProvider) getProperty().getAdapter(ChoiceItemProvider.class);
        if (cip != null && cip.getChoiceItemDisplayNameProvider() != null) {
            return cip.getChoiceItemDisplayNameProvider().getDisplayName(o);
        }
        return o;
    }
}
