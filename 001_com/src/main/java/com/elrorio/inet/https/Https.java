package com.elrorio.inet.https;

import com.elrorio.inet.http.Http;
import com.elrorio.inet.http.HttpException;
import com.elrorio.inet.util.URLParser;
import com.elrorio.util.IOTools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An https client implementation.
 */

public class Https extends Http {

  /**
   * Built on the first connect and reused for every later connect. A factory passed to
   * setSSLSocketFactory takes its place, and the certificate setters never reset it.
   */
  private SSLSocketFactory factory = null;
  /**
   * Null until a connect has finished its handshake.
   */
  private SSLSession session;

  protected static final String DEFAULT_PROTOCOL  = "TLS";
  protected static final String DEFAULT_ALGORITHM = "SunX509";
  protected static final String DEFAULT_TYPE      = "JKS";
  protected String protocol                       = DEFAULT_PROTOCOL;
  protected String algorithm                      = DEFAULT_ALGORITHM;

  private String serverFilename  = null;
  private String serverPassword  = null;
  private String serverStoretype = DEFAULT_TYPE;

  private String clientFilename  = null;
  private String clientPassword  = null;
  private String clientStoretype = DEFAULT_TYPE;

  /**
   * Null lets SSLContext.init pick the platform's default key managers. setClientCertificates
   * fills this in.
   */
  protected KeyManager[] keyManagers          = null;
  // Null selects the platform's default trust managers.
  protected TrustManager[] trustManagers      = null;
  /**
   * Each new socket gets these listeners before its handshake, so they also see the first
   * handshake.
   */
  private Vector listeners                    = new Vector();

  /**
   * Constructor.
   */

  public Https() { super(); }

  protected void connect() throws IOException {
    synchronized(this) {

      // Parse the input URL.
      URLParser url = new URLParser(request.getURL());
      String serverHost = url.getHost();
      int serverPort  = url.getPort();
      // -1 means the URL carried no port, so https falls back to 443.
      if (serverPort == -1) serverPort = 443;

      if (request.getProxyHost() != null) {
        // These are JVM-wide system properties, so they stay set for every other connection in the
        // process after this call.
        System.setProperty("https.proxyHost", request.getProxyHost());
        System.setProperty("https.proxyPort", ""+request.getProxyPort());
        Socket tunnel = new Socket(request.getProxyHost(), request.getProxyPort());
        OutputStream out = tunnel.getOutputStream();
        StringBuffer msg = new StringBuffer();
        // CONNECT asks the proxy to open a raw TCP tunnel to the target, and TLS then runs over
        // that tunnel. The request ends at the blank line after User-Agent.
        msg.append("CONNECT " + serverHost + ":" + serverPort + " HTTP/1.0\r\n");
        String userAgent = request.getUserAgent() != null ? request.getUserAgent() : System.getProperty("http.agent");
        // A missing or empty agent falls back to the literal "Java".
        msg.append("User-Agent: " + ((userAgent == null || userAgent.isEmpty()) ? "Java" : userAgent) + "\r\n\r\n");
        byte b[] = null;
        // If the ASCII7 charset lookup throws, the request is encoded as US-ASCII instead.
        try { b = msg.toString().getBytes(Charset.forName("ASCII7")); }
        catch (Exception use) { b = msg.toString().getBytes(StandardCharsets.US_ASCII); }
        out.write(b); out.flush();

        // The proxy reply is read one byte at a time up to the blank line that ends its header.
        // This leaves no tunnel bytes consumed that the TLS layer needs. Only the status line is
        // kept, up to 200 bytes.
        int i = 0;
        byte reply[] = new byte[200];
        int replyLen = 0;
        int newlinesSeen = 0;
        boolean headerDone = false;
        InputStream in = tunnel.getInputStream();
        // Two newlines in a row, with only carriage returns between them, end the header, so both
        // CRLF and bare LF work. Any other byte resets the count. EOF before that is an error.
        while (newlinesSeen < 2) {
          i = in.read();
          if (i < 0) throw new IOException("Unexpected EOF from proxy");
          if (i == '\n') {
            // After the first newline the status line is complete, so later header lines are read
            // and dropped.
            headerDone = true;
            ++newlinesSeen;
          } else if (i == '\r') {
            // Skip it.
          } else {
            newlinesSeen = 0;
            if (!headerDone && replyLen < reply.length) reply[replyLen++] = (byte)i;
          }
        }
        String replyStr = null;
        try { replyStr = new String(reply, 0, replyLen, "ASCII7"); }
        catch (UnsupportedEncodingException use) { replyStr = new String(reply, 0, replyLen); }
        // Success is judged by "200" appearing anywhere in the status line, e.g. "HTTP/1.0 200
        // Connection established".
        if (replyStr.toLowerCase().indexOf("200") == -1) throw new IOException("Unable to tunnel SSL thru proxy "+request.getProxyHost()+":"+request.getProxyPort());

        if (factory == null) { // In case setSSLSocketFactory wasn't called.
          try { factory = getContext().getSocketFactory(); }
          catch (Exception ez) { throw new IOException("Error loading SSL context. " + ez.getMessage()); }
        }
        // This layers TLS over the open tunnel rather than opening a new connection. autoClose
        // true means closing the TLS socket also closes the tunnel.
        socket = (SSLSocket)factory.createSocket(tunnel, serverHost, serverPort, true);
      } else {
        if (factory == null) { // In case setSSLSocketFactory wasn't called.
          try { factory = getContext().getSocketFactory(); }
          catch (Exception e) { throw new IOException("Error loading SSL context. " + e.getMessage()); }
        }
        socket = (SSLSocket)factory.createSocket(serverHost, serverPort);
      }

      // Add the HandshakeCompletedListeners to the SSL-based socket.
      for (int i = 0; i < listeners.size(); i++) {
        HandshakeCompletedListener listener = (HandshakeCompletedListener) listeners.get(i);
        ((SSLSocket)socket).addHandshakeCompletedListener(listener);
      }

      ((SSLSocket)socket).startHandshake();
      outputStream = socket.getOutputStream();
      inputStream = socket.getInputStream();
      // This is read after the explicit handshake, so it holds the negotiated session. Handshake
      // failures surface as IOException from connect.
      session = ((SSLSocket)socket).getSession();
    }
  }

  /**
   * Returns an SSLSession for the SSL secured connection.
   * @return an SSLSession.
   */

  public SSLSession getSession() {
    // Null before the first successful connect. After a reconnect it is the latest connection's
    // session.
    return session;
  }

  /**
   * Adds a HandshakeCompletedListener to the socket-based connection.
   * @param listener a HandshakeCompletedListener instance.
   */

  public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
    synchronized(this) {
      // Only sockets created by later connects get this listener. An open socket keeps the
      // listeners it had.
      listeners.addElement(listener);
    }
  }

  /**
   * Removes a HandshakeCompletedListener from the socket-based connection.
   * @param listener a HandshakeCompletedListener instance.
   */

  public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    // Takes effect on the next connect. A socket already created keeps this listener.
    listeners.removeElement(listener);
  }

  /**
   * Sets an SSLSocketFactory to use.
   * @param factory an SSLSocketFactory instance.
   */

  public void setSSLSocketFactory(SSLSocketFactory factory) {
    // Passing null makes the next connect build a new factory from the current key and trust
    // managers.
    this.factory = factory;
  }

  /**
   * Returns SSLSocketFactory.
   * @return an SSLSocketFactory instance.
   */

  public SSLSocketFactory getSSLSocketFactory() { return factory; }

  /**
   * Sets the server certificate to be used during the initial handshake.
   * <p>Default keystore type is "JKS".
   * @param filename the server certificate keystore file name.
   * @param password the proper password for accessing the keystore file.
   * @throws HttpException on error.
   */

  public void setServerCertificates(String filename, String password) throws HttpException {
    setServerCertificates(filename, password, DEFAULT_TYPE);
  }

  /**
   * Sets the server certificate to be used during the initial handshake.
   * @param filename the server certificate keystore file name.
   * @param password the proper password for accessing the keystore file.
   * @param storetype the keystore type. If null, default type is "JKS".
   * @throws HttpException on error.
   */

  public void setServerCertificates(String filename, String password, String storetype) throws HttpException {
    // The fields are stored before loading, so they keep the new values even when loading fails.
    serverFilename  = filename;
    serverPassword  = password;
    serverStoretype = (storetype != null) ? storetype : DEFAULT_TYPE;

    InputStream in = null;
    try {
      KeyStore trustStore = KeyStore.getInstance(serverStoretype);
      in = new FileInputStream(serverFilename);
      // A null password, a missing file or a wrong store type fails here and is reported as
      // HttpException.
      trustStore.load(in, serverPassword.toCharArray());
      // The keystore serves as the trust store, so its certificates decide which servers are
      // accepted.
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trustStore);
      trustManagers = tmf.getTrustManagers();
    }
    catch (Exception e) { throw new HttpException("Error loading server certificate from keystore.", e); }
    finally { IOTools.close(in); }
  }

  /**
   * Sets a client certificate to be used during the initial handshake.
   * <p>Default keystore type is "JKS".
   * @param filename the client certificate keystore file name.
   * @param password the proper password for accessing the keystore file.
   * @throws HttpException on error.
   */

  public void setClientCertificates(String filename, String password) throws HttpException {
    setClientCertificates(filename, password, DEFAULT_TYPE);
  }

  /**
   * Sets a client certificate to be used during the initial handshake.
   * @param filename the client certificate keystore file name.
   * @param password the proper password for accessing the keystore file.
   * @param storetype the keystore type. If null, default type is "JKS".
   * @throws HttpException on error.
   */

  public void setClientCertificates(String filename, String password, String storetype) throws HttpException {
    clientFilename  = filename;
    clientPassword  = password;
    clientStoretype = (storetype != null) ? storetype : DEFAULT_TYPE;

    InputStream in = null;
    try {
      KeyStore keyStore = KeyStore.getInstance(clientStoretype);
      in = new FileInputStream(clientFilename);
      // The same password unlocks both the keystore and the private keys in it.
      keyStore.load(in, clientPassword.toCharArray());
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, clientPassword.toCharArray());
      keyManagers = kmf.getKeyManagers();
    }
    catch (Exception e) { throw new HttpException("Error loading client certificate from keystore.", e); }
    finally { IOTools.close(in); }
  }

  protected static TrustManager[] getTrustAllManagers() {
    return new TrustManager[] { new X509TrustManager() {
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      public boolean isClientTrusted(X509Certificate[] certs) { return true; }
      public boolean isServerTrusted(X509Certificate[] certs) { return true; }
      public void checkClientTrusted(X509Certificate[] certs, String authType) {}
      public void checkServerTrusted(X509Certificate[] certs, String authType) {}
    } };
  }

  private SSLContext getContext() throws Exception {
    SSLContext context = SSLContext.getInstance(protocol);
    // A new context is made on each call. Null managers select the platform defaults.
    context.init(keyManagers, trustManagers, new SecureRandom());
    return context;
  }

} /* Https */
