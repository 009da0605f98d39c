/*
 * A wizard page for choosing a database table. A combo box lists the RDB connection names from the
 * provider, a pane shows the current table, and a button opens a table selection dialog. The
 * chosen table and connection name are written into the shared TableInfo, and the NEXT button is
 * kept enabled only while a table is set.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableProviderByConnection;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableSelectDialog;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.ui.TableInfoPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

class TableWizardPage extends WizardPage {
	private ConnectionProvider _provider;
	private JComboBox _cmbConnection;
	private TableInfoPane _table;
	private TablePageItem.TableInfo _info;

	public TableWizardPage(String title, String desc, boolean bFirst, boolean bLast, ConnectionProvider cp, TablePageItem.TableInfo info) {
		super(title,desc,bFirst,bLast);
		_provider = cp;
		_info = info;
	}

	protected void initContentPane() {
		super.initContentPane();

		_cmbConnection = new JComboBox();
		_cmbConnection.setEditable(false);
		// With no provider, or when listing names fails, the combo box stays empty and
		// doTableSelect then returns early.
		if (_provider != null) {
			try {
				String[] names = _provider.getConnectionNames("RDBConnection");
				if (names != null) {
					for (int i = 0 ; i < names.length; i ++) {
						_cmbConnection.addItem(names[i]);
					}
				}
			}
			catch(IOException ioe) {
			}
		}

		addComponent(_cmbConnection);

		_table = new TableInfoPane();
		_table.setBackground(getBackground());
		addComponent(_table);

		JButton btnTable = new JButton(UI.LABEL_SELECT_TABLE);
		btnTable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doTableSelect();
			}
		});
		addComponent(btnTable);
	}

	/**
	 * NEXT is recomputed from the shared TableInfo, so a table chosen earlier leaves it enabled
	 * when the page's buttons are set up again.
	 */
	public void setupWizardButtons() {
		super.setupWizardButtons();
		// 7002 disables and 7001 enables the NEXT button
		if (_info.getTable() == null)
			fireButtonEvent(7002,"NEXT");
		else
			fireButtonEvent(7001,"NEXT");
	}

	private void doTableSelect() {
		String dsname = (String)_cmbConnection.getSelectedItem();
		// Nothing happens without a provider or a selected connection name.
		if (_provider == null || dsname == null) return;

		try {
			RDBConnectionEntry entry = (RDBConnectionEntry)_provider.getConnectionEntry("RDBConnection",dsname);
			// An unknown connection name is ignored without a message.
			if (entry == null)
				return;

			// The page's window is cast to a JDialog and becomes the parent of the selection
			// dialog.
			JDialog parent = (JDialog)SwingUtilities.getWindowAncestor(this);
			TableSelectDialog dlg = new TableSelectDialog(parent, getTitle(),new TableProviderByConnection(_provider,entry));
			try {
				// The dialog is preloaded with the current table's canonical name and its column
				// names; a table with three columns gives a three-element array.
				if (_info.getTable() != null) {
					String name = _info.getTable().getCanonicalName();
					String fields[] = new String[_info.getTable().getColumnCount()];
					for(int i = 0 ; i < _info.getTable().getColumnCount(); i ++) 
						fields[i] = _info.getTable().getColumn(i).getName();
					dlg.setup(name,fields);
				}
				dlg.setVisible(true);
				// Only an OK close changes state; cancelling keeps the previous table, connection
				// name and NEXT state.
				if (dlg.isOK()) {
					Table t = dlg.getSelectedTable();
					t.setDisplayName(dlg.getTableNameForProperty(t));
					_table.setTable(t);
					_info.setTable(t);
					_info.setConnectionName(dsname);
					if (t == null)
						fireButtonEvent(7002,"NEXT");
					else
						fireButtonEvent(7001,"NEXT");
				}
			}
			finally {
				// The dialog is disposed even when an exception escapes the block.
				dlg.dispose();
			}
		}
		catch(IOException ioe) {
			// An IOException from the provider or the dialog is shown to the user as an error
			// message.
			MessageDialog.showError(ioe);
		}
	}
}
