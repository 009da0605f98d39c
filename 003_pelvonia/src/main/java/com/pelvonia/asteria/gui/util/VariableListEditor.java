/*
 * Shows a VariableList in a Swing table by wrapping a VariableListTableModel, and every accessor
 * here casts the model and delegates to it. The constructor installs a ValueCellEditor for the
 * value column and a Delete-key action that clears the selected row's value. The editable flag and
 * the current list both live in the model, so this table keeps no state of its own.
 */
package com.pelvonia.asteria.gui.util;

import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * variable 정보를 table에 표시한다.
 * 
 * @see com.pelvonia.asteria.value.VariableList
 */
public class VariableListEditor extends JTable
{
	public VariableListEditor() {
		super(new VariableListTableModel());
		
		// Only column 2 gets an editor because the model reports every other column as not
		// editable.
		getColumnModel().getColumn(2).setCellEditor(new ValueCellEditor());

		// delete key-binding
		InputMap imap = getInputMap();
		// The third argument binds the key release, so the clear happens when Delete is let go.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "DeleteField");
		ActionMap amap = getActionMap();
		amap.put("DeleteField", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The editable check is repeated here because setValueAt goes straight to the
				// model without asking isCellEditable.
				if (getVariableList() == null || !isEditable()) return;
				int row = getSelectedRow();
				// 값을 clear한다.
				setValueAt(null, row, 2);
			}
		});

		// With reordering off, view column 2 is always model column 2, which the Delete action
		// depends on.
		getTableHeader().setReorderingAllowed(false); // Column Reordering Disable
	}
	
	public void setVariableList(VariableList variableList) {
		VariableListTableModel model = (VariableListTableModel)getModel();
		model.setVariableList(variableList);
	}
	
	public VariableList getVariableList() {
		VariableListTableModel model = (VariableListTableModel)getModel();
		return model.getVariableList();
	}

	public boolean isEditable() {
		VariableListTableModel model = (VariableListTableModel)getModel();
		return model.isEditable();
	}
	
	public void setEditable(boolean editable) {
		VariableListTableModel model = (VariableListTableModel)getModel();
		model.setEditable(editable);
	}
	
	public void clear() {
		VariableListTableModel model = (VariableListTableModel)getModel();
		VariableList variableList = model.getVariableList();
		if (variableList == null) return;
		for (int i = 0; i < variableList.size(); i++) {
			Value value = variableList.getValue(i);
			value.setNull();
		}
		// One event after the loop repaints every row at once.
		model.fireTableDataChanged();
	}
	
	public void fireTableDataChanged() {
		VariableListTableModel model = (VariableListTableModel)getModel();
		model.fireTableDataChanged();
	}
	
}
