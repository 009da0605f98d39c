/*
 * Shows a RecordTableModel in a JTable whose cells are all drawn and edited through the Variable
 * cell renderer and editor. The editable flag, clearing and row-list access are passed straight to
 * that model, and pressing Delete removes the selected record row.
 */
package com.pelvonia.asteria.flowbuilder2.stream.builder;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableCellEditor;
import com.pelvonia.asteria.flowbuilder2.variable.VariableCellRenderer;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;

class RecordEditor extends JTable {
	public RecordEditor(FieldDefinition fd) {
		super(new RecordTableModel(fd));
		
		setDefaultEditor(Variable.class, new VariableCellEditor());
		setDefaultRenderer(Variable.class, new VariableCellRenderer());		
		setGridColor(UIProfile.TABLE_LINE_COLOR);
		
		InputMap imap = getInputMap();
		// The keystroke fires on key release, and the action is found through the ActionMap under
		// the same "DeleteField" name.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "DeleteField");
		
		ActionMap amap = getActionMap();		
		amap.put("DeleteField", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				int row = getSelectedRow();
				
				// Selecting the trailing blank row passes an index equal to the record count,
				// which deleteRow ignores.
				if (row != -1) {
					RecordTableModel model = (RecordTableModel)getModel();
					model.deleteRow(row);
				}
			}
		});
		
		// Column order must stay fixed because model columns map to positions in each row's
		// Value[].
		getTableHeader().setReorderingAllowed(false);
	}

	public boolean isEditable() {
		RecordTableModel model = (RecordTableModel)getModel();
		
		return model.isEditable();
	}
	
	public void setEditable(boolean b) {
		RecordTableModel model = (RecordTableModel)getModel();
		model.setEditable(b);
	}
	
	public void clear() {
		RecordTableModel model = (RecordTableModel)getModel();
		model.clear();
	}
	
	public List getRecordList() {
		RecordTableModel model = (RecordTableModel)getModel();
		return model.getRecordList();
	}
	
	public void setRecordList(List list) {
		RecordTableModel model = (RecordTableModel)getModel();
		model.setRecordList(list);
	}
}
