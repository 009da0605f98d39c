/*
 * Cell editor whose button opens a modal text dialog for editing multi-line string values. The
 * owner frame and title are optional. A null title falls back to getDialogTitle on each click.
 */
package com.pelvonia.asteria.flowbuilder2.property.editor;

import com.pelvonia.asteria.flowbuilder2.dialog.TextDialog;
import com.pelvonia.swing.table.ButtonTextCellEditor;

import java.awt.Frame;
import java.util.EventObject;

public class MultilineStringPropertyEditor extends ButtonTextCellEditor {

	private Frame _owner = null;
	private String _title = null;

	public MultilineStringPropertyEditor() {
		this(null, null);
	}
	public MultilineStringPropertyEditor(Frame owner) {
		this(owner, null);
	}
	public MultilineStringPropertyEditor(String title) {
		this(null, title);
	}
	public MultilineStringPropertyEditor(Frame owner, String title) {
		_owner = owner;
		_title = title;
	}

	/**
	 * The dialog is disposed in finally even if setup or display throws. The value is written back
	 * only on OK, and editing stops afterwards in either case.
	 */
	protected void doButtonAction(EventObject e) {
		final String t = (_title == null) ? getDialogTitle() : _title;
		TextDialog dlg = new TextDialog(_owner, t, true, null);
		try {
			setup(dlg);

			String s = getValueAsString();
			if (s != null) {
				dlg.setText(s);
			}
			dlg.setVisible(true);
			if (dlg.isOk()) {
				setCellEditorValue(dlg.getText());
			}
		} finally {
			dlg.dispose();
		}
		stopCellEditing();
	}

	/**
	 * Subclasses can override this to adjust the dialog. By default it hides the encoding control
	 * and uses the cell's font.
	 */
	protected void setup(TextDialog dlg) {
		dlg.setEncodingVisible(false);
		dlg.getTextArea().setFont(getFont());
	}
}
