/*
 * Runs the inherited NNTP client over an SSH connection. connect opens an IpClientSsh with the
 * held parameters, host, port and timeout, and wraps its streams as the shared reader and writer.
 * It then checks the greeting, logs in if a username is set, requests reader mode and notifies
 * listeners. disconnect, holding the object's lock, closes the SSH link, drops both streams and
 * clears the stored responses.
 */
package com.elrorio.inet.nntpssh;

import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.nntp.Nntp;
import com.elrorio.inet.nntp.NntpException;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class NntpSsh extends Nntp {

    private SshParameters sshParameters;
    private IpClientSsh sshClient;

    public NntpSsh() {

    }

    public NntpSsh(SshParameters sshParameters, String hostname) {
        super(hostname);

        this.sshParameters = sshParameters;
    }

    public void connect() throws NntpException {
        try {
            this.sshClient = new IpClientSsh(this.sshParameters,this.hostname,this.port,this.timeout);
            this.sshClient.connect();

            this.reader = new BufferedReader(new InputStreamReader(this.sshClient.getInputStream()));
            this.writer = new BufferedOutputStream(this.sshClient.getOutputStream());

            String response = this.reader.readLine();
            debug(response);

            // A greeting code of 400 or higher aborts the connection before any login is tried.
            if (code(response) >= 400) {
                throw new NntpException(message(response));
            }

            if (this.username != null) {
                authenticate(this.username,this.password);
            }
            try {
                // Switch the server to reader mode; failure is not fatal
                issueCommand("MODE READER");
            }
            catch (Exception ez) {
                ez.printStackTrace();
            }

            fireNntpConnected();
        }
        catch (Exception e) {
            // Every failure, including an NntpException raised above, is rethrown as a new
            // NntpException with the original as its cause.
            throw new NntpException(e.getMessage(),e);
        }
    }

    public void disconnect() {
        synchronized(this) {
            // A failing SSH disconnect is only printed, so the streams are still cleared and
            // listeners are still told.
            try { this.sshClient.disconnect(); } catch (Exception e) { e.printStackTrace(); }
            this.writer = null;
            this.reader = null;
            this.serverResponse.removeAllElements();

            fireNntpDisconnected();
        }
    }

    public SshParameters getSshParameters() {
        return sshParameters;
    }

    public void setSshParameters(final SshParameters parameters) {
        sshParameters = parameters;
    }

}   // End of NntpSsh.java
