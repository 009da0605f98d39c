package com.elrorio.inet.smtpssl;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclientssl.IpClientSsl;
import com.elrorio.inet.ipclientssl.SecureSocket;
import com.elrorio.inet.smtp.Smtp;
import com.elrorio.inet.smtp.SmtpException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;

/**
 * The SmtpSsl class is an SMTP client which supports both implicit and
 * explicit (STARTTLS) modes of encryption. TLS client authentication is
 * supported through the <code> setClientCertificates() </code> method.
 * <br> <br> The default port is 465 (SSL). The implicit vs. explicit SSL
 * mode can be set using the <code> setConnectionType() </code> method.
 * <br> <br> For explicit (STARTTLS) encryption, the <code> connect() </code>
 * method uses plain-text for the <code> HELO </code> or <code> EHLO </code>
 * and <code> STARTTLS </code> command exchange. <br> <br> To use SmtpSsl,
 * you can do the following:
 * <pre> <code>
 *
 * SmtpSsl smtp = new SmtpSsl("smtp.gmail.com", 465);
 *
 * smtp.setConnectionType( SmtpSsl.IMPLICIT_SSL );
 * smtp.setHeloAddress("client.example");
 * smtp.connect();
 * System.out.println( " Connected: " + smtp.isConnected() );
 *
 * SmtpMessage message = new SmtpMessage();
 * message.setFrom("sender@mail.example");
 * message.setTo("recipient@mail.example");
 * message.setContent("message",null);
 * message.setSubject("subject");
 * smtp.sendSmtpMessage(message);
 * smtp.disconnect();
 *
 * </code>
 * </pre>
 */
public class SmtpSsl extends Smtp {
    private IpClient client = null;
    private SSLContext context = null;
    private String clientFilename = null;
    private String clientPassword = null;
    private String clientStoretype = null;
    private String serverFilename = null;
    private String serverPassword = null;
    private String serverStoretype = null;
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";
    private String proxyHostname = null;
    private int proxyPort = DEFAULT_PROXY_PORT;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private String proxyType = DEFAULT_PROXY_TYPE;
    /**
     * Implicit SSL is the default mode; it matches DEFAULT_PORT.
     */
    private int mode = IMPLICIT_SSL;
    /**
    	 * Implicit Secure Sockets Layer.
    	 */
    public final static int IMPLICIT_SSL = 0;
    /**
    	 * Explicit Secure Sockets Layer.
    	 */
    public final static int STARTTLS = 1;
    /**
    	 * The default port for SMTP over SSL.
    	 */
    public final static int DEFAULT_PORT = 465;

    public SmtpSsl(String host) {
        // The port is 465 whatever the mode, so STARTTLS callers must pass their own port.
        this(host, DEFAULT_PORT);
    }

    public SmtpSsl(String host, int port) {
        super(host);
        setPort(port);
    }

    /**
       * Configure the SSL Client Certificate Filename used to authenticate
       * your client SSL connection.
       */
    public void setClientCertificates(String filename, String password) {
        // The two-argument form leaves any store type set earlier unchanged.
        clientFilename = filename;
        clientPassword = password;
    }

    /**
       * Configure the SSL Client Certificate Filename used to authenticate
       * your client SSL connection.
       */
    public void setClientCertificates(String filename, String password,
                                      String storetype) {
        clientFilename = filename;
        clientPassword = password;
        clientStoretype = storetype;
    }

    /**
       * Set the connection type.  IMPLICIT_SSL and STARTTLS.
       */
    public void setConnectionType(int mode) {
        // The value is not checked. Any value other than IMPLICIT_SSL opens a plain socket in
        // connect, but only STARTTLS upgrades it.
        this.mode = mode;
    }

    /**
       * Get the connection type.  IMPLICIT_SSL or STARTTLS.
       */
    public int getConnectionType() {
        return mode;
    }

    /**
       * Sets the SSL context used for secure connections.
       */
    public void setSSLContext(SSLContext context) {
        // The same context is used for the implicit connection and for the STARTTLS upgrade, so
        // set it before connect.
        this.context = context;
    }

    /**
       * Configure the SSL Server Certificate Filename used for validation
       * of your SSL connection.
       */
    public void setServerCertificates(String filename, String password) {
        // The two-argument form leaves any store type set earlier unchanged.
        serverFilename = filename;
        serverPassword = password;
    }

    /**
       * Configure the SSL Server Certificate Filename used for validation
       * of your SSL connection.
       */
    public void setServerCertificates(String filename, String password,
                                      String storetype) {
        serverFilename = filename;
        serverPassword = password;
        serverStoretype = storetype;
    }

    /**
       * Assigns the user name and password used to authenticate
       * with the proxy.
       */
    public void setProxyAuthentication(String username, String password) {
        proxyUsername = username;
        proxyPassword = password;
    }

    /**
       * Assigns the <code> host </code> and <code> port </code> of the
       * proxy to be used in SSL connections.
       */
    public void setProxyHost(String host, int port) {
        // The proxy is used only while the host is non-null; the port is kept even when the host
        // is null.
        proxyHostname = host;
        proxyPort = port;
    }

    /**
       * Assigns the <code> type </code> of proxy to be used in SSL
       * connections.
       */
    public void setProxyType(String type) {
        proxyType = type;
    }

    /**
       * Clears all assigned proxy settings.
       */
    public void clearProxySettings() {
        // A null host turns the proxy off in connect; port and type go back to 1080 and SOCKS5.
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);
    }

    /**
       * Connect to the SMTP server.
       *
       * @exception SmtpException Exception while connecting.
       */
    public void connect() throws SmtpException {
        // Order matters: open the socket, read the greeting, send EHLO/HELO, then upgrade in
        // STARTTLS mode and send EHLO again.
        try {
            // Open a socket connection
            if (mode != IMPLICIT_SSL) {
                // OPEN PLAIN IP CONNECTION
                client = new IpClient(hostname, port, connectTimeout);
                // SET ANY PROXY VALUES
                if (proxyHostname != null) {
                    // Proxy settings must be applied before client.connect; later changes do not
                    // affect an open socket.
                    client.setProxyHost(proxyHostname, proxyPort);
                    client.setProxyAuthentication(proxyUsername, proxyPassword);
                    client.setProxyType(proxyType);
                }
                // No certificates are set on the plain path; they are applied to the SecureSocket
                // at the STARTTLS upgrade.
                client.setReadTimeout(readTimeout);
                client.connect();
            }
            else {
                // OPEN SSL IP CONNECTION
                client = new IpClientSsl(hostname, port,
                    connectTimeout,
                    context);
                // SET ANY PROXY VALUES
                if (proxyHostname != null) {
                    client.setProxyHost(proxyHostname, proxyPort);
                    client.setProxyAuthentication(proxyUsername, proxyPassword);
                    client.setProxyType(proxyType);
                }
                // ADD SERVER CERTIFICATES IF ASSIGNED
                if (serverFilename != null && serverPassword != null) {
                    ((IpClientSsl) client).setServerCertificates(
                        serverFilename,
                        serverPassword, serverStoretype);
                }
                // ADD CLIENT CERTIFICATES IF ASSIGNED
                if (clientFilename != null && clientPassword != null) {
                    ( (IpClientSsl) client).setClientCertificates(clientFilename,
                        clientPassword, clientStoretype);
                }
                // The read timeout is set before connecting, so the greeting read is already
                // bounded by it.
                client.setReadTimeout(readTimeout);
                ( (IpClientSsl) client).connect();
            }
            // Open the input and output streams
            smtpIn = new BufferedReader(new InputStreamReader(client.
                getInputStream(), "8859_1"));
            smtpOut = new BufferedOutputStream(client.getOutputStream());
            fireSmtpConnected(hostname);
            // The greeting must be read before EHLO, or its reply would be taken as the EHLO
            // response.
            readResponse();
            String ip = null;
            // Unlike the SSH variant, the fallback here is the local IP address rather than the
            // host name, then "localhost".
            if (heloAddress != null && heloAddress.trim().length() > 0) {
                ip = heloAddress;
            }
            else {
                try {
                    ip = InetAddress.getLocalHost().getHostAddress();
                }
                catch (UnknownHostException uh) {
                    ip = "localhost";
                }
            }
            // Fall back to HELO when the server rejects EHLO
            try {
                writeCommand(smtpOut, "EHLO " + ip);
                readResponse();
            }
            catch (Exception ez) {
                // Any exception from EHLO, not only a rejection, triggers the HELO retry.
                writeCommand(smtpOut, "HELO " + ip);
                readResponse();
            }
            // In STARTTLS mode the greeting and EHLO above travel in plain text.
            if (mode == STARTTLS) {
                // The server must accept STARTTLS before the existing socket is wrapped for the
                // TLS handshake.
                issueCommand("STARTTLS");
                // UPGRADE TO SECURE CONNECTION
                SecureSocket ss = new SecureSocket(hostname,
                                                   client.getSocket(), context);
                // ADD SERVER CERTIFICATES IF ASSIGNED
                if (serverFilename != null && serverPassword != null) {
                    // Certificates are applied only when both filename and password are set; a
                    // null store type is passed on as is.
                    ss.setServerCertificates(serverFilename,
                                             serverPassword, serverStoretype);
                }
                // ADD CLIENT CERTIFICATES IF ASSIGNED
                if (clientFilename != null && clientPassword != null) {
                    ss.setClientCertificates(clientFilename,
                                             clientPassword, clientStoretype);
                }
                // From here on, reads, writes and disconnect use the TLS socket held by client.
                client.setSocket(ss.getSocket());
                // Both streams are rebuilt because the previous ones wrap the plain socket.
                smtpIn = new BufferedReader(new InputStreamReader(client.
                    getInputStream(), "8859_1"));
                smtpOut = new BufferedOutputStream(client.getOutputStream());
                // Send Helo Again
                writeCommand(smtpOut, "EHLO " + ip);
                // SMTP state from before STARTTLS is discarded, so EHLO is repeated; unlike the
                // first exchange there is no HELO fallback.
                readResponse();
            }

        }
        catch (Exception e) {
            // Every failure, including certificate and handshake errors, is reported as
            // SmtpException with the original cause attached.
            throw new SmtpException(e.getMessage(), e);
        }
    }

    /**
       * Disconnect from the SMTP server.
       *
       * @exception SmtpException Error disconnecting.
       */
    public void disconnect() throws SmtpException {
        synchronized (this) {
            try {
                // A null output stream means nothing to close; listeners are still notified below.
                if (smtpOut != null) {
                    try {
                        writeCommand(smtpOut, "QUIT");
                        readResponse();
                    }
                    finally {
                        client.disconnect();
                        smtpOut = null;
                        smtpIn = null;
                        smtpConn = null;
                    }
                }
            }
            catch (Exception ioe) {
                throw new SmtpException(ioe.getMessage(), ioe);
            }
        }
        fireSmtpDisconnected(hostname);

    }

}
