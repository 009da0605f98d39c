/*
 * Notice from a ConnectionController, typed by PROVIDER_CHANGED or a connection id;
 * connection-level events also name the ConnectionWrapper and the index where it changed.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.connection.ConnectionController;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionWrapper;

import java.util.EventObject;

public class ConnectionEvent extends EventObject {

	public static final int PROVIDER_CHANGED = 1;

	public static final int CONNECTION_ADDED = 11;
	public static final int CONNECTION_CHANGED = 12;
	public static final int CONNECTION_UPDATED = 13;
	public static final int CONNECTION_REMOVED = 14;
	
	private ConnectionWrapper _connection;
	private int _id;
	/**
	 * -1 means no index, as for events built with the short constructor such as PROVIDER_CHANGED.
	 */
	private int _idx = -1;
	
	public ConnectionEvent(ConnectionController ctrl, int id) {
		
		super(ctrl);
		
		_connection = null;
		_id = id;
	}

	public ConnectionEvent(ConnectionController ctrl, int id, ConnectionWrapper con, int idx) {
	
		// Delegates to the short constructor, then fills in the connection and index it left as
		// null and -1.
		this(ctrl, id);
		
		_connection = con;
		_idx = idx;
	}
	
	public ConnectionController getController() {
		return (ConnectionController)getSource();
	}
	
	public ConnectionWrapper getConnection() {
		return _connection;
	}
	
	public int getId() {
		return _id;
	}
	
	/**
	 * 연결 정보의 변동이 발생한 index
	 * 
	 * @return
	 */
	public int getIndex() {
		return _idx;
	}
}
