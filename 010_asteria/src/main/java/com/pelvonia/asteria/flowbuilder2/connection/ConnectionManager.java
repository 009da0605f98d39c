/*
 * Builds connection wrappers from the metadata registered for each connection type in the base
 * manager, and lists that metadata in sorted order. The shared instance is held statically, and
 * getInstance returns null until setInstance has been called.
 */
package com.pelvonia.asteria.flowbuilder2.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ConnectionManager 
	extends BaseObjectManager {

	private static ConnectionManager INSTANCE;
	
	public static void setInstance(ConnectionManager cm) { INSTANCE = cm; }
	public static ConnectionManager getInstance() { return INSTANCE; }

	public ConnectionManager() { super("Connection"); }
	
	public DataFlavor getDataFlavor() { return null; }

	public ConnectionWrapper newInstance(String connectionType) {
		ConnectionMetaData meta = (ConnectionMetaData) getMetaData(connectionType);
		// Returns null when no metadata is registered for the type, instead of throwing.
		return meta == null ? null : (ConnectionWrapper) meta.newInstance();
	}
	
	public ConnectionWrapper newInstance(ConnectionEntry entry) {
		ConnectionMetaData meta = (ConnectionMetaData) getMetaData(entry.getConnectionType());
		return meta == null ? null : meta.newInstance(entry);
	}
	
	public List getMetaDataList() {
		List list = new ArrayList(size());
		Iterator it = getMetaDataMap().values().iterator();
		while (it.hasNext()) {
			list.add(it.next());
		}
		// Sorts by the metadata's natural ordering, so each entry must be Comparable.
		Collections.sort(list);		
		return list;
	}
}
