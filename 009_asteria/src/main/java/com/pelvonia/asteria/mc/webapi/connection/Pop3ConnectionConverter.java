/*
 * Maps a POP3 connection entry to and from the web API's DataMap form. The read side fills a
 * summary through setBasicInfo and a fuller view through setDetailInfo. The write side either
 * builds a new entry from a request in setEntryInfo or lays a partial request over a stored entry
 * in updateEntryInfo. Both write paths first seed protocol and sslType, then let
 * setProtocolAndSslType apply the request's usePopOverSsl and useStartTls flags. OAuth settings
 * are read and written only when the auth value is oauth.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.POP3ConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;

import java.util.Objects;

public class Pop3ConnectionConverter extends ConnectionConverter {
	/**
	 * Passed with port only on create; the update path passes no fallback for port.
	 */
	private final int DEFAULT_PORT = 110;
	/**
	 * APOP, none and oauth form the list given to getAuthenticationType on both write paths, and
	 * none is also the create default.
	 */
	private final String AUTHENTICATION_APOP = "APOP";
	private final String AUTHENTICATION_NONE = "none";
	private final String AUTHENTICATION_OAUTH = "oauth";

	@Override
	protected void setBasicInfo(DataMap info, ConnectionEntry entry) {
		info.putString("hostName", entry.getValue("host"));
		// Integer.parseInt throws NumberFormatException if the stored port is missing or is not a
		// decimal integer.
		info.putNumber("port", Integer.parseInt(entry.getValue("port")));
		info.putString("userName", entry.getValue("user"));
	}
	
	@Override
	protected void setDetailInfo(DataMap info, ConnectionEntry entry) {
		
		String sslType = entry.getValue("sslType");
		String protocol = entry.getValue("protocol");
		String authType = entry.getValue("auth");

		info.putBoolean("usePopOverSsl", "pops".equals(protocol));
		// STARTTLS is reported only under pops. For example, protocol pop3 with sslType starttls
		// yields false, which matches setProtocolAndSslType resetting sslType to default under
		// pop3.
		info.putBoolean("useStartTls", "pops".equals(protocol) && "starttls" .equals(sslType));
		info.putString("authenticationType", entry.getValue("auth"));
		info.putNumber("timeOut", getSecondFromMilliSecond(entry, "timeout"));

		// The client secret and credentials store folder are written by both write paths but are
		// never returned in this view.
		if(Objects.equals(authType, AUTHENTICATION_OAUTH)) {
			info.putString("oauthCallbackUrl", entry.getValue("oauthCallbackUrl"));
			info.putString("oauthAuthorizationServerUrl", entry.getValue("oauthAuthorizationServerUrl"));
			info.putString("oauthTokenServerUrl", entry.getValue("oauthTokenServerUrl"));
			info.putString("oauthClientId", entry.getValue("oauthClientId"));
			info.putString("oauthScope", entry.getValue("oauthScope"));
			info.putBoolean("oauthUseProxy", CommonUtils.getBooleanByString(entry.getValue("oauthUseProxy")));
			info.putString("oauthAuthCommandSendingMethod", entry.getValue("oauthAuthCommandSendingMethod"));
		}
	}
	
	@Override
	protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws DataException, RestException {
		
		setEntryValue(entry, "host", dataMap.getString("hostName", true));
		setEntryValue(entry, "port", dataMap.getNumber("port", DEFAULT_PORT));
		setEntryValue(entry, "timeout", getMilliSecondStringFromSecond(dataMap));
	
		// These values are seeded before setProtocolAndSslType so that absent flags leave plain
		// pop3 with the default sslType. The seeding also gives its final equals check a non-null
		// protocol.
		entry.setValue("protocol", "pop3");
		entry.setValue("sslType","default");
		setProtocolAndSslType(entry, dataMap);
		
		setEntryValue(entry, "user", dataMap.getString("userName", true));
		setEntryValue(entry, "password", dataMap.getString("password"));
		String authType = getAuthenticationType(dataMap.getString("authenticationType"), 
				new String[] { AUTHENTICATION_NONE, AUTHENTICATION_APOP, AUTHENTICATION_OAUTH }, "authenticationType", AUTHENTICATION_NONE);
		
		setEntryValue(entry, "auth", authType);

		if(Objects.equals(authType, AUTHENTICATION_OAUTH)) {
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
	}

	@Override
	protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) throws RestException {
		
		updateEntryValue(newEntry, entry, "host", dataMap.getString("hostName"));
		updateEntryValue(newEntry, entry, "port", dataMap.getNumber("port"));
		// An absent timeOut keeps the stored millisecond string unchanged; only a supplied value
		// goes through the seconds-to-milliseconds conversion.
		newEntry.setValue("timeout", (dataMap.getNumber("timeOut") == null) ? 
				entry.getValue("timeout") : getMilliSecondStringFromSecond(dataMap));
		
		// Starting from the stored protocol and sslType lets a request that sends only one flag
		// change just that one setting.
		newEntry.setValue("protocol", entry.getValue("protocol"));
		newEntry.setValue("sslType", entry.getValue("sslType"));
		setProtocolAndSslType(newEntry, dataMap);
		
		updateEntryValue(newEntry, entry, "user", dataMap.getString("userName"));
		updateEntryValue(newEntry, entry, "password", dataMap.getString("password"));
		String authType = getAuthenticationType(dataMap.getString("authenticationType"), 
				new String[] { AUTHENTICATION_NONE, AUTHENTICATION_APOP, AUTHENTICATION_OAUTH }, "authenticationType");
		
		updateEntryValue(newEntry, entry, "auth", authType);

		// OAuth fields are taken when the resulting entry uses oauth, whether named in the request
		// or kept from the stored entry. This call passes no default for authenticationType.
		if(Objects.equals(newEntry.getValue("auth"), AUTHENTICATION_OAUTH)) {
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
	}

	/**
	 * Each flag changes its key only when present, and a final pop3 protocol always forces sslType
	 * back to default. For example, usePopOverSsl false with useStartTls true first gives protocol
	 * pop3 with sslType starttls, and the last check then resets sslType to default.
	 */
	private void setProtocolAndSslType(ConnectionEntry entry, DataMap dataMap) {
		Boolean value = dataMap.getBoolean("usePopOverSsl");
		if (value != null) {
			entry.setValue("protocol", value ? "pops" : "pop3");
		}

		value = dataMap.getBoolean("useStartTls");
		if (value != null) {
			entry.setValue("sslType", value ? "starttls" : "default");
		}

		if (entry.getValue("protocol").equals("pop3")) {
			entry.setValue("sslType", "default");
		}
	}
	
	@Override
	protected ConnectionEntry createConnectionEntry(String name) {
		// Supplies the POP3 entry type that this converter fills.
		return new POP3ConnectionEntry(name);
	}

}
