/*
 * Converts SMTP connection entries to and from the web API's DataMap form, mapping entry keys such
 * as "host", "auth" and "protocol" onto request fields such as "hostName", "authenticationType"
 * and "useSmtpOverSsl". setBasicInfo and setDetailInfo read an existing entry out, setEntryInfo
 * fills a new entry from a request, and updateEntryInfo merges a request into a new entry seeded
 * from an old one. The SMTP and the POP3 transport are each stored as two keys, a protocol and an
 * SSL type, which the two setProtocolAndSslType helpers derive from a pair of booleans. The
 * authentication type decides which credential keys are read or written.
 */
package com.pelvonia.asteria.mc.webapi.connection;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.SMTPConnectionEntry;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.util.StringUtil;

public class SmtpConnectionConverter extends ConnectionConverter {
    /**
     * Mechanisms accepted for "smtpAuthenticationType"; creation passes "plain" as the fallback
     * when the field is absent.
     */
    private static final String[] SMTP_AUTHENTICATION_TYPES = {"plain", "cram-md5"};

    private static final String AUTHENTICATION_POP_BEFORE_SMTP = "POP before SMTP";
    private static final String AUTHENTICATION_SMTP = "SMTP";
    private static final String AUTHENTICATION_NONE = "none";
    /**
     * The three values stored under "auth"; the branches below compare against these exact
     * strings, so any other stored value takes neither credential branch.
     */
    private static final String[] AUTHENTICATION_TYPES = { AUTHENTICATION_POP_BEFORE_SMTP, AUTHENTICATION_SMTP, AUTHENTICATION_NONE };

    /**
     * These defaults are handed to DataMap.getNumber only on creation; the update path reads the
     * same fields without them.
     */
    private static int DEFAULT_PORT = 25;
    private static int DEFAULT_POP3_PORT = 110;
    private static int DEFAULT_INTERVAL = 3;

    @Override
    protected void setBasicInfo(DataMap info, ConnectionEntry entry) {
        info.putString("hostName", entry.getValue("host"));
        // The stored port is text, so a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        info.putNumber("port", Integer.parseInt(entry.getValue("port")));
        info.putString("authenticationType", entry.getValue("auth"));
    }

    @Override
    protected void setDetailInfo(DataMap info, ConnectionEntry entry) {
        String sslType = entry.getValue("sslType");
        String protocol = entry.getValue("protocol");
        // Two stored keys collapse into two flags: "smtp" gives false/false, "smtps" with sslType
        // "default" gives true/false, and "smtps" with "starttls" gives true/true. STARTTLS is
        // never reported for plain "smtp".
        info.putBoolean("useSmtpOverSsl", "smtps".equals(protocol));
        info.putBoolean("useStartTls", "smtps".equals(protocol) && "starttls".equals(sslType));

        String authType = entry.getValue("auth");

        // POP-before-SMTP keeps its user under the POP key "user", while SMTP AUTH uses
        // "smtpuser"; with "none" neither block runs and no user name is reported.
        if (authType.equals(AUTHENTICATION_POP_BEFORE_SMTP)) {
            info.putString("pop3HostName", entry.getValue("pophost"));

            String popSslType = entry.getValue("popSslType");
            String popProtocol = entry.getValue("popProtocol");
            info.putBoolean("usePopOverSsl", "pops".equals(popProtocol));
            info.putBoolean("useStartTlsForPop", "pops".equals(popProtocol) && "starttls".equals(popSslType));

            info.putNumber("pop3Port", Integer.parseInt(entry.getValue("popport")));
            info.putString("userName", entry.getValue("user"));
            info.putBoolean("useApop", CommonUtils.getBooleanByString(entry.getValue("apop")));
            info.putNumber("pop3Interval", Integer.parseInt(entry.getValue("interval")));
        }
        else if (authType.equals(AUTHENTICATION_SMTP)) {
            info.putString("userName", entry.getValue("smtpuser"));
            info.putString("smtpAuthenticationType", entry.getValue("smtpauthtype"));
        }
        // The stored "timeout" goes through getSecondFromMilliSecond before it is reported.
        info.putNumber("timeOut", getSecondFromMilliSecond(entry, "timeout"));
    }

    @Override
    protected void setEntryInfo(ConnectionEntry entry, DataMap dataMap) throws DataException, RestException {
        setEntryValue(entry, "host", dataMap.getString("hostName", true));
        // Port falls back to 25 when the request omits it.
        setEntryValue(entry, "port", dataMap.getNumber("port", DEFAULT_PORT));

        // Seed plain SMTP first: setProtocolAndSslType only overwrites a key whose flag is present
        // and then compares "protocol", so these are the values kept when the request carries no
        // flags.
        entry.setValue("protocol", "smtp");
        entry.setValue("sslType", "default");
        setProtocolAndSslType(entry, dataMap);

        // The requested type is resolved through getAuthenticationType against the three allowed
        // values, and the result selects which credential set is read.
        String authType = getAuthenticationType(dataMap.getString("authenticationType", true), AUTHENTICATION_TYPES, "authenticationType");
        setEntryValue(entry, "auth", authType);

        // With "none" both branches are skipped, so no user or password keys are written.
        if (authType.equals(AUTHENTICATION_POP_BEFORE_SMTP)) {
            setPop3AuthInfo(entry, dataMap);
        }
        else if (authType.equals(AUTHENTICATION_SMTP)) {
            setSmtpAuthInfo(entry, dataMap);
        }
        setEntryValue(entry, "timeout", getMilliSecondStringFromSecond(dataMap));
    }

    private void setSmtpAuthInfo(ConnectionEntry entry, DataMap dataMap) throws DataException, RestException {
        setEntryValue(entry, "smtpuser", dataMap.getString("userName", true));
        setEntryValue(entry, "smtppassword", dataMap.getString("password"));
        // Unlike the update path, creation supplies "plain" as the fallback mechanism.
        setEntryValue(entry, "smtpauthtype", getAuthenticationType(dataMap.getString("smtpAuthenticationType"), SMTP_AUTHENTICATION_TYPES, "smtpAuthenticationType", "plain"));
    }

    private void setPop3AuthInfo(ConnectionEntry entry, DataMap dataMap) throws DataException {
        setEntryValue(entry, "pophost", dataMap.getString("pop3HostName", true));
        // Example: a request without pop3Port and pop3Interval stores port 110 and interval 3.
        setEntryValue(entry, "popport", dataMap.getNumber("pop3Port", DEFAULT_POP3_PORT));

        // Same seeding as for SMTP, so omitted POP flags leave plain "pop3" with SSL type
        // "default".
        entry.setValue("popProtocol", "pop3");
        entry.setValue("popSslType", "default");
        setProtocolAndSslTypeForPop3(entry, dataMap);

        setEntryValue(entry, "user", dataMap.getString("userName", true));
        setEntryValue(entry, "password", dataMap.getString("password"));

        // A missing useApop flag is stored as false instead of being left out.
        Boolean apop = dataMap.getBoolean("useApop");
        setEntryValue(entry, "apop", apop == null ? false : apop.booleanValue());
        setEntryValue(entry, "interval", dataMap.getNumber("pop3Interval", DEFAULT_INTERVAL));
    }

    @Override
    protected void updateEntryInfo(ConnectionEntry newEntry, DataMap dataMap, ConnectionEntry entry) throws DataException, RestException {
        updateEntryValue(newEntry, entry, "host", dataMap.getString("hostName"));
        updateEntryValue(newEntry, entry, "port", dataMap.getNumber("port"));

        // The new entry starts from the old entry's transport keys, so a request that omits
        // useSmtpOverSsl or useStartTls keeps the current setting.
        newEntry.setValue("protocol", entry.getValue("protocol"));
        newEntry.setValue("sslType", entry.getValue("sslType"));
        setProtocolAndSslType(newEntry, dataMap);

        // Read without the true flag passed on creation, so a partial update may omit the type; an
        // empty result counts as no change below.
        String authType = getAuthenticationType(dataMap.getString("authenticationType"), AUTHENTICATION_TYPES, "authenticationType");
        String currentAuthType = entry.getValue("auth");
        // Example: old auth "SMTP" and request "POP before SMTP" gives true, so the POP block is
        // filled as on creation, with its defaults, instead of being merged field by field with
        // the old entry.
        boolean isAuthChanged = !StringUtil.isEmpty(authType) && !currentAuthType.equals(authType);

        updateEntryValue(newEntry, entry, "auth", authType);
        // Branches on the value just written to the new entry rather than on the raw request, so
        // an omitted type follows whatever updateEntryValue keeps.
        if (newEntry.getValue("auth").equals(AUTHENTICATION_POP_BEFORE_SMTP)) {
            if (isAuthChanged) {
                setPop3AuthInfo(newEntry, dataMap);
            }
            else {
                updateEntryValue(newEntry, entry, "pophost", dataMap.getString("pop3HostName"));
                updateEntryValue(newEntry, entry, "popport", dataMap.getNumber("pop3Port"));

                // Same seeding as for the SMTP keys: omitted POP flags keep the old entry's POP
                // transport.
                newEntry.setValue("popProtocol", entry.getValue("popProtocol"));
                newEntry.setValue("popSslType", entry.getValue("popSslType"));
                setProtocolAndSslTypeForPop3(newEntry, dataMap);

                updateEntryValue(newEntry, entry, "user", dataMap.getString("userName"));
                updateEntryValue(newEntry, entry, "password", dataMap.getString("password"));

                updateEntryValue(newEntry, entry, "apop", dataMap.getBoolean("useApop"));
                updateEntryValue(newEntry, entry, "interval", dataMap.getNumber("pop3Interval"));
            }
        }
        else if (newEntry.getValue("auth").equals(AUTHENTICATION_SMTP)) {
            if (isAuthChanged) {
                setSmtpAuthInfo(newEntry, dataMap);
            }
            else {
                updateEntryValue(newEntry, entry, "smtpuser", dataMap.getString("userName"));
                updateEntryValue(newEntry, entry, "smtppassword", dataMap.getString("password"));
                // No "plain" fallback is passed here, unlike setSmtpAuthInfo.
                updateEntryValue(newEntry, entry, "smtpauthtype", getAuthenticationType(dataMap.getString("smtpAuthenticationType"), SMTP_AUTHENTICATION_TYPES, "smtpAuthenticationType"));
            }
        }
        updateEntryValue(newEntry, entry, "timeout", getMilliSecondStringFromSecond(dataMap));
    }

    /**
     * Applies each flag only when present, then forces sslType to "default" whenever protocol is
     * plain "smtp", so STARTTLS is only kept with "smtps". Example: useSmtpOverSsl false and
     * useStartTls true stores smtp/default. Callers must set "protocol" first, since its value is
     * compared with equals.
     */
    private void setProtocolAndSslType(ConnectionEntry entry, DataMap dataMap) {
        Boolean value = dataMap.getBoolean("useSmtpOverSsl");
        if (value != null) {
            entry.setValue("protocol", value.booleanValue() ? "smtps" : "smtp");
        }
        value = dataMap.getBoolean("useStartTls");
        if (value != null) {
            entry.setValue("sslType", value.booleanValue() ? "starttls" : "default");
        }

        if (entry.getValue("protocol").equals("smtp")) {
            entry.setValue("sslType", "default");
        }
    }

    /**
     * Mirrors setProtocolAndSslType for the POP keys: "pops" or "pop3", with popSslType reset to
     * "default" under plain "pop3".
     */
    private void setProtocolAndSslTypeForPop3(ConnectionEntry entry, DataMap dataMap) {
        Boolean value = dataMap.getBoolean("usePopOverSsl");
        if (value != null) {
            entry.setValue("popProtocol", value.booleanValue() ? "pops" : "pop3");
        }
        value = dataMap.getBoolean("useStartTlsForPop");
        if (value != null) {
            entry.setValue("popSslType", value.booleanValue() ? "starttls" : "default");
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
