/*
 * Edits application variable values on a clone of the given definition. The constructor fills
 * _values, one string per variable and in the same order, and the table reads and writes only that
 * array. OK first commits any open cell editor, then applyValues sets each string as the clone's
 * default value. The dialog closes with _bOK set only when every value is accepted. Callers show
 * the dialog, then check isOK before taking getVariableDefinition.
 */
package com.pelvonia.asteria.flowbuilder2.exvar;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Modal editor of the current values of application variables. It works on a copy of the
 * definition whose default values are replaced by the stored values; after OK,
 * getVariableDefinition returns that copy with the edited values.
 */
class ApplicationVariablesDialog extends JDialog {

	private VariableDefinition _vd;
	private String[] _values;
	private boolean _bOK = false;

	public ApplicationVariablesDialog(Dialog owner, VariableDefinition vd, Properties values) {
		super(owner, UI.EDIT_APPLICATION_VARIABLES, true);
		// All later reads and writes go to this clone, not to vd.
		_vd = (VariableDefinition) vd.clone();
		_values = new String[_vd.size()];
		for (int i = 0; i < _vd.size(); i++) {
			Variable v = (Variable) _vd.getField(i);
			// A stored property wins even when it is "". If it is missing, or values is null, the
			// default value's text is used, and with no default the cell starts as "". For
			// example, a variable with no property and no default starts as "".
			String value = values == null ? null : values.getProperty(v.getName());
			if (value == null) {
				value = v.getDefaultValue() == null ? "" : v.getDefaultValue().strValue();
			}
			_values[i] = value;
		}

		final String[] columns = { UI.LABEL_NAME, UI.LABEL_VALUE };
		final JTable table = new JTable(new AbstractTableModel() {
			public int getRowCount() {
				return _values.length;
			}

			public int getColumnCount() {
				return columns.length;
			}

			public String getColumnName(int column) {
				return columns[column];
			}

			public boolean isCellEditable(int row, int column) {
				return column == 1;
			}

			public Object getValueAt(int row, int column) {
				// Row i pairs the clone's field i with _values[i], so both must keep the same
				// order.
				return column == 0 ? _vd.getField(row).getName() : _values[row];
			}

			public void setValueAt(Object value, int row, int column) {
				if (column == 1) {
					// A null edit is stored as "" so that applyValues never passes null.
					_values[row] = value == null ? "" : value.toString();
				}
			}
		});
		table.getTableHeader().setReorderingAllowed(false);

		JButton btnOK = new JButton(UI.OK);
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Stopping the editor commits the cell still being typed through setValueAt;
				// without it the last edit would be missing from _values when applyValues runs.
				if (table.getCellEditor() != null) {
					table.getCellEditor().stopCellEditing();
				}
				if (applyValues()) {
					_bOK = true;
					setVisible(false);
				}
			}
		});
		JButton btnCancel = new JButton(UI.CANCEL);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel pnlButton = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlButton.add(btnOK);
		pnlButton.add(btnCancel);

		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(pnlButton, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnOK);
		setSize(450, 300);
		setLocationRelativeTo(owner);
	}

	/**
	 * Stores the edited values as default values of the copy; a value that does not fit its type
	 * is reported and keeps the dialog open.
	 */
	private boolean applyValues() {
		for (int i = 0; i < _values.length; i++) {
			Variable v = (Variable) _vd.getField(i);
			try {
				// Stops at the first value setDefaultValue rejects. Variables before it have
				// already been set on the clone, even if the user then cancels.
				v.setDefaultValue(_values[i]);
			} catch (Exception e) {
				MessageDialog.showError(v.getName() + ": " + e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * True only after an OK whose values were all accepted; Cancel or closing the window leaves it
	 * false.
	 */
	public boolean isOK() {
		return _bOK;
	}

	public VariableDefinition getVariableDefinition() {
		return _vd;
	}
}
