/*
 * Modal dialog offering a combo box of connection names for one connection type: an optional
 * new-connection label at index 0, followed by the provider's existing entries. The caller reads
 * `notExistConnection` before showing it, and reads `getConnectionName` after OK.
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
	/**
	 * Counts only entries from the provider, not the new-connection label; it stays 0 when the
	 * provider is null.
	 */
	private int _connectionCount = 0;

	public SelectConnectionDialog(JFrame parent, ConnectionProvider connectionProvider, ConnectionMetaData type, String newConnectionString) throws IOException {
		super(parent, UI.TITLE_CONNECTION);
		ConnectionEntry[] entries = null;
		if (connectionProvider != null){
			entries = connectionProvider.getConnectionList(type.getName());
		}
		List<String> connections = new ArrayList<>();
		if (newConnectionString != null){
			connections.add(newConnectionString);
		}
		if (entries != null){
			_connectionCount = entries.length;
			for (ConnectionEntry entry: entries){
				connections.add(entry.getName());
			}
		}
		// Order example: label "New" plus provider entries A and B gives [New, A, B].
		_connectionComboBox = new JComboBox<>(connections.toArray(new String[0]));
		_connectionComboBox.setEditable(false);
		_connectionComboBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				_connectionName = (String) _connectionComboBox.getSelectedItem();
			}
		});

		addFieldComponent(UI.LABEL_NAME + " ", _connectionComboBox);
		
		// Selecting index 0 after the listener is attached records the first item in
		// `_connectionName`. Pressing OK without touching the box therefore returns the
		// new-connection label when one was given.
		_connectionComboBox.setSelectedIndex(0);

		setup();
	}
	public void setSelectItem(String connectionName) {
		_connectionComboBox.setSelectedItem(connectionName);
	}
	public boolean notExistConnection() {
		return _connectionCount == 0;
	}
	public String getConnectionName() {
		return _connectionName;
	}
	@Override
    protected boolean doOkAction(ActionEvent e) {
		// OK is always accepted; no selection is validated here.
		return true;
	}

}
