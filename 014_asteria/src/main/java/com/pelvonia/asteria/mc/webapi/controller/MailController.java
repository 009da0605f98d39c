/*
 * Exposes the mail-notification settings over REST, lets them be read, partly updated and tested
 * by sending a real message. Each endpoint loads the shared AsmonXconf through ConfigurationUtils
 * and works on its SystemMailPropertiesContents. A read flattens those contents into a
 * "configuration" map. An update copies only the keys present in the request and persists them
 * with writeMailProperties. The test builds a MailSmtp client from the stored file properties, so
 * it uses the saved settings rather than anything in the request. Every endpoint logs one entry on
 * entry and another only after its try block completes, so a failing call leaves just the opening
 * entry.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.util.configuration.AsmonXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.SystemMailProperties;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.SystemMailPropertiesContents;
import com.pelvonia.asteria.monitor.util.MailSmtp;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;

import javax.mail.MessagingException;

@McApiRoleClass(roles = McAccessRole.ADMINISTRATOR)
public class MailController extends ControllerBase
									 implements ConfigurationConst{
	
	/**
	 * Body text of every test message; the subject, sender and recipient come from the stored
	 * configuration.
	 */
	private static final String MAIL_BODY = "mail notification test";

	@Api(url="/configuration/get", httpMethod=HttpMethod.GET)
	@McApiRoleMethod(roles={McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
    public void getConfiguration() throws RestException{
		// save the operation history 
		logInfo(2001, false);
		try {
			// generate data map 
			DataMap configuration = new DataMap();
			// get configuration info 
			AsmonXconf asmonXconf = ConfigurationUtils.getAsmonXconf();
			SystemMailProperties properties = asmonXconf.getSystemMailProperties();
			// Reads straight from the loaded configuration; nothing is cached in the controller
			// between calls.
			SystemMailPropertiesContents contents = properties.getSystemMailPropertiesContents();			
			// put result data map
			configuration.putBoolean("mailNotificationEnabled", contents.isEnabled());
			configuration.putString("serverName", contents.getServerName());
			configuration.putBoolean("useSmtpOverSsl", contents.isUseSmtpOverSsl());
			// useStartTls is reported only when SMTP over SSL is on, so a client must treat its
			// absence as "not applicable" rather than false.
			if(contents.isUseSmtpOverSsl()){
				configuration.putBoolean("useStartTls", contents.isUseStartTls());
			}
			
			configuration.putNumber("port", contents.getPort());
			configuration.putString("fromMailAddress", contents.getFromMailAddress());
			configuration.putString("toMailAddress", contents.getToMailAddress());
			configuration.putString("mailSubject", contents.getMailSubject());
			configuration.putString("encoding", contents.getEncoding());
			configuration.putNumber("timeOut", contents.getTimeOut());
			
			String authType = contents.getAuthenticationType();
			configuration.putString("authenticationType", authType);
			// Which extra keys appear depends on the authentication type: "POP before SMTP" adds
			// the POP3 block and user name, "SMTP" adds user name and SMTP auth type, and any
			// other value adds nothing. The password is never put into the response.
			if(authType.equals("POP before SMTP")){
				// POP3 settings and user name 
				configuration.putString("pop3ServerName", contents.getPop3ServerName());
				configuration.putBoolean("usePopOverSsl", contents.isUsePopOverSsl());
				// Mirrors the SMTP case: useStartTlsForPop is present only when POP over SSL is
				// enabled.
				if(contents.isUsePopOverSsl()){
					configuration.putBoolean("useStartTlsForPop", contents.isUseStartTlsForPop());
				}
				configuration.putNumber("pop3Port", contents.getPop3Port());
				configuration.putBoolean("useApop", contents.isUseApop());
				configuration.putNumber("pop3Interval", contents.getPop3Interval());
				configuration.putString("userName", contents.getUserName());
			}else if(authType.equals("SMTP")){
				// SMTP user name and authentication type 
				configuration.putString("userName", contents.getUserName());
				configuration.putString("smtpAuthenticationType", contents.getSmtpAuthenticationType());
			}			
			
			DataMap data = new DataMap();
			// The flat settings map is nested under "configuration", matching the shape
			// setConfiguration expects on input.
			data.putDataMap("configuration", configuration);
			getContext().setResponseContents(new SuccessResponse(data));
		} catch (ConfigurationException e) {
			throw new RestException(e);
		} catch (DataParseException e) {
			// Failures while filling the data map are reported with their own error code, separate
			// from configuration load failures.
			throw new RestException(
					5003,e);
		}
		// save the operation history 
		logInfo(2002, false);
	}
	
	@Api(url="/configuration/set", httpMethod=HttpMethod.POST)
    public void setConfiguration() throws RestException{
		// save the operation history 
		logInfo(2003, false);
		try {
			// get request data
			DataMap requestData = getRequestContentsAsDataMap();
			// The "configuration" object is required; the remaining keys inside it are each
			// optional.
			DataMap configuration = requestData.getDataMap("configuration", true);
			// get configuration info 
			AsmonXconf asmonXconf = ConfigurationUtils.getAsmonXconf();
			SystemMailProperties properties = asmonXconf.getSystemMailProperties();
			SystemMailPropertiesContents contents = properties.getSystemMailPropertiesContents();
			// set only the values given in the request
			boolean isChanged = false;
			// A null lookup means the key was absent, so the stored value is kept; each present
			// key sets isChanged so the file is rewritten later.
			if (configuration.getBoolean("mailNotificationEnabled") != null){
				contents.setEnabled(configuration.getBoolean("mailNotificationEnabled"));
				isChanged = true;
			}
			if (configuration.getString("serverName") != null){
				contents.setServerName(configuration.getString("serverName"));
				isChanged = true;
			}
			Boolean useSmtpOverSsl = configuration.getBoolean("useSmtpOverSsl");
			if (useSmtpOverSsl != null){
				// SSL mode and STARTTLS are set as a pair. For example {"useSmtpOverSsl": true}
				// alone stores (true, false), because a missing useStartTls defaults to false;
				// useStartTls on its own is ignored.
				Boolean useStartTls = configuration.getBoolean("useStartTls");
				useStartTls = (useStartTls == null) ? false : useStartTls;
				contents.setSslType(useSmtpOverSsl, useStartTls);
				isChanged = true;
			}
			if (configuration.getNumber("port") != null){
				// Numeric values are narrowed with intValue, so a fractional port such as 25.9 is
				// stored as 25.
				contents.setPort(configuration.getNumber("port").intValue());
				isChanged = true;
			}
			if (configuration.getString("fromMailAddress") != null){
				contents.setFromMailAddress(configuration.getString("fromMailAddress"));
				isChanged = true;
			}
			if (configuration.getString("toMailAddress") != null){
				contents.setToMailAddress(configuration.getString("toMailAddress"));
				isChanged = true;
			}
			if (configuration.getString("mailSubject") != null){
				contents.setMailSubject(configuration.getString("mailSubject"));
				isChanged = true;
			}
			if (configuration.getString("encoding") != null){
				contents.setEncoding(configuration.getString("encoding"));
				isChanged = true;
			}
			if (configuration.getNumber("timeOut") != null){
				contents.setTimeOut(configuration.getNumber("timeOut").intValue());
				isChanged = true;
			}
			String authType = configuration.getString("authenticationType");
			if(authType != null){
				contents.setAuthenticationType(authType);
				// Switching authentication type also strips the properties that belong to the
				// other modes: NONE removes all authentication properties, the POP branch removes
				// SMTP ones and the SMTP branch removes POP3 ones.
				if(authType.equals("NONE")){
					contents.removeAuthenticationProperties();
				}else if(authType.equals("POP before SMTP")){
					// POP setup 
					if (configuration.getString("pop3ServerName") != null){
						contents.setPop3ServerName(configuration.getString("pop3ServerName"));
					}
					Boolean usePopOverSsl = configuration.getBoolean("usePopOverSsl");
					if(usePopOverSsl != null){
						Boolean useStartTlsForPop = configuration.getBoolean("useStartTlsForPop");
						useStartTlsForPop = (useStartTlsForPop == null) ? false : useStartTlsForPop;
						// Same pairing rule as for SMTP: a missing useStartTlsForPop becomes false
						// whenever usePopOverSsl is given.
						contents.setPopSslType(usePopOverSsl, useStartTlsForPop);
					}else{
						// Without usePopOverSsl in the request, the currently stored pair is
						// passed back through setPopSslType unchanged.
						contents.setPopSslType(contents.isUsePopOverSsl(), contents.isUseStartTlsForPop());
					}
					if (configuration.getNumber("pop3Port") != null){
						contents.setPop3Port(configuration.getNumber("pop3Port").intValue());
					}
					if (configuration.getBoolean("useApop") != null){
						contents.setUseApop(configuration.getBoolean("useApop"));
					}
					if (configuration.getNumber("pop3Interval") != null){
						contents.setPop3Interval(configuration.getNumber("pop3Interval").intValue());
					}
					if (configuration.getString("userName") != null){
						contents.setUserName(configuration.getString("userName"));
					}
					if (configuration.getString("password") != null){
						// The password is stored only in the form returned by MailSmtp.encrypt; an
						// absent password leaves the stored one untouched.
						contents.setPassword(MailSmtp.encrypt(configuration.getString("password")));
					}
					
					contents.removeSmtpProperties();
				}else if(authType.equals("SMTP")){
					// SMTP setup 
					if (configuration.getString("userName") != null){
						contents.setUserName(configuration.getString("userName"));
					}
					if (configuration.getString("password") != null){
						contents.setPassword(MailSmtp.encrypt(configuration.getString("password")));
					}
					
					if (configuration.getString("smtpAuthenticationType") != null){
						contents.setSmtpAuthenticationType(configuration.getString("smtpAuthenticationType"));
					}
					
					contents.removePop3Properties();
				}else{
					// Any authentication type other than the three recognised values is rejected
					// with an error naming the field, before writeMailProperties is reached.
					throw new RestException(
							2101,"authenticationType");
				}		
				isChanged = true;
			}	
			// The file is written only when at least one recognised key was present, so an empty
			// configuration object is a successful no-op.
			if(isChanged){
				asmonXconf.writeMailProperties();
			}	
			// set results 
			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));
		} catch (ConfigurationException e) {
			throw new RestException(e);
		} catch (DataException | IllegalStateException e) {
			// Malformed request data and IllegalStateException from the setters go through the
			// shared handler in the base class.
			throwCommonException(e);
		} catch (DataParseException e){
			throw new RestException(		
					5003,e);
		}
		// save operation history 
		logInfo(2004, false);
	}
	
	/**
	 * Sends one message using the saved settings, so changes must be stored with setConfiguration
	 * before they can be tested.
	 */
	@Api(url="/configuration/test", httpMethod=HttpMethod.GET)
	public void test() throws RestException{
		// save the operation history 
		logInfo(2005, false);
		try {
			AsmonXconf asmonXconf = ConfigurationUtils.getAsmonXconf();
			SystemMailProperties properties = asmonXconf.getSystemMailProperties();
			
			// The SMTP client is built from the persisted file properties, not from the parsed
			// contents object read below.
			MailSmtp smtp = new MailSmtp(properties.getFileProperties());
			
			// get mail addresses and subject from the configuration 
			SystemMailPropertiesContents contents = properties
								.getSystemMailPropertiesContents();

			String mailFrom = contents.getFromMailAddress();
			String mailTo = contents.getToMailAddress();
			
			String mailSubject = contents.getMailSubject();

			smtp.send(mailTo, mailFrom, mailSubject, MAIL_BODY);
			
			DataMap data = new DataMap();
			getContext().setResponseContents(new SuccessResponse(data));
		} catch (ConfigurationException e) {
			throw new RestException(e);
		} catch (DataParseException e) {
			throw new RestException(
					5003,e);
		} catch (MessagingException e) {
			// Send failures from the mail library get a distinct error code from configuration
			// failures.
			throw new RestException(
					5009,e);
		}
		// save the operation history 
		logInfo(2006, false);
	}	
}
