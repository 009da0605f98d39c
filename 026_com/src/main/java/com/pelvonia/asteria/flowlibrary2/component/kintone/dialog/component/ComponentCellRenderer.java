/*
 * Draws table cells whose model values are Swing components and grows each row to fit its
 * component. A component implementing ADComponent is shown through a fresh label carrying its text
 * value. Other components are returned directly after colouring and enabling. The selected-row
 * colours come from the constructor, and the enabled flag comes from setEnabled.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class ComponentCellRenderer implements TableCellRenderer{
	protected Color _selectedRowForegroundColor = Color.black;
	protected Color _selectedRowBackgroundColor = Color.white;
	private boolean _enable = true;

	public ComponentCellRenderer(){
	}
	public ComponentCellRenderer(Color foregroundColor,Color backgroundColor){
		_selectedRowForegroundColor = foregroundColor;
		_selectedRowBackgroundColor = backgroundColor;
	}

	public void setEnabled(boolean b) {
		_enable = b;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table , Object value , boolean isSelected , boolean hasFocus , int row , int column){
		// Reads the component from the model rather than using the value argument, so the model
		// must be a DefaultTableModel holding a JComponent in every cell.
		JComponent component = (JComponent)((DefaultTableModel)table.getModel()).getValueAt(row, column);
		Dimension d = component.getPreferredSize();
		// Row heights only grow: a taller component raises the row, and a shorter one leaves it
		// unchanged.
		if (table.getRowHeight(row) < d.height) {
			table.setRowHeight(row, d.height);
		}

		// 選択状態に色を付ける場合
		if (component instanceof ADComponent) {
			ADComponent adc = (ADComponent)component;
			JLabel label = new JLabel(adc.getValue());
			label.setOpaque(true);
			label.setPreferredSize(component.getPreferredSize());
			label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
			// Compares with getSelectedRow, which returns the first selected row, so with several
			// rows selected only that one is coloured.
			if(row == table.getSelectedRow()){
				label.setBackground(_selectedRowBackgroundColor);
				label.setForeground(_selectedRowForegroundColor);
	        }
			else {
				label.setBackground(null);
				label.setForeground(null);
			}
			return label;
		}
		else {
			if(row == table.getSelectedRow()){
				component.setBackground(_selectedRowBackgroundColor);
				component.setForeground(_selectedRowForegroundColor);
	        }
			else {
				component.setBackground(null);
				component.setForeground(null);
			}
			// Only directly drawn components follow setEnabled; the label branch ignores the flag.
			component.setEnabled(_enable);
			return component;

		}
	}
}
