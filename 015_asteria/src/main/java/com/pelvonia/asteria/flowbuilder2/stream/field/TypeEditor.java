package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/**
 * Table cell editor that picks a field type from a combo box. The cell value is the chosen
 * FieldType.
 */
public class TypeEditor extends DefaultCellEditor {

    private static final long serialVersionUID = 1L;

    public TypeEditor(FieldType[] types) {
        super(new JComboBox<FieldType>());
        setItems(types);
    }

    /**
     * Replaces the listed types, in the given order.
     */
    @SuppressWarnings("unchecked")
    public void setItems(FieldType[] types) {
        JComboBox<FieldType> combo = (JComboBox<FieldType>) getComponent();
        combo.removeAllItems();
        for (int i = 0; i < types.length; i++) {
            combo.addItem(types[i]);
        }
    }
}
