/*
 * Renders the single column of the definition table in two styles. Category header rows use this
 * label itself: bold text on light gray with an expand icon. Entry rows return one shared check
 * box whose tick, enabled state and font mirror the entry. Fonts are derived once from the label's
 * default font in the constructor.
 */
package com.pelvonia.gui.namedef;

import com.pelvonia.gui.util.ExpandIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class NameDefRenderer extends DefaultTableCellRenderer {
	private ExpandIcon _icon = new ExpandIcon();
	
	private Font _normalFont;
	private Font _boldFont;
	private Font _italicFont;
	
	private JCheckBox _checkBox = new JCheckBox(); 
	
	public NameDefRenderer() {
		_normalFont = getFont();
		// Derived from the label's starting font, so a later setFont on this renderer does not
		// change the bold or italic variants.
		_boldFont = getFont().deriveFont(Font.BOLD);
		_italicFont = getFont().deriveFont(Font.ITALIC);
	}
	
	public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
		if (value instanceof CategoryInfo) {
			CategoryInfo info = (CategoryInfo)value;
			value = info.getCategory();
			setBackground(Color.lightGray);
			setFont(_boldFont);
			// The icon is two pixels shorter than the row, so it fits rows of varying height.
			_icon.setIconHeight(table.getRowHeight(row) - 2);
			_icon.setExpand(info.isExpand());
			setIcon(_icon);
			
			// The super call must come last, because it applies the selection colors and sets the
			// text from value, which by now holds the category name.
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		} else {
			// Any non-category value is assumed to be a NameDef; a null row value would fail here.
			NameDef def = (NameDef)value;
			
			if (isSelected) {
				_checkBox.setBackground(table.getSelectionBackground());
				_checkBox.setForeground(table.getSelectionForeground());
			} else {
				_checkBox.setBackground(table.getBackground());
				_checkBox.setForeground(table.getForeground());
			}
			_checkBox.setBorder(getBorder());
			_checkBox.setEnabled(def.isEditable());
			_checkBox.setSelected(def.isSelected());
			// Entries that can't be edited appear disabled and italic, matching the table, which
			// ignores clicks on them.
			_checkBox.setFont(def.isEditable() ? _normalFont : _italicFont);
			_checkBox.setText(def.getDisplayName());
			
			return _checkBox;
		}
	}
}
