/*
 * Lets the user pick a connection type and name and returns the matching ConnectionEntry. The type
 * combo lists the ConnectionManager's metadata minus read-only and unlicensed types, and each type
 * change refills the name combo from the controller's connections of that type. getConnection
 * looks the chosen name up again in the controller rather than keeping an entry. doOkAction always
 * returns true, so OK needs no extra checks.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.dialog.DialogBase;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;

/**
 * 接続を選択するダイアログ
 * In: 接続種別
 * Out: 選択された接続
 */
public class ConnectionSelectDialog extends DialogBase {
	//-------------------------------------------------------------------------
	/** ConnectionController */
	private ConnectionController _ctrl;
	/** External connection type */
	private JComboBox _cmbType;
	/** External connection name */
	private JComboBox _cmbName;
	private ConnectionMetaData _connectionMetaData = null;
	//-------------------------------------------------------------------------
	public ConnectionSelectDialog(JFrame frame, ConnectionManager cm, ConnectionController ctrl, ConnectionMetaData type) {
		super(frame, UI.POPUPMENU_SELECT_CONNECTION);
		_ctrl = ctrl;
		//-- Connection type (read-only and unlicensed types are excluded)
		List list = new ArrayList(cm.size());
		for (Iterator it = cm.getMetaDataList().iterator(); it.hasNext(); ) {
			ConnectionMetaData meta = (ConnectionMetaData)it.next();
			// Read-only and unlicensed types never appear, so they cannot be chosen here.
			if (meta.isReadOnly() || !meta.hasLicense()) continue;
			list.add(meta);
		}
		ConnectionMetaData[] types = new ConnectionMetaData[list.size()];
		types = (ConnectionMetaData[])list.toArray(types);
		_cmbType = new JComboBox(types);
		_cmbType.setEditable(false);
		// Each type selection refills the name list through doTypeChanged.
		_cmbType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doTypeChanged(e);
			}
		});
		addFieldComponent(UI.LABEL_CONNECTION_TYPE + " ", _cmbType);
		//-- Connection name
		_cmbName = new JComboBox();
		// A fixed preferred width keeps the dialog from sizing itself to the longest name.
		_cmbName.setPreferredSize(new Dimension(300, 22));
		addFieldComponent(UI.LABEL_NAME + " ", _cmbName);
		//
		if (type != null) {
			_cmbType.setSelectedItem(type);
		} else {
			doTypeChanged(null);
		}
		setup();
	}

	/** 接続種別に応じて接続名の一覧を作り直す */
	private void doTypeChanged(ActionEvent e) {
		ConnectionMetaData meta = getConnectionMetaData();
		// With no types listed nothing is selected, and the name combo stays empty.
		if (meta == null) return;
		// Cleared first so names from the previous type do not remain.
		_cmbName.removeAllItems();
		ConnectionWrapper[] cons = _ctrl.getConnections(meta.getName());
		for (int i = 0; i < cons.length; i++) {
			_cmbName.addItem(cons[i].getName());
		}
	}
	/** Connection type */
	public ConnectionMetaData getConnectionMetaData() {
		return (ConnectionMetaData)_cmbType.getSelectedItem();
	}
	/** external connection */
	public ConnectionEntry getConnection() {
		//-- collect connection name
		ConnectionMetaData meta = getConnectionMetaData();
		// Returns null when no type or name is selected, or when no connection of that type has
		// the chosen name.
		if (meta == null) return null;
		String name = getConnectionName();
		if (name == null) return null;
		//
		ConnectionWrapper[] cons = _ctrl.getConnections(meta.getName());
		for (int i = 0; i < cons.length; i++) {
			if (name.equals(cons[i].getName())) {
				return cons[i].getConnectionEntry();
			}
		}
		return null;
	}
	/** Connection name
	*/
	private String getConnectionName() {
		Object item = _cmbName.getSelectedItem();
		return (item == null) ? null : item.toString();
	}
	protected boolean doOkAction(ActionEvent e) { return true; }
}
