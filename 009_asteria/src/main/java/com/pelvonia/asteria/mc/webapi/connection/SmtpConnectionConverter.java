/*
 * Maps an SMTP connection entry to and from the web API's DataMap form, covering three
 * authentication modes: POP before SMTP, SMTP authentication and none. Each mode keeps its own
 * keys in the entry. The request's userName and password are stored under user and password for
 * POP before SMTP, but under smtpuser and smtppassword for SMTP, and reads choose the key by the
 * stored auth value. Create runs setPop3AuthInfo or setSmtpAuthInfo for the chosen mode, while
 * update reruns those helpers only when the mode changes and otherwise merges field by field. The
 * SMTP and POP transport flags go through two parallel helpers that apply the same SSL and
 * STARTTLS rule.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.SMTPConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Objects;

public class SmtpConnectionConverter extends ConnectionConverter {

	/**
	 * These are the allowed smtpAuthenticationType values. Create falls back to plain, and oauth
	 * is the one value that brings in the OAuth fields.
	 */
	private static final String[] SMTP_AUTHENTICATION_TYPES = { "plaintext", "plain", "cram-md5", "oauth" };
	private static final String AUTHENTICATION_POP_BEFORE_SMTP = "POP before SMTP";
	private static final String AUTHENTICATION_SMTP = "SMTP";
	private static final String AUTHENTICATION_NONE = "none";
	/**
	 * These are the top-level authenticationType values. Both create and update pass no default
	 * for them, unlike smtpAuthenticationType on create.
	 */
	private static final String[] AUTHENTICATION_TYPES = new String[] {
			AUTHENTICATION_POP_BEFORE_SMTP, AUTHENTICATION_SMTP, AUTHENTICATION_NONE
	};
	private static int DEFAULT_PORT = 25;
	private static int DEFAULT_POP3_PORT = 110;
	/**
	 * Passed with pop3Interval only on create; the update path passes no fallback.
	 */
	private static int DEFAULT_INTERVAL = 3;

	@Override
	protected void setBasicInfo(DataMap info, ConnectionEntry entry) {
		
		info.putString("hostName", entry.getValue("host"));
		// Integer.parseInt throws NumberFormatException if the stored port is missing or is not a
		// decimal integer.
		info.putNumber("port", Integer.parseInt(entry.getValue("port")));		
		// userName is left out of the summary because its key in the entry depends on the mode.
		info.putString("authenticationType", entry.getValue("auth"));
	}
	
	@Override
	protected void setDetailInfo(DataMap info, ConnectionEntry entry) {
		
		String sslType = entry.getValue("sslType");
		String protocol = entry.getValue("protocol");
		
		info.putBoolean("useSmtpOverSsl", "smtps".equals(protocol));
		info.putBoolean("useStartTls", "smtps".equals(protocol) && "starttls" .equals(sslType));
		
		String authType = entry.getValue("auth");
		// Calling equals here requires a non-null stored auth. With none, the view carries only
		// the SSL flags and the timeout.
		if (authType.equals(AUTHENTICATION_POP_BEFORE_SMTP)) {
			info.putString("pop3HostName", entry.getValue("pophost"));
			
			String popSslType = entry.getValue("popSslType");
			String popProtocol = entry.getValue("popProtocol");
			
			info.putBoolean("usePopOverSsl", "pops".equals(popProtocol));
			info.putBoolean("useStartTlsForPop", "pops".equals(popProtocol) && "starttls" .equals(popSslType));
			
			// popport and interval are parsed the same way as port, so a non-numeric stored value
			// throws.
			info.putNumber("pop3Port", Integer.parseInt(entry.getValue("popport")));
			info.putString("userName", entry.getValue("user"));
			info.putBoolean("useApop", CommonUtils.getBooleanByString(entry.getValue("apop")));
			info.putNumber("pop3Interval", Integer.parseInt(entry.getValue("interval")));
		} else if (authType.equals(AUTHENTICATION_SMTP)) {
			String smtpAuthType = entry.getValue("smtpauthtype");

			info.putString("userName", entry.getValue("smtpuser"));
			info.putString("smtpAuthenticationType", smtpAuthType);
			// The client secret and credentials store folder are stored by the write paths but are
			// not returned here.
			if(Objects.equals(smtpAuthType, "oauth")) {
				info.putString("oauthCallbackUrl", entry.getValue("oauthCallbackUrl"));
				info.putString("oauthAuthorizationServerUrl", entry.getValue("oauthAuthorizationServerUrl"));
				info.putString("oauthTokenServerUrl", entry.getValue("oauthTokenServerUrl"));
				info.putString("oauthClientId", entry.getValue("oauthClientId"));
				info.putString("oauthScope", entry.getValue("oauthScope"));
				info.putBoolean("oauthUseProxy", CommonUtils.getBooleanByString(entry.getValue("oauthUseProxy")));
				info.putString("oauthAuthCommandSendingMethod", entry.getValue("oauthAuthCommandSendingMethod"));
			}
		}
		
		info.putNumber("timeOut", getSecondFromMilliSecond(entry, "timeout"));
	}
	
	@Override
	protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws DataException, RestException {
		
		setEntryValue(entry, "host", dataMap.getString("hostName", true));
		setEntryValue(entry, "port", dataMap.getNumber("port", DEFAULT_PORT));

		// These values are seeded so that absent flags give plain smtp with the default sslType,
		// and so that the final equals check in setProtocolAndSslType sees a non-null protocol.
		entry.setValue("protocol", "smtp");
		entry.setValue("sslType", "default");
		
		setProtocolAndSslType(entry, dataMap);
		
		// No default is passed, so the returned mode alone decides which helper runs. With none,
		// no credentials or POP settings are written.
		String authType = getAuthenticationType(dataMap.getString("authenticationType", true), AUTHENTICATION_TYPES, "authenticationType");
		
		setEntryValue(entry, "auth", authType);
		
		if (authType.equals(AUTHENTICATION_POP_BEFORE_SMTP)) {
			setPop3AuthInfo(entry, dataMap);
		} else if (authType.equals(AUTHENTICATION_SMTP)) {
			setSmtpAuthInfo(entry, dataMap);
		}

		setEntryValue(entry, "timeout", getMilliSecondStringFromSecond(dataMap));
	}

	/**
	 * Shared by create and by update when the mode switches to SMTP, so after a switch the SMTP
	 * fields are read as on create rather than merged over the stored entry.
	 */
	private void setSmtpAuthInfo(ConnectionEntry entry, DataMap dataMap) throws DataException, RestException {
				
		String smtpAuthType = getAuthenticationType(dataMap.getString("smtpAuthenticationType")
				, SMTP_AUTHENTICATION_TYPES, "smtpAuthenticationType", "plain");

		setEntryValue(entry, "smtpuser", dataMap.getString("userName", true));
		setEntryValue(entry, "smtppassword", dataMap.getString("password"));
		setEntryValue(entry, "smtpauthtype", smtpAuthType);

		if(Objects.equals(smtpAuthType, "oauth")) {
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
	
	/**
	 * Used the same way for POP before SMTP. popProtocol and popSslType are seeded before
	 * setProtocolAndSslTypeForPop3 for the same reason as protocol and sslType.
	 */
	private void setPop3AuthInfo(ConnectionEntry entry, DataMap dataMap) throws DataException {
		
		setEntryValue(entry, "pophost", dataMap.getString("pop3HostName", true));
		setEntryValue(entry, "popport", dataMap.getNumber("pop3Port", DEFAULT_POP3_PORT));
		
		entry.setValue("popProtocol", "pop3");
		entry.setValue("popSslType", "default");
		
		setProtocolAndSslTypeForPop3(entry, dataMap);
		
		setEntryValue(entry, "user", dataMap.getString("userName", true));
		setEntryValue(entry, "password", dataMap.getString("password"));
		
		Boolean apop = dataMap.getBoolean("useApop");
		// A missing useApop is stored as false rather than passed on as null.
		setEntryValue(entry, "apop", ((apop == null) ? false : apop));
		setEntryValue(entry, "interval", dataMap.getNumber("pop3Interval", DEFAULT_INTERVAL));
	}

	@Override
	protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) throws DataException, RestException {
		
		updateEntryValue(newEntry, entry, "host", dataMap.getString("hostName"));
		updateEntryValue(newEntry, entry, "port", dataMap.getNumber("port"));
		
		newEntry.setValue("protocol", entry.getValue("protocol"));
		newEntry.setValue("sslType", entry.getValue("sslType"));
		
		setProtocolAndSslType(newEntry, dataMap);
		
		// For example, stored SMTP with a request for POP before SMTP makes isAuthChanged true. An
		// omitted authenticationType, or the same mode again, makes it false, and the branches
		// below then merge over the stored mode's fields.
		String authType = getAuthenticationType(dataMap.getString("authenticationType"), AUTHENTICATION_TYPES, "authenticationType");
		String currentAuthType = entry.getValue("auth");
		// Calling equals on the stored auth requires that it is non-null.
		boolean isAuthChanged = !StringUtil.isEmpty(authType) && !currentAuthType.equals(authType);
		
		updateEntryValue(newEntry, entry, "auth", authType);
		// The branch tests the auth held in newEntry rather than authType, so an update that omits
		// authenticationType still follows the mode already held in newEntry.
		if(newEntry.getValue("auth").equals(AUTHENTICATION_POP_BEFORE_SMTP)) {
			if (isAuthChanged) {
				setPop3AuthInfo(newEntry, dataMap);
			} else {
				updateEntryValue(newEntry, entry, "pophost", dataMap.getString("pop3HostName"));
				updateEntryValue(newEntry, entry, "popport", dataMap.getNumber("pop3Port"));
				
				// Starting from the stored POP transport values lets a request send only one of
				// usePopOverSsl or useStartTlsForPop.
				newEntry.setValue("popProtocol", entry.getValue("popProtocol"));
				newEntry.setValue("popSslType", entry.getValue("popSslType"));
				
				setProtocolAndSslTypeForPop3(newEntry, dataMap);
				
				updateEntryValue(newEntry, entry, "user", dataMap.getString("userName"));
				updateEntryValue(newEntry, entry, "password", dataMap.getString("password"));
				updateEntryValue(newEntry, entry, "apop", dataMap.getBoolean("useApop"));
				updateEntryValue(newEntry, entry, "interval", dataMap.getNumber("pop3Interval"));
			}
		} else if (newEntry.getValue("auth").equals(AUTHENTICATION_SMTP)) {
			if (isAuthChanged) {
				setSmtpAuthInfo(newEntry, dataMap);
			} else {
				// Unlike setSmtpAuthInfo, no plain default is passed here.
				String smtpAuthType = getAuthenticationType(dataMap.getString("smtpAuthenticationType")
						, SMTP_AUTHENTICATION_TYPES, "smtpAuthenticationType");

				updateEntryValue(newEntry, entry, "smtpuser", dataMap.getString("userName"));
				updateEntryValue(newEntry, entry, "smtppassword", dataMap.getString("password"));
				updateEntryValue(newEntry, entry, "smtpauthtype", smtpAuthType);

				// The OAuth fields follow the resulting smtpauthtype in newEntry, so an entry
				// already stored as oauth keeps accepting OAuth edits without restating the type.
				if(Objects.equals(newEntry.getValue("smtpauthtype"), "oauth")) {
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
		}
		
		// An absent timeOut keeps the stored millisecond string, and only a supplied value is
		// converted. This runs after the mode branches, just as on create.
		newEntry.setValue("timeout", (dataMap.getNumber("timeOut") == null) ? 
			entry.getValue("timeout") : getMilliSecondStringFromSecond(dataMap));
	}

	/**
	 * Same rule as the POP3 converter, keyed on smtp and smtps. For example, useSmtpOverSsl true
	 * alone keeps whatever sslType was seeded, while a final smtp protocol always resets sslType
	 * to default.
	 */
	private void setProtocolAndSslType(ConnectionEntry entry, DataMap dataMap) {
		Boolean value = dataMap.getBoolean("useSmtpOverSsl");
		if (value != null) {
			entry.setValue("protocol", value ? "smtps" : "smtp");
		}

		value = dataMap.getBoolean("useStartTls");
		if (value != null) {
			entry.setValue("sslType", value ? "starttls" : "default");
		}

		if (entry.getValue("protocol").equals("smtp")) {
			entry.setValue("sslType", "default");
		}
	}
	
	/**
	 * The POP counterpart writes popProtocol and popSslType from usePopOverSsl and
	 * useStartTlsForPop, and a final pop3 value forces popSslType back to default.
	 */
	private void setProtocolAndSslTypeForPop3(ConnectionEntry entry, DataMap dataMap) {
		Boolean value = dataMap.getBoolean("usePopOverSsl");
		if (value != null) {
			entry.setValue("popProtocol", value ? "pops" : "pop3");
		}

		value = dataMap.getBoolean("useStartTlsForPop");
		if (value != null) {
			entry.setValue("popSslType", value ? "starttls" : "default");
		}

		if (entry.getValue("popProtocol").equals("pop3")) {
			entry.setValue("popSslType", "default");
		}
	}

	@Override
	protected ConnectionEntry createConnectionEntry(String name) {
		
		return new SMTPConnectionEntry(name);
	}

}
