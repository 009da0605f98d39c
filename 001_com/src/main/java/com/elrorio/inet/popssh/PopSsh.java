/*
 * Opens a POP session over an IpClientSsh connection. connect builds the client from the stored
 * SSH parameters plus the inherited host, port and timeout, and wraps its streams as the inherited
 * in and out. It then reads the server greeting and hands it to the APOP or PASS login chosen by
 * authMode. disconnect sends QUIT and closes the SSH client, and it clears the streams and fires
 * the disconnected event whether or not that succeeds.
 */
package com.elrorio.inet.popssh;

import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.pop.Pop;
import com.elrorio.inet.pop.PopException;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.BufferedInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class PopSsh extends Pop {

    private SshParameters    sshParameters;
    private IpClientSsh sshClient;

    public PopSsh() {
    }

    public PopSsh(String hostname, String username, String password) {
        super(hostname, username, password);
    }

    public PopSsh(SshParameters sshParameters, String hostname, String username, String password) {
        super(hostname, username, password);
        this.sshParameters = sshParameters;
    }

    @Override
    public PopSsh connect() throws PopException {
        try {
            // sshParameters stays null unless it came from the four-argument constructor or
            // setSshParameters, and it is passed on as is.
            sshClient = new IpClientSsh(sshParameters, hostname, port, timeout);
            sshClient.connect();
            in = new BufferedInputStream(sshClient.getInputStream());
            out = new PrintWriter(new OutputStreamWriter(sshClient.getOutputStream()));
            // The first line read is the server greeting, which both login methods receive.
            String banner = readLine(in);
            debug(banner);
            // auth mode 1 selects APOP login
            if (authMode == 1) {
                loginAPOP(banner);
            } else {
                loginPASS(banner);
            }
            firePopConnected();
            return this;
        } catch (Exception e) {
            // Any failure, including a login error, is rewrapped as a PopException that carries
            // the cause's message.
            throw new PopException(e.getMessage(), e);
        }
    }

    @Override
    public void disconnect() throws PopException {
        try {
            // Holds this object's monitor across both QUIT and the SSH close.
            synchronized (this) {
                issueCommand("QUIT");
                sshClient.disconnect();
            }
        } catch (NullPointerException npe) {
            throw new PopException("POP client already disconnected");
        } catch (Exception e) {
            throw new PopException(e.getMessage(), e);
        } finally {
            // Runs on success and on failure, so the streams are always dropped and listeners
            // always hear of the disconnect.
            out = null;
            in = null;
            firePopDisconnected();
        }
    }

    public SshParameters getSshParameters() {
        return sshParameters;
    }

    public void setSshParameters(SshParameters sshParameters) {
        this.sshParameters = sshParameters;
    }
}
