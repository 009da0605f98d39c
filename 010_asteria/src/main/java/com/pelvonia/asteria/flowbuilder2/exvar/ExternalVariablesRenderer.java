/*
 * Draws cells of the external-variables table for two kinds of row. Group header rows, given as
 * ExternalVariablesTableModel.Info, appear bold with an expand icon and the title colors, with
 * their label in the first column. Variable rows show the name, type, default value and
 * description in columns 0 to 3.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.gui.util.ExpandIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class ExternalVariablesRenderer extends DefaultTableCellRenderer
{

	/**
	 * Title colors are read from the UI profile once, at class load; null keeps the table's own
	 * colors.
	 */
	private static Color TITLE_FC = null;
	private static Color TITLE_BC = null;
	
	static {
		UserProfile profile = UIProfile.getInstance();
		TITLE_FC = ParserUtil.strToColor(profile.getString("ExVarView.title.foreground"),null);
		TITLE_BC = ParserUtil.strToColor(profile.getString("ExVarView.title.background"),null);
	}
	
	/**
	 * One icon instance is reused for every header cell and updated before each paint.
	 */
	private ExpandIcon _icon = new ExpandIcon();

	public Component getTableCellRendererComponent(JTable table,
				Object value,boolean isSelected,
				boolean hasFocus,int row,int column)
	{
		Icon icon = null;
		Font font = table.getFont();
		Color fc = table.getForeground();
		Color bc = table.getBackground();
		
		if(value instanceof ExternalVariablesTableModel.Info) {
			ExternalVariablesTableModel.Info info = 
							(ExternalVariablesTableModel.Info)value;
			// Header text appears only in column 0; the other columns of a header row render
			// blank.
			value = column==0 ? info.getLabel() : null;
			font = font.deriveFont(Font.BOLD);
			if(column == 0) {
				// The icon is 2 pixels shorter than the row, e.g. 14 for a 16-pixel row.
				_icon.setIconHeight(table.getRowHeight(row)-2);
				_icon.setExpand(info.isExpand());
				icon = _icon;
			}
			if(TITLE_FC != null) fc = TITLE_FC;
			if(TITLE_BC != null) bc = TITLE_BC;
		}
		else if(value instanceof Variable) {
			Variable v = (Variable)value;
			switch(column) {
			case 0 : value = v.getName(); break;
			case 1 : value = v.getType(); break;
			case 2 : value = v.getDefaultValue(); break;
			case 3 : value = v.getDescription(); break;
			}
		}

		Component ret = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
		// The icon is set on every call, null for variable rows, because one shared renderer
		// paints all cells and would otherwise keep the last header's icon.
		setIcon(icon);
		setFont(font);
		// Selected cells keep the selection colors set by the superclass.
		if(!isSelected) {
			setForeground(fc);
			setBackground(bc);
		}
		
		return ret;
	}
}
