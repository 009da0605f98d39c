/*
 * Edits numeric properties in a number field whose document is set up again for each edit from the
 * property's NumberInfoProvider. The same provider decides the result type: null for an empty
 * field, BigDecimal when requested, Double when decimals are allowed, and Long otherwise.
 */
package com.pelvonia.gui.property.editor;

import com.pelvonia.gui.property.provider.NumberInfoProvider;
import com.pelvonia.swing.JNumberField;
import com.pelvonia.swing.text.NumberDocument;

import java.awt.Component;

import javax.swing.JTable;

public class NumberPropertyEditor extends DefaultPropertyEditor {
    
    private NumberDocument _doc;
    
    public NumberPropertyEditor() {
        super(new JNumberField());
        // Kept so that each edit can change what input the document accepts.
        _doc = (NumberDocument) ((JNumberField) getComponent()).getDocument();
    }
    
    @Override
    public Component getTableCellEditorComponent(
            JTable table, Object value, boolean isSelected,
            int row, int column) {

        // Negative and decimal input are allowed by default when the property has no provider. An
        // integer property turns decimals off, so its value later comes back as a Long.
        boolean bAN = true;
        boolean bAD = true;
        NumberInfoProvider np = (NumberInfoProvider) getProperty().getAdapter(NumberInfoProvider.class);
        if (np != null) {
            bAN = np.isAllowNegative();
            bAD = !np.isInteger();
        }
        
        _doc.setAllowNegative(bAN);
        _doc.setAllowDouble(bAD);
        
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
    
    @Override
    public Object getCellEditorValue() {
        JNumberField c = (JNumberField) getComponent();
        if (c.isNull()) {
            return null;
        }
        NumberInfoProvider np = (NumberInfoProvider) getProperty().getAdapter(NumberInfoProvider.class);
        // BigDecimal takes precedence over the choice between Double and Long.
        if (np != null && np.isBigDecimal()) {
            return c.decimalValue();
        } else if (c.isAllowDouble()) {
            return new Double(c.doubleValue());
        }
        return new Long(c.longValue());
    }
}
