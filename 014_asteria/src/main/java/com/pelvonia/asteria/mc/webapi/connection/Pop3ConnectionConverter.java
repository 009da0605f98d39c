/*
 * Converts POP3 connection entries to and from the API DataMap, mirroring the IMAP4 converter
 * without a mailbox field. The read methods expose host, port, user, SSL flags, auth and timeout.
 * The create and update paths preset protocol and sslType before setProtocolAndSslType adjusts
 * them from the request's usePopOverSsl and useStartTls flags.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.POP3ConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;

public class Pop3ConnectionConverter extends ConnectionConverter {
	private final int DEFAULT_PORT = 110;

	private final String AUTHENTICATION_APOP = "APOP";
	private final String AUTHENTICATION_NONE = "none";

	@Override
	protected void setBasicInfo(DataMap info, ConnectionEntry entry) {
		info.putString("hostName", entry.getValue("host"));
		// The stored port must be a decimal integer string, or Integer.parseInt throws.
		info.putNumber("port", Integer.parseInt(entry.getValue("port")));

		info.putString("userName", entry.getValue("user"));
	}

	@Override
	protected void setDetailInfo(DataMap info, ConnectionEntry entry) {
		String sslType = entry.getValue("sslType");
		String protocol = entry.getValue("protocol");
		info.putBoolean("usePopOverSsl", "pops".equals(protocol));
		// StartTLS reads back true only when the protocol is pops and sslType is starttls.
		info.putBoolean("useStartTls", "pops".equals(protocol) && "starttls".equals(sslType));

		info.putString("authenticationType", entry.getValue("auth"));
		info.putNumber("timeOut", getSecondFromMilliSecond(entry, "timeout"));
	}

	@Override
	protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws DataException, RestException {
		setEntryValue(entry, "host", dataMap.getString("hostName", true));
		// The default is 110 whether or not usePopOverSsl is set, and it is used only when the
		// request has no port.
		setEntryValue(entry, "port", dataMap.getNumber("port", DEFAULT_PORT));
		setEntryValue(entry, "timeout", getMilliSecondStringFromSecond(dataMap));
		// Baseline values, so setProtocolAndSslType always has a non-null protocol to compare.
		entry.setValue("protocol", "pop3");
		entry.setValue("sslType", "default");
		setProtocolAndSslType(entry, dataMap);

		setEntryValue(entry, "user", dataMap.getString("userName", true));
		setEntryValue(entry, "password", dataMap.getString("password"));
		// Passes the two permitted types and none as the create-time default; the update call
		// passes no default.
		setEntryValue(entry, "auth", getAuthenticationType(dataMap.getString("authenticationType")
			, new String[]{ AUTHENTICATION_NONE, AUTHENTICATION_APOP }, "authenticationType", AUTHENTICATION_NONE));
	}

	@Override
	protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) throws RestException {
		updateEntryValue(newEntry, entry, "host", dataMap.getString("hostName"));
		updateEntryValue(newEntry, entry, "port", dataMap.getNumber("port"));
		updateEntryValue(newEntry, entry, "timeout", getMilliSecondStringFromSecond(dataMap));
		// Starts from the old entry's values, so an SSL flag missing from the request keeps its
		// previous setting.
		newEntry.setValue("protocol", entry.getValue("protocol"));
		newEntry.setValue("sslType", entry.getValue("sslType"));
		setProtocolAndSslType(newEntry, dataMap);

		updateEntryValue(newEntry, entry, "user", dataMap.getString("userName"));
		updateEntryValue(newEntry, entry, "password", dataMap.getString("password"));
		updateEntryValue(newEntry, entry, "auth", getAuthenticationType(dataMap.getString("authenticationType"), new String[]{ AUTHENTICATION_NONE, AUTHENTICATION_APOP }, "authenticationType"));
	}

	/**
	 * Each flag changes the entry only when present; plain pop3 then forces sslType to default.
	 * Example: usePopOverSsl false and useStartTls true end as pop3 with sslType default.
	 */
	private void setProtocolAndSslType(ConnectionEntry entry, DataMap dataMap) {
		Boolean value = dataMap.getBoolean("usePopOverSsl");
		if (value != null) entry.setValue("protocol", value ? "pops" : "pop3");
		value = dataMap.getBoolean("useStartTls");
		if (value != null) entry.setValue("sslType", value ? "starttls" : "default");

		if (entry.getValue("protocol").equals("pop3")) {
			entry.setValue("sslType", "default");
		}
	}

	@Override
	protected ConnectionEntry createConnectionEntry(String name) {
		return new POP3ConnectionEntry(name);
	}
}
