/*
 * Provides three endpoints over the system mail notification settings held in AsmonXconf: reading
 * them, partly updating them, and sending a test mail with them. Each call fetches the
 * configuration again through ConfigurationUtils. The getter copies the stored contents into a
 * "configuration" map, adding only the fields that fit the SSL flag and authentication type. The
 * setter applies only the keys present in the posted "configuration" and writes the mail
 * properties back only when something changed. ConfigurationException is passed into RestException
 * as is, while DataParseException becomes code 5003.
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
import com.pelvonia.asteria.util.StringUtil;

import jakarta.mail.MessagingException;

/**
 * メール通知API用のロジックを定義するJavaクラスです。 <br>
 * メール通知設定の取得・編集およびテストメールのAPIとして使用します。
 *
 */
@McApiRoleClass(roles = { McAccessRole.ADMINISTRATOR })
public class MailController extends ControllerBase implements ConfigurationConst {

    // Fixed body text of every test mail.
    private static final String MAIL_BODY = "mail notification test";

    /**
     * メール通知設定を、configuration に格納して返す
     *
     * @throws RestException
     *             設定の取得または解析に失敗した場合
     */
    @Api(url = "/configuration/get", httpMethod = HttpMethod.GET)
    @McApiRoleMethod(roles = { McAccessRole.DEVELOPER, McAccessRole.OPERATOR })
    public void getConfiguration() throws RestException {
        logInfo(2001, false);
        try {
            DataMap configuration = new DataMap();

            AsmonXconf asmonXconf = ConfigurationUtils.getAsmonXconf();
            SystemMailProperties properties = asmonXconf.getSystemMailProperties();
            SystemMailPropertiesContents contents = properties.getSystemMailPropertiesContents();

            // Copies the stored mail settings into the response map; the password is never
            // returned.
            configuration.putBoolean("mailNotificationEnabled", contents.isEnabled());
            // connection is left out entirely when it is empty.
            if (StringUtil.isEmpty(contents.getConnection()) == false) {
                configuration.putString("connection", contents.getConnection());
            }
            configuration.putString("serverName", contents.getServerName());
            configuration.putBoolean("useSmtpOverSsl", contents.isUseSmtpOverSsl());
            // useStartTls appears only when SMTP over SSL is on.
            if (contents.isUseSmtpOverSsl())
                configuration.putBoolean("useStartTls", contents.isUseStartTls());
            configuration.putNumber("port", contents.getPort());
            configuration.putString("fromMailAddress", contents.getFromMailAddress());
            configuration.putString("toMailAddress", contents.getToMailAddress());
            configuration.putString("mailSubject", contents.getMailSubject());
            configuration.putString("encoding", contents.getEncoding());
            configuration.putNumber("timeOut", contents.getTimeOut());

            // The authentication type must be non-null, because equals is called on it.
            String authType = contents.getAuthenticationType();
            configuration.putString("authenticationType", authType);

            // "POP before SMTP" adds the POP3 fields and userName; "SMTP" adds userName and
            // smtpAuthenticationType; any other type adds nothing more.
            if (authType.equals("POP before SMTP")) {
                configuration.putString("pop3ServerName", contents.getPop3ServerName());
                configuration.putBoolean("usePopOverSsl", contents.isUsePopOverSsl());
                if (contents.isUsePopOverSsl())
                    configuration.putBoolean("useStartTlsForPop", contents.isUseStartTlsForPop());
                configuration.putNumber("pop3Port", contents.getPop3Port());
                configuration.putBoolean("useApop", contents.isUseApop());
                configuration.putNumber("pop3Interval", contents.getPop3Interval());
                configuration.putString("userName", contents.getUserName());

            } else if (authType.equals("SMTP")) {
                configuration.putString("userName", contents.getUserName());
                configuration.putString("smtpAuthenticationType", contents.getSmtpAuthenticationType());
            }

            DataMap data = new DataMap();
            // Nested under "configuration" so the reply has the same shape as the body the setter
            // expects.
            data.putDataMap("configuration", configuration);

            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (DataParseException e) {
            throw new RestException(5003, e);
        }
        logInfo(2002, false);
    }

    /**
     * POSTされたconfigurationを、メール通知設定に反映する
     *
     * 成功時は更新されたことを返す
     *
     * @throws RestException
     *             パラメータが不正な場合や、設定の読み書きに失敗した場合
     */
    @Api(url = "/configuration/set", httpMethod = HttpMethod.POST)
    public void setConfiguration() throws RestException {
        logInfo(2003, false);

        try {
            DataMap requestData = getRequestContentsAsDataMap();
            // Only keys present in this map change the stored settings; absent keys keep their
            // current values.
            DataMap configuration = requestData.getDataMap("configuration", true);

            AsmonXconf asmonXconf = ConfigurationUtils.getAsmonXconf();
            SystemMailProperties properties = asmonXconf.getSystemMailProperties();
            SystemMailPropertiesContents contents = properties.getSystemMailPropertiesContents();

            // Tracks whether any setting was touched, so an empty request writes nothing.
            boolean isChanged = false;

            if (configuration.getBoolean("mailNotificationEnabled") != null) {
                contents.setEnabled(configuration.getBoolean("mailNotificationEnabled"));
                isChanged = true;
            }
            // connection is the one key where absence means removal. For example, a stored "x" and
            // a request without connection removes it and counts as a change; if nothing was
            // stored, nothing changes.
            if (configuration.getString("connection") != null) {
                contents.setConnection(configuration.getString("connection"));
                isChanged = true;
            } else {
                if (StringUtil.isEmpty(contents.getConnection()) == false)
                    isChanged = true;
                contents.removeConnection();
            }
            if (configuration.getString("serverName") != null) {
                contents.setServerName(configuration.getString("serverName"));
                isChanged = true;
            }
            // The SSL pair is set together, with a missing useStartTls taken as false;
            // useSmtpOverSsl true alone gives setSslType(true, false).
            Boolean useSmtpOverSsl = configuration.getBoolean("useSmtpOverSsl");
            if (useSmtpOverSsl != null) {
                Boolean useStartTls = configuration.getBoolean("useStartTls");
                useStartTls = useStartTls == null? false: useStartTls;
                contents.setSslType(useSmtpOverSsl, useStartTls);
                isChanged = true;
            }
            if (configuration.getNumber("port") != null) {
                contents.setPort(configuration.getNumber("port").intValue());
                isChanged = true;
            }
            if (configuration.getString("fromMailAddress") != null) {
                contents.setFromMailAddress(configuration.getString("fromMailAddress"));
                isChanged = true;
            }
            if (configuration.getString("toMailAddress") != null) {
                contents.setToMailAddress(configuration.getString("toMailAddress"));
                isChanged = true;
            }
            if (configuration.getString("mailSubject") != null) {
                contents.setMailSubject(configuration.getString("mailSubject"));
                isChanged = true;
            }
            if (configuration.getString("encoding") != null) {
                contents.setEncoding(configuration.getString("encoding"));
                isChanged = true;
            }
            if (configuration.getNumber("timeOut") != null) {
                contents.setTimeOut(configuration.getNumber("timeOut").intValue());
                isChanged = true;
            }

            String authType = configuration.getString("authenticationType");
            // A present authentication type always counts as a change and decides which property
            // groups are kept. NONE drops all of them, "POP before SMTP" drops the SMTP ones,
            // "SMTP" drops the POP3 ones, and any other value fails with 2101 before anything is
            // written.
            if (authType != null) {
                contents.setAuthenticationType(authType);

                if (authType.equals("NONE")) {
                    contents.removeAuthenticationProperties();

                } else if (authType.equals("POP before SMTP")) {
                    if (configuration.getString("pop3ServerName") != null)
                        contents.setPop3ServerName(configuration.getString("pop3ServerName"));

                    Boolean usePopOverSsl = configuration.getBoolean("usePopOverSsl");
                    if (usePopOverSsl != null) {
                        Boolean useStartTlsForPop = configuration.getBoolean("useStartTlsForPop");
                        useStartTlsForPop = useStartTlsForPop == null? false: useStartTlsForPop;
                        contents.setPopSslType(usePopOverSsl, useStartTlsForPop);
                    }
                    else {
                        // With usePopOverSsl absent, the current POP SSL values are applied again
                        // unchanged.
                        contents.setPopSslType(contents.isUsePopOverSsl(), contents.isUseStartTlsForPop());
                    }

                    if (configuration.getNumber("pop3Port") != null)
                        contents.setPop3Port(configuration.getNumber("pop3Port").intValue());
                    if (configuration.getBoolean("useApop") != null)
                        contents.setUseApop(configuration.getBoolean("useApop"));
                    if (configuration.getNumber("pop3Interval") != null)
                        contents.setPop3Interval(configuration.getNumber("pop3Interval").intValue());
                    if (configuration.getString("userName") != null)
                        contents.setUserName(configuration.getString("userName"));
                    // The password is stored only after MailSmtp.encrypt, never as the plain text
                    // posted.
                    if (configuration.getString("password") != null)
                        contents.setPassword(MailSmtp.encrypt(configuration.getString("password")));

                    contents.removeSmtpProperties();

                } else if (authType.equals("SMTP")) {
                    if (configuration.getString("userName") != null)
                        contents.setUserName(configuration.getString("userName"));

                    if (configuration.getString("password") != null)
                        contents.setPassword(MailSmtp.encrypt(configuration.getString("password")));
                    if (configuration.getString("smtpAuthenticationType") != null)
                        contents.setSmtpAuthenticationType(
                                configuration.getString("smtpAuthenticationType"));

                    contents.removePop3Properties();
                } else {
                    throw new RestException(2101,
                            "authenticationType");
                }
                isChanged = true;
            }

            // The in-memory contents are written out only after every field has been applied
            // without error.
            if (isChanged)
                asmonXconf.writeMailProperties();

            DataMap data = new DataMap();
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (DataException | IllegalStateException e) {
            // Data and state errors go through throwCommonException rather than a fixed code.
            throwCommonException(e);
        } catch (DataParseException e) {
            throw new RestException(5003, e);
        }

        logInfo(2004, false);
    }

    /**
     * テストメールを送信する
     *
     * @throws RestException
     *             設定の取得に失敗した場合や、メールの送信に失敗した場合
     */
    @Api(url = "/configuration/test", httpMethod = HttpMethod.GET)
    public void test() throws RestException {
        logInfo(2005, false);
        try {
            // The test uses the saved settings, not any values from the request, so a change has
            // to be set first.
            AsmonXconf asmonXconf = ConfigurationUtils.getAsmonXconf();
            SystemMailProperties properties = asmonXconf.getSystemMailProperties();

            // The SMTP client is built from the mail file properties, while the addresses and
            // subject come from the parsed contents.
            MailSmtp smtp = new MailSmtp(properties.getFileProperties());
            try {

                SystemMailPropertiesContents contents = properties.getSystemMailPropertiesContents();
                String mailFrom = contents.getFromMailAddress();
                String mailTo = contents.getToMailAddress();
                String mailSubject = contents.getMailSubject();
                smtp.send(mailTo, mailFrom, mailSubject, MAIL_BODY);
            } finally {
                // term(true) runs even when send throws, so the SMTP client is always shut down.
                smtp.term(true);
            }

            DataMap data = new DataMap();
            getContext().setResponseContents(new SuccessResponse(data));
        } catch (ConfigurationException e) {
            throw new RestException(e);
        } catch (DataParseException e) {
            throw new RestException(5003, e);
        } catch (MessagingException e) {
            // Send failures are reported as 5009, separate from configuration errors.
            throw new RestException(5009, e);
        }
        logInfo(2006, false);
    }
}
