/*
 * Maps relational-database connection entries to and from the API DataMap. Database type, URL and
 * user are basic info, while driver, schema and the pool, xa and dynamic flags are detail info.
 * Flags are stored on the entry as strings and read back as booleans.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;

public class RdbConnectionConverter extends ConnectionConverter {
	@Override
	protected ConnectionEntry createConnectionEntry(String name) {
		return new RDBConnectionEntry(name);
	}

	@Override
	protected void setBasicInfo(DataMap info, ConnectionEntry entry) {
		// API names differ from entry keys: dbType is databasetype, userName is username and
		// schema is useSchemata.
		info.putString("dbType", entry.getValue("databasetype"));
		info.putString("url", entry.getValue("url"));
		info.putString("userName", entry.getValue("username"));
	}

	@Override
	protected void setDetailInfo(DataMap info, ConnectionEntry entry) {
		info.putString("driver", entry.getValue("driver"));
		info.putString("schema", entry.getValue("useSchemata"));
		// CommonUtils.getBooleanByString turns the stored flag strings into booleans.
		info.putBoolean("pool", CommonUtils.getBooleanByString(entry.getValue("pool")));
		info.putBoolean("xa", CommonUtils.getBooleanByString(entry.getValue("xa")));
		info.putBoolean("dynamic", CommonUtils.getBooleanByString(entry.getValue("dynamic")));
	}

	@Override
	protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws DataException {
		// On create dbType, url and driver are required; userName, password and schema are
		// optional. Password is never returned by the read methods.
		setEntryValue(entry, "databasetype", dataMap.getString("dbType", true));
		setEntryValue(entry, "url", dataMap.getString("url", true));
		setEntryValue(entry, "username", dataMap.getString("userName"));
		setEntryValue(entry, "password", dataMap.getString("password"));
		setEntryValue(entry, "driver", dataMap.getString("driver", true));
		setEntryValue(entry, "useSchemata", dataMap.getString("schema"));
		setEntryValue(entry, "pool", dataMap.getBoolean("pool"));
		setEntryValue(entry, "xa", dataMap.getBoolean("xa"));
	}

	@Override
	protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) {
		// Update reads every field without the required flag, with the existing entry passed
		// alongside each value.
		updateEntryValue(newEntry, entry, "databasetype", dataMap.getString("dbType"));
		updateEntryValue(newEntry, entry, "url", dataMap.getString("url"));
		updateEntryValue(newEntry, entry, "username", dataMap.getString("userName"));
		updateEntryValue(newEntry, entry, "password", dataMap.getString("password"));
		updateEntryValue(newEntry, entry, "driver", dataMap.getString("driver"));
		updateEntryValue(newEntry, entry, "useSchemata", dataMap.getString("schema"));
		updateEntryValue(newEntry, entry, "pool", dataMap.getBoolean("pool"));
		updateEntryValue(newEntry, entry, "xa", dataMap.getBoolean("xa"));
	}
}
