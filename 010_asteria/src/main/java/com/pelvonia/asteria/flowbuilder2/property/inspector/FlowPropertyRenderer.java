/*
 * Renders value cells whose text is not the stored value: for a FlowProperty it shows the mapping,
 * the macro, or the name of the link that replaces it, in an italic form of the table font. Any
 * other non-null value is shown through toString.
 */
package com.pelvonia.asteria.flowbuilder2.property.inspector;

import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.gui.property.Property;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class FlowPropertyRenderer extends DefaultTableCellRenderer
{
	private Font _font = null;

    public FlowPropertyRenderer()
    {
    }

    public Component getTableCellRendererComponent(JTable table,
		Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
		// The italic font is derived from the first table this renderer draws for and reused
		// afterwards.
		if (_font == null)
			_font = table.getFont().deriveFont(Font.ITALIC);

		String newValue = null;

		if (value instanceof FlowProperty)
		{
			FlowProperty prop = (FlowProperty) value;
			newValue = getPropertyString(prop); 
		}
		else
		{
			if (value != null)
				newValue = value.toString();
		}

        Component ret = super.getTableCellRendererComponent(table, newValue,
        	isSelected, hasFocus, row, column);
        
        ret.setFont(_font);
        return ret;
    }
	
	/**
	 * Chooses the text in a fixed order: a mapping over a macro, a macro over a replacing link,
	 * and only then the plain value. In the link case the owner must be a Function and the
	 * link-name property's value a Link; the text is that link's start connector presentation
	 * name.
	 */
	public static String getPropertyString(FlowProperty prop)
	{
		if (prop.isMapping())
			return prop.getMapping();

		if (prop.isUseMacro())
			return prop.getMacro();

		if (prop.getReplaceLinkIndex() != -1)
		{
			Function f = (Function) prop.getOwner();
			Property prop2 = f.getLinkNameProperties().getProperty(prop.getReplaceLinkIndex());
			if (prop2 != null && prop2.getValue() != null)
			{
				Link link = (Link) prop2.getValue();
				return link.getStartConnector().getPresentationName();
			}
		}
		
		return prop.getValueAsString();
	}
}
