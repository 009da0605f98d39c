/*
 * Sends plain-text notification mail over SMTP, configured from explicit arguments or from a
 * validated Properties set. When a system connection name is configured, send takes its client
 * from a lazily created NotificationMailSystemConnectionManager. Otherwise it opens its own Smtp
 * or SmtpSsl connection, optionally preceded by a POP login (POP before SMTP), and logs in with
 * the stored encrypted password. refreshToken opens a connection through a temporary entry whose
 * OAuth credentials folder is a copy, and replaceCredentialFile copies such a folder back over the
 * live one. term releases the shared manager, and term(true) also stops it from being recreated.
 */
package com.pelvonia.asteria.monitor.util;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.SMTPConnection;
import com.pelvonia.asteria.connection.SMTPConnectionEntry;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.monitor.task.notificationmailtokenupdater.NotificationMailSystemConnectionManager;
import com.pelvonia.asteria.security.ssl.SSL;
import com.pelvonia.asteria.security.ssl.SSLClientManager;
import com.pelvonia.asteria.util.DefaultValues;
import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.mime.MimeException;
import com.pelvonia.asteria.util.inet.email.pop.Pop;
import com.pelvonia.asteria.util.inet.email.pop.PopException;
import com.pelvonia.asteria.util.inet.email.pop.PopSsl;
import com.pelvonia.asteria.util.inet.email.smtp.Smtp;
import com.pelvonia.asteria.util.inet.email.smtp.SmtpException;
import com.pelvonia.asteria.util.inet.email.smtp.SmtpSsl;
import com.pelvonia.asteria.util.uuid.UUID;

import jakarta.mail.MessagingException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * MailSmtp classes
 */
public class MailSmtp {

    /**
     * Protocol and SSL type values are checked case-insensitively by the Properties constructor
     * and by connect, so "SMTPS" selects SSL the same as "smtps".
     */
    public static final String PROP_PROTOCOL = "protocol";
    public static final String PROTOCOL_SMTP = "smtp";
    public static final String PROTOCOL_SMTPS = "smtps";

    public static final String PROP_SSL_TYPE = "sslType";
    public static final String SSL_DEFAULT = "default";
    public static final String SSL_STARTTLS = "starttls";

    public static final String PROP_HOST = "host";

    public static final String PROP_PORT = "port";

    public static final String PROP_ENCODING = "encoding";

    public static final String PROP_TIMEOUT = "timeout";

    public static final String PROP_AUTH = "auth";

    public static final String PROP_POP_PROTOCOL = "popprotocol";
    public static final String PROTOCOL_POP3 = "pop3";
    public static final String PROTOCOL_POPS = "pops";

    public static final String PROP_POP_SSL_TYPE = "popSslType";
    public static final String PROP_POPHOST = "pophost";
    public static final String PROP_POPPORT = "popport";
    public static final String PROP_USER = "user";
    public static final String PROP_PASSWORD = "password";

    public static final String PROP_APOP = "apop";

    public static final String PROP_INTERVAL = "interval";

    public static final String PROP_SMTP_AUTHTYPE = "smtpauthtype";

    public static final String PROP_CONNECTION = "connection";

    /**
     * Unlike protocol values, auth values are compared with equals, so they must match exactly;
     * any other value, or none, leaves the connection unauthenticated and skips reading user and
     * password.
     */
    public static final String AUTH_POP_BEFORE_SMTP = "POP before SMTP";
    public static final String AUTH_SMTP = "SMTP";            //AUTH SMTP

    public static final String SMTP_AUTHTYPE_PLAIN = "plain";
    public static final String SMTP_AUTHTYPE_CRAM_MD5 = "cram-md5";

    /**
     * Defaults here apply only to the host/port constructor; the Properties constructor overwrites
     * the protocol and SSL type with a property value or its own fallback.
     */
    private String _protocol = PROTOCOL_SMTP;
    private String _sslType = SSL_DEFAULT;
    private String _host;
    private int _port;
    private String _defaultEncoding = null;
    /**
     * Timeout in seconds; connect multiplies it by 1000, so the default 60 becomes 60000 ms for
     * both connect and read timeouts on SMTP and POP.
     */
    private int _timeout = 60;

    private String _auth;
    private String _pop_protocol;
    private String _pop_sslType;
    private String _pop_host;
    /**
     * POP port used when the popport property is absent or empty.
     */
    private int _pop_port = 110;

    /**
     * The password is held in the form produced by encrypt and is decrypted only at the moment of
     * a login.
     */
    private String _auth_user;
    private String _auth_password;

    /**
     * Read only in the POP-before-SMTP branch, where a missing apop property yields false because
     * Boolean.valueOf(null) is false; the true default only survives the host/port constructor.
     */
    private boolean _apop = true;
    /**
     * Passed to Thread.sleep after the POP login, which takes milliseconds, so the default 5
     * pauses 5 ms before the SMTP connect.
     */
    private int _interval = 5;

    /**
     * True only when smtpauthtype equals "cram-md5" exactly; it picks the mode argument given to
     * Smtp.login.
     */
    private boolean _md5;

    /**
     * When non-empty, send, isOAuthEnabled and refreshToken go through the system connection
     * manager instead of host, port and credentials held here.
     */
    private String _systemConnectionName = null;
    /**
     * Created on first use by getSystemConnectionManager and dropped by term; all access runs
     * inside synchronized methods.
     */
    private NotificationMailSystemConnectionManager _systemConnectionManager = null;

    /**
     * Volatile and set only by term(true); once true it is never reset, so
     * getSystemConnectionManager returns null for the rest of this object's life.
     */
    private volatile boolean _stopRequest = false;

    /**
     * This method performs encoding of an smtp password.<P>
     * This method defined for common use.<br>
     * Use the method in order to specify printing or manual editing of password information for accounts of setting files or by setting files<br>
     */
    public static String encrypt(String password) {
        // Passes the class's fully qualified name as the second argument, the same value decrypt
        // passes, so text produced here is what decrypt reads back.
        try {
            return Encrypt.encryptText(password, MailSmtp.class.getName());
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so callers need no checked-exception handling for
            // a bad password.
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Password decryption
     */
    private static String decrypt(String password) {
        try {
            // Called from send and connect just before each login, so a password that fails to
            // decrypt surfaces as IllegalStateException during sending, not at construction.
            return Encrypt.decryptText(password, MailSmtp.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Constructor
     */
    public MailSmtp(String host, int port, String defaultEncoding) {
        // No validation happens on this path: protocol stays smtp, auth stays null and no system
        // connection is used.
        _host = host;
        _port = port;
        _defaultEncoding = defaultEncoding;
        // A null or empty encoding falls back to the platform default mail body encoding, so
        // _defaultEncoding is never empty after construction.
        if (_defaultEncoding == null || _defaultEncoding.length() == 0) {
            _defaultEncoding = DefaultValues.getMailBodyEncoding();
        }
    }

    /**
     * Constructor
     * @param props Server information properties
     */
    public MailSmtp(Properties props) {
        // system connection
        _systemConnectionName = props.getProperty(MailSmtp.PROP_CONNECTION);
        //-- Load SMTP information.
        // SMTP server information (host)
        // SMTP server port number
        // SMTP Encoding
        try {
            // Port is required: a missing property makes Integer.parseInt(null) throw
            // NumberFormatException, reported as IllegalArgumentException "port : null".
            _host = props.getProperty(PROP_HOST);
            _port = Integer.parseInt(props.getProperty(PROP_PORT));
            _defaultEncoding = props.getProperty(PROP_ENCODING);
            if (_defaultEncoding == null || _defaultEncoding.length() == 0) {
                _defaultEncoding = DefaultValues.getMailBodyEncoding();
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("port : " +
                props.getProperty(PROP_PORT));
        }
        // Connection protocol
        _protocol = props.getProperty(PROP_PROTOCOL);
        // The value is stored as given, not normalised; later checks use equalsIgnoreCase, so
        // mixed case still works.
        if (_protocol == null || _protocol.length() == 0) {
            _protocol = PROTOCOL_SMTP;
        } else {
            if (!_protocol.equalsIgnoreCase(PROTOCOL_SMTP) &&
                !_protocol.equalsIgnoreCase(PROTOCOL_SMTPS)) {
                throw new IllegalArgumentException("protocol : " + _protocol);
            }
        }
        // sslType
        _sslType = props.getProperty(PROP_SSL_TYPE);
        if (_sslType == null || _sslType.length() == 0) {
            _sslType = SSL_DEFAULT;
        } else {
            if (!_sslType.equalsIgnoreCase(SSL_DEFAULT) &&
                !_sslType.equalsIgnoreCase(SSL_STARTTLS)) {
                throw new IllegalArgumentException("sslType : " + _sslType);
            }
        }
        // Time-out period
        try {
            // An absent or empty timeout keeps the 60-second default, and only non-numeric text is
            // rejected.
            String str = props.getProperty(PROP_TIMEOUT);
            if (str != null && str.length() > 0) {
                _timeout = Integer.parseInt(str);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("timeout : " +
                props.getProperty(PROP_TIMEOUT));
        }
        // authentication type
        _auth = props.getProperty(PROP_AUTH);
        // POP settings are read only for POP before SMTP, so pop fields stay null for other auth
        // types; connect reads them only in that case too.
        if (AUTH_POP_BEFORE_SMTP.equals(_auth)) {
            // PROP_POP_PROTOCOL
            _pop_protocol = props.getProperty(PROP_POP_PROTOCOL);
            if (_pop_protocol == null || _pop_protocol.length() == 0) {
                _pop_protocol = PROTOCOL_POP3;
            } else {
                if (!_pop_protocol.equalsIgnoreCase(PROTOCOL_POP3) &&
                    !_pop_protocol.equalsIgnoreCase(PROTOCOL_POPS)) {
                    throw new IllegalArgumentException("popprotocol : " +
                        _pop_protocol);
                }
            }
            // sslType
            _pop_sslType = props.getProperty(PROP_POP_SSL_TYPE);
            if (_pop_sslType == null || _pop_sslType.length() == 0) {
                _pop_sslType = SSL_DEFAULT;
            } else {
                if (!_pop_sslType.equalsIgnoreCase(SSL_DEFAULT) &&
                    !_pop_sslType.equalsIgnoreCase(SSL_STARTTLS)) {
                    throw new IllegalArgumentException("popSslType : " +
                        _pop_sslType);
                }
            }
            // pophost
            _pop_host = props.getProperty(PROP_POPHOST);
            // popport
            try {
                String str = props.getProperty(PROP_POPPORT);
                if (str != null && str.length() > 0) {
                    _pop_port = Integer.parseInt(str);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("popport : " +
                    props.getProperty(PROP_POPPORT));
            }
            // user
            _auth_user = props.getProperty(PROP_USER);
            _auth_password = props.getProperty(PROP_PASSWORD);
            // The user must be present, while the password may be missing; it is not checked here
            // and is only decrypted when a login happens.
            if (_auth_user == null || _auth_user.length() == 0) {
                throw new IllegalArgumentException("user : " + _auth_user);
            }
            // apop
            _apop = Boolean.valueOf(props.getProperty(PROP_APOP)).booleanValue();
            // interval
            try {
                String str = props.getProperty(PROP_INTERVAL);
                if (str != null && str.length() > 0) {
                    _interval = Integer.parseInt(str);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("interval : " +
                    props.getProperty(PROP_INTERVAL));
            }
        } else if (AUTH_SMTP.equals(_auth)) {
            // user
            _auth_user = props.getProperty(PROP_USER);
            _auth_password = props.getProperty(PROP_PASSWORD);
            // Same user check as the POP branch; without a user no SMTP login could be attempted
            // in send.
            if (_auth_user == null || _auth_user.length() == 0) {
                throw new IllegalArgumentException("user : " + _auth_user);
            }
            // smtpauthtype
            _md5 = SMTP_AUTHTYPE_CRAM_MD5.equals(props.getProperty(PROP_SMTP_AUTHTYPE));
        }
    }

    /**
     * Email sent service
     * @param String the_to recipient address
     * @param String the_from sender address
     * @param String the_subject subject of the email text
     * @param String the_body body of the email text
     * @exception MessagingException MessagingException
     */
    public void send(String the_to, String the_from, String the_subject,
        String the_body) throws MessagingException {
        // Wraps the single recipient so the full send builds To and RCPT lists the same way; no
        // cc, bcc or explicit encoding is passed.
        List<String> to = new ArrayList<String>(1);
        to.add(the_to);

        send(to, null, null, the_from, the_subject, the_body, null);
    }

    public synchronized boolean isOAuthEnabled() throws ResourceNotFoundException {

        // Returns false rather than failing whenever there is no system connection name, the
        // manager has been stopped, or no entry exists under that name.
        if (StringUtil.isEmpty(_systemConnectionName)) return false;

        ConnectionManager manager = getSystemConnectionManager();
        if (manager == null) return false;

        // Casts the entry without a type check, so an entry under "SMTPConnection" of another type
        // raises ClassCastException here.
        SMTPConnectionEntry en = (SMTPConnectionEntry) manager.getEntry("SMTPConnection", _systemConnectionName);
        if (en == null) return false;
        
        return (en.isSMTPAuth() && en.isSMTPAuthTypeOAuth());
    }

    /**
     * Used only when a system connection name is set; manager-level errors are wrapped in
     * SmtpException so send reports them like any other SMTP failure.
     */
    private Smtp getSmtpClient() throws SmtpException {
        try {
            ConnectionManager manager = getSystemConnectionManager();
            if (manager == null) {
                // A null manager means term(true) has already run.
                throw new SmtpException("System Notification Mail Service is already terminated.");
            }
            SMTPConnection con = (SMTPConnection) manager.getConnection("SMTPConnection", _systemConnectionName);
            if (con == null) {
                throw new SmtpException("Failed to get a SMTP system connection: " + _systemConnectionName);
            }
            return con.getSMTPClient();
        } catch (ResourceNotFoundException | ConnectionException e) {
            throw new SmtpException("Can not initialize a SMTP system connection: " + _systemConnectionName, e);
        }
    }

    /**
     * Email sent service
     * @param List<String> to recipient addresses list
     * @param List<String> cc carbon copy listing addresses
     * @param List<String> bcc hidden carbon copy listing addresses
     * @param String the_from sender address
     * @param String the_subject subject of the email text
     * @param String the_body body of the email text
     * @param String encoding MessageBody encoder
     * @exception MessagingException MessagingException
     */
    public synchronized void send(List<String> to, List<String> cc, List<String> bcc,
        String the_from, String the_subject, String the_body, final String encoding) throws MessagingException {

        // A null argument means use the encoding chosen at construction; an empty string is passed
        // through as given.
        String _encoding = encoding;

        if (_encoding == null) {
            _encoding = _defaultEncoding;
        }

        //Sending email
        Smtp smtp = null;
        try {
            // With a system connection, login is left to that connection's client; only the direct
            // path calls connect and login here.
            if (!StringUtil.isEmpty(_systemConnectionName)) {
                smtp = getSmtpClient();
            } else {
                //Connect
                smtp = connect();
                if (AUTH_SMTP.equals(_auth)) {
                    // The third argument is 1 when cram-md5 was configured and 0 otherwise; POP
                    // before SMTP needs no login here because connect already did the POP step.
                    smtp.login(_auth_user, decrypt(_auth_password), _md5 ? 1 : 0, null);
                }
            }
            // e-mail generation
              EmailMessage msg = new EmailMessage();

            //Sender information
            msg.setFrom(the_from, _encoding);

            //Recipient information
            if (to != null) {
                // Only To and Cc become message headers, which is how Bcc recipients stay hidden
                // from the message itself.
                msg.setTo(buildAddress(to), _encoding);
            }
            //cc
            if (cc != null) {
                msg.setCc(buildAddress(cc), _encoding);
            }

            //Title
            msg.setSubject(the_subject, _encoding);

            // The envelope recipient list joins To, Cc and Bcc, e.g. to ["a@x;b@x"], cc null, bcc
            // ["c@x"] gives "a@x,b@x,c@x".
            String rcptTo = buildAddress(to, cc, bcc);

            //Body
            msg.setBody(the_body, _encoding);

            //send
            smtp.send(msg, the_from, rcptTo);

        } catch (SmtpException e) {
            // Both SMTP and MIME failures are rethrown as MessagingException with the original as
            // cause, so callers handle one exception type.
            e.printStackTrace();
            throw new MessagingException(e.getMessage(), e);
        } catch (com.pelvonia.asteria.util.inet.email.mime.MimeException e) {
            e.printStackTrace();
            throw new MessagingException(e.getMessage(), e);
        } finally {
            // Runs on success and failure alike, including for a client taken from the system
            // connection; a failing disconnect is ignored so it cannot hide the original
            // exception.
            if (smtp != null && smtp.isConnected()) {
                try {
                    smtp.disconnect();
                } catch (SmtpException ex) {
                }
            }
        }
    }

    private String buildAddress(List<String> list) {
        StringBuilder buf = new StringBuilder();
        buildAddress(list, buf);
        return buf.toString();
    }

    /**
     * Nulls and empty lists are skipped by the two-argument overload, so three null lists give an
     * empty string.
     */
    private String buildAddress(List<String> list1, List<String> list2, List<String> list3) {
        StringBuilder buf = new StringBuilder();
        buildAddress(list1, buf);
        buildAddress(list2, buf);
        buildAddress(list3, buf);
        return buf.toString();
    }

    /**
     * Null or empty lists add nothing, including no comma. A comma separates the entries, and this
     * list from text already in the buffer.
     */
    private void buildAddress(List<String> list, StringBuilder buf) {
        if (list == null || list.size() == 0) {
            return;
        }
        // Adds the separator only when earlier lists already wrote something, so no leading or
        // doubled comma appears between lists.
        if (buf.length() > 0) {
            buf.append(",");
        }
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String str = it.next();
            // Semicolons inside one entry are turned into commas, so one entry may carry several
            // addresses, e.g. "a@x;b@x" becomes "a@x,b@x".
            str = str.replace(';', ',');
            buf.append(str);
            if (it.hasNext()) {
                buf.append(",");
            }
        }
    }

    /**
     * Returns a connected but not yet logged-in client; any POP-before-SMTP step runs before the
     * SMTP connect.
     */
    private Smtp connect() throws SmtpException, MessagingException {
        Smtp smtp;

        //Initialization
        if (PROTOCOL_SMTPS.equalsIgnoreCase(_protocol)) {
            smtp = new SmtpSsl(_host);
            SSLClientManager mgr = SSL.getSSLClientManager();
            // The shared SSL context is applied only when one is available; otherwise the SmtpSsl
            // client keeps its own default.
            if (mgr != null && mgr.getSSLContext() != null) {
                ((SmtpSsl) smtp).setSSLContext(mgr.getSSLContext());
            }
            if (SSL_STARTTLS.equalsIgnoreCase(_sslType)) {
                ((SmtpSsl) smtp).setConnectionType(1);
            }
        } else {
            smtp = new Smtp(_host);
        }
        // Port and timeouts are set after choosing the client class, so they apply to either Smtp
        // or SmtpSsl.
        smtp.setPort(_port);
        smtp.setConnectTimeout(_timeout * 1000);
        smtp.setReadTimeout(_timeout * 1000);

        //POP before SMTP
        if (AUTH_POP_BEFORE_SMTP.equals(_auth)) {
            Pop pop;
            // POP SSL choice mirrors the SMTP one but uses its own protocol and SSL type settings.
            if (PROTOCOL_POPS.equalsIgnoreCase(_pop_protocol)) {
                pop = new PopSsl(_pop_host, _auth_user, decrypt(_auth_password));
                SSLClientManager mgr = SSL.getSSLClientManager();
                if (mgr != null && mgr.getSSLContext() != null) {
                    ((PopSsl) pop).setSSLContext(mgr.getSSLContext());
                }
                if (SSL_STARTTLS.equalsIgnoreCase(_pop_sslType)) {
                    ((PopSsl) pop).setConnectionType(1);
                }
            } else {
                pop = new Pop(_pop_host, _auth_user, decrypt(_auth_password));
            }

            pop.setPort(_pop_port);
            // Mode 1 is chosen when apop is true and 0 otherwise.
            pop.setAuthMode(_apop ? 1 : 0);
            pop.setConnectTimeout(_timeout * 1000);
            pop.setReadTimeout(_timeout * 1000);
            try {
                // The POP session only logs in and out; a failure aborts the send as
                // MessagingException before any SMTP connect.
                pop.connect();
                pop.disconnect();
            } catch (PopException e) {
                throw new MessagingException(e.getMessage(), e);
            } finally {
                try {
                    // close runs even after a failed connect, and its errors are ignored.
                    pop.close();
                } catch (Exception e2) {
                }
            }
            try {
                // An interrupt only shortens the pause and does not stop the send.
                Thread.sleep(_interval);
            } catch (InterruptedException e) {
            }
        }

        //Connect
        smtp.connect();

        return smtp;
    }

    // === OAuth 2.0 ===
    public synchronized boolean refreshToken(Path temporaryStoredFolderPath) throws SmtpException {

        // Returns false, not an error, when no system connection is configured, the manager is
        // stopped, or the entry is missing.
        if (StringUtil.isEmpty(_systemConnectionName)) return false;

        SMTPConnection con = null;
        try {
            NotificationMailSystemConnectionManager manager = getSystemConnectionManager();
            if (manager == null) return false;

            SMTPConnectionEntry en = (SMTPConnectionEntry) manager.getEntry("SMTPConnection", _systemConnectionName);
            if (en == null) return false;
            
            // A fresh UUID keeps the temporary entry's name distinct from the live one and from
            // earlier refresh attempts.
            String tempConnectionName = _systemConnectionName + "_" + new UUID().toString("");
            // The live credentials are copied first so the temporary connection works on the copy
            // and the live folder stays untouched until replaceCredentialFile.
            FileUtils.copyDirectory(new File(en.getOAuthCredentialsStoreFolder()), temporaryStoredFolderPath.toFile());

            // The entry is created through the factory rather than fetched from the manager, so it
            // is not the registered live entry.
            SMTPConnectionEntry tmpEntry = (SMTPConnectionEntry) ConnectionManager.getConnectionEntryFactory().newInstance("SMTPConnection", tempConnectionName);
            tmpEntry.assign(en);
            // Set after assign so the temporary entry ends with the temporary folder, whatever
            // assign took over from the live entry.
            tmpEntry.setOAuthCredentialsStoreFolder(temporaryStoredFolderPath.toString());
            tmpEntry.init();
            // True is returned once a connection opens on the temporary entry, and the finally
            // block closes it again.
            con = (SMTPConnection) manager.getConnection(tmpEntry);

            if (con == null) {
                throw new SmtpException("Failed to get a SMTP system connection: " + _systemConnectionName);
            }
            return true;
        } catch (ConnectionException | IOException e) {
            throw new SmtpException("Can not initialize a SMTP system connection: " + _systemConnectionName, e);
        } finally {
            // A close failure is only printed, so it neither changes the true result nor hides an
            // exception already thrown.
            if (con != null) {
                try {
                    con.close();
                } catch (ConnectionException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns silently without a manager or entry; otherwise the live folder is deleted before
     * copying, so files absent from the temporary folder do not remain.
     */
    public synchronized void replaceCredentialFile(Path temporaryStoredFolderPath) throws IOException {

        NotificationMailSystemConnectionManager manager = getSystemConnectionManager();
        if (manager == null) return;

        SMTPConnectionEntry en = (SMTPConnectionEntry) manager.getEntry("SMTPConnection", _systemConnectionName);
        if (en == null) return;

        File dest = new File(en.getOAuthCredentialsStoreFolder());
        FileUtil.deleteRecursive(dest);
        FileUtils.copyDirectory(temporaryStoredFolderPath.toFile(), dest);
    }

    /**
     * Lazily creates and initialises the manager once and reuses it until term clears it; after
     * term(true) it returns null, which callers treat as "service terminated".
     */
    private NotificationMailSystemConnectionManager getSystemConnectionManager() throws ResourceNotFoundException {
        if (_stopRequest) return null;

        if (_systemConnectionManager == null) {
            _systemConnectionManager = new NotificationMailSystemConnectionManager();
            _systemConnectionManager.init();
        }
        return _systemConnectionManager;
    }

    /**
     * Releases the manager without setting the stop flag, so the next call needing it creates a
     * new one.
     */
    public synchronized void term() {
        term(false);
    }

    public synchronized void term(boolean shutdown) {
        // Only a shutdown sets the stop flag; the manager is terminated and cleared in both cases.
        if (shutdown) _stopRequest = true;

        if (_systemConnectionManager != null) {
            _systemConnectionManager.term();
            _systemConnectionManager = null;
        }
    }
}
