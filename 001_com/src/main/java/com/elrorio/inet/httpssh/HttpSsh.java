/*
 * Runs HTTP through an SSH tunnel: connect parses the request URL, opens an IpClientSsh to that
 * host and port, takes its streams as the connection's streams and fires the connected event,
 * while disconnect closes the tunnel, clears the fields and fires the disconnected event.
 */
package com.elrorio.inet.httpssh;

import com.elrorio.inet.http.Http;
import com.elrorio.inet.ipclient.IpClientException;
import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.inet.util.URLParser;

import java.io.IOException;

/**
 * An http client implementation, which operates via ssh tunneling.
 */

public class HttpSsh extends Http {

  private SshParameters sshParameters;
  private IpClientSsh sshClient;

  /**
   * Constructor.
   */

  public HttpSsh() { super(); }

  /**
   * Constructor.
   * @param sshParameters an SshParameters instance.
   */

  public HttpSsh(SshParameters sshParameters) {
    super();

    this.sshParameters = sshParameters;
  }

  protected void connect() throws IOException {
    synchronized(this) {

      // Parse the input URL.
      URLParser url = new URLParser(request.getURL());
      String serverHost = url.getHost();
      int serverPort  = url.getPort();
      // A URL without a port yields -1, which falls back to the HTTP default of 80.
      if (serverPort == -1) serverPort = 80;

      try {
        sshClient = new IpClientSsh(sshParameters, serverHost, serverPort, timeout);
        sshClient.connect();

        inputStream = sshClient.getInputStream();
        outputStream = sshClient.getOutputStream();

        // Listeners are told only after both streams are in place.
        fireHttpConnected();
      }
      catch (IpClientException ipe) { throw new IOException(ipe.getMessage()); }
    }
  }

  protected void disconnect() {
    synchronized(this) {
      // Any failure here, including a null client when connect never ran, is swallowed, so the
      // finally block still clears state and notifies listeners.
      try { sshClient.disconnect(); }
      catch (Exception e) {}
      finally {
        socket = null;
        inputStream = null;
        outputStream = null;

        fireHttpDisconnected();
      }
    }
  }

} /* HttpSsh */
