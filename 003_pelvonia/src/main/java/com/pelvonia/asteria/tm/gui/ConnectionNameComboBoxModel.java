/*
 * A combo box model listing the connection names of one connection type. The names are fetched
 * from the provider on every size and element query instead of being cached. The constructor
 * registers the model as the provider's refresh listener, so each provider refresh tells the combo
 * box that the whole list has changed. The selected item is only stored and is never checked
 * against the list.
 */
package com.pelvonia.asteria.tm.gui;

import com.pelvonia.asteria.tm.event.RefreshEvent;
import com.pelvonia.asteria.tm.event.RefreshListener;
import com.pelvonia.asteria.tm.provider.ConnectionListProvider;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ConnectionNameComboBoxModel extends AbstractListModel implements ComboBoxModel, RefreshListener {

	private static final long serialVersionUID = 1L;

	private ConnectionListProvider _provider;
	private String _connectionType;
	private Object _selectedItem;

	public ConnectionNameComboBoxModel(ConnectionListProvider provider, String connectionType) {
		_provider = provider;
		_connectionType = connectionType;

		_provider.addRefreshListener(this);
	}

	public void setSelectedItem(Object anItem) {
		_selectedItem = anItem;
	}

	public Object getSelectedItem() {
		return _selectedItem;
	}

	public int getSize() {
		return _provider.getConnectionNames(_connectionType).length;
	}

	public Object getElementAt(int index) {
		// The array is fetched again here, so the index must be valid for the provider's list as
		// it is at the moment of the call.
		return _provider.getConnectionNames(_connectionType) [index];
	}

	public void refreshPerformed(RefreshEvent e) {
		// The changed range covers the whole list. With no names the end index is -1.
		fireContentsChanged(e.getSource(), 0, getSize()-1);
	}
}
