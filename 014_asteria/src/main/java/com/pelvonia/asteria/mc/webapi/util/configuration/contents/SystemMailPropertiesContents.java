/*
 * Wraps a mail Properties object, with typed getters that fall back to defaults and setters that
 * write strings back into it. SMTP security is stored as a protocol key plus an sslType key, and
 * POP3 security as popprotocol plus popSslType; paired setters keep each pair consistent. Integer
 * keys go through getPropertyValueByInt, so empty values take a default and malformed ones raise
 * DataParseException. The remove methods drop groups of authentication keys, and
 * setValuesFromAsmonXconf copies the basic SMTP fields from an AsmonXconfContents.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.contents;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Properties;

public class SystemMailPropertiesContents implements ConfigurationConst {

	private Properties _props = null;

	public SystemMailPropertiesContents(Properties props) {
		_props = props;
	}
		
	public void setValuesFromAsmonXconf(AsmonXconfContents asmonXconfContents) throws DataParseException {
		setServerName(asmonXconfContents.getMailAttribute("server"));
		// The six setters run in order, so if the port text fails to parse, the server name has
		// already been written and the later fields have not.
		setPort(CommonUtils.getIntegerByString(asmonXconfContents.getMailAttribute("port"), "port"));
		setFromMailAddress(asmonXconfContents.getMailAttribute("from"));
		setToMailAddress(asmonXconfContents.getMailAttribute("to"));
		setMailSubject(asmonXconfContents.getMailAttribute("subject"));
		setEncoding(asmonXconfContents.getMailAttribute("encoding"));
	}

	private int getPropertyValueByInt(String key, int defaultValue) throws DataParseException {

		String value = _props.getProperty(key);
		// Both a missing key and an empty value give defaultValue; for example, with no "port" key
		// getPort yields 25.
		return StringUtil.isEmpty(value) ? defaultValue : CommonUtils.getIntegerByString(value, key);
	}
	
	public boolean isEnabled() {
		// Boolean.parseBoolean accepts only "true", ignoring case. Notifications are therefore on
		// when the key is absent and off for any other text, such as "yes".
		String mailNotificationEnabled = _props.getProperty("mailNotificationEnabled", "true");
		return Boolean.parseBoolean(mailNotificationEnabled);
	}
	
	public void setEnabled(boolean mailNotificationEnabled) {
		_props.setProperty("mailNotificationEnabled", String.valueOf(mailNotificationEnabled));
	}
	
	public String getServerName() {
		return _props.getProperty("host", "");
	}

	public void setServerName(String serverName) {
		// Properties rejects null values with NullPointerException, so this and the other string
		// setters need non-null arguments.
		_props.setProperty("host", serverName);
	}

	public boolean isUseSmtpOverSsl() {
		String sslType = _props.getProperty("sslType", "");
		// "starttls" counts as SSL here too, so STARTTLS makes isUseSmtpOverSsl true as well. An
		// absent key means plain SMTP.
		return "default".equals(sslType) || "starttls".equals(sslType);
	}

	public boolean isUseStartTls() {
		String sslType = _props.getProperty("sslType", "");
		return "starttls".equals(sslType);
	}
	
	public void setSslType(boolean useSmtpOverSsl, boolean useStartTls) {
		
		// SMTPS(SMTP over SSL) , SMTPS(STARTTLS)
		if (useSmtpOverSsl && useStartTls) {
			_props.setProperty("protocol", "smtps");
			_props.setProperty("sslType", "starttls");
			
		// SMTPS(SMTP over SSL)
		}else if(useSmtpOverSsl) {
			_props.setProperty("protocol", "smtps");
			_props.setProperty("sslType", "default");
			
		// SMTP
		}else {
			_props.setProperty("protocol", "smtp");
			// Removing the key, rather than blanking it, makes isUseSmtpOverSsl and isUseStartTls
			// read false through their "" fallback.
			_props.remove("sslType");
		}
	}

	public int getPort() throws DataParseException {
		return getPropertyValueByInt("port", 25);
	}

	public void setPort(int port) {
		_props.setProperty("port", String.valueOf(port));
	}

	public String getFromMailAddress() {
		return _props.getProperty("from", "");
	}
	
	public void setFromMailAddress(String fromMailAddress) {
		_props.setProperty("from", fromMailAddress);
	}
	
	public String getToMailAddress() {
		return _props.getProperty("to", "");
	}

	public void setToMailAddress(String toMailAddress) {
		_props.setProperty("to", toMailAddress);
	}
		
	public String getMailSubject() {
		return _props.getProperty("subject", "!!!Flow Service Notification !!!");
	}

	public void setMailSubject(String mailSubject) {
		_props.setProperty("subject", mailSubject);
	}
	
	public String getEncoding() {
		return _props.getProperty("encoding", "utf-8");
	}
	
	public void setEncoding(String encoding) {
		_props.setProperty("encoding", encoding);
	}

	public int getTimeOut() throws DataParseException {
		return getPropertyValueByInt("timeout", 60);
	}

	public void setTimeOut(int timeOut) {
		_props.setProperty("timeout", String.valueOf(timeOut));
	}

	public String getAuthenticationType() {
		return _props.getProperty("auth", "NONE");
	}

	public void setAuthenticationType(String authenticationType) {
		_props.setProperty("auth", authenticationType);
	}
	
	public String getPop3ServerName() {
		return _props.getProperty("pophost", "");
	}

	public void setPop3ServerName(String pop3ServerName) {
		_props.setProperty("pophost", pop3ServerName);
	}
	
	public boolean isUsePopOverSsl() {
		String popSslType = _props.getProperty("popSslType", "");
		return "default".equals(popSslType) || "starttls".equals(popSslType);
	}

	public boolean isUseStartTlsForPop() {
		String popSslType = _props.getProperty("popSslType", "");
		return "starttls".equals(popSslType);
	}
	
	public void setPopSslType(boolean usePopOverSsl, boolean useStartTlsForPop) {
		
		// POPS(POP3 over SSL) , POPS(STARTTLS)
		if (usePopOverSsl && useStartTlsForPop) {
			_props.setProperty("popSslType", "starttls");
			_props.setProperty("popprotocol", "pops");
			
		// POPS(POP3 over SSL)
		}else if(usePopOverSsl) {
			_props.setProperty("popSslType", "default");
			_props.setProperty("popprotocol", "pops");
			
		// POP3
		}else {
			_props.remove("popSslType");
			_props.setProperty("popprotocol", "pop3");
		}
	}
	
	public int getPop3Port() throws DataParseException {
		return getPropertyValueByInt("popport", 110);
	}

	public void setPop3Port(int pop3Port) {
		_props.setProperty("popport", String.valueOf(pop3Port));
	}

	public boolean isUseApop() {
		return CommonUtils.getBooleanByString(_props.getProperty("apop", ""));
	}

	public void setUseApop(boolean useApop) {
		_props.setProperty("apop", String.valueOf(useApop));
	}

	public int getPop3Interval() throws DataParseException {
		return getPropertyValueByInt("interval", 5);
	}

	public void setPop3Interval(int pop3Interval) {
		_props.setProperty("interval", String.valueOf(pop3Interval));
	}
	
	public String getUserName() {
		return _props.getProperty("user", "");
	}

	public void setUserName(String userName) {
		_props.setProperty("user", userName);
	}
	
	public String getPassword() {
		return _props.getProperty("password", "");
	}

	public void setPassword(String password) {
		_props.setProperty("password", password);
	}

	public String getSmtpAuthenticationType() {
		return _props.getProperty("smtpauthtype", "plain");
	}

	public void setSmtpAuthenticationType(String smtpAuthentication) {
		_props.setProperty("smtpauthtype", smtpAuthentication);
	}
	
	public void removeSmtpProperties() {
		// Only smtpauthtype is dropped; the "auth" key read by getAuthenticationType stays.
		_props.remove("smtpauthtype");
	}

	public void removePop3Properties() {
		// Drops the POP3 connection keys. popprotocol, user and password are not among them.
		_props.remove("pophost");
		_props.remove("popSslType");
		_props.remove("popport");
		_props.remove("apop");
		_props.remove("interval");
	}

	public void removeAuthenticationProperties() {
		// Clears both groups, while "auth", "protocol", "user" and "password" remain in the
		// properties.
		removePop3Properties();
		removeSmtpProperties();
	}
}
