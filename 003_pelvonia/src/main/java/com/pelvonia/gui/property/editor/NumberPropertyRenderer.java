/*
 * Renders number cells in a property table by replacing the default text with the property's own
 * NumberFormat, with the property's string value for BigDecimal properties, or with the plain
 * digits of a BigDecimal value.
 */
package com.pelvonia.gui.property.editor;

import com.pelvonia.gui.property.NumberProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;

import java.awt.Component;
import java.math.BigDecimal;
import java.text.NumberFormat;

import javax.swing.JTable;

public class NumberPropertyRenderer extends DefaultPropertyRenderer {
    public NumberPropertyRenderer() {
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value,
    boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass call runs first; the branches below only replace its text, so when none
        // applies, such as for a null value, its text stands.
        super.getTableCellRendererComponent(table, value, isSelected,
                                            hasFocus, row, column);
        Property prop = PropertyUtil.getNakedProperty(getProperty());
        if (value != null && prop instanceof NumberProperty) {
            NumberProperty np = (NumberProperty) prop;
            NumberFormat fmt = np.getFormat();
            if (fmt != null) {
                setText(fmt.format(value));
            } else if (np.isBigDecimal()){
                setText(np.getValueAsString());
            }
        } else if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so a value of 1E+3 shows as 1000.
            setText(((BigDecimal)value).toPlainString());
        }
        return this;
    }
}
