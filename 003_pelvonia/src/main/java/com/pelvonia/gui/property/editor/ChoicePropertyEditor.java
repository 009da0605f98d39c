/*
 * Edits a property by picking from a combo box whose entries come from the property's
 * ChoiceItemProvider adapter. Each time editing starts, prepareItems rebuilds the list and the
 * selection from the provider and turns objects into display names. When editing ends,
 * getCellEditorValue maps the chosen or typed text back to the real object. The combo is editable
 * only when the provider allows free input; with no provider the list stays empty and the combo is
 * not editable.
 */
package com.pelvonia.gui.property.editor;

import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DisplayNameProvider;

import java.awt.Component;
import java.lang.reflect.Field;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class ChoicePropertyEditor extends DefaultPropertyEditor {

    public ChoicePropertyEditor() {
        super(new JComboBox());
        JComboBox combo = (JComboBox) getComponent();
        // A heavyweight popup lets the list draw above heavyweight components that would otherwise
        // cover it.
        combo.setLightWeightPopupEnabled(false);
        
        // Force a heavyweight popup by setting Swing's internal client property on the combo box itself
        try {
            // The key is read by reflection from a non-public Swing class; if that lookup fails,
            // the stack trace is printed and the combo keeps only the setting above.
            Class clazz = Class.forName("javax.swing.ClientPropertyKey");
            Field field = clazz.getDeclaredField("PopupFactory_FORCE_HEAVYWEIGHT_POPUP");
            field.setAccessible(true);
            combo.putClientProperty(field.get(null), Boolean.TRUE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Clears and refills the combo on every edit, so items from one property never carry over to
     * the next row that shares this editor.
     */
    private void prepareItems(Object value) {
        ChoiceItemProvider cip = (ChoiceItemProvider) getProperty().getAdapter(ChoiceItemProvider.class);
        JComboBox combo = (JComboBox) getComponent();
        combo.removeAllItems();
        boolean bEditable = false;
        DisplayNameProvider dnp = null;
        if (cip != null) {
            dnp = cip.getChoiceItemDisplayNameProvider();
            Object[] items = cip.getChoiceItems();
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    Object o = items[i];
                    if (dnp != null) {
                        o = dnp.getDisplayName(o);
                    }
                    combo.addItem(o);
                }
            }
            
            // A choice-only provider gives a fixed list, and any other provider lets the user type
            // a value that is not in the list.
            bEditable = !cip.isChoiceOnly();
        }
        // The current value is selected as its display name so it matches the entries added above.
        combo.setSelectedItem(dnp == null ? value : dnp.getDisplayName(value));
        combo.setEditable(bEditable);
    }
    
    @Override
    public Component getTableCellEditorComponent(
            JTable table, Object value, boolean isSelected, int row, int column) {
        
        prepareItems(value);
        return getComponent();
    }
    
    @Override
    public Object getCellEditorValue() {
        Object o = super.getCellEditorValue();
        Component editorComponent = getComponent();
        // For an editable combo the text in the editor field is read instead, because typed text
        // that has not been committed is not yet the selected item.
        if (   editorComponent instanceof JComboBox
            && ((JComboBox) editorComponent).isEditable()) {
            ComboBoxEditor editor = ((JComboBox) editorComponent).getEditor();
            if (editor != null) {
                o = editor.getItem();
            }
        }
        
        ChoiceItemProvider cip = (ChoiceItemProvider) getProperty().getAdapter(ChoiceItemProvider.class);
        // Only strings are mapped back, since display names are strings; other items pass through
        // unchanged.
        if (cip != null && o instanceof String) {
            DisplayNameProvider dnp = cip.getChoiceItemDisplayNameProvider();
            if (dnp != null) {
                o = dnp.getRealObject((String) o);
            }
        }
        return o;
    }
    
}
