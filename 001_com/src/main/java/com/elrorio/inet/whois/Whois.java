/*
 * Sends one WHOIS query over a fresh TCP connection and returns the server's whole reply as text.
 * Host, port, timeout and optional proxy settings are held in fields and read by query. query
 * picks a direct or proxied socket from TimedSocket depending on whether a proxy host is set. The
 * request is the command followed by CR LF, and reply lines are read until the stream ends, then
 * joined with CR LF. Connecting, sending and reading all happen under a lock on this object, so
 * concurrent queries on one instance run one at a time.
 */
package com.elrorio.inet.whois;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.Socket;

public class Whois implements Serializable
{
    private int port = 43;
    private int timeout;
    private String hostname = "whois.networksolutions.com";
    /**
     * Kept transient so an open connection is never serialized; query replaces it on each call.
     */
    private transient Socket socket;
    
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";
    private String proxyHostname = null;
    private int proxyPort = DEFAULT_PROXY_PORT;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private String proxyType = DEFAULT_PROXY_TYPE;
    
    
    public Whois()
    {
    }


    public Whois(String hostname)
    {
        this();
        this.hostname = hostname;
    }


    public void setPort(int port)
    {
        this.port = port;
    }


    public int getPort()
    {
        return port;
    }


    public void setHostname(String hostname)
    {
        synchronized(this)
        {
            this.hostname = hostname;
        }
    }


    public String getHostname()
    {
        return hostname;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }


    public int getTimeout()
    {
        return timeout;
    }
    
    
    /**
     *  Set authentication values when a proxy server is being used.
     */
    public void setProxyAuthentication(String proxyUsername, String proxyPassword)
    {
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }
    
    
    /**
     *  Set the destination of the proxy host and port.  If the proxy host
     *  is null, no proxy server is used.
     */
    public void setProxyHost(String proxyHostname, int proxyPort)
    {
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
    }

    
    /**
     *  Set the proxy type
     */
    public void setProxyType(String proxyType)
    {
        this.proxyType = proxyType;
    }
    
    
    /**
     *  Reset the proxy settings to the default values.
     */
    public void clearProxySettings()
    {
        setProxyAuthentication(null, null);
        // Resets the proxy port to 1080 and the type to SOCKS5, while the null host turns proxying
        // off.
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);
    }
    

    /**
     *  Issues the specified query command to the WHOIS host.
     *
     *  @param       command   the command to issue
     */
    public String query(String command) throws WhoisException
    {
        String line = null;
        StringBuffer contents = new StringBuffer();
        
        try
        {
            synchronized (this)
            {
                // A null proxy host means a direct connection, so the proxy port, credentials and
                // type are ignored.
                if (proxyHostname == null)
                {
                    socket = com.elrorio.inet.util.TimedSocket.getSocket(hostname, port, timeout);
                }
                else
                {
                    socket = com.elrorio.inet.util.TimedSocket.getSocket(hostname, port, timeout, proxyHostname, proxyPort, proxyUsername, proxyPassword, proxyType);
                }    

                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader bin =
                    new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // WHOIS requests end with CR LF, and the server waits for that terminator before
                // answering.
                ps.print(command + "\r\n");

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
            // Any connect, write or read failure becomes a WhoisException with the I/O message and
            // cause, and any partly read reply is dropped.
            throw new WhoisException(ioe.getMessage(), ioe);
        }

        return contents.toString();
    }
}
