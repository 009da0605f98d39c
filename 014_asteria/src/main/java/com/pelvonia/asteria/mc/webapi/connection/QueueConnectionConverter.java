/*
 * Maps message-queue connection entries to and from the DataMap: jndi and userName are basic info,
 * and queueConnectionFactory is detail info. The API's userName is stored under the entry key
 * username.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.QueueConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;

public class QueueConnectionConverter extends ConnectionConverter {
	@Override
	protected void setBasicInfo(DataMap info, ConnectionEntry entry) {
		info.putString("jndi", entry.getValue("jndi"));
		info.putString("userName", entry.getValue("username"));
	}

	@Override
	protected void setDetailInfo(DataMap info, ConnectionEntry entry) {
		info.putString("queueConnectionFactory", entry.getValue("queueConnectionFactory"));
	}

	@Override
	protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws DataException {
		// On create jndi, queueConnectionFactory and userName are required; password is optional,
		// and it is written but never returned by the read methods.
		setEntryValue(entry, "jndi", dataMap.getString("jndi", true));
		setEntryValue(entry, "queueConnectionFactory", dataMap.getString("queueConnectionFactory", true));
		setEntryValue(entry, "username", dataMap.getString("userName", true));
		setEntryValue(entry, "password", dataMap.getString("password"));
	}

	@Override
	protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) {
		// Update reads every field without the required flag, with the existing entry passed
		// alongside.
		updateEntryValue(newEntry, entry, "jndi", dataMap.getString("jndi"));
		updateEntryValue(newEntry, entry, "queueConnectionFactory", dataMap.getString("queueConnectionFactory"));
		updateEntryValue(newEntry, entry, "username", dataMap.getString("userName"));
		updateEntryValue(newEntry, entry, "password", dataMap.getString("password"));
	}

	@Override
	protected ConnectionEntry createConnectionEntry(String name) {
		return new QueueConnectionEntry(name);
	}
}
