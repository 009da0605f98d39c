/*
 * Opens a TCP socket to a host, optionally bound to a local address, given buffer sizes or routed
 * through an HTTP or SOCKS5 proxy, and gives up after a delay in milliseconds. Each getSocket
 * reads java.version to choose a path. On 1.0 to 1.3 it starts a SocketThread that connects in the
 * background while a SleepThread counts down, and waitForANewSocket busy-waits on the sleeper's
 * stop flag before taking the socket, the stored IOException or a timeout. On other versions
 * createSpecialSocket calls bind and connect with a timeout through reflection, and the proxy form
 * runs getSocketUsingProxy in the calling thread.
 */
package com.pelvonia.asteria.util.inet.util.socket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class TimedSocket
{
	/**
	 * Binds to local and localPort before connecting: the thread path uses the Socket(addr, port,
	 * local, localPort) constructor, and the other path binds and then connects with delay as the
	 * connect timeout. Buffer sizes of 0 keep the defaults.
	 */
	public static Socket getSocket(InetAddress addr, int port, InetAddress local, int localPort, long delay) throws IOException
	{
		Socket sock = null;
	    String version = System.getProperty("java.version");
	    if (versionWithThreads(version))
	    {
	    	SocketThread socketThread = new SocketThread(addr, port, local, localPort, delay);
	    	sock = waitForANewSocket(delay, socketThread);
	    	socketThread = null;		
	    }
	    else
	    {
	        sock = createSpecialSocket(addr, port, delay, 0, 0, local, localPort);
	    }
	    return sock;
	}
	
	/**
	 * True only for versions beginning 1.0 to 1.3, which take the thread path. Example: "1.3.1"
	 * gives true, while "1.8.0_292", "17.0.1" and "11.0.2" give false; "11.0.2" fails because its
	 * second character is not a dot.
	 */
	private static boolean versionWithThreads(String version)
	{
		boolean result = false;
		if (version.startsWith("1.2") || version.startsWith("1.3") || version.startsWith("1.0") || version.startsWith("1.1"))
	        result = true;
		return result;
	}
	
	/**
	 * Same as the local-bind form, but it also sets send and receive buffer sizes after the
	 * connect. Only values above zero are applied, so 0 or -1 keeps the system defaults.
	 */
	public static Socket getSocket(InetAddress addr, int port, InetAddress local, int localPort, long delay, int sendBuffer, int receiveBuffer) throws IOException
	{
		Socket sock = null;
	    String version = System.getProperty("java.version");
	    if (versionWithThreads(version))
	    {
	    	SocketThread socketThread = new SocketThread(addr, port, local, localPort, delay, sendBuffer, receiveBuffer);
	    	sock = waitForANewSocket(delay, socketThread);
	    	socketThread = null;		
	    }
	    else
	    {
	        sock = createSpecialSocket(addr, port, delay, sendBuffer, receiveBuffer, local, localPort);
	    }
	    return sock;
	}
	
	/**
	 * Simplest form, with no local bind and default buffers; the null local address makes
	 * createSpecialSocket skip bind.
	 */
	public static Socket getSocket(InetAddress addr, int port, long delay) throws IOException
	{
		Socket sock = null;
	    String version = System.getProperty("java.version");
	    if (versionWithThreads(version))
	    {
	    	SocketThread socketThread = new SocketThread(addr, port, delay);
	    	sock = waitForANewSocket(delay, socketThread);
	    	socketThread = null;		
	    }
	    else
	    {
	        sock = createSpecialSocket(addr, port, delay, 0, 0, null, 0);
	    }
	    return sock;
	}

	/**
	 * Races the connect thread against a countdown of timeout milliseconds and returns what the
	 * connect thread has when the countdown stops. The sleeper must be attached before
	 * socketThread starts, because run ends by calling setStop on it. The stop flag turns true
	 * when the sleep runs out or when the connect thread finishes and interrupts it, so a quick
	 * connect returns at once instead of waiting the full delay.
	 */
	private static Socket waitForANewSocket(long timeout, SocketThread socketThread) throws IOException
	{
    	long delay = timeout;
		SleepThread sleepThread = new SleepThread(false, delay);
    	socketThread.setSleepThread(sleepThread);
	    socketThread.start();
	    sleepThread.start();
	    
    	Socket sock = null;
	    // Spins without sleeping until the stop flag becomes true; the flag is volatile so this
	    // loop sees writes from the other threads.
	    while (! sleepThread.getStop())
	    {
    		//wait
	    }

	    // A published socket takes priority, so once _connection is set the socket is returned
	    // even if an error was also recorded.
	    if (socketThread.isConnected())
    	{
    		sock = socketThread.getSocket();
    		sleepThread = null;		
    	}
    	else
    	{
    		if (socketThread.isError())
    		{
    			IOException e = socketThread.getException();
    			// Clearing the running flag stops any further retry in the connect thread's loop.
    			socketThread.setRunning(false);
    			socketThread = null;
    			throw e;
			}
    		else
    		{
    			// With no socket and no error, the deadline passed while run was still retrying
    			// refusals or blocked in a connect. The message names the delay, for example
    			// "Could not connect for 5000 milliseconds".
    			socketThread.setRunning(false);
    			socketThread = null;
    			throw new InterruptedIOException("Could not connect for " + delay + " milliseconds");
    		}
    	}
		return sock;
	}
	
	/**
	 * Buffer-size form without a local bind; createSpecialSocket gets a null local address, so it
	 * connects without binding first.
	 */
	public static Socket getSocket(InetAddress addr, int port, long delay, int sendBuffer, int receiveBuffer) throws IOException
	{
		Socket sock = null;
	    String version = System.getProperty("java.version");
	    if (versionWithThreads(version))
	    {
	    	SocketThread socketThread = new SocketThread(addr, port, delay, sendBuffer, receiveBuffer);
	    	sock = waitForANewSocket(delay, socketThread);
	    	socketThread = null;		
	    }
	    else
	    {
	        sock = createSpecialSocket(addr, port, delay, sendBuffer, receiveBuffer, null, 0);
	    }
        return sock;
	}
	
	/**
	 * Connects through a proxy of type HTTP or SOCKS5, where null means SOCKS5. On the thread path
	 * a name that resolves is passed as its numeric address, and a name that fails to resolve is
	 * passed as text so the proxy receives the name itself. On newer versions the name must
	 * resolve here or UnknownHostException is thrown, and delay goes to the proxy connect.
	 */
	public static Socket getSocket(String host, int port, long delay, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, String proxyType) throws IOException
	{
		Socket sock = null;
	    String version = System.getProperty("java.version");
	    if (versionWithThreads(version))
	    {
	    	SocketThread socketThread = null;
	    	try
	    	{
				InetAddress addr = InetAddress.getByName(host);
				socketThread = new SocketThread(addr, port, delay, proxyHost, proxyPort, proxyUsername, proxyPassword, proxyType);
	    	}
	    	catch (Exception e)
	    	{
				socketThread = new SocketThread(host, port, delay, proxyHost, proxyPort, proxyUsername, proxyPassword, proxyType);
	    	}
	    	sock = waitForANewSocket(delay, socketThread);
	    	socketThread = null;
	    }
	    else
	    {
			InetAddress addr = InetAddress.getByName(host);
	        SocketThread socketCreator = new SocketThread(addr, port, delay, proxyHost, proxyPort, proxyUsername, proxyPassword, proxyType);
	        try
	        {
	            sock = socketCreator.getSocketUsingProxy();
	            // getSocketUsingProxy returns null on any proxy connect failure, so null is turned
	            // into an error here, and the IOException keeps only the message.
	            if (sock == null)
	                throw new Exception("Connection not established");
	        }
	        catch (Exception e)
	        {
	            throw new IOException(e.getMessage());
	        }
	    }
		return sock;
	}
	
	/**
	 * Resolves host first, so an unknown name fails with UnknownHostException before any thread or
	 * timeout starts.
	 */
	public static Socket getSocket(String host, int port, long delay) throws IOException
	{
		InetAddress inetAddr = InetAddress.getByName(host);
		return getSocket(inetAddr, port, delay);
	}

	/**
	 * Resolves host first, as the plain form does, then applies the buffer sizes through the
	 * InetAddress form.
	 */
	public static Socket getSocket(String host, int port, long delay, int sendBuffer, int receiveBuffer) throws IOException
	{
		InetAddress inetAddr = InetAddress.getByName(host);
		return getSocket(inetAddr, port, delay, sendBuffer, receiveBuffer);
	}
	
	/**
	 * Creates an unconnected Socket through reflection, optionally binds it to
	 * localAddr:localPort, then calls connect(SocketAddress, int) with timeout narrowed to int
	 * milliseconds; a zero timeout means connect waits without limit. Failures from the invoked
	 * methods arrive wrapped in InvocationTargetException and are unwrapped. An IOException such
	 * as SocketTimeoutException is rethrown as is, and anything else, such as
	 * IllegalArgumentException for a negative timeout, becomes an IOException with it as the
	 * cause.
	 */
	private static Socket createSpecialSocket(InetAddress addr, int port, long timeout, int sendBuffer, int receiveBuffer, InetAddress localAddr, int localPort) throws IOException
    {
        Socket socket = null;
        try
        {
            Class<?> socketClass = Class.forName("java.net.Socket");
            socket = (Socket)socketClass.getDeclaredConstructor().newInstance();

            Class<?> socketAddressClass = Class.forName("java.net.SocketAddress");
            Class<?>[] parameterTypes = {socketAddressClass, int.class};
            
            Class<?> inetAddressClass = Class.forName("java.net.InetAddress");
            Class<?>[] inetSocketTypes = {inetAddressClass, int.class};
            
            Class<?> inetSocketAddressClass = Class.forName("java.net.InetSocketAddress");
            
            Constructor<?> inetSocketContructor = inetSocketAddressClass.getConstructor(inetSocketTypes);
            
            // The same two-slot argument array builds first the local bind address and then the
            // remote address.
            Object []inetSocketArgs = new Object[2];
            if (localAddr != null)
            {
                inetSocketArgs[0] = localAddr;
                inetSocketArgs[1] = Integer.valueOf(localPort);
                Object bindInetSocketInstance = inetSocketContructor.newInstance(inetSocketArgs);
                Object []bindArgs = new Object[1]; 
                bindArgs[0] = bindInetSocketInstance;
                Class<?>[] bindParameterTypes = new Class[1];
                bindParameterTypes[0] = socketAddressClass;
                Method bindMethod = socketClass.getMethod("bind", bindParameterTypes);
                bindMethod.invoke(socket, bindArgs);
            }
            inetSocketArgs[0] = addr;
            inetSocketArgs[1] =  Integer.valueOf(port);
            Object inetSocketInstance = inetSocketContructor.newInstance(inetSocketArgs);

            Object []connectArgs = new Object[2]; 
            connectArgs[0] = inetSocketInstance;
            connectArgs[1] = Integer.valueOf((int)timeout);
            Method connectMethod = socketClass.getMethod("connect", parameterTypes);
            connectMethod.invoke(socket, connectArgs);
            
            // Buffer sizes are set only after a successful connect and only when positive.
            if (sendBuffer > 0)
                socket.setSendBufferSize(sendBuffer);
            if (receiveBuffer > 0)
                socket.setReceiveBufferSize(receiveBuffer);
        }
        catch (InvocationTargetException e)
        {
            Throwable exception = e.getTargetException();
            if (exception instanceof IOException)
                throw (IOException)exception;
            throw new IOException(exception.getMessage() != null ? exception.getMessage() : exception.toString(), exception);
        }
        catch (Exception e)
        {
            if (e instanceof IOException)
                throw (IOException)e;
            throw new IOException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
        return socket;
    }
    
    /**
     * Countdown thread whose stop flag is the signal waitForANewSocket polls. The flag is set when
     * the delay expires or when setStop(true) is called.
     */
    static class SleepThread extends Thread
    {
        private volatile boolean _stop;
        private long _delay; //milliseconds
        
        SleepThread(boolean stop, long delay)
        {
            _stop = stop;
            _delay = delay;
        }
        /**
         * Setting true also interrupts a sleeping run, which then sets the flag itself in its
         * catch; setting false only clears the flag.
         */
        public void setStop(boolean stop)
        {
            _stop = stop;
            if (stop)
			{
				try
				{
					interrupt();
				}
				catch (Exception e)
				{
				}
			}
        }
        public boolean getStop()
        {
            return _stop;
        }
        public long getDelay()
        {
			return _delay;
		}
		public void setDelay(long delay)
		{
			_delay = delay;
		}
		/**
		 * Both endings of the sleep, by time or by interrupt, set the flag, so the caller's loop
		 * ends once this thread runs.
		 */
		public void run()
        {
            try
            {
                sleep(_delay);
                _stop = true;
            }
            catch (InterruptedException e)
            {
                _stop = true;
            }
        }
    }

	/**
	 * Connect thread for the thread path. It keeps trying until it gets a socket, hits an error
	 * other than a refusal, or has its running flag cleared. It then publishes the result in
	 * _connection or _exception and stops the attached SleepThread.
	 */
	static class SocketThread extends Thread
	{
		/**
		 * Volatile so the waiting thread reads the finished socket.
		 */
		private volatile Socket _connection = null;
		private InetAddress _inet = null;
		private int _port = 0;
		private IOException _exception = null;
		private long _timeout = 0L;
		private InetAddress _local = null;
		private int _localPort = 0;
		private volatile boolean _running = false;
		/**
		 * -1 means the size is not set; setBufferSizes applies only values above zero.
		 */
		private int _sendBuffer = -1;
		private int _receiveBuffer = -1;
        private boolean _useProxy = false;
        private String _proxyHostname;
        /**
         * These defaults are replaced by whatever the proxy constructors receive, including a null
         * type, which getSocketUsingProxy turns back into SOCKS5.
         */
        private int _proxyPort = 1080;
        private String _proxyUsername;
        private String _proxyPassword;
        private String _proxyType = "SOCKS5";
        /**
         * Host name kept as text when it could not be resolved; getSocketUsingProxy reads it only
         * when _inet is null.
         */
        private String _host = null;
        private SleepThread _sleepThread = null;

		SocketThread(InetAddress inet, int port, long timeout)
		{
			_inet = inet;
			_port = port;
			_timeout = timeout;
		}
		SocketThread(String host, int port, long timeout)
		{
			_host = host;
			_port = port;
			_timeout = timeout;
		}
		SocketThread(InetAddress inet, int port, long timeout, int sendBuffer, int receiveBuffer)
		{
			_inet = inet;
			_port = port;
			_timeout = timeout;
			_sendBuffer = sendBuffer;
			_receiveBuffer = receiveBuffer;
		}
		SocketThread(InetAddress inet, int port, InetAddress local, int localPort, long timeout)
		{
			_inet = inet;
			_port = port;
			_local = local;
			_localPort = localPort;
			_timeout = timeout;
		}
		SocketThread(InetAddress inet, int port, InetAddress local, int localPort, long timeout, int sendBuffer, int receiveBuffer)
		{
			_inet = inet;
			_port = port;
			_local = local;
			_localPort = localPort;
			_timeout = timeout;
			_sendBuffer = sendBuffer;
			_receiveBuffer = receiveBuffer;
		}
		SocketThread(InetAddress inet, int port, long timeout, String proxyHostname, int proxyPort, String proxyUsername, String proxyPassword, String proxyType)
		{
			this(inet, port, timeout);

		    _useProxy = true;
		    _proxyHostname = proxyHostname;
		    _proxyUsername = proxyUsername;
		    _proxyPort = proxyPort;
		    _proxyPassword = proxyPassword;
		    _proxyType = proxyType;
		}
		SocketThread(String host, int port, long timeout, String proxyHostname, int proxyPort, String proxyUsername, String proxyPassword, String proxyType)
		{
			this(host, port, timeout);

		    _useProxy = true;
		    _proxyHostname = proxyHostname;
		    _proxyUsername = proxyUsername;
		    _proxyPort = proxyPort;
		    _proxyPassword = proxyPassword;
		    _proxyType = proxyType;
		}

		/**
		 * Retries only on ConnectException and, when there is no local address, on a null proxy
		 * result. Any other IOException is stored and ends the loop, and other exceptions are
		 * printed and wrapped. A local address bypasses the proxy even if one was configured.
		 * Stopping the sleeper at the end ends the caller's wait early.
		 */
		public void run()
		{
        	Socket sock = null;
			_running = true;
			while (_running)
			{
				try
				{
					if (_local == null)
					{
			            if (! _useProxy)
					        sock = new Socket(_inet, _port);
		                else
		                    sock = getSocketUsingProxy();
		                    
		                if (sock != null)
		                {
					        setBufferSizes(sock);
							_running = false;
							break;
						}
					}
					else
					{
						sock = new Socket(_inet, _port, _local, _localPort);
				        setBufferSizes(sock);
						_running = false;
						break;
					}
				}
				catch (ConnectException e)
				{
					// Goes back to the _running check, so refusals are retried back to back until
					// the caller clears the flag at the deadline.
					continue;
				}
				catch (IOException ioe)
				{
					_exception = ioe;
					_running = false;
					break;
				}
				catch (Exception ex)
				{
                    ex.printStackTrace();
					_exception = new IOException(ex.getMessage());
					_running = false;
					break;
				}
			}
			_connection = sock;
			_sleepThread.setStop(true);
		}
		/**
		 * Chooses ProxyHTTP or ProxySOCKS5 by exact, case-sensitive type name, so "http" is
		 * rejected with an Exception. It applies the user and password, then connects to the
		 * target, given as the unresolved name or the numeric address text, with _timeout. A
		 * failure in connect or getSocket yields null rather than an exception.
		 */
		public Socket getSocketUsingProxy() throws Exception
		{
        	Socket sock = null;
		    Proxy prx = null;
		    if (_proxyType == null)
		        _proxyType = "SOCKS5";
		    if (_proxyType.equals("HTTP"))
		    {
		        ProxyHTTP hprx = new ProxyHTTP(_proxyHostname, _proxyPort);
		        hprx.setUserPasswd(_proxyUsername, _proxyPassword);
		        prx = hprx;
		    }
		    else if (_proxyType.equals("SOCKS5"))
		    {
		        ProxySOCKS5 sprx = new ProxySOCKS5(_proxyHostname, _proxyPort);
		        sprx.setUserPasswd(_proxyUsername, _proxyPassword);
		        prx = sprx;
		    }
		    else
		        throw new Exception("Invalid proxy type. Valid proxy types are: HTTP, SOCKS5");
            String host = null;
		    if (_inet == null)
                host = _host;
              else
                host = _inet.getHostAddress();
		    try
		    {
		        prx.connect(null, host, _port, _timeout);
		        sock = prx.getSocket();
		    }
		    catch (Exception e)
		    {
                 sock = null;
		    }
		    return sock;
		}

		/**
		 * True once run has published a socket; it stays false after a timeout even while run is
		 * still trying.
		 */
		public boolean isConnected()
		{
			return (_connection != null);
		}
		public boolean isRunning()
		{
			return _running;
		}
		public void setRunning(boolean running)
		{
			_running = running;
		}
		public boolean isError()
		{
			return (_exception != null);
		}
		public Socket getSocket()
		{
			return _connection;
		}
		public IOException getException()
		{
			return _exception;
		}
		
		private void setBufferSizes(Socket sock) throws SocketException
		{
	        if (_sendBuffer > 0)
	            sock.setSendBufferSize(_sendBuffer);
	        if (_receiveBuffer > 0)
	            sock.setReceiveBufferSize(_receiveBuffer);
		}
		/**
		 * Must be called before start, because run calls setStop on this sleeper when it finishes.
		 */
		private void setSleepThread(SleepThread sleepThread)
		{
			_sleepThread = sleepThread;
		}
	}
}
