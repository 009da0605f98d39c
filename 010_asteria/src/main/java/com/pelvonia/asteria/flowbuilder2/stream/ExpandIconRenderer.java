/*
 * Table-cell renderer for property names in the stream editor. It applies colours configured in
 * the UI profile and, for a StreamTableModel with more than one real row, attaches an
 * expand/collapse icon that is drawn only in the top-left cell.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.property.inspector.PropertyNameRenderer;
import com.pelvonia.gui.util.ExpandIcon;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

class ExpandIconRenderer extends PropertyNameRenderer
{
	/**
	 * Foreground and background are read once, when the class loads. Each stays null when
	 * strToColor falls back to the null default it is given, and a null colour leaves the base
	 * renderer's colour unchanged.
	 */
	private static Color FC = null;
	private static Color BC = null;
	static
	{
		UserProfile profile = UIProfile.getInstance ( );

	    String color = profile.getString ( "StreamEditor.name.foreground" );
	    
	    FC = ParserUtil.strToColor ( color, null );

	    color = profile.getString ( "StreamEditor.name.background" );
		
		BC = ParserUtil.strToColor ( color, null );
	}
	
	/**
	 * A single icon instance is reconfigured on every call before it is set on the component.
	 */
	private ExpandIcon _icon;
	
	ExpandIconRenderer ( )
	{
		_icon = new ExpandIcon ( );
	}
	
	public Component getTableCellRendererComponent ( JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column )
	{
		Component ret = super.getTableCellRendererComponent ( table, value,
				                isSelected, hasFocus, row, column );
		
		ExpandIcon icon = null;
		
		if ( table.getModel ( ) instanceof StreamTableModel )
		{
			StreamTableModel model = (StreamTableModel) table.getModel ( );

			if ( model.getRealRowCount ( ) > 1 )
			{
				icon = _icon;
				
				// The icon is two pixels shorter than the row so it fits within the cell.
				icon.setIconHeight ( table.getRowHeight ( row ) - 2 );

				// Other cells still receive the icon but with drawing off. With one real row, or
				// with a different model, the icon stays null and setIcon clears it.
				if ( row == 0 && column == 0 )
				{
					icon.setDraw ( true );
					icon.setExpand ( model.isExpand ( ) );
				}
				else
				{
					icon.setDraw ( false );
				}
			}
		}
		
		if ( FC != null )
		{
			setForeground ( FC );
		}
		if ( BC != null )
		{
			setBackground ( BC );
		}
		
		setIcon ( icon );
		
		return ret;
	}
}
