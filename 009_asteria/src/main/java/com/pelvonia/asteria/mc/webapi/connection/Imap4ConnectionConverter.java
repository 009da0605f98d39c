/*
 * Converts IMAP4 connection entries to and from the web API's DataMap. The stored protocol
 * ("imap4" or "imaps") and sslType ("default" or "starttls") appear in the map as two flags,
 * useImap4OverSsl and useStartTls, and setProtocolAndSslType turns the flags back into entry
 * values, keeping STARTTLS only for imaps. setBasicInfo and setDetailInfo read an entry.
 * setEntryInfo fills a new entry from a request, applying port and authentication defaults, and
 * updateEntryInfo starts newEntry from the stored protocol and sslType and overlays request
 * values. OAuth fields are read or written only when the authentication type is oauth.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.IMAP4ConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;

import java.util.Objects;

public class Imap4ConnectionConverter extends ConnectionConverter {

	/**
	 * Standard IMAP port, used as the create-time default when SSL is not requested; the 993 below
	 * is the IMAPS port.
	 */
	private final int DEFAULT_PORT_NUMBER = 143;

	private final int DEFAULT_SSL_PORT_NUMBER = 993;

	/**
	 * The three AUTHENTICATION constants are the values accepted for the auth key, with none used
	 * as the create-time fallback.
	 */
	private final String AUTHENTICATION_CRAM_MD5 = "CRAM-MD5";

	private final String AUTHENTICATION_NONE = "none";

	private final String AUTHENTICATION_OAUTH = "oauth";

	@Override
	protected void setBasicInfo(DataMap dataMap, ConnectionEntry entry) {
		dataMap.putString("hostName", entry.getValue("host"));
		// The stored port is parsed with Integer.parseInt, so a missing or non-numeric value
		// throws NumberFormatException here.
		dataMap.putNumber("port", Integer.parseInt(entry.getValue("port")));
		dataMap.putString("userName", entry.getValue("user"));
		dataMap.putString("mailbox", entry.getValue("mailbox"));
	}

	@Override
	protected void setDetailInfo(DataMap dataMap, ConnectionEntry entry) {
		String sslType = entry.getValue("sslType");
		String protocol = entry.getValue("protocol");
		String authType = entry.getValue("auth");

		dataMap.putBoolean("useImap4OverSsl", "imaps".equals(protocol));
		// useStartTls is true only when protocol is imaps and sslType is starttls, so a starttls
		// sslType on imap4 reads as false.
		dataMap.putBoolean("useStartTls", "imaps".equals(protocol) && "starttls".equals(sslType));
		dataMap.putNumber("timeOut", getSecondFromMilliSecond(entry, "timeout"));
		dataMap.putString("authenticationType", authType);

		// Objects.equals tolerates a null auth value, which simply skips the OAuth block.
		if (Objects.equals(authType, this.AUTHENTICATION_OAUTH)) {
			dataMap.putString("oauthCallbackUrl", entry.getValue("oauthCallbackUrl"));
			dataMap.putString("oauthAuthorizationServerUrl", entry.getValue("oauthAuthorizationServerUrl"));
			dataMap.putString("oauthTokenServerUrl", entry.getValue("oauthTokenServerUrl"));
			dataMap.putString("oauthClientId", entry.getValue("oauthClientId"));
			dataMap.putString("oauthScope", entry.getValue("oauthScope"));
			dataMap.putBoolean("oauthUseProxy", CommonUtils.getBooleanByString(entry.getValue("oauthUseProxy")));
			dataMap.putString("oauthAuthCommandSendingMethod", entry.getValue("oauthAuthCommandSendingMethod"));
		}
	}

	@Override
	protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws DataException, RestException {
		setEntryValue(entry, "host", dataMap.getString("hostName", true));

		// The default port follows the SSL flag: it is 993 when useImap4OverSsl is Boolean.TRUE,
		// and otherwise 143, including when the flag is absent.
		int defaultPort = dataMap.getBoolean("useImap4OverSsl") == Boolean.TRUE ? DEFAULT_SSL_PORT_NUMBER : DEFAULT_PORT_NUMBER;
		setEntryValue(entry, "port", dataMap.getNumber("port", defaultPort));
		setEntryValue(entry, "timeout", getMilliSecondStringFromSecond(dataMap));

		// Baseline values are written first because setProtocolAndSslType overwrites them only
		// when a flag is present, and then calls equals on the stored protocol, which must not be
		// null.
		entry.setValue("protocol", "imap4");
		entry.setValue("sslType", "default");

		setProtocolAndSslType(entry, dataMap);
		setEntryValue(entry, "user", dataMap.getString("userName", true));
		setEntryValue(entry, "password", dataMap.getString("password"));

		// The allowed values are passed along with AUTHENTICATION_NONE as a fourth argument; the
		// update call below omits that fallback.
		String authType = getAuthenticationType(dataMap.getString("authenticationType"),
				new String[] { AUTHENTICATION_NONE, AUTHENTICATION_CRAM_MD5, AUTHENTICATION_OAUTH }, "authenticationType", AUTHENTICATION_NONE);
		setEntryValue(entry, "auth", authType);

		if (Objects.equals(authType, this.AUTHENTICATION_OAUTH)) {
			setEntryValue(entry, "oauthCallbackUrl", dataMap.getString("oauthCallbackUrl", true));
			setEntryValue(entry, "oauthAuthorizationServerUrl", dataMap.getString("oauthAuthorizationServerUrl", true));
			setEntryValue(entry, "oauthTokenServerUrl", dataMap.getString("oauthTokenServerUrl", true));
			setEntryValue(entry, "oauthClientId", dataMap.getString("oauthClientId", true));
			setEntryValue(entry, "oauthClientSecret", dataMap.getString("oauthClientSecret", true));
			setEntryValue(entry, "oauthScope", dataMap.getString("oauthScope"));
			setEntryValue(entry, "oauthUseProxy", dataMap.getBoolean("oauthUseProxy"));
			setEntryValue(entry, "oauthCredentialsStoreFolder", dataMap.getString("oauthCredentialsStoreFolder"));
			setEntryValue(entry, "oauthAuthCommandSendingMethod", dataMap.getString("oauthAuthCommandSendingMethod"));
		}

		setEntryValue(entry, "mailbox", dataMap.getString("mailbox", true));
	}

	@Override
	protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) throws RestException {
		updateEntryValue(newEntry, entry, "host", dataMap.getString("hostName"));

		updateEntryValue(newEntry, entry, "port", dataMap.getNumber("port"));
		newEntry.setValue("timeout",
				dataMap.getNumber("timeOut") == null ? entry.getValue("timeout") : getMilliSecondStringFromSecond(dataMap));

		// Copying the stored protocol and sslType first lets absent request flags keep the current
		// settings before setProtocolAndSslType applies any given ones.
		newEntry.setValue("protocol", entry.getValue("protocol"));
		newEntry.setValue("sslType", entry.getValue("sslType"));

		setProtocolAndSslType(newEntry, dataMap);
		updateEntryValue(newEntry, entry, "user", dataMap.getString("userName"));
		updateEntryValue(newEntry, entry, "password", dataMap.getString("password"));

		String authType = getAuthenticationType(dataMap.getString("authenticationType"),
				new String[] { AUTHENTICATION_NONE, AUTHENTICATION_CRAM_MD5, AUTHENTICATION_OAUTH }, "authenticationType");
		updateEntryValue(newEntry, entry, "auth", authType);

		// The block runs only when the request's resolved type equals oauth; the stored auth value
		// is not consulted here.
		if (Objects.equals(authType, this.AUTHENTICATION_OAUTH)) {
			updateEntryValue(newEntry, entry, "oauthCallbackUrl", dataMap.getString("oauthCallbackUrl"));
			updateEntryValue(newEntry, entry, "oauthAuthorizationServerUrl", dataMap.getString("oauthAuthorizationServerUrl"));
			updateEntryValue(newEntry, entry, "oauthTokenServerUrl", dataMap.getString("oauthTokenServerUrl"));
			updateEntryValue(newEntry, entry, "oauthClientId", dataMap.getString("oauthClientId"));
			updateEntryValue(newEntry, entry, "oauthClientSecret", dataMap.getString("oauthClientSecret"));
			updateEntryValue(newEntry, entry, "oauthScope", dataMap.getString("oauthScope"));
			updateEntryValue(newEntry, entry, "oauthUseProxy", dataMap.getBoolean("oauthUseProxy"));
			updateEntryValue(newEntry, entry, "oauthCredentialsStoreFolder", dataMap.getString("oauthCredentialsStoreFolder"));
			updateEntryValue(newEntry, entry, "oauthAuthCommandSendingMethod", dataMap.getString("oauthAuthCommandSendingMethod"));
		}
		updateEntryValue(newEntry, entry, "mailbox", dataMap.getString("mailbox"));
	}

	/**
	 * Maps the two request flags back onto protocol and sslType, each only when present. For
	 * example, useImap4OverSsl false with useStartTls true sets protocol imap4 and sslType
	 * starttls, and the final check then resets sslType to default.
	 */
	private void setProtocolAndSslType(ConnectionEntry entry, DataMap dataMap) {
		Boolean value = dataMap.getBoolean("useImap4OverSsl");
		if (value != null) {
			entry.setValue("protocol", value.booleanValue() ? "imaps" : "imap4");
		}

		value = dataMap.getBoolean("useStartTls");
		if (value != null) {
			entry.setValue("sslType", value.booleanValue() ? "starttls" : "default");
		}

		// This runs last so that STARTTLS survives only on imaps, whichever flags were supplied.
		if (entry.getValue("protocol").equals("imap4")) {
			entry.setValue("sslType", "default");
		}
	}

	@Override
	protected ConnectionEntry createConnectionEntry(String connectionName) {
		return new IMAP4ConnectionEntry(connectionName);
	}
}
