/*
 * Shows a TableListPane, with dragging off, above a DialogCloser in a modal dialog so the user can
 * pick one table from a TableProvider. After the dialog closes, the caller checks isOK and reads
 * getSelectedTable, which hands the request on to the pane. Both constructors share init and
 * differ only in the owner window type.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class TableSelectDialog extends JDialog {
	private TableListPane _list;
	private DialogCloser _closer;

	public TableSelectDialog(Frame f, TableProvider provider) {
		super(f, Resource.getString("TableSelectDialog.TITLE"), true);
		init(provider);
	}

	public TableSelectDialog(Dialog d, TableProvider provider) {
		super(d, Resource.getString("TableSelectDialog.TITLE"), true);
		init(provider);
	}

	private void init(TableProvider provider) {
		// Closing only hides the dialog, so its pane and closer can still be queried after it
		// returns.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

		_list = new TableListPane(provider, false);
		_closer = new DialogCloser(this);

		getContentPane().add(_list);
		getContentPane().add(_closer, BorderLayout.SOUTH);

		pack();
	}

	public boolean isOK() {
		return _closer.isOK();
	}

	public Table getSelectedTable() {
		return _list.getSelectedTable();
	}
}
