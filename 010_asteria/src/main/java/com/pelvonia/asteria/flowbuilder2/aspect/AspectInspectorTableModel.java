/*
 * Inspector table model for aspect objects that treats the object's name property specially. A
 * flag chosen at construction decides whether the name row is editable. When the flag is off, the
 * name value is drawn with the table header's background; when it is on, the whole value column
 * uses the inner renderer with a green foreground. Other cells fall back to
 * FlowInspectorTableModel, which also receives the macro and flow-property renderers.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.property.inspector.FlowInspectorTableModel;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.inspector.PropertyEditable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class AspectInspectorTableModel extends FlowInspectorTableModel {

	private boolean enableNameProperty  = false;
	private TableCellRenderer cellRenderer = null;

	public AspectInspectorTableModel() {
		this(false);
	} // end AspectInspectorTableModel()

    public AspectInspectorTableModel(boolean nameEnable) {
    	this(nameEnable, null, null);
    } // end AspectInspectorTableModel

	public AspectInspectorTableModel(
			TableCellRenderer macro,
			TableCellRenderer flowprop) {
		this(false, macro, flowprop);
	} // end AspectInspectorTableModel()

    public AspectInspectorTableModel(
    		boolean enable, 
    		TableCellRenderer macro,
    		TableCellRenderer flowprop) {
    	super(macro, flowprop);

        enableNameProperty = enable;
        cellRenderer = new CellRenderer();
    } // end AspectInspectorTableModel()

    public TableCellRenderer getCellRenderer(int row, int column) {
        // Column 1 holds the values: with the flag off only the name row gets the inner renderer,
        // with it on every row's value cell does, not just the name.
        if(column == 1 
        		&& isNameProperty(getProperty(row)) && !enableNameProperty) {
            return cellRenderer;
    	} else if(column == 1 && enableNameProperty){
    		return cellRenderer;
    	}

    	return super.getCellRenderer(row, column);
    } // end getCellRenderer()

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// The name row is editable exactly when the flag is set, whatever the base model would
		// say; other rows keep the base rule.
		if(isNameProperty(getProperty(rowIndex))) {
			return enableNameProperty;
		}
		return super.isCellEditable(rowIndex, columnIndex);
	} // end isCellEditable()

    protected boolean isNameProperty(Property prop) {
    	if(prop == null) return false;

    	PropertyEditable pe = getPropertyEditable();
    	if(pe instanceof BaseObject) {
    		BaseObject o = (BaseObject) pe;
    		// Compared by reference after unwrapping with getNakedProperty, so a wrapped property
    		// still matches; an editable that is not a BaseObject never has a name row.
    		if(o.getNameProperty() == PropertyUtil.getNakedProperty(prop)){
    			return true;
    		}
    	}
    	return false;
    } // end isNameProperty()

    class CellRenderer extends DefaultTableCellRenderer {

    	Color disableColor = new Color(10, 210, 10);

        public Component getTableCellRendererComponent(
        		JTable table, Object value, 
        		boolean isSelected, boolean hasFocus,
                int row, int column) {

            // The base call sets text and selection colours; the colours below then replace them,
            // so selection highlighting is not shown in these cells.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if(!enableNameProperty) {
                setForeground(table.getForeground());
                setBackground(table.getTableHeader().getBackground());
            } else {
            	setForeground(disableColor);
            	setBackground(table.getBackground());
            }

            return this;
        } // getTableCellRendererComponent()
    } // end CellRenderer
	
} // end class AspectInspectorTableModel
