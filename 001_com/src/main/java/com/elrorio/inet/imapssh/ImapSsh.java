package com.elrorio.inet.imapssh;

import com.elrorio.inet.imap.Imap;
import com.elrorio.inet.imap.ImapException;
import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

/**
 * An Imap client implementation, which operates via ssh tunneling.
 */

public class ImapSsh extends Imap {

  private SshParameters sshParameters;
  private IpClientSsh sshClient;

  /**
   * Constructor.
   */

  public ImapSsh() {
    super();
  }

  /**
   * Constructor.
   *
   * @param hostname the hostname or IP address of the remote machine.
   * @param username the username for authentication on the remote machine.
   * @param password the password for authentication on the remote machine.
   */

  public ImapSsh(String hostname, String username, String password) {
    super(hostname, username, password);
  }

  /**
   * Constructor.
   *
   * @param sshParameters a set of SSH specific parameters.
   * @param hostname the hostname or IP address of the remote machine.
   * @param username the username for authentication on the remote machine.
   * @param password the password for authentication on the remote machine.
   */

  public ImapSsh(SshParameters sshParameters, String hostname, String username, String password) {
    super(hostname, username, password);

    this.sshParameters = sshParameters;
  }

  @Override
  public ImapSsh connect() throws ImapException {
    String banner = null;
    try {
      // Tunnels to hostname:port through ssh. The constructors without SshParameters leave
      // sshParameters null, and it is passed on as is.
      sshClient = new IpClientSsh(sshParameters, hostname, port, timeout);
      sshClient.connect();
      input = new BufferedInputStream(sshClient.getInputStream());
      output = new BufferedOutputStream(sshClient.getOutputStream());

      // Fires before the banner is read and before login, so listeners see it even when login then
      // fails.
      fireImapConnected(hostname);

      // Grab any useful information sent by the server.
      banner = readLine(input);
      debug(banner);

      // Attempt login; mode 1 selects CRAM-MD5.
      if (authMode == 1) loginCRAMMD5();
      else loginPASS();

      // Once login has succeeded, select the inbox by default.
      issueCommand("SELECT INBOX");
      // Set only after SELECT INBOX returns without an exception.
      currentMailbox = "INBOX";
    }
    catch (Exception e) { throw new ImapException(e.getMessage(), e); }

    return this;
  }

  @Override
  public void disconnect() throws ImapException {
    // A NullPointerException, as when connect never ran and sshClient is null, is reported as
    // already disconnected.
    try {
      synchronized(this) {
        // CLOSE, then LOGOUT, then the ssh disconnect, all under this object's lock.
        issueCommand("CLOSE");
        issueCommand("LOGOUT");
        sshClient.disconnect();
      }
    }
    catch (NullPointerException npe) { throw new ImapException("IMAP client already disconnected"); }
    catch (Exception e) { throw new ImapException(e.getMessage(), e); }
    finally {
      // The streams are cleared and the event fires even when a step above failed, so a failed
      // disconnect still leaves the client without streams.
      output = null;
      input = null;
      fireImapDisconnected(hostname);
    }
  }

  /**
   * Returns the associated SshParameters.
   *
   * @return an SshParameters instance.
   */

  public SshParameters getSshParameters() {
    return sshParameters;
  }

  /**
   * Sets the associated SshParameters.
   *
   * @param parameters an SshParameters instance.
   */

  public void setSshParameters(SshParameters parameters) {
    sshParameters = parameters;
  }
}
