/*
 * Client for the BSD rlogin protocol. It reuses Rexec's streams, listeners and disconnect, but has
 * its own connection setup and handshake. connect binds the local end of the socket to a
 * privileged port, trying 1023 down to 512, and execute sends the login handshake. Both
 * constructors set remote port 513 and request no separate error stream.
 */
package com.elrorio.inet.bsd;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Rlogin extends Rexec
        implements Serializable
{
	private String localUsername = "";     // local user name
	private String terminalType = "";     // term type
	private int terminalSpeed = 0;     // term speed

	public Rlogin()
	{
		super(false);
		// default rlogin port
		port = 513;
	}

	public Rlogin(String remoteHost, String username,
                  String localUsername, String terminalType)
	{
		super(false);
		setRemoteHost(remoteHost);
		setUsername(username);
		setLocalUsername(localUsername);
		setTerminalType(terminalType);
		// default rlogin port
		port = 513;
	}

	public void connect() throws BsdException
	{
		synchronized (this)
		{
			InetAddress localHost;
			int localPort;

			// obtain local host address and try to bind on some local port
			// in range 512-1023 or throw exception
			try
			{
				// Resolves the local address that the socket is bound to; a failure here ends
				// connect before any port is tried.
				localHost = InetAddress.getByName(null);
				localPort = 1023;
			}

			catch (UnknownHostException e)
			{
				throw new BsdException(e.toString());
			}

			// A SocketException, such as a port that is taken or not permitted, moves on to the
			// next lower port, while any other IOException aborts. For example, with 1023 and 1022
			// busy, the connection comes from 1021.
			while (localPort >= 512)
			{
				try
				{
					rexecSocket = new Socket(remoteHost, port, localHost, localPort);
					input = rexecSocket.getInputStream();
					output = rexecSocket.getOutputStream();
					fireBsdConnected(getRemoteHost());
					break;
				}
				catch (SocketException e)
				{
					localPort--;
				}
				catch (IOException e)
				{
					throw new BsdException(e.toString());
				}
			}

			// Every port failed only when the loop ran past 512, which leaves localPort at 511.
			if (localPort < 512)
			{
				throw new BsdException
				        ("Can not initialize connection" +
				                " - No free local ports between 512 and 1023, or insufficient permission.");
			}
		}
	}

	public void execute() throws BsdException
	{
		synchronized (this)
		{
			try
			{
				// send local username, remote username, terminal type and
				// send terminal speed
				output.write(0x00);
				// After the leading NUL, the handshake sends the local user, the remote user and
				// the terminal type, each NUL-terminated; no password is sent.
				output.write(getLocalUsername().getBytes());
				output.write(0x00);
				output.write(getUsername().getBytes());
				output.write(0x00);
				output.write(getTerminalType().getBytes());
				// Speed is appended only when positive, so type vt100 with speed 9600 goes out as
				// vt100/9600.
				if (terminalSpeed > 0)
				{
					output.write(("/" + getTerminalSpeed()).getBytes());
				}
				output.write(0x00);
				output.flush();
			}
			catch (IOException e)
			{
				throw new BsdException(e.toString());
			}
		}
	}

	public void setLocalUsername(String localUsername)
	{
		synchronized (this)
		{
			// Names longer than eight characters are cut to eight, so "administrator" becomes
			// "administ".
			if (localUsername.length() > 8)
			{
				localUsername = localUsername.substring(0, 8);
			}
			this.localUsername = localUsername;
		}
	}

	public String getLocalUsername()
	{
		return localUsername;
	}

	public void setTerminalType(String terminalType)
	{
		synchronized (this)
		{
			// Types longer than eight characters are cut to eight, so "xterm-256color" becomes
			// "xterm-25".
			if (terminalType.length() > 8)
			{
				terminalType = terminalType.substring(0, 8);
			}
			this.terminalType = terminalType;
		}
	}

	public String getTerminalType()
	{
		return terminalType;
	}

	public void setTerminalSpeed(int terminalSpeed)
	{
		// Negative speeds are ignored and the previous value kept; zero leaves the speed out of
		// the handshake.
		if (terminalSpeed >= 0)
		{
			this.terminalSpeed = terminalSpeed;
		}
	}

	public int getTerminalSpeed()
	{
		return terminalSpeed;
	}
}
