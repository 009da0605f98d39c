/*
 * Converts HTTP connection entries to and from the web API's DataMap, renaming keys on the way:
 * user becomes userName, urlencoding becomes encoding, timeout becomes timeOut, and dontProxy
 * becomes an inverted proxyServer. setBasicInfo and setDetailInfo read an entry into a map.
 * setEntryInfo fills a fresh entry made by createConnectionEntry from a request map, and
 * updateEntryInfo builds newEntry by combining request values with the stored entry. The OAuth
 * keys are read or written only while useOAuth is on. Password, oauthClientSecret and
 * oauthCredentialsStoreFolder are written to entries but never put into a map by the read methods.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.HTTPConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;

public class HttpConnectionConverter extends ConnectionConverter {

	@Override
	protected void setBasicInfo(DataMap dataMap, ConnectionEntry entry) {
		dataMap.putString("url", entry.getValue("url"));
		dataMap.putString("userName", entry.getValue("user"));
	}

	@Override
	protected void setDetailInfo(DataMap dataMap, ConnectionEntry entry) {
		dataMap.putString("encoding", entry.getValue("urlencoding"));
		dataMap.putNumber("timeOut", getSecondFromMilliSecond(entry, "timeout"));
		// proxyServer is the negation of the stored dontProxy flag, so a stored "true" is
		// published as proxyServer false.
		dataMap.putBoolean("proxyServer", !CommonUtils.getBooleanByString(entry.getValue("dontProxy")));
		dataMap.putBoolean("useUserClientCert", CommonUtils.getBooleanByString(entry.getValue("useUserClientCert")));
		dataMap.putString("clientCertAlias", entry.getValue("clientCertAlias"));

		// The OAuth fields are exposed only when the stored flag is true; otherwise the map
		// carries useOAuth false and no oauth keys.
		boolean useOAuth = CommonUtils.getBooleanByString(entry.getValue("useOAuth"));
		dataMap.putBoolean("useOAuth", useOAuth);
		if (useOAuth) {
			dataMap.putString("oauthCallbackUrl", entry.getValue("oauthCallbackUrl"));
			dataMap.putString("oauthAuthorizationServerUrl", entry.getValue("oauthAuthorizationServerUrl"));
			dataMap.putString("oauthTokenServerUrl", entry.getValue("oauthTokenServerUrl"));
			dataMap.putString("oauthClientId", entry.getValue("oauthClientId"));
			dataMap.putString("oauthScope", entry.getValue("oauthScope"));
			dataMap.putBoolean("oauthUseProxy", CommonUtils.getBooleanByString(entry.getValue("oauthUseProxy")));
			dataMap.putString("oauthAuthType", entry.getValue("oauthAuthType"));
		}
	}

	@Override
	protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws DataException {
		setEntryValue(entry, "url", dataMap.getString("url", true));
		// "utf-8" is supplied as the fallback value for encoding, so a create request without an
		// encoding still passes one to the entry.
		setEntryValue(entry, "urlencoding", dataMap.getString("encoding", "utf-8"));
		setEntryValue(entry, "timeout", getMilliSecondStringFromSecond(dataMap));
		setEntryValue(entry, "user", dataMap.getString("userName"));
		setEntryValue(entry, "password", dataMap.getString("password"));
		// The null check is needed because negating a null Boolean would unbox it and throw
		// NullPointerException. When proxyServer is absent, dontProxy is not set here; proxyServer
		// true stores "false".
		if (dataMap.getBoolean("proxyServer") != null) {
			entry.setValue("dontProxy", String.valueOf(!dataMap.getBoolean("proxyServer")));
		}
		setEntryValue(entry, "useUserClientCert", dataMap.getBoolean("useUserClientCert"));
		setEntryValue(entry, "clientCertAlias", dataMap.getString("clientCertAlias"));

		Boolean useOAuth = dataMap.getBoolean("useOAuth");
		setEntryValue(entry, "useOAuth", useOAuth);
		// The flag may be absent, so the null test avoids unboxing null, and an absent flag is
		// treated like false, which skips every OAuth field.
		if (useOAuth != null && useOAuth) {
			setEntryValue(entry, "oauthCallbackUrl", dataMap.getString("oauthCallbackUrl", true));
			setEntryValue(entry, "oauthAuthorizationServerUrl", dataMap.getString("oauthAuthorizationServerUrl", true));
			setEntryValue(entry, "oauthTokenServerUrl", dataMap.getString("oauthTokenServerUrl", true));
			setEntryValue(entry, "oauthClientId", dataMap.getString("oauthClientId", true));
			setEntryValue(entry, "oauthClientSecret", dataMap.getString("oauthClientSecret", true));
			setEntryValue(entry, "oauthScope", dataMap.getString("oauthScope"));
			setEntryValue(entry, "oauthUseProxy", dataMap.getBoolean("oauthUseProxy"));
			setEntryValue(entry, "oauthCredentialsStoreFolder", dataMap.getString("oauthCredentialsStoreFolder"));
			setEntryValue(entry, "oauthAuthType", dataMap.getString("oauthAuthType"));
		}
	}

	@Override
	protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) {
		updateEntryValue(newEntry, entry, "url", dataMap.getString("url"));
		updateEntryValue(newEntry, entry, "urlencoding", dataMap.getString("encoding"));
		// timeOut is checked before any conversion: when the request omits it, the stored
		// millisecond string is copied as is instead of converting a missing value.
		newEntry.setValue("timeout",
				dataMap.getNumber("timeOut") == null ? entry.getValue("timeout") : getMilliSecondStringFromSecond(dataMap));
		updateEntryValue(newEntry, entry, "user", dataMap.getString("userName"));
		updateEntryValue(newEntry, entry, "password", dataMap.getString("password"));
		// dontProxy is merged the same way: an absent proxyServer keeps the stored string,
		// otherwise its negation is written, so proxyServer false stores "true".
		newEntry.setValue("dontProxy",
				dataMap.getBoolean("proxyServer") == null ? entry.getValue("dontProxy") : String.valueOf(!dataMap.getBoolean("proxyServer")));
		updateEntryValue(newEntry, entry, "useUserClientCert", dataMap.getBoolean("useUserClientCert"));
		updateEntryValue(newEntry, entry, "clientCertAlias", dataMap.getString("clientCertAlias"));

		Boolean useOAuth = dataMap.getBoolean("useOAuth");
		updateEntryValue(newEntry, entry, "useOAuth", useOAuth);
		// OAuth values are handled when the request sets useOAuth true, or omits it while the
		// stored entry already uses OAuth.
		if (useOAuth != null ? useOAuth : CommonUtils.getBooleanByString(entry.getValue("useOAuth"))) {
			updateEntryValue(newEntry, entry, "oauthCallbackUrl", dataMap.getString("oauthCallbackUrl"));
			updateEntryValue(newEntry, entry, "oauthAuthorizationServerUrl", dataMap.getString("oauthAuthorizationServerUrl"));
			updateEntryValue(newEntry, entry, "oauthTokenServerUrl", dataMap.getString("oauthTokenServerUrl"));
			updateEntryValue(newEntry, entry, "oauthClientId", dataMap.getString("oauthClientId"));
			updateEntryValue(newEntry, entry, "oauthClientSecret", dataMap.getString("oauthClientSecret"));
			updateEntryValue(newEntry, entry, "oauthScope", dataMap.getString("oauthScope"));
			updateEntryValue(newEntry, entry, "oauthUseProxy", dataMap.getBoolean("oauthUseProxy"));
			updateEntryValue(newEntry, entry, "oauthCredentialsStoreFolder", dataMap.getString("oauthCredentialsStoreFolder"));
			updateEntryValue(newEntry, entry, "oauthAuthType", dataMap.getString("oauthAuthType"));
		}
	}

	@Override
	protected ConnectionEntry createConnectionEntry(String connectionName) {
		// Supplies HTTPConnectionEntry as the concrete entry type for this converter.
		return new HTTPConnectionEntry(connectionName);
	}
}
