/*
 * Holds and validates the settings of an IMAP mail connection, read from the entry's named string
 * values when doInit runs. doInit fills the fields in a fixed order, writes defaults back for
 * protocol and SSL type, and throws ConnectionException at the first missing or invalid value. The
 * getters only return what doInit stored, so they are meaningful only after it succeeds. The auth
 * value selects CRAM-MD5 or OAuth, and OAuth setup is handed to the superclass.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.oauth.MailOAuthConnectionEntryBase;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Objects;

public class IMAP4ConnectionEntry extends MailOAuthConnectionEntryBase {
    public static final String PROP_PROTOCOL = "protocol";
    public static final String PROTOCOL_IMAP4 = "imap4";
    public static final String PROTOCOL_IMAPS = "imaps";
    public static final String PROP_SSL_TYPE = "sslType";
    public static final String SSL_DEFAULT = "default";
    public static final String SSL_STARTTLS = "starttls";
    public static final String PROP_HOST = "host";
    public static final String PROP_PORT = "port";
    public static final String PROP_AUTH = "auth";
    public static final String PROP_MAILBOX = "mailbox";
    public static final String PROP_USER = "user";
    public static final String PROP_PASSWORD = "password";
    public static final String PROP_TIMEOUT = "timeout";

    private String protocol;
    private String sslType;
    private String host;
    private int port;
    private String auth;
    private String mailbox;
    private String user;
    private String password;
    private long timeout;

    public static final String CRAM_MD5 = "CRAM-MD5";
    public static final String AUTH_OAUTH = "oauth";
    public static final String TYPE = "IMAP4Connection";

    private static final long serialVersionUID = -9013452750421472849L;

    public IMAP4ConnectionEntry() {

    }

    public IMAP4ConnectionEntry(String name) {
        super(TYPE, name);
    }

    /**
     * Checks run in order, so the first failing property decides which ConnectionException is
     * raised. Protocol and SSL type compare case-insensitively, so "IMAPS" passes, but the field
     * keeps the caller's casing.
     */
    protected void doInit() throws ConnectionException {
        this.protocol = getValue(PROP_PROTOCOL);
        if (this.protocol == null || this.protocol.length() == 0) {
            this.protocol = PROTOCOL_IMAP4;
            // Writing the default back makes later reads of the property see imap4 instead of an
            // empty value.
            setValue(PROP_PROTOCOL, PROTOCOL_IMAP4);
        } else if (!this.protocol.equalsIgnoreCase(PROTOCOL_IMAP4) && !this.protocol.equalsIgnoreCase(PROTOCOL_IMAPS)) {
            throw new ConnectionException(2004, PROP_PROTOCOL, this.protocol);
        }
        this.sslType = getValue(PROP_SSL_TYPE);
        if (this.sslType == null || this.sslType.length() == 0) {
            this.sslType = SSL_DEFAULT;
            setValue(PROP_SSL_TYPE, SSL_DEFAULT);
        } else if (!this.sslType.equalsIgnoreCase(SSL_DEFAULT) && !this.sslType.equalsIgnoreCase(SSL_STARTTLS)) {
            throw new ConnectionException(2004, PROP_SSL_TYPE, this.sslType);
        }
        this.host = getValue(PROP_HOST);
        if (this.host == null || this.host.length() == 0) {
            throw new ConnectionException(2001, PROP_HOST);
        }
        // Only null is rejected here; an empty or non-numeric port such as "abc" fails parseInt
        // below, while "993" yields 993.
        String sPort = getValue(PROP_PORT);
        if (sPort == null) {
            throw new ConnectionException(2001, PROP_PORT);
        }
        try {
            this.port = Integer.parseInt(sPort);
        } catch (NumberFormatException ne) {
            throw new ConnectionException(2004, PROP_PORT, sPort);
        }

        this.auth = getValue(PROP_AUTH);
        // Exact, case-sensitive match: only "oauth" triggers the superclass OAuth initialisation,
        // and any other value, including null, skips it.
        if (Objects.equals(this.auth, AUTH_OAUTH)) {
            super.initOAuth();
        }



        this.mailbox = getValue(PROP_MAILBOX);
        if (this.mailbox == null || this.mailbox.length() == 0) {
            throw new ConnectionException(2001, PROP_MAILBOX);
        }
        this.user = getValue(PROP_USER);
        if (this.user == null || this.user.length() == 0) {
            throw new ConnectionException(2001, PROP_USER);
        }
        this.password = getValue(PROP_PASSWORD);
        // A missing password becomes an empty string, so getPassword does not return null after a
        // successful doInit.
        if (this.password == null) {
            this.password = "";
        }
        String sTimeout = getValue(PROP_TIMEOUT);
        // The value is parsed as an int and widened, so "30000" gives 30000L. A missing value
        // passes null to parseInt, which throws NumberFormatException and so reports the timeout
        // property with a null value.
        try {
            this.timeout = (long)Integer.parseInt(sTimeout);
        } catch (NumberFormatException ne) {
            throw new ConnectionException(2004, PROP_TIMEOUT, sTimeout);
        }
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getSSLType() {
        return this.sslType;
    }

    public String getHost() {
        return this.host;
    }

    public String getMailbox() {
        return this.mailbox;
    }

    public String getPassword() {
        return this.password;
    }

    public int getPort() {
        return this.port;
    }

    public long getTimeout() {
        return this.timeout;
    }




    public String getUser() {
        return this.user;
    }

    public boolean isUseCRAMMD5() {
        return CRAM_MD5.equals(this.auth);
    }

    /**
     * True only when auth is exactly "oauth" and StringUtil.isEmpty reports neither the
     * authorization server URL nor the client id as empty.
     */
    public boolean isOAuthAuth() {
        boolean ret = AUTH_OAUTH.equals(this.auth);
        if (ret) {
            ret = (!StringUtil.isEmpty(getOAuthAuthorizationServerUrl()) && !StringUtil.isEmpty(getOAuthClientId()));
        }
        return ret;

    }

    public String getConnectionType() {
        return TYPE;
    }

    /**
     * Accepts whatever the superclass accepts; for type 1 it also accepts the nine connection
     * property names above, and it rejects everything else.
     */
    protected boolean isSupportProperty(String name, int type) {
        if (super.isSupportProperty(name, type)) { return true; }
        if (type == 1) {
            return (PROP_PROTOCOL.equals(name) || PROP_SSL_TYPE.equals(name) || PROP_HOST.equals(name) || PROP_PORT.equals(name) || PROP_AUTH.equals(name) || PROP_MAILBOX.equals(name) || PROP_USER.equals(name) || PROP_PASSWORD.equals(name) || PROP_TIMEOUT.equals(name));
        }

        return false;
    }

}
