package com.elrorio.inet.util;

import com.elrorio.util.IOTools;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Provides a method for waiting a short time for the socket to connect
 * before giving up.  Without a timeout a socket connect may block for
 * a long time, which is not acceptable for general use.  If the socket
 * does not connect within the given delay, an exception is thrown.
 */
public
class TimedSocket
{


    /**
     * Gets the socket interruptable by thread
     * @param inet the destination ip address
     * @param port the destination port number
     * @param localIP local address to bind to
     * @param localPort local port to bind to
     * @param delay the timeout delay
     * @return a connected socket
     * @exception IOException if there is a connection problem
     * @exception InterruptedIOException if there is a timeout
     */
    public static Socket getSocket(InetAddress inet, int port, InetAddress localIP, int localPort, long delay) throws IOException {
        Socket sock = null;

        String version = System.getProperty("java.version");

        // Both paths take the delay in milliseconds. The thread path retries refused connections
        // until the delay runs out; the reflective path makes one attempt. A delay of 0 means no
        // limit on the reflective path but an almost immediate timeout on the thread path.
        if (versionWithThreads(version)) {
            SocketThread socketThread = new SocketThread(inet, port, localIP, localPort, delay);
            sock = waitForANewSocket(delay, socketThread);
            socketThread = null;
        } else {
            // newer JVMs connect with a timeout through reflection
            sock = createSpecialSocket(inet, port, delay, 0, 0, localIP, localPort);
        }

        return sock;
    }

    /**
     * True only for versions 1.0 to 1.3, whose Socket has no connect timeout, so there the
     * connection is raced against a sleeping thread.
     */
    private static boolean versionWithThreads(String version) {
        boolean result = false;
        // Matches by prefix only: "1.3.1_20" takes the thread path, while "1.8.0_292" or "11.0.2"
        // takes the reflective path.
        if (version.startsWith("1.2") || version.startsWith("1.3") || version.startsWith("1.0") || version.startsWith("1.1")) {
            result = true;
        }

        return result;
    }

    /**
     * Gets the socket interruptable by thread
     * @param inet the destination ip address
     * @param port the destination port number
     * @param localIP local address to bind to
     * @param localPort local port to bind to
     * @param delay the timeout delay
     * @param sendBuffer the send buffer size
     * @param receiveBuffer the receive buffer size
     * @return a connected socket
     * @exception IOException if there is a connection problem
     * @exception InterruptedIOException if there is a timeout
     */
    public static Socket getSocket(InetAddress inet, int port, InetAddress localIP, int localPort, long delay, int sendBuffer, int receiveBuffer) throws IOException {
        Socket sock = null;

        String version = System.getProperty("java.version");

        if (versionWithThreads(version)) {
            SocketThread socketThread = new SocketThread(inet, port, localIP, localPort, delay, sendBuffer, receiveBuffer);
            sock = waitForANewSocket(delay, socketThread);
            socketThread = null;
        } else {
            // newer JVMs connect with a timeout through reflection
            sock = createSpecialSocket(inet, port, delay, sendBuffer, receiveBuffer, localIP, localPort);
        }

        return sock;
    }

    /**
     * Gets the socket interruptable by thread
     * @param inet the destination ip address
     * @param port the destination port number
     * @param delay the timeout delay
     * @return a connected socket
     * @exception IOException if there is a connection problem
     * @exception InterruptedIOException if there is a timeout
     */
    public static Socket getSocket(InetAddress inet, int port, long delay) throws IOException {
        Socket sock = null;

        String version = System.getProperty("java.version");

        if (versionWithThreads(version)) {
            SocketThread socketThread = new SocketThread(inet, port, delay);
            sock = waitForANewSocket(delay, socketThread);
            socketThread = null;
        } else {
            // newer JVMs connect with a timeout through reflection
            sock = createSpecialSocket(inet, port, delay, 0, 0, null, 0);
        }

        return sock;
    }

    /**
     * Starts the connector, then a SleepThread for timeout ms, and spins until the sleeper's stop
     * flag is set. The flag is set when the delay runs out or when the connector finishes and
     * interrupts the sleep. Success is checked before error, then anything else counts as a
     * timeout.
     */
    private static Socket waitForANewSocket(long timeout, SocketThread socketThread) throws IOException {
        long delay = timeout;
        
        SleepThread sleepThread = new SleepThread(false, delay);
        
        // Must come before start(), because run() calls sleepThread.setStop(true) on exit and
        // would otherwise find it null.
        socketThread.setSleepThread(sleepThread);
        socketThread.start();
        sleepThread.start();

        Socket sock = null;
        
        while (sleepThread.getStop() == false) { }

        if (socketThread.isConnected()) {
            sock = socketThread.getSocket();
            sleepThread = null;
            return sock;
        }

        if (socketThread.isError()) {
            IOException e = socketThread.getException();
            // Clearing running ends any retry loop the connector is still in.
            socketThread.setRunning(false);
            socketThread = null;
            throw e;
        }

        // Timed out. Clearing running stops further retries, but a connect call already in
        // progress is not interrupted.
        socketThread.setRunning(false);
        socketThread = null;
        // For a delay of 5000 the message reads "Could not connect for 5000 milliseconds".
        throw new InterruptedIOException("Could not connect for " + delay +" milliseconds");
    }

    /**
     * Gets the socket interruptable by thread
     * @param inet the destination ip address
     * @param port the destination port number
     * @param delay the timeout delay
     * @param sendBuffer the send buffer size
     * @param receiveBuffer the receive buffer size
     * @return a connected socket
     * @exception IOException if there is a connection problem
     * @exception InterruptedIOException if there is a timeout
     */
    public static Socket getSocket(InetAddress inet, int port, long delay, int sendBuffer, int receiveBuffer) throws IOException {
        Socket sock = null;

        String version = System.getProperty("java.version");

        if (versionWithThreads(version)) {
            SocketThread socketThread = new SocketThread(inet, port, delay, sendBuffer, receiveBuffer);
            sock = waitForANewSocket(delay, socketThread);
            socketThread = null;
        } else {
            // newer JVMs connect with a timeout through reflection
            sock = createSpecialSocket(inet, port, delay, sendBuffer, receiveBuffer, null, 0);
        }

        return sock;
    }

    /**
     * Gets the socket interruptable by thread
     * @param host the destination hostname
     * @param port the destination port number
     * @param delay the timeout delay
     * @param proxyHostname the proxy server hostname
     * @param proxyPort the proxy server port
     * @param proxyUsername the proxy authentication username
     * @param proxyPassword the proxy authentication password
     * @param proxyType the proxy type ("HTTP" or "SOCKS5")
     * @return a connected socket
     * @exception IOException if there is a connection problem
     * @exception InterruptedIOException if there is a timeout
     */
    public static Socket getSocket(String host, int port, long delay, String proxyHostname, int proxyPort, String proxyUsername, String proxyPassword, String proxyType) throws IOException {
        Socket sock = null;

        String version = System.getProperty("java.version");

        if (versionWithThreads(version)) {
            SocketThread socketThread = null;

            // If the host cannot be resolved here, the raw name is kept and handed to the proxy,
            // which then does the lookup.
            try {
                InetAddress addr = InetAddress.getByName(host);
                socketThread = new SocketThread(addr, port, delay, proxyHostname, proxyPort, proxyUsername, proxyPassword, proxyType);
            } catch (Exception e) {
                // accept possible name resolving exceptions
                socketThread = new SocketThread(host, port, delay, proxyHostname, proxyPort, proxyUsername, proxyPassword, proxyType);
            }

            sock = waitForANewSocket(delay, socketThread);
            socketThread = null;
        } else {
            // newer JVMs connect through the proxy directly
            InetAddress addr = InetAddress.getByName(host);
            // Here a resolution failure reaches the caller as thrown. This SocketThread is never
            // started; it is used only for its proxy logic, so the delay reaches the proxy only as
            // its connect timeout.
            SocketThread socketCreator = new SocketThread(addr, port, delay, proxyHostname, proxyPort, proxyUsername, proxyPassword, proxyType);

            try {
                sock = socketCreator.getSocketUsingProxy();

                // getSocketUsingProxy returns null instead of throwing when the proxy connect
                // fails.
                if (sock == null) {
                    throw new Exception("Connection not established");
                }
            } catch (Exception e) {
                // Every failure, including an unknown proxy type, becomes a plain IOException
                // carrying only the message, so a timeout cannot be told apart by type.
                throw new IOException(e.getMessage());
            }
        }

        return sock;
    }

    /**
     * Gets the socket interruptable by thread
     * @param host the destination hostname
     * @param port the destination port number
     * @param delay the timeout delay
     * @return a connected socket
     * @exception IOException if there is a connection problem
     * @exception InterruptedIOException if there is a timeout
     */
    public static Socket getSocket(String host, int port, long delay) throws IOException {
        InetAddress inetAddr = InetAddress.getByName(host);
        return getSocket(inetAddr, port, delay);
    }

    /**
     * Gets the socket interruptable by thread
     * @param host the destination hostname
     * @param port the destination port number
     * @param delay the timeout delay
     * @param sendBuffer the send buffer size
     * @param receiveBuffer the receive buffer size
     * @return a connected socket
     * @exception IOException if there is a connection problem
     * @exception InterruptedIOException if there is a timeout
     */
    public static Socket getSocket(String host, int port, long delay, int sendBuffer, int receiveBuffer) throws IOException {
        InetAddress inetAddr = InetAddress.getByName(host);
        return getSocket(inetAddr, port, delay, sendBuffer, receiveBuffer);
    }

    /**
     * The method creates instance of the Socket class.
     *
     * @param addr the destination ip address
     * @param port the destination port number
     * @param timeout connection timeout
     * @param sendBufferSize the send buffer size
     * @param receiveBufferSize the receive buffer size
     * @param localIP local address to bind to
     * @param localPort local port to bind to
     * @return the socket
     * @throws java.io.IOException on IO error
     */
    private static Socket createSpecialSocket(InetAddress addr, int port, long timeout, int sendBufferSize,
                                              int receiveBufferSize, InetAddress localIP,
                                              int localPort) throws IOException {
        Socket socket = null;
        try {
            // The SocketAddress, bind and timed connect API is looked up by name, so this class
            // does not need it at link time on older JVMs.
            Class socketClass = Class.forName("java.net.Socket");
            socket = (Socket)socketClass.newInstance();

            Class socketAddressClass = Class.forName("java.net.SocketAddress");
            Class[] parameterTypes ={socketAddressClass, int.class};
            Class[] inetSocketTypes = new Class[2];
            Class inetAddressClass = Class.forName("java.net.InetAddress");
            inetSocketTypes[0] = inetAddressClass;
            inetSocketTypes[1] = int.class;
            Class inetSocketAddressClass = Class.forName("java.net.InetSocketAddress");
            Constructor inetSocketContructor = inetSocketAddressClass.getConstructor(inetSocketTypes);
            Object[] inetSocketArgs = new Object[2];

            // Binding has to happen before connect, since a connected socket cannot be bound. With
            // no localIP the system picks the local address and port.
            if (localIP != null) {
                inetSocketArgs[0] = localIP;
                inetSocketArgs[1] = new Integer(localPort);
                Object bindInetSocketInstance = inetSocketContructor.newInstance(inetSocketArgs);

                Object[] bindArgs = new Object[1];
                bindArgs[0] = bindInetSocketInstance;

                Class[] bindParameterTypes = new Class[1];
                bindParameterTypes[0] = socketAddressClass;

                Method bindMethod = socketClass.getMethod("bind", bindParameterTypes);
                bindMethod.invoke(socket, bindArgs);
            }

            inetSocketArgs[0] = addr;
            inetSocketArgs[1] = new Integer(port);
            Object inetSocketInstance = inetSocketContructor.newInstance(inetSocketArgs);

            Object[] connectArgs = new Object[2];
            connectArgs[0] = inetSocketInstance;
            // Narrowed to int milliseconds. A value of 0 makes Socket.connect wait without limit.
            connectArgs[1] = new Integer((int)timeout);

            Method connectMethod = socketClass.getMethod("connect", parameterTypes);
            connectMethod.invoke(socket, connectArgs);
            
            // Buffer sizes are applied only when positive, so callers pass 0 to keep the system
            // default.
            if (sendBufferSize > 0) {
                socket.setSendBufferSize(sendBufferSize);
            }

            if (receiveBufferSize > 0) {
                socket.setReceiveBufferSize(receiveBufferSize);
            }

            return socket;
        } catch (InvocationTargetException ex) {
            // Passes on the connect failure itself, such as a SocketTimeoutException, rather than
            // the reflective wrapper.
            throw IOTools.ioException(ex.getTargetException());
        } catch (Exception ex) {
            throw IOTools.ioException(ex);
        }
    }

    /**
     * Timer for the thread path. stop becomes true when delay ms have passed or when the sleep is
     * interrupted through setStop(true); the waiting thread polls getStop.
     */
    static class SleepThread extends Thread {
private volatile boolean stop;
        private long delay;
        
        SleepThread(boolean stop, long delay) {
            super();
            this.stop = stop;
            this.delay = delay;
        }
        
        public void setStop(boolean stop) {
            this.stop = stop;
            
            // Interrupting cuts the sleep short, so the waiter is released as soon as the
            // connector finishes rather than after the full delay.
            if (stop == true) {
                try {
                    interrupt();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
        
        public boolean getStop() {
            return stop;
    }
    
        public long getDelay() {
            return delay;
}

        /**
         * Has no effect once run() has begun sleeping.
         */
        public void setDelay(long delay) {
            this.delay = delay;
        }
        
/**
* @see java.lang.Thread#run()
*/
@Override
public void run() {
            try {
                sleep(delay);
                stop = true;
            } catch (InterruptedException ex) {
                stop = true;
            }
 }
}
 
    /**
     * Private constructor for standalone class.  This class should
     * not be instantiated by clients.
     */
    private
    TimedSocket()
    {
        super();
    }

    /**
     * Connects on its own thread so the caller can give up after a delay. Refused connections and
     * failed proxy attempts are retried while running is set. Any other IOException is stored and
     * ends the attempt.
     */
    static
    class SocketThread extends Thread
    {

        /**
         * Read by the waiting thread, hence volatile. Stays null until a socket is connected.
         */
        private volatile Socket connection = null;
        private InetAddress inet = null;
        private int port = 0;
        private IOException exception = null;
        private long timeout = 0;
        private InetAddress local = null;
        private int localPort = 0;
        private volatile boolean running = false;
        /**
         * -1 leaves the system default buffer size; setBufferSizes applies only positive values.
         */
        private int sendBuffer = -1;
        private int receiveBuffer = -1;
        private boolean useProxy = false;
        private String proxyHostname;
        private int proxyPort = 1080;
        private String proxyUsername;
        private String proxyPassword;
        private String proxyType = "SOCKS5";
        private String host = null;
        private SleepThread sleepThread = null;

        SocketThread(InetAddress inet, int port, long timeout) {
            this.inet = inet;
            this.port = port;
            this.timeout = timeout;
        }

        SocketThread(String host, int port, long timeout) {
            this.host = host;
            this.port = port;
            this.timeout = timeout;
        }

        SocketThread(InetAddress inet, int port, long timeout, int sendBuffer,int receiveBuffer) {
            this.inet = inet;
            this.port = port;
            this.timeout = timeout;
            this.sendBuffer = sendBuffer;
            this.receiveBuffer = receiveBuffer;
        }

        SocketThread(InetAddress inet, int port, InetAddress local, int localPort, long timeout) {
            this.inet = inet;
            this.port = port;
            this.local = local;
            this.localPort = localPort;
            this.timeout = timeout;
        }

        SocketThread(InetAddress inet, int port, InetAddress local, int localPort, long timeout,int sendBuffer,int receiveBuffer) {
            this.inet = inet;
            this.port = port;
            this.local = local;
            this.localPort = localPort;
            this.timeout = timeout;
            this.sendBuffer = sendBuffer;
            this.receiveBuffer = receiveBuffer;
        }

        SocketThread(InetAddress inet, int port, long timeout, String proxyHostname, int proxyPort, String proxyUsername, String proxyPassword, String proxyType) {
            this(inet, port, timeout);

            useProxy = true;
            this.proxyHostname = proxyHostname;
            this.proxyUsername = proxyUsername;
            this.proxyPort = proxyPort;
            this.proxyPassword = proxyPassword;
            this.proxyType = proxyType;
        }

        SocketThread(String host, int port, long timeout, String proxyHostname, int proxyPort, String proxyUsername, String proxyPassword, String proxyType) {
            this(host, port, timeout);

            useProxy = true;
            this.proxyHostname = proxyHostname;
            this.proxyUsername = proxyUsername;
            this.proxyPort = proxyPort;
            this.proxyPassword = proxyPassword;
            this.proxyType = proxyType;
        }

        /**
         * @see java.lang.Thread#run()
         */
        @Override
        public
        void run()
        {
            Socket sock = null;
            running = true;

            while (running) {
                try {
                    // A local bind address bypasses the proxy; the proxy constructors never set
                    // one.
                    if (local == null) {
                        if (!useProxy) {
                            sock = new Socket(inet, port);
                        } else {
                            sock = getSocketUsingProxy();
                        }

                        if (sock == null) {
                            // The proxy attempt failed; retry while running is still set.
                            continue;
                        }

                        setBufferSizes(sock);
                        running = false;
                } else {
                        sock = new Socket(inet, port, local, localPort);
                        setBufferSizes(sock);
                        running = false;
                    }
                } catch (ConnectException e) {
                    continue;      // want to keep trying except if bind fails
                } catch (IOException ioe) {
                    exception = ioe;
                    running = false;
                } catch (Exception ex) {
                    // Anything else is reduced to an IOException with the same message so
                    // waitForANewSocket can rethrow it.
                    ex.printStackTrace();
                    exception = new IOException(ex.getMessage());
                    running = false;
                }

	            // Reached only after success or a stored error, because the continue statements
	            // above skip it.
	            break;
            }

            // The result is published before the sleeper is signalled, so once the waiter sees
            // stop it also sees the socket. If running was cleared by a timeout, sock is still
            // null here.
            connection = sock;
            sleepThread.setStop(true);
        }

        /**
         * Builds an HTTP or SOCKS5 proxy client and connects through it. The type match is case
         * sensitive, null means SOCKS5, and any other value throws. Connect failures yield null
         * rather than an exception.
         */
        public Socket getSocketUsingProxy() throws Exception {
            Socket sock = null;
            Proxy prx = null;

            if (proxyType == null) {
                proxyType = "SOCKS5";
            }

            if (proxyType.equals("HTTP")) {
                ProxyHTTP hprx = new ProxyHTTP(proxyHostname, proxyPort);
                hprx.setUserPasswd(proxyUsername, proxyPassword);
                prx = hprx;
            } else if (proxyType.equals("SOCKS5")) {
                ProxySOCKS5 sprx = new ProxySOCKS5(proxyHostname, proxyPort);
                sprx.setUserPasswd(proxyUsername, proxyPassword);
                prx = sprx;
            } else {
                throw new Exception("Invalid proxy type. Valid proxy types are: HTTP, SOCKS5");
            }

            String host = null;
            // With a resolved address the proxy is given its literal IP; only the unresolved path
            // passes the host name.
            if (inet == null)
                host = this.host;
            else
                host = inet.getHostAddress();

            try {
                prx.connect(null, host, port, timeout);
                sock = prx.getSocket();
            } catch (Exception e) {
                sock = null;
            }

            return sock;
        }

        public boolean isConnected() {
            return (connection != null);
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public boolean isError() {
            return (exception != null);
        }

        public Socket getSocket() {
            return connection;
        }

        public IOException getException() {
            return exception;
        }

        private void setBufferSizes(Socket sock)
        throws SocketException {

            if (sendBuffer > 0) {
                sock.setSendBufferSize(sendBuffer);
            }

            if (receiveBuffer > 0) {
                sock.setReceiveBufferSize(receiveBuffer);
            }
        }

        /**
* Saves the instance of the SleepThread class
* @param sleepThread
*/
private void setSleepThread(SleepThread sleepThread) {
            this.sleepThread = sleepThread;
        }
        

    } // SocketThread

} // TimedSocket
