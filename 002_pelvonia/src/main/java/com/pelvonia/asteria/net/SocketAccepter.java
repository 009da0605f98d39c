/*
 * Sets up a listening socket once, from the AccepterManager's parameters, and then turns each
 * accepted connection into a work object. The static initializeStatic overloads build the loggers,
 * parse the port (with an optional ":protocol" suffix that switches to SSL), and build an SSL
 * server socket factory through SSLServerManager. The key and trust stores come from files or from
 * a certificate manager fetched from AAC. They store the loggers, the SSLServerManager and the
 * server socket in the shared context, which initialize() then copies into fields, so
 * initializeStatic must run before initialize() and accept(). stopRequestStatic sets a stop flag
 * and closes the socket, which ends a blocked accept() without logging an error.
 */
package com.pelvonia.asteria.net;

import com.pelvonia.asteria.framework.AFRMFatalException;
import com.pelvonia.asteria.framework.Accepter;
import com.pelvonia.asteria.framework.AccepterManager;
import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.framework.WorkInfo;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.security.aac.AACRestClient;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.cert.PasswordManager;
import com.pelvonia.asteria.security.cert.PasswordNotFoundException;
import com.pelvonia.asteria.security.cert.SSLServerCertificateManager;
import com.pelvonia.asteria.security.ssl.SSLServerManager;
import com.pelvonia.asteria.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

///////////////////////////////////////////////////////////////////////////////
//
//       context.getBoolean("SSLDebugLog", false)
//       context.get("Logger")
//       context.get("AccessLogger")
//       context.get("ServerSocket")
//       context.get("SSLServerManager")
//
//       parameter.getString("port")
//       parameter.getInt("backlog", -1)
//       parameter.getString("bindaddr")
//       parameter.getBoolean("accesslog", false)
//       parameter.getString("accesslog.category")
//       parameter.getBoolean("keystore", false)
//       parameter.getString("keystore.type")
//       parameter.getString("keystore.provider")
//       parameter.getString("keystore.file")
//       parameter.getString("keystore.password")
//       parameter.getBoolean("truststore", false)
//       parameter.getString("truststore.type")
//       parameter.getString("truststore.provider")
//       parameter.getString("truststore.file")
//       parameter.getString("truststore.password")
//       parameter.getString("provider")
//       parameter.getString("privatekey.password")
//       parameter.getBoolean("password.encrypted", false)
//       parameter.getString("privatekey.aliasname")
//       parameter.getBoolean("acceptexpiredclient", false)
//       parameter.getBoolean("acceptnotvalidyetclient", false)
//       parameter.getString("keymanager.algorithm")
//       parameter.getString("keymanager.provider")
//       parameter.getString("trustmanager.algorithm")
//       parameter.getString("trustmanager.provider")
//       parameter.getString("sslcontext.provider")
//       parameter.getBoolean("clientauth", false)
//       parameter.getInt("receivebuffersize", 0)
//       parameter.getInt("timeout", 0)
//       parameter.getBoolean("ssl.debuglog", false)
//
//////////////////////////////////////////////////////////////////////////////

/**
 * Socket implementation of an Accepter.
 */
public class SocketAccepter extends Accepter {

/** SSL server manager context key */
    private static final String SSLSERVERMANAGER = "SSLServerManager";

/** Server socket context key */
    private static final String SERVERSOCKET = "ServerSocket";

/** SSL debug log flag context key */
    private static final String SSLDEBUGLOG = "SSLDebugLog";

/** Application failure logger context key */
    private static final String LOGGER = "Logger";

/** Access log logger context key */
    private static final String ACCESSLOGGER = "AccessLogger";

/** Stop request flag context key */
    private static final String STOPREQUEST = "StopRequest";

/** Application failure log category */
    private static final String LOGCATEGORY = "com.pelvonia.asteria.net";

/** Default access log category */
    private static final String ACCESSLOGCATEGORY = "com.pelvonia.asteria.net.access";

/** Server socket */
    private ServerSocket _serversocket = null;

/** Application failure logger */
    private Logger _logger = null;

/** Access log logger */
    private Logger _accesslogger = null;

/** SSL flag */
    private boolean _bsecure = false;

/** SSL debug log flag */
    private boolean _bssldebuglog = false;

/**
 * Initialize something statically.
 * @param aman  AccepterManager
 * @param user  User whose certificates are used
 * @exception Exception
 */
    public static void initializeStatic(AccepterManager aman, User user) throws Exception {
		// Builds a certificate manager for the given user and delegates to the main overload, so
		// keys and passwords not set in the parameters come from that user.
		SSLServerCertificateManager sslscm = new SSLServerCertificateManager(user);
    	initializeStatic(aman,sslscm);
	}
	
/**
 * Initialize something statically.
 * @param aman  AccepterManager
 * @param groupname Group name
 * @param username  User name
 * @param password  Password for the user
 * @exception Exception
 */
    public static void initializeStatic(AccepterManager aman, String groupname, String username, Password password) throws Exception {
		//Retrieve user from AAC
		AACRestClient client = new AACRestClient();
		// Fetches the user from AAC by group, user name and password; any failure propagates to
		// the caller, unlike in getCertificateManager.
		User user = client.getUser(groupname,username,password);
		SSLServerCertificateManager sslscm = new SSLServerCertificateManager(user);
		initializeStatic(aman,sslscm);
	}
	
/**
 * Gets certify manager from AAC.
 * @param aman AccepterManager
 * @return Certify manager
 */
	private static SSLServerCertificateManager getCertificateManager(AccepterManager aman) {
		try {
			// Reads "user.name" and "user.password" from the manager's parameters; the call below
			// uses the two-argument getUser, with no group name.
			Parameter params = aman.getParameter();
			String username = params.getString("user.name");
			String password = params.getString("user.password");		

			//Retrieve user from AAC
			AACRestClient client = new AACRestClient();
			User user = client.getUser(username,new Password(password.toCharArray()));
			SSLServerCertificateManager sslscm = new SSLServerCertificateManager(user);
			return sslscm;
		} catch (Exception e) {
			// Any failure, including a missing "user.password" (its toCharArray call throws),
			// yields null; callers treat null as "no certificate manager".
			return null;
		}
	}

/**
 * Initialize something statically.
 * @param aman  AccepterManager
 * @param sslscm Certify manager
 * @exception Exception
 */
    public static void initializeStatic(AccepterManager aman, SSLServerCertificateManager sslscm) throws Exception {

        // The sslscm argument may be null; it is then fetched lazily, at most once, the first time
        // a key, password or trust store is needed.
        Parameter params = aman.getParameter();

        // The same message file name is passed to both loggers.
        String messagefile = "ashttpd";

        // Application failure log
        Logger logger = null;
        // A logger that cannot be created leaves the variable null, and every later log call in
        // this method checks for null first.
        try {
            logger = new Logger(LOGCATEGORY, messagefile);
            aman.getContext().set(LOGGER, logger);
        } catch (Exception e) {
            logger = null;
        }

        // Access log
        Logger accesslogger = null;
        // The access logger exists only when "accesslog" is true; an empty or missing category
        // falls back to the default access category.
        if (params.getBoolean("accesslog", false)) {
            String category = params.getString("accesslog.category");
            if (category == null || category.length() == 0)
                category = ACCESSLOGCATEGORY;
            try {
                accesslogger = new Logger(category, messagefile);
                aman.getContext().set(ACCESSLOGGER, accesslogger);
            } catch (Exception e) {
                accesslogger = null;
            }
        }

        // The port may carry an SSL protocol after a colon, e.g. "8443:TLS" gives port 8443 and
        // protocol "TLS", while "8080" gives a plain socket.
        String port = params.getString("port");
        if (port == null || port.length() == 0)
            throw new NetException("Invalid 'port' parameter");
        
        int portno = -1;
        String protocol = null;
        // A trailing colon with nothing after it, e.g. "8443:", leaves protocol null, so the
        // socket is plain.
        int index = port.indexOf(':');
        if (index >= 0) {
            // protocol for SSL is specified
            protocol = port.substring(index + 1);
            if (protocol == null || protocol.length() == 0)
                protocol = null;
            port = port.substring(0, index);
        }
        try {
            // A non-numeric port such as "abc" becomes a NetException that keeps the parse error
            // as its cause.
            portno = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new NetException("Invalid 'port' parameter", e);
        }
        
        ServerSocketFactory serverSocketFactory = null;
        // A non-null protocol is the only thing that selects SSL; all keystore and truststore
        // parameters are ignored otherwise.
        if (protocol != null) {
            // secure connection
            // construct SSLContext
            try {
                String provider = params.getString("provider");
                // One flag governs decryption of the private key, keystore and truststore
                // passwords alike.
                boolean passwordEncrypted = params.getBoolean("password.encrypted", false);
                KeyStore keystore = null;
                KeyStore truststore = null;

                // private key password
                String privatekeypassword = params.getString("privatekey.password");
                // An empty alias is turned into null before it is used to look up the private key
                // password.
                String privatekeyaliasname = params.getString("privatekey.aliasname");
                if (privatekeyaliasname != null && privatekeyaliasname.length() == 0)
                    privatekeyaliasname = null;
                // Without "privatekey.password" the password comes from the certificate manager
                // for the alias; if it is not found there or no manager exists, null is passed on
                // to SSLServerManager.initialize.
                if (privatekeypassword == null) {
					// Assigning back to sslscm keeps the fetched manager for the keystore and
					// truststore branches below, so AAC is asked at most once per call.
					if (sslscm == null) sslscm = getCertificateManager(aman);
					if (sslscm != null) {
						try {
							privatekeypassword = new String(sslscm.getPrivateKeyPassword(privatekeyaliasname));
						} catch (PasswordNotFoundException e) {
							privatekeypassword = null;
						}
					}
                } else if (passwordEncrypted)
                    privatekeypassword = PasswordManager.decrypt(privatekeypassword);

                // keystore
                if (params.getBoolean("keystore", false)) {
					String keystore_type = params.getString("keystore.type");
					// The store type defaults to "JKS", and the store provider falls back to the
					// general "provider" parameter.
					if (keystore_type == null || keystore_type.length() == 0) keystore_type = "JKS";

					String keystore_provider = params.getString("keystore.provider");
					if (keystore_provider == null || keystore_provider.length() == 0) keystore_provider = provider;

					String keystore_file = params.getString("keystore.file");
					// A keystore enabled without a file name is rejected with a NetException.
					if (keystore_file == null || keystore_file.length() == 0)
						throw new NetException("Need 'keystore.file' parameter");
					String keystore_password = params.getString("keystore.password");
					// A missing password becomes an empty char array for KeyStore.load, and only a
					// given password is decrypted.
					if (keystore_password == null)
						keystore_password = "";
					else if (passwordEncrypted)
						keystore_password = PasswordManager.decrypt(keystore_password);

					// KeyStore.getInstance uses the named provider only when one is set; otherwise
					// it uses the platform's default lookup.
					if (keystore_provider != null && keystore_provider.length() > 0)
						keystore = KeyStore.getInstance(keystore_type, keystore_provider);
					else
						keystore = KeyStore.getInstance(keystore_type);

					// The stream is closed in finally and close errors are swallowed, so only
					// errors from opening or loading reach the outer catch.
					FileInputStream is = null;
					try {
						is = new FileInputStream(keystore_file);
						keystore.load(is, keystore_password.toCharArray());
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (Exception e) {
								// don't throw exception
							}
						}
					}
				} else {
					// Without "keystore" the key store must come from the certificate manager; if
					// none can be obtained, SSL setup fails with a NetException.
					if (sslscm == null) sslscm = getCertificateManager(aman);
					if (sslscm != null) {
						try {
							keystore = sslscm.getKeyStore(null);
						} catch (FileNotFoundException e) {
							// A missing keystore file behind the certificate manager is reported
							// as a NetException without the original exception.
							throw new NetException("Keystore file is not found.");
						}
					} else
					    throw new NetException("Can not get keystore");
				}

                // truststore
                if (params.getBoolean("truststore", false)) {
                    // Same steps as for the keystore, using the "truststore.*" parameters.
                    String keystore_type = params.getString("truststore.type");
                    if (keystore_type == null || keystore_type.length() == 0)
                        keystore_type = "JKS";

                    String keystore_provider = params.getString("truststore.provider");
                    if (keystore_provider == null || keystore_provider.length() == 0)
                        keystore_provider = provider;

                    String keystore_file = params.getString("truststore.file");
                    if (keystore_file == null || keystore_file.length() == 0)
                        throw new NetException("Need 'truststore.file' parameter");
                    // Decrypted when 'password.encrypted' is set, as for the keystore password.
                    String keystore_password = params.getString("truststore.password");
                    if (keystore_password == null)
                        keystore_password = "";
                    else if (passwordEncrypted)
                        keystore_password = PasswordManager.decrypt(keystore_password);

                    if (keystore_provider != null && keystore_provider.length() > 0)
                        truststore = KeyStore.getInstance(keystore_type, keystore_provider);
                    else
                        truststore = KeyStore.getInstance(keystore_type);

                    FileInputStream is = null;
                    try {
                        is = new FileInputStream(keystore_file);
                        truststore.load(is, keystore_password.toCharArray());
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                                // don't throw exception
                            }
                        }
                    }
                } else {
					// Unlike the keystore, a missing certificate manager is not an error here; the
					// truststore then stays null when passed to initialize.
					if (sslscm == null) sslscm = getCertificateManager(aman);
					if (sslscm != null) {
						truststore = sslscm.getTrustedKeyStore();
					}
				}

                // set information to SSLServerManager
                SSLServerManager sslServerManager = new SSLServerManager();

                // put to the context
                aman.getContext().set(SSLSERVERMANAGER, sslServerManager);

                // These two flags decide whether client certificates that are expired, or not yet
                // valid, are accepted.
                sslServerManager
                    .setAcceptAfterExpired(params.getBoolean("acceptexpiredclient", false));
                sslServerManager
                    .setAcceptBeforeValid(params.getBoolean("acceptnotvalidyetclient", false));

                // Algorithms are set only when non-empty, so SSLServerManager keeps its own
                // defaults otherwise.
                String keymanager_algorithm = params.getString("keymanager.algorithm");
                if (keymanager_algorithm != null && keymanager_algorithm.length() > 0)
                    sslServerManager.setKeyManagerAlgorithm(keymanager_algorithm);

                // The provider lookup goes from the specific parameter, to "provider", to unset;
                // e.g. an empty "keymanager.provider" with "provider" set to X uses X.
                String keymanager_provider = params.getString("keymanager.provider");
                if (keymanager_provider == null || keymanager_provider.length() == 0)
                    keymanager_provider = provider;
                if (keymanager_provider != null && keymanager_provider.length() > 0)
                    sslServerManager.setKeyManagerProvider(keymanager_provider);

                String trustmanager_algorithm = params.getString("trustmanager.algorithm");
                if (trustmanager_algorithm != null && trustmanager_algorithm.length() > 0)
                    sslServerManager.setTrustManagerAlgorithm(trustmanager_algorithm);

                String trustmanager_provider = params.getString("trustmanager.provider");
                if (trustmanager_provider == null || trustmanager_provider.length() == 0)
                    trustmanager_provider = provider;
                if (trustmanager_provider != null && trustmanager_provider.length() > 0)
                    sslServerManager.setTrustManagerProvider(trustmanager_provider);

                // The SSL context provider has no fallback to the general "provider" parameter.
                String sslcontext_provider = params.getString("sslcontext.provider");
                if (sslcontext_provider != null && sslcontext_provider.length() > 0)
                    sslServerManager.setSSLContextProvider(sslcontext_provider);

                // The protocol parsed from the port suffix becomes the SSL context protocol.
                sslServerManager.setSSLContextProtocol(protocol);

                // initialize
                sslServerManager.initialize(keystore, privatekeypassword, truststore);

                // The factory is only available after initialize(...) above has run with the
                // stores and password.
                serverSocketFactory = sslServerManager.getSSLServerSocketFactory();

            } catch (Exception e) {
                // The failure is logged (when a logger exists) and rethrown unchanged, so the
                // caller still sees the original exception.
                if (logger != null)
                    logger.error(1013, e);
                throw e;
            }

        } else
            serverSocketFactory = ServerSocketFactory.getDefault();

        // create server socket
        try {
            // A backlog of -1 (the default) or any value <= 0 means no explicit backlog.
            int backlog = params.getInt("backlog", -1);
            String bindaddr = params.getString("bindaddr");
            ServerSocket serversocket = null;
            // Without 'bindaddr' and with a backlog <= 0, the socket binds on all local addresses
            // with the default backlog. A backlog <= 0 with 'bindaddr' uses the default backlog.
            if (backlog <= 0 && (bindaddr == null || bindaddr.length() == 0)) {
				serversocket = serverSocketFactory.createServerSocket(portno);
			} else {
            	// A bind address is resolved with InetAddress.getByName, so a host name or a
            	// literal address both work.
            	if (bindaddr != null && bindaddr.length() != 0)
                	serversocket =
                serverSocketFactory.createServerSocket(portno, backlog, InetAddress
                    .getByName(bindaddr));
            	else
            		serversocket = serverSocketFactory.createServerSocket(portno,backlog);
            }
			// These settings apply only to SSL sockets, so "enabled.protocols" and
			// "enabled.cipher.suites" have no effect on a plain port.
			if (serversocket instanceof SSLServerSocket) {
            	//Set an array of protocol versions to be enabled
	        	String enabledProtocols = params.getString("enabled.protocols");
				// The list is split on commas only, so "TLSv1.2,TLSv1.3" gives two names and any
				// spaces around a name stay part of it.
				if (!StringUtil.isEmpty(enabledProtocols)) {
					try {
						((SSLServerSocket) serversocket).setEnabledProtocols(enabledProtocols.split(","));
					} catch (IllegalArgumentException e) {
						// An unsupported name does not stop startup: the error is reported, the
						// supported names are printed to standard output, and the socket keeps its
						// previous protocol list.
						if (logger != null) {
							logger.error("Unsupported protocols: " + enabledProtocols);
						} else {
							System.out.println("Unsupported protocols: " + enabledProtocols);
						}
						System.out.println("Allow to specify only the following protocols:");
						for (String supportedProtocol : ((SSLServerSocket) serversocket).getSupportedProtocols()) {
							System.out.println(supportedProtocol);
						}
					}
				}

				// The enabled list is dumped at debug level whether or not it was changed above.
				if (logger != null && logger.isDebugEnabled()) {
					logger.debug("*** SSLServerSocket EnabledProtocols ***");
					for (String enabledProtocol : ((SSLServerSocket) serversocket).getEnabledProtocols()) {
						logger.debug(enabledProtocol);
					}
				}
				
				//Set an array of cipher suite names to be enabled
				String enabledCipherSuites = params.getString("enabled.cipher.suites");
				// Cipher suites follow the same rules as protocols: comma split, and on rejection
				// the error is reported, the supported list printed and the previous setting kept.
				if (!StringUtil.isEmpty(enabledCipherSuites)) {
					try {
						((SSLServerSocket) serversocket).setEnabledCipherSuites(enabledCipherSuites.split(","));
					} catch (IllegalArgumentException e) {
						if (logger != null) {
							logger.error("Unsupported cipher suites: " + enabledCipherSuites);
						} else {
							System.out.println("Unsupported cipher suites: " + enabledCipherSuites);
						}
						System.out.println("Allow to specify only the following cipher suites:");
						for (String cipherSuite : ((SSLServerSocket) serversocket).getSupportedCipherSuites()) {
							System.out.println(cipherSuite);
						}
					}
				}

				if (logger != null && logger.isDebugEnabled()) {
					logger.debug("*** SSLServerSocket EnabledCipherSuites ***");
					for (String enabledCipherSuite : ((SSLServerSocket) serversocket).getEnabledCipherSuites()) {
						logger.debug(enabledCipherSuite);
					}
				}
            }
			
            // With "clientauth" true the handshake requires a client certificate; false leaves
            // client authentication off.
            if ((protocol != null) && (serversocket instanceof SSLServerSocket)) {
                // secure connection
                ((SSLServerSocket) serversocket).setNeedClientAuth(params.getBoolean("clientauth",
                    false));
            }
            // Only a positive receive buffer size is applied; 0 or a negative value keeps the
            // system default.
            int receivebuffersize = params.getInt("receivebuffersize", 0);
            if (receivebuffersize > 0)
                serversocket.setReceiveBufferSize(receivebuffersize);

            // The timeout is given in seconds, e.g. 30 sets 30000 ms; accept() then returns null
            // each time the wait runs out.
            int timeout = params.getInt("timeout", 0);
            if (timeout > 0)
                serversocket.setSoTimeout(timeout * 1000);
            // The socket is shared through the context so that initialize(), stopRequestStatic and
            // terminateStatic can reach it.
            aman.getContext().set(SERVERSOCKET, serversocket);
        } catch (IOException e) {
            // Socket creation and option errors are logged (when a logger exists) and rethrown as
            // they are.
            if (logger != null)
                logger.error(1011, e);
            throw e;
        }

        // The debug flag is stored even for plain sockets; accept() uses it only on secure
        // connections.
        aman.getContext().setBoolean(SSLDEBUGLOG, params.getBoolean("ssl.debuglog", false));
    }

/**
 * Initialize something statically.
 * @param aman AccepterManager
 * @exception Exception
 */
    public static void initializeStatic(AccepterManager aman) throws Exception {
        try {
            // The cast picks the certificate-manager overload, since a bare null would match both
            // it and the User overload.
            initializeStatic(aman, (SSLServerCertificateManager)null);
        } catch (Exception e) {
            // Any setup failure is rethrown as AFRMFatalException, wrapping the original.
            throw new AFRMFatalException(e);
        }
    }

/**
 * Initialize this object.
 */
    @Override
    public void initialize() {
        // All values come from the context that initializeStatic filled; logger fields may be null
        // if their creation failed.
        _serversocket = (ServerSocket)getContext().get(SERVERSOCKET);
        _logger = (Logger)getContext().get(LOGGER);
        _accesslogger = (Logger)getContext().get(ACCESSLOGGER);

        // The secure flag depends only on whether an SSLServerManager was stored, which happens
        // only when a protocol suffix was given.
        if (getContext().get(SSLSERVERMANAGER) != null)
            _bsecure = true;

        _bssldebuglog = getContext().getBoolean(SSLDEBUGLOG, false);
    }

/**
 * Terminate something statically.
 * @param aman AccepterManager
 * @exception Exception
 */
    public static void terminateStatic(AccepterManager aman) throws Exception {
        // close server socket
        ServerSocket serversocket = (ServerSocket)aman.getContext().get(SERVERSOCKET);
        // The null check covers a socket already closed and removed by stopRequestStatic, or one
        // never created.
        if (serversocket != null)
            serversocket.close();
    }

/**
 * Stop something statically.
 * @param aman AccepterManager
 * @exception Exception
 */
    public static void stopRequestStatic(AccepterManager aman) throws Exception {
        // The flag is set before closing, so the exception this close causes in a blocked accept()
        // is not logged as an error.
        aman.getContext().setBoolean(STOPREQUEST, true);

        // close the server socket
        ServerSocket serversocket = (ServerSocket)aman.getContext().get(SERVERSOCKET);
        if (serversocket != null) {
            serversocket.close();
            // Clearing the entry stops terminateStatic from closing the same socket again.
            aman.getContext().set(SERVERSOCKET, null);
        }
    }

/**
 * Accept a new work.
 * @return New work
 */
    @Override
    public WorkInfo accept() {
        try {
            // Blocks until a client connects, or until the configured timeout runs out.
            Socket socket = _serversocket.accept();

            // The access log records the client's IP address as text for each accepted connection.
            if (_accesslogger != null)
                _accesslogger.info(3001, socket.getInetAddress().getHostAddress());

            // The cast to SSLSocket below relies on the secure flag implying that the socket came
            // from the SSL factory.
            if (_bsecure) {
                // secure connection
                if (_bssldebuglog) {
                    ((SSLSocket)socket).startHandshake();
                    if (_logger != null) {
                        SSLSession sslsession = ((SSLSocket)socket).getSession();
                        _logger
                            .info(3002, new String[] {sslsession.getPeerHost(),
                                sslsession.getProtocol()});
                        // Each local certificate is logged with its index, subject, issuer and a
                        // "notBefore - notAfter" validity string; certificates that are not X.509
                        // are logged as plain strings.
                        Certificate[] certificates = sslsession
                            .getLocalCertificates();
                        if (certificates != null) {
                            for (int i = 0; i < certificates.length; i++) {
								if (certificates[i] instanceof X509Certificate) {
									X509Certificate x509cert = (X509Certificate)certificates[i];
									String valididy = new StringBuilder(128).append(x509cert.getNotBefore()).append(" - ").append(x509cert.getNotAfter()).toString();
									_logger
										.info(3003, new String[] {Integer.toString(i),
											x509cert.getSubjectX500Principal().toString(),
											x509cert.getIssuerX500Principal().toString(),
											valididy});
								} else
									_logger.info(3004, new String[] {Integer.toString(i),
										certificates[i].toString()});
                            }
                        } else
                            _logger.info(3005);

                        try {
                            // Without client authentication the peer is unverified and this
                            // throws, which is logged with the same message as an empty chain.
                            certificates = sslsession.getPeerCertificates();
                            if (certificates != null) {
                                for (int i = 0; i < certificates.length; i++) {
									if (certificates[i] instanceof X509Certificate) {
										X509Certificate x509cert = (X509Certificate)certificates[i];
										String valididy = new StringBuilder(128).append(x509cert.getNotBefore()).append(" - ").append(x509cert.getNotAfter()).toString();
										_logger
											.info(3006, new String[] {Integer.toString(i),
												x509cert.getSubjectX500Principal().toString(),
												x509cert.getIssuerX500Principal().toString(),
												valididy});
									} else
										_logger.info(3007, new String[] {Integer.toString(i),
											certificates[i].toString()});
                                }
                            } else
                                _logger.info(3008);
                        } catch (SSLPeerUnverifiedException e) {
                            _logger.info(3008);
                        }
                    }
                }
                // The port reported to the work is the server socket's local port, not the
                // client's port.
                return new SSLSocketWorkInfo(socket, _serversocket.getLocalPort());

            } else
                return new SocketWorkInfo(socket, _serversocket.getLocalPort());

        } catch (SocketTimeoutException e) {
            // A timeout is a normal empty result, not an error, and is never logged.
            return null;

        } catch (Exception e) {
            // Errors are logged only when no stop was requested, since closing the socket during a
            // stop makes accept fail.
            if (!getContext().getBoolean(STOPREQUEST, false)) {
                if (_logger != null)
                    _logger.error(1012, e);
            }
        }
        // Reached only after a failure other than a timeout; the caller gets null in that case as
        // well.
        return null;
    }

}
