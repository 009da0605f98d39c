/*
 * Converts IMAP4 connection entries to and from the web API's DataMap form. setBasicInfo and
 * setDetailInfo read an entry's stored values (host, port, user, mailbox, protocol, sslType,
 * timeout, auth) into API field names. setEntryInfo fills a fresh entry on create, and
 * updateEntryInfo builds a replacement entry from the request plus the existing one. Both write
 * paths preset protocol and sslType before calling setProtocolAndSslType, which needs protocol to
 * be non-null.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.IMAP4ConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;

public class Imap4ConnectionConverter extends ConnectionConverter {
	private final int DEFAULT_PORT_NUMBER = 143;
	private final int DEFAULT_SSL_PORT_NUMBER = 993;

	private final String AUTHENTICATION_CRAM_MD5 = "CRAM-MD5";
	private final String AUTHENTICATION_NONE = "none";

	@Override
	protected void setBasicInfo(DataMap info, ConnectionEntry entry) {
		info.putString("hostName", entry.getValue("host"));
		// The stored port must be a decimal integer string; a missing or non-numeric value makes
		// Integer.parseInt throw.
		info.putNumber("port", Integer.parseInt(entry.getValue("port")));

		info.putString("userName", entry.getValue("user"));
		info.putString("mailbox", entry.getValue("mailbox"));
	}

	@Override
	protected void setDetailInfo(DataMap info, ConnectionEntry entry) {
		String sslType = entry.getValue("sslType");
		String protocol = entry.getValue("protocol");
		info.putBoolean("useImap4OverSsl", "imaps".equals(protocol));
		// StartTLS is reported only under the imaps protocol, so an entry with protocol imap4 and
		// sslType starttls reads back as false.
		info.putBoolean("useStartTls", "imaps".equals(protocol) && "starttls".equals(sslType));

		info.putNumber("timeOut", getSecondFromMilliSecond(entry, "timeout"));
		info.putString("authenticationType", entry.getValue("auth"));
	}

	@Override
	protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws DataException, RestException {
		setEntryValue(entry, "host", dataMap.getString("hostName", true));
		// Only a true useImap4OverSsl picks 993 as the fallback port; a false or absent flag gives
		// 143. The fallback is used only when the request carries no port.
		int defaultPort = dataMap.getBoolean("useImap4OverSsl") == Boolean.TRUE ? DEFAULT_SSL_PORT_NUMBER : DEFAULT_PORT_NUMBER;
		setEntryValue(entry, "port", dataMap.getNumber("port", defaultPort));
		setEntryValue(entry, "timeout", getMilliSecondStringFromSecond(dataMap));
		// Baseline values, so setProtocolAndSslType has a protocol to compare even when the
		// request carries neither SSL flag.
		entry.setValue("protocol", "imap4");
		entry.setValue("sslType", "default");
		setProtocolAndSslType(entry, dataMap);

		setEntryValue(entry, "user", dataMap.getString("userName", true));
		setEntryValue(entry, "password", dataMap.getString("password"));
		// Passes the two permitted types and none as the create-time default; the update call
		// passes no default.
		setEntryValue(entry, "auth", getAuthenticationType(dataMap.getString("authenticationType")
			, new String[]{ AUTHENTICATION_NONE, AUTHENTICATION_CRAM_MD5 }, "authenticationType", AUTHENTICATION_NONE));
		setEntryValue(entry, "mailbox", dataMap.getString("mailbox", true));
	}

	@Override
	protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) throws RestException {
		updateEntryValue(newEntry, entry, "host", dataMap.getString("hostName"));
		updateEntryValue(newEntry, entry, "port", dataMap.getNumber("port"));
		updateEntryValue(newEntry, entry, "timeout", getMilliSecondStringFromSecond(dataMap));
		// Starts from the old entry's protocol and sslType, so a flag left out of the request
		// keeps its previous setting.
		newEntry.setValue("protocol", entry.getValue("protocol"));
		newEntry.setValue("sslType", entry.getValue("sslType"));
		setProtocolAndSslType(newEntry, dataMap);

		updateEntryValue(newEntry, entry, "user", dataMap.getString("userName"));
		updateEntryValue(newEntry, entry, "password", dataMap.getString("password"));
		updateEntryValue(newEntry, entry, "auth", getAuthenticationType(dataMap.getString("authenticationType"), new String[]{ AUTHENTICATION_NONE, AUTHENTICATION_CRAM_MD5 }, "authenticationType"));
		updateEntryValue(newEntry, entry, "mailbox", dataMap.getString("mailbox"));
	}

	/**
	 * Applies each SSL flag only when present, then forces sslType back to default under plain
	 * imap4. Example: useImap4OverSsl false and useStartTls true give protocol imap4 and sslType
	 * starttls, which is then reset to default.
	 */
	private void setProtocolAndSslType(ConnectionEntry entry, DataMap dataMap) {
		Boolean value = dataMap.getBoolean("useImap4OverSsl");
		if (value != null) entry.setValue("protocol", value ? "imaps" : "imap4");
		value = dataMap.getBoolean("useStartTls");
		if (value != null) entry.setValue("sslType", value ? "starttls" : "default");

		if (entry.getValue("protocol").equals("imap4")) {
			entry.setValue("sslType", "default");
		}
	}

	@Override
	protected ConnectionEntry createConnectionEntry(String name) {
		return new IMAP4ConnectionEntry(name);
	}
}
