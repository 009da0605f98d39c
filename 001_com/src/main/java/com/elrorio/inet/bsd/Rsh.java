/*
 * Runs a remote command over the rsh protocol, using connection state held in the superclass
 * (socket, streams, port, timeout, error-stream flag). connect() opens the command connection,
 * either from a local port scanned down from 1023 to 512 or through a configured proxy. execute()
 * must come after connect(), because it writes to the output stream that connect() sets. It can
 * open a listener for the server's error channel, then sends the local user, remote user and
 * command as zero-terminated strings.
 */
package com.elrorio.inet.bsd;

import com.elrorio.inet.util.TimedSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Rsh extends Rexec implements Serializable {
    /**
     * Bounds of the local port range, scanned from the top down both for the connection's source
     * port and for the error-stream listener; ports below 1024 usually need elevated privileges on
     * Unix-like systems.
     */
    private static final int END_PORT = 1023;
    private static final int START_PORT = 512;

    private String localUsername = "";

    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";
    private String proxyHostname = null;
    private int proxyPort = DEFAULT_PROXY_PORT;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private String proxyType = DEFAULT_PROXY_TYPE;

    public Rsh(boolean hasErrorStream) {
        super(hasErrorStream);
        // 514 is the standard rsh service port on the remote host.
        port = 514;
    }

    public Rsh(String remoteHost, String username, String localUsername, String command, boolean hasErrorStream) {
        super(hasErrorStream);
        setRemoteHost(remoteHost);
        setUsername(username);
        setLocalUsername(localUsername);
        setCommand(command);
        port = 514;
    }

    /**
     * Binds a listener on the highest free port from 1023 down and sends its number as
     * zero-terminated decimal text over the command connection. It then blocks in accept until the
     * server connects back, closes the listener after that one connection and returns the accepted
     * socket's input.
     */
    private InputStream initErrorStream() throws BsdException, IOException {
        ServerSocket   err = null;

        int            i = END_PORT;
        for (; i >= START_PORT; i--) {
            try {
                err = new ServerSocket(i);
                break;
            } catch (SocketException e) {
            }
        }
        // Reached only when every port in the range threw SocketException; e.g. with 1023 and 1022
        // busy the loop breaks at 1021 and this check passes.
        if (i < START_PORT)
            throw new BsdException("Can not initialize error stream - No free local ports between "
                                   + START_PORT + " and " + END_PORT + ", or insufficient permissions.");
        output.write(Integer.toString(err.getLocalPort()).getBytes());
        output.write(0);
        output.flush();
        errSocket = err.accept();
        err.close();
        return errSocket.getInputStream();
    }

    public void connect() throws BsdException {
        synchronized (this) {
            //try known ports between START_PORT and END_PORT in reverse
            //order, until one is open
            InetAddress localHost = null, remote = null;
            try {
                localHost = InetAddress.getByName(null);
                remote = InetAddress.getByName(remoteHost);
            } catch (UnknownHostException e) {
                throw new BsdException(e.toString());
            }

            // Each SocketException moves on to the next lower local port, while any other
            // IOException aborts at once; the proxy branch does not pass i, so its first
            // successful call ends the loop.
            int i = END_PORT;
            for (; i >= START_PORT; i--) {
                try {
                    if (proxyHostname == null) {
                        rexecSocket = TimedSocket.getSocket(
                            remote, port, localHost, i, timeout);
                    } else {
                        rexecSocket = TimedSocket.getSocket(
                            remoteHost, port, timeout,
                            proxyHostname, proxyPort,
                            proxyUsername, proxyPassword, proxyType);
                    }
                    input = rexecSocket.getInputStream();
                    output = rexecSocket.getOutputStream();
                    fireBsdConnected(getRemoteHost());
                    break;
                } catch (SocketException e) {
                } catch (IOException e) {
                    throw new BsdException(e.toString());
                }
            }

            if (i < START_PORT)
                throw new BsdException("Can not initialize error stream - No free local ports between "
                                       + START_PORT + " and " + END_PORT + ", or insufficient permissions.");
        }
    }

    /**
     * Sends the login handshake but reads nothing back; the server's reply and command output are
     * left on the input stream for the caller.
     */
    public void execute() throws BsdException {
        synchronized (this) {
            try {
                // With an error stream, the local port the server should
                // connect back to is sent and the error connection accepted.
                // Without one, an empty port string (a single "0") is sent.
                if (hasErrorStream)
                    error = initErrorStream();
                else
                    output.write(0);

                // now send required data to log in
                output.write(getLocalUsername().getBytes());
                // Each field ends with a zero byte, in the order local user, remote user, command.
                output.write(0);
                output.write(getUsername().getBytes());
                output.write(0);
                output.write(getCommand().getBytes());
                output.write(0);
                output.flush();
            } catch (IOException e) {
                throw new BsdException(e.toString(), e);
            }
        }
    }

    public void setLocalUsername(String localUsername) {
        synchronized (this) {
            if (localUsername.length() > 8)
                localUsername = localUsername.substring(0, 7);
            this.localUsername = localUsername;
        }
    }

    public String getLocalUsername() {
        return localUsername;
    }

    public void setProxyAuthentication(String proxyUsername, String proxyPassword) {
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    public void setProxyHost(String proxyHostname, int proxyPort) {
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
    }


	public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    /**
     * A null proxy host makes connect() dial the remote host directly again.
     */
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);
    }
}
