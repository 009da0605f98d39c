package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renders the external library directory names of the server combo box with a folder icon.
 */
@SuppressWarnings("serial")
class DirItemRenderer extends DefaultListCellRenderer {
	@SuppressWarnings("rawtypes")
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component cmp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		((JLabel) cmp).setIcon(IconConstants.DIRECTORY_CLOSE);
		return cmp;
	}
}
