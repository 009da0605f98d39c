/*
 * Builds the scrollable grid of conditions in the validator builder dialog, with add, delete,
 * import and export actions that a right-click popup menu shares with whatever else the dialog
 * binds them to. The constructor creates the four actions, then init wires up the
 * ConditionTableModel, the column editors and the popup. Each action first commits any pending
 * cell edit through notifyStopEditing. Add and delete then change the model directly and report to
 * the parent dialog, while import and export hand the work to the parent. Export starts disabled
 * and is switched on only through enableExportAction.
 */
package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

import com.pelvonia.asteria.usutils.Resources;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ConditionTable extends JScrollPane {
	Resources resources;
	
	private JTable table;
	private TablePopupMenu popup;
		
	/**
	 * Dialog that receives add and delete notifications and carries out import and export.
	 */
	private ValidatorBuilderDialogImpl parent;
	
	private Action addAction;
	private Action deleteAction;
	private Action importAction;
	private Action exportAction;
	
	/**
	 * The actions must exist before init runs, because init builds the popup from them and sets
	 * their enabled state.
	 */
	public ConditionTable(Resources resources, ValidatorBuilderDialogImpl parent, List conditions, int borderX, int borderY) {
		this.resources = resources;
		
		this.parent = parent;
		
		addAction = new AbstractAction(
				resources.getMnemonicString("ADD_ITEM_BUTTON"),
				resources.getIcon("ADD_ITEM_BUTTON")) {
			// Ending the edit first stores a half-typed cell value in its row before a new row is
			// appended.
			public void actionPerformed(ActionEvent e) {
				notifyStopEditing();
				addItem();
			}
		};
		addAction.putValue(Action.MNEMONIC_KEY, new Integer(resources.getMnemonicChar("ADD_ITEM_BUTTON")));
		
    	deleteAction = new AbstractAction(
    			resources.getMnemonicString("DELETE_ITEM_BUTTON"),
				resources.getIcon("DELETE_ITEM_BUTTON")) {
			public void actionPerformed(ActionEvent e) {
				notifyStopEditing();
				deleteItem();
			}
		};
		deleteAction.putValue(Action.MNEMONIC_KEY, new Integer(resources.getMnemonicChar("DELETE_ITEM_BUTTON")));

    	importAction = new AbstractAction(
    			resources.getMnemonicString("IMPORT_FILE_BUTTON"),
    			resources.getIcon("IMPORT_FILE_BUTTON")) {
			public void actionPerformed(ActionEvent e) {
				notifyStopEditing();
				importFile();
			}
		};
		importAction.putValue(Action.MNEMONIC_KEY, new Integer(resources.getMnemonicChar("IMPORT_FILE_BUTTON")));
    	
    	exportAction = new AbstractAction(
    			resources.getMnemonicString("EXPORT_FILE_BUTTON"),
				resources.getIcon("EXPORT_FILE_BUTTON")) {
			public void actionPerformed(ActionEvent e) {
				notifyStopEditing();
				exportFile();
			}
		};
		exportAction.putValue(Action.MNEMONIC_KEY, new Integer(resources.getMnemonicChar("EXPORT_FILE_BUTTON")));
		
		init(borderX, borderY, conditions);
	}
	
	/**
	 * Both press and release are checked because the popup trigger comes on press on some
	 * platforms and on release on others.
	 */
	private class TableMouseListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			checkPopup(e);
		}
		
		public void mouseReleased(MouseEvent e) {
			checkPopup(e);
		}
	}
	
	private class TablePopupMenu extends JPopupMenu {	    
	    public TablePopupMenu() {
	        add(addAction);
	        add(deleteAction);
	        addSeparator();
	        add(importAction);
	        add(exportAction);
	    }
	}
	
	private void init(int borderX, int borderY, List conditions) {
		popup = new TablePopupMenu();
		
		table = new JTable(new ConditionTableModel(resources, conditions));
		table.addMouseListener(new TableMouseListener());
		// With reordering off, view column indices always match model indices; setStreamType
		// relies on this when it retitles view column 1.
		table.getTableHeader().setReorderingAllowed(false);
		// Delete is enabled only while at least one row is selected. Events that are still
		// adjusting, such as those during a drag selection, are ignored until the final one
		// arrives.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting())
					deleteAction.setEnabled(table.getSelectedRowCount() != 0);
			}
		});
		deleteAction.setEnabled(false);
		// Export stays off until the parent calls enableExportAction.
		exportAction.setEnabled(false);
		
		// Fixed set of type names offered in the type column; the model stores the chosen string
		// as it is.
		Vector types = new Vector();
		types.add("string");
		types.add("int");
		types.add("boolean");
		types.add("enum");
		types.add("double");
		types.add("regex");
		JComboBox typeComboBox = new JComboBox(types);

		Vector constraints = new Vector();
		constraints.add(Constraint.ALL);
		constraints.add(Constraint.ANY);
		JComboBox constraintComboBox = new JComboBox(constraints);
		
		// getColumn finds columns by identifier, which here defaults to the header text from
		// ConditionTableModel.getColumnName, so these keys must match the ones the model uses.
		table.getColumn(resources.getString("TYPE_COLUMN_TITLE")).setCellEditor(new DefaultCellEditor(typeComboBox));
		table.getColumn(resources.getString("CONSTRAINT_COLUMN_TITLE")).setCellEditor(new DefaultCellEditor(constraintComboBox));
		// Min and max each get their own editor instance.
		table.getColumn(resources.getString("MIN_COLUMN_TITLE")).setCellEditor(new MinMaxTableCellEditor());
		table.getColumn(resources.getString("MAX_COLUMN_TITLE")).setCellEditor(new MinMaxTableCellEditor());
		
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(borderY, borderX, borderY, borderX), BorderFactory.createEtchedBorder()));
		// Listening on the scroll pane as well lets the popup open from the empty area below the
		// last row, where there is no table to receive the click.
		addMouseListener(new TableMouseListener());
		setViewportView(table);
	}
	
	private void checkPopup(MouseEvent e) {
		if (e.isPopupTrigger())
			popup.show(e.getComponent(), e.getX(), e.getY());
	}
	
	/**
	 * The model fires its insert event before the dialog is notified, so the table already shows
	 * the new row when the dialog reacts.
	 */
	void addItem() {
		((ConditionTableModel)table.getModel()).addCondition();
		parent.notifyConditionAdded();
	}
	
	void deleteItem() {
		int[] rows = table.getSelectedRows();
		// delete from the last selected row so earlier indices stay valid
		for (int i = rows.length - 1; i >= 0; i--)
			((ConditionTableModel)table.getModel()).deleteCondition(rows[i]);
		parent.notifyConditionDeleted();
	}
	
	void importFile() {
		parent.importFile();
	}
	
	void exportFile() {
		parent.exportFile();
	}
	
	/**
	 * A null argument is ignored and the previous type stays. Otherwise the model redraws its
	 * data, then the header of column 1 (the name column) is retitled and repainted, because
	 * changing the header value alone doesn't repaint it.
	 */
	void setStreamType(StreamType streamType) {
		if (streamType != null) {
			((ConditionTableModel)table.getModel()).setStreamType(streamType);
			table.getColumnModel().getColumn(1).setHeaderValue(streamType.getColumnTitle());
		    table.getTableHeader().repaint();
		}
	}
	 
	public Action getAddAction() {
		return addAction;
	}

	public Action getDeleteAction() {
		return deleteAction;
	}
	 
	public Action getExportAction() {
		return exportAction;
	}
	 
	public Action getImportAction() {
		return importAction;
	}
	 
	void setConditions(List conditions) {
		((ConditionTableModel)table.getModel()).setConditions(conditions);
	}
	 
	List getConditions() {
		return ((ConditionTableModel)table.getModel()).getConditions();
	}
	 
	void enableExportAction(boolean enabled) {
		exportAction.setEnabled(enabled);
	}
	 
	/**
	 * Pushes the value in the active cell editor, if there is one, into the model; callers run
	 * this before changing rows or reading data.
	 */
	void notifyStopEditing() {
		if (table.isEditing() && table.getCellEditor() != null)
			table.getCellEditor().stopCellEditing();
	}
}
