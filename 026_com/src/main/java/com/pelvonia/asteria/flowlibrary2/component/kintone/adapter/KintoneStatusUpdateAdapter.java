/*
 * Gives the kintone adapter base a status-update dialog by building its data from the app ID alone
 * and opening a KintoneStatusUpdateDialog with the caller's frame, connection name, entries and
 * provider.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.adapter;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneDialogBase;
import com.pelvonia.asteria.flowlibrary2.component.kintone.dialog.KintoneStatusUpdateDialog;
import com.pelvonia.gui.property.PropertyException;

import java.awt.Frame;
import java.io.IOException;

public class KintoneStatusUpdateAdapter extends KintoneAdapterBase {

	@Override
	protected KintoneData createKintonData(Component c) {
		// The data is seeded only with the app ID from getAppId; the component argument is not
		// read.
		KintoneData data = new KintoneData(getAppId());
		return data;
	}
	
	@Override
	protected KintoneDialogBase createKintonDialog(Frame owner, KintoneData data,
			String connectionName, ConnectionEntry[] entries, ConnectionProvider provider)
			throws IOException {
		// Any IOException thrown while constructing the dialog passes to the caller unchanged.
		return new KintoneStatusUpdateDialog(owner, data, connectionName, entries, provider);
	}
	
	@Override
	protected void update(Component c, BaseObjectUndoableEvent event,
			KintoneData data, KintoneDialogBase dialog)
			throws PropertyException {
	}
}
