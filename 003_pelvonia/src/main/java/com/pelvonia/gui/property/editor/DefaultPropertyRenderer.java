/*
 * Table cell renderer that stores the Property it draws, so subclasses can query the property's
 * adapters while rendering.
 */
package com.pelvonia.gui.property.editor;

import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.util.FontSupport;

import javax.swing.table.DefaultTableCellRenderer;

public class DefaultPropertyRenderer extends DefaultTableCellRenderer implements PropertyRenderer, FontSupport {

    private Property _prop;
    
    @Override
    public void setProperty(Property prop) {
        _prop = prop;
    }
    
    public Property getProperty() {
        return _prop;
    }
    
}
