/*
 * A dialog with a read-only combo box of connection names for one connection type, which keeps the
 * last selected name. The list starts with an optional extra entry, such as the new-connection
 * label, followed by the names the provider returns for the type's name. notExistConnection counts
 * only the provider's names, so the extra entry alone still reports none.
 */
package com.pelvonia.asteria.flowbuilder2.plugincall.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionMetaData;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.dialog.DialogBase;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;

public class SelectConnectionDialog extends DialogBase {

	private JComboBox<String> _connectionComboBox;
	private String _connectionName;
	private int _connectionCount = 0;

	public SelectConnectionDialog(JFrame parent, ConnectionProvider connectionProvider, ConnectionMetaData type, String newConnectionString) {
		super(parent, UI.TITLE_CONNECTION);
		ConnectionEntry[] entries = null;
		if (connectionProvider!=null) {
			try {
				entries = connectionProvider.getConnectionList(type.getName());
			} catch (IOException e) {
				return;
			}
		}
		List<String> connections = new ArrayList<>();
		if (newConnectionString!=null){
			connections.add(newConnectionString);
		}
		if (entries !=null){
			// For example, the label plus two entries gives three items and a count of 2.
			_connectionCount = entries.length;
			for (ConnectionEntry entry : entries) {
				connections.add(entry.getName());
			}
		}
		_connectionComboBox= new JComboBox<>(connections.toArray(new String[0]));
		_connectionComboBox.setEditable(false);
		_connectionComboBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				_connectionName = (String) _connectionComboBox.getSelectedItem();
			}
		});
		addFieldComponent(UI.LABEL_NAME+" ",_connectionComboBox);
		// Selecting index 0 fires the listener above, so getConnectionName starts as the first
		// item even if the user never changes the selection.
		_connectionComboBox.setSelectedIndex(0);
		setup();
	}

	public void setSelectItem(String connectionName){
		_connectionComboBox.setSelectedItem(connectionName);
	}

	public boolean notExistConnection(){
		return (_connectionCount==0);
	}

	public String getConnectionName(){
		return _connectionName;
	}

	/**
	 * OK is always accepted, because the selection is already stored by the listener.
	 */
	@Override
	protected boolean doOkAction(ActionEvent e) {
		return true;
	}

}
