/*
 * Client for the BSD rexec protocol. It opens a TCP connection to a remote host, directly or
 * through a proxy via TimedSocket, sends credentials and a command, and exposes the socket streams
 * for the command's input and output. connect must run before execute, because it assigns the
 * streams that execute writes to, and disconnect closes what the two opened. Registered listeners
 * receive connected and disconnected events. Sockets, streams and listeners are transient, and
 * readObject rebuilds an empty listener list after deserialization.
 */
package com.elrorio.inet.bsd;

import com.elrorio.inet.util.TimedSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

public class Rexec implements Serializable
{
    /**
     * Transient, so after deserialization this field holds nothing until readObject recreates it.
     */
    protected transient Vector bsdListeners = new Vector();    // listeners list

    /**
     * 512 is the standard rexec port; setPort accepts values from 1 to 65534.
     */
    protected int port = 512;  // default port (512)
    protected int timeout;     // timeout value for socket operations

    /**
     * When true, execute asks the server to connect back on a second socket for the command's
     * error output.
     */
    protected boolean hasErrorStream = false;  // err stream param

    protected transient InputStream input; // socket data  input stream
    protected transient OutputStream output; // socket data output stream
    /**
     * Set only when an error stream was requested; disconnect treats null as nothing extra to
     * close.
     */
    protected transient InputStream error; // error stream

    protected transient Socket rexecSocket; // rexec service socket
    protected transient Socket errSocket; // separate socket for transmit error stream

    protected String remoteHost = ""; // remote host name
    private String username = "";     // user name
    private String password = "";     // password
    private String command = "";     // command executing on remote server
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";
    private String proxyHostname = null;   // proxy hostname
    private int proxyPort = DEFAULT_PROXY_PORT;    // proxy port
    private String proxyUsername = null;   // proxy username
    private String proxyPassword = null;   // proxy password
    private String proxyType = DEFAULT_PROXY_TYPE;

    public Rexec(boolean hasErrorStream)
    {
        this.hasErrorStream = hasErrorStream;
    }

    public Rexec(String remoteHost, String username, String password, String command, boolean hasErrorStream)
    {
        this(hasErrorStream);
        setRemoteHost(remoteHost);
        setUsername(username);
        setPassword(password);
        setCommand(command);
    }

    /**
     * Listens on a free port chosen by the system and sends its number as ASCII decimal followed
     * by NUL, so port 40123 goes out as the bytes of "40123" and one zero byte. It then blocks
     * until the server connects back, and closes the listening socket after that single
     * connection.
     */
    private InputStream initErrorStream() throws IOException
    {
        ServerSocket err = new ServerSocket(0); // create accepting socket
        output.write((Integer.toString(err.getLocalPort())).getBytes());
        output.write(0x00);
        output.flush();        // send err stream port & separator
        errSocket = err.accept();         // accept connection
        err.close();                                   // close accept socket
        return errSocket.getInputStream();        // create input stream for connection
    }

    // ------------------- public methods --------------------

    // returns socket input stream to retrieve data
    public InputStream getInputStream()
    {
        return input;
    }

    // returns socket output stream to send data
    public OutputStream getOutputStream()
    {
        return output;
    }

    // returns socket error stream
    public InputStream getErrorStream()
    {
        return error;
    }

    public void execute() throws BsdException
    {
        synchronized (this)
        {

            // Holds this object's lock, so setCommand cannot change the command while it is being
            // sent.
            try
            {
                // initialise error stream if any
                if (hasErrorStream)
                {
                    error = initErrorStream();
                }
                else
                {
                    // A lone NUL is an empty port field, which tells the server not to open an
                    // error connection.
                    output.write(0x00);
                }

                // send username, password and command to rexec service
                output.write(username.getBytes());
                // Ends the username field; password and command follow in the same NUL-terminated
                // form, each encoded with the platform default charset by getBytes.
                output.write(0x00);
                output.write(password.getBytes());
                output.write(0x00);
                output.write(command.getBytes());
                output.write(0x00);
                // Flushes so the whole request reaches the server before the caller reads the
                // reply.
                output.flush();
            }

            catch (IOException e)
            {
                throw new BsdException(e.toString());
            }


        }
    }

    // open tcp connection
    public void connect() throws BsdException
    {
        synchronized (this)
        {
            try
            {
                // A null proxy host means a direct connection; otherwise TimedSocket connects
                // through the proxy using its type, port and credentials. The timeout is passed in
                // both cases.
                if (proxyHostname == null)
                {
                    rexecSocket = TimedSocket.getSocket(remoteHost, port, timeout);
                }
                else
                {
                    rexecSocket =
                            TimedSocket.getSocket
                                    (
                                            remoteHost,
                                            port,
                                            timeout,
                                            proxyHostname,
                                            proxyPort,
                                            proxyUsername,
                                            proxyPassword,
                                            proxyType
                                    );
                }

                input = rexecSocket.getInputStream();         // get socket input stream
                output = rexecSocket.getOutputStream();         // get socket output stream
                // Listeners are told only after both streams have been obtained.
                fireBsdConnected(getRemoteHost());
            }

            catch (UnknownHostException e)
            {
                throw new BsdException(e.toString());
            }

            catch (IOException e)
            {
                throw new BsdException(e.toString());
            }

        }
    }

    // close tcp connection
    public void disconnect() throws BsdException
    {
        synchronized (this)
        {
            try
            {
                // The error socket exists only when execute set up an error stream.
                if (error != null)
                {                       // close error stream if any
                    error.close();
                    errSocket.close();
                }
                output.close();
                input.close();
                rexecSocket.close();        // close rexec service socket
                // Clearing the field keeps a later connection without an error stream from closing
                // the old error socket again.
                error = null;
                fireBsdDisconnected(getRemoteHost());
            }

            catch (IOException e)
            {
                throw new BsdException(e.toString());
            }

        }
    }

    /**
     * Field initializers of transient fields do not run during deserialization, so the listener
     * vector is recreated here, empty; earlier listeners are not restored.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        bsdListeners = new Vector();
    }

    public synchronized void addBsdListener(BsdListener listener)
    {
        bsdListeners.addElement(listener);
    }

    public synchronized void removeBsdListener(BsdListener listener)
    {
        bsdListeners.removeElement(listener);
    }

    /**
     * Returns the live vector, not a copy, so changes made through it affect later events.
     */
    public synchronized Vector getBsdListeners()
    {
        return bsdListeners;
    }

    protected void fireBsdDisconnected(String hostname)
    {
        Vector thisList = new Vector();
        BsdDisconnectedEvent thisEvent =
                new BsdDisconnectedEvent(this, hostname);

        // Takes a snapshot under the lock and calls listeners outside it, so a listener may add or
        // remove listeners during the callback without affecting this dispatch.
        synchronized (this)
        {
            thisList = (Vector) bsdListeners.clone();
        }

        for (int elem = 0; elem < thisList.size(); elem++)
        {
            ((BsdListener) thisList.elementAt(elem)).disconnected(thisEvent);
        }
    }

    protected void fireBsdConnected(String hostname)
    {
        Vector thisList = new Vector();
        BsdConnectedEvent thisEvent =
                new BsdConnectedEvent(this, hostname);

        // Same snapshot-then-dispatch pattern as fireBsdDisconnected.
        synchronized (this)
        {
            thisList = (Vector) bsdListeners.clone();
        }

        for (int elem = 0; elem < thisList.size(); elem++)
        {
            ((BsdListener) thisList.elementAt(elem)).connected(thisEvent);
        }
    }

    public void setRemoteHost(String remoteHost)
    {
        this.remoteHost = remoteHost;
    }

    public String getRemoteHost()
    {
        return remoteHost;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setPort(int port) throws BsdException
    {
        // 0, 65535 and anything outside the range are rejected with a BsdException.
        if (port >= 1 && port <= 65534)
        {
            this.port = port;
        }
        else
        {
            throw new BsdException("Invalid port");
        }
    }

    public int getPort()
    {
        return port;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getUsername()
    {
        return username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    public void setCommand(String command)
    {
        // Shares the lock with execute, so the command cannot change while it is being written.
        synchronized (this)
        {
            this.command = command;
        }
    }

    public String getCommand()
    {
        return command;
    }

    /**
     * Sets proxy authentication params.
     */
    public void setProxyAuthentication(String proxyUsername, String proxyPassword)
    {
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    /**
     * Sets proxy host and port params.
     */
    public void setProxyHost(String proxyHostname, int proxyPort)
    {
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
    }

    /**
     * Sets proxy type.
     */
    public void setProxyType(String proxyType)
    {
        this.proxyType = proxyType;
    }

    /**
     * Clear proxy params.
     */
    public void clearProxySettings()
    {
        // A null proxy host makes connect go direct again; the port and type return to 1080 and
        // SOCKS5.
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);
    }

    public boolean hasErrorStream()
    {
        return hasErrorStream;
    }
}
