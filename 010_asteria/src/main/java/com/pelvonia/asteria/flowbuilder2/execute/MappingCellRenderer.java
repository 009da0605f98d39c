/*
 * Renders MappingExpandItem cells: column 0 shows the display string in bold, other columns show
 * the value string with no icon, and any other value renders empty. An item with an error is drawn
 * in italic red on the table background, in place of the selection colors.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.swing.table.ExpandItemRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

@SuppressWarnings( "serial" )
public class MappingCellRenderer extends ExpandItemRenderer {

	private final Font BOLD_FONT;
	private final Font ERROR_FONT;
	private Border editableRowBorder = null;

	public MappingCellRenderer() {
		super( true );
		BOLD_FONT = getFont().deriveFont( Font.BOLD );
		ERROR_FONT = getFont().deriveFont( Font.ITALIC );
	}

	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
		super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
		// Built once from the first table's grid color: a one-pixel line on the left edge only.
		if( editableRowBorder == null ) {
			editableRowBorder = new MatteBorder( 0, 1, 0, 0, table.getGridColor() );
		}

		Color fc = null;
		Color bc = null;
		Font font = table.getFont();
		MappingExpandItem mb = null;

		if( value instanceof MappingExpandItem ) {
			mb = (MappingExpandItem) value;
			if( column == 0 ) {
				font = BOLD_FONT;
				setText( mb.getDisplayString() );
			} else {
				setIcon( null );
				setText( mb.getValueString() );
				// cell types from 1010 up get the editable row border
				if( mb.getCellType() >= 1010 ) {
					if( !hasFocus ) {
						setBorder( editableRowBorder );
					}
				} else {
					setBorder( null );
				}
			}
		} else {
			setIcon( null );
			setText( null );
		}
		if( mb != null && mb.getError() != null ) {
			font = ERROR_FONT;
			fc = Color.red;
			bc = table.getBackground();
		} else {
			if( isSelected ) {
				fc = table.getSelectionForeground();
				bc = table.getSelectionBackground();
			} else {
				fc = table.getForeground();
				bc = table.getBackground();
			}
		}
		setForeground( fc );
		setBackground( bc );
		setFont( font );
		return this;
	}

}
