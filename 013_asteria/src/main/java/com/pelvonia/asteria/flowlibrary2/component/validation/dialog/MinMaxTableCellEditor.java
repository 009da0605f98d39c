package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Editor of the min and max cells. The text must be a whole number, or any number for a double
 * condition; an empty cell gives null, which turns the row's range off. Invalid text keeps the
 * editor open with a red border.
 */
class MinMaxTableCellEditor extends DefaultCellEditor {
	private static final Border ERROR_BORDER = BorderFactory.createLineBorder(Color.RED);

	private final Border normalBorder;
	private DocumentType documentType;

	public MinMaxTableCellEditor() {
		super(new JTextField());
		normalBorder = getTextField().getBorder();
		setClickCountToStart(2);
	}

	private JTextField getTextField() {
		return (JTextField) getComponent();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		ConditionTableModel model = (ConditionTableModel) table.getModel();
		documentType = DocumentType.fromConditionRecord(model.getConditionRecord(table.convertRowIndexToModel(row)));
		getTextField().setBorder(normalBorder);
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	@Override
	public Object getCellEditorValue() {
		String text = getTextField().getText().trim();
		return text.length() == 0 ? null : text;
	}

	@Override
	public boolean stopCellEditing() {
		String text = getTextField().getText().trim();
		if (text.length() > 0) {
			try {
				if (documentType == DocumentType.DOUBLE) {
					Double.parseDouble(text);
				} else {
					Integer.parseInt(text);
				}
			} catch (NumberFormatException e) {
				getTextField().setBorder(ERROR_BORDER);
				return false;
			}
		}
		getTextField().setBorder(normalBorder);
		return super.stopCellEditing();
	}
}
