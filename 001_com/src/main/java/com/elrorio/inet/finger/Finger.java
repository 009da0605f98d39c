package com.elrorio.inet.finger;

import com.elrorio.inet.util.TimedSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.Socket;

/**
 * <p>This class provides Finger functionality to the application developer.</p>
 *
 * <p>If a proxy host name is set, a Socket to the finger server is created
 * through the proxy.</p>
 */
public class Finger implements Serializable
{
    //User modifiable Properties
    private int port = 79;
    /**
     * Milliseconds, passed to TimedSocket on each query.
     */
    private int timeout;

    //Read only Properties
    private String hostname;
    /**
     * Transient because a socket cannot be serialized. A new one is opened on every query.
     */
    private transient Socket socket;     //our Socket for sending requests to

    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";

    //Proxy-related data
    private String proxyHostname = null;
    /**
     * Used only when a proxy host is set. 1080 is the usual SOCKS port.
     */
    private int proxyPort = DEFAULT_PROXY_PORT;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private String proxyType = DEFAULT_PROXY_TYPE;

    /**
     * Create new Finger object.
     */
    public Finger()
    {
    }

    /**
     * Create new Finger object.
     *
     * @param hostname Hostname of the finger server.
     */
    public Finger(String hostname)
    {
        this();

        this.hostname = hostname;
    }

    /**
     * Sets the port to use when sending finger requests.
     *
     * @param port
     */
    public void setPort(int port)
    {
        this.port = port;
    }

    /**
     * Returns the port that we send our finger requests to.
     *
     * @return port number.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Sets the hostname to send our finger requests to.
     *
     * @param hostname
     */
    public void setHostname(String hostname)
    {
        // Waits while a query on this object is running, since query holds the same lock.
        synchronized (this)
        {
            this.hostname = hostname;
        }
    }

    /**<p>Returns the host that we send our finger requests.
     *
     * @return hostname.
     */
    public String getHostname()
    {
        return hostname;
    }

    /**
     * Sets the amount of time to wait for a connection to succeed.
     *
     * @param timeout in milliseconds.
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    /**
     * Returns the amount of time to wait for a connection to succeed.
     *
     * @return the amount of time value.
     */
    public int getTimeout()
    {
        return timeout;
    }

    /**
     * Sets the SOCKS authentication user name and password.
     *
     * @param proxyUsername the SOCKS user name.
     * @param proxyPassword the SOCKS password.
     */
    public void setProxyAuthentication(String proxyUsername,
                                       String proxyPassword)
    {
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    /**
     * Sets the SOCKS proxy host name and port
     *
     * @param proxyHostname the SOCKS proxy host name.
     * @param proxyPort the SOCKS proxy port to connect to.
     */
    public void setProxyHost(String proxyHostname, int proxyPort)
    {
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
    }

    /**
     * Sets the proxy type to be used when connecting, for example
     * SOCKS4 or SOCKS5.
     *
     * @param proxyType the proxy type.
     */
    public void setProxyType(String proxyType)
    {
        this.proxyType = proxyType;
    }

    /**
     * Queries given hostname with supplied parameter.
     *
     * @param  user User to finger for information.
     * @return Finger information in String format.
     */
    public String query(String user)
    throws FingerException
    {
        String line = null;
        // A null user sends a bare CRLF, which in the finger protocol asks the server to list its
        // users.
        if (user == null)
            user = "";
        StringBuffer contents = new StringBuffer();

        try
        {
            // Only one query per object runs at a time. A second caller would otherwise overwrite
            // the shared socket field.
            synchronized (this)
            {
                //If a proxy host is supplied, get a proxied Socket
                if (proxyHostname == null)
                {
                    // Direct connection when no proxy host is set. Proxy port, credentials and
                    // type are ignored then.
                    socket = TimedSocket.getSocket(hostname, port, timeout);
                }
                else
                {
                    socket = TimedSocket.getSocket(hostname, port,
                                                   timeout, proxyHostname,
                                                   proxyPort, proxyUsername,
                                                   proxyPassword,
                                                   proxyType);
                }

                PrintStream ps = new PrintStream(socket.getOutputStream());

                BufferedReader bin =
                        new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // The request is the user name ended by CRLF.
                ps.print(user + "\r\n");

                // Reads until the server closes the connection. Each line is rejoined with CRLF
                // whatever terminator the server used, so nonempty output always ends in CRLF.
                while ((line = bin.readLine()) != null)
                {
                    contents.append(line);
                    contents.append("\r\n");
                }

                socket.close();
            }
        }
        catch (IOException ioe)
        {
            // Any I/O failure surfaces as FingerException, with the original kept as cause.
            throw new FingerException(ioe.getMessage(), ioe);
        }

        return contents.toString();
    }
}
