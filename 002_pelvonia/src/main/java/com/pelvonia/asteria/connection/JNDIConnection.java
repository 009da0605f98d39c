/*
 * Opens a JNDI InitialContext from a JNDIConnectionEntry's encoded properties and ties its closing
 * to a cleaner registration. open builds the context once and registers a close action; close runs
 * that action explicitly and drops the context, and isAlive just reports whether a context is
 * held. When the properties ask for the ssl security protocol, the LDAP provider is pointed at the
 * nested socket factory, which takes its SSL sockets from an SSL client manager.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.security.ssl.SSL;
import com.pelvonia.asteria.security.ssl.SSLClientManager;
import com.pelvonia.asteria.util.resource.ResourceCleaner;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class JNDIConnection extends AbstractConnection {
    private InitialContext _initial_context = null;

    private Cleaner.Cleanable _cleanable = null;

    public JNDIConnection(ConnectionEntry entry) {
        super(entry);
    }

    /**
     * Named by class in the LDAP socket-factory property, so the provider creates it through the
     * static getDefault method. Each instance looks up an SSL client manager once and passes all
     * four createSocket overloads to that manager's socket factory.
     */
    public static class LDAPSocketFactory extends SocketFactory {
        private SSLSocketFactory factory;

        public LDAPSocketFactory() {
            SSLClientManager mgr = null;
            // SSLManager is looked up by name. If the class exists, its static no-argument
            // getSSLClientManager is invoked; only when the class is absent does this fall back to
            // SSL.getSSLClientManager. An invocation failure is printed and leaves the manager
            // null.
            try {
                Class<?> sslManager = Class.forName("com.pelvonia.asteria.util.network.SSLManager");
                try {
                    Method getSSLClientManager = sslManager.getMethod("getSSLClientManager", (Class<?>[])null);
                    mgr = (SSLClientManager)getSSLClientManager.invoke((Object)null, (Object[])null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (ClassNotFoundException e) {
                mgr = SSL.getSSLClientManager();
            }
            if(mgr != null) {

                this.factory = mgr.getSSLSocketFactory();
            }
        }

        @Override
        public Socket createSocket(InetAddress address, int port)
                throws IOException {
            return this.factory.createSocket(address, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port,
                InetAddress localAddress, int localPort) throws IOException {
            return this.factory.createSocket(address, port, localAddress, localPort);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException,
                UnknownHostException {
            return this.factory.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port,
                InetAddress localAddress, int localPort) throws IOException,
                UnknownHostException {
            return this.factory.createSocket(host, port, localAddress,
                    localPort);
        }

        public static SocketFactory getDefault() {
            return new LDAPSocketFactory();
        }
    }

    public void open() throws ConnectionException {
        // Idempotent: a context already held is kept, so repeated init calls do not open a second
        // one.
        if (this._initial_context == null) {
            JNDIConnectionEntry entry = (JNDIConnectionEntry)getEntry();
            try {
                // getEncodedJNDIProperties returns a fresh Properties, so adding the socket
                // factory here does not alter the entry's own properties.
                Properties props = entry.getEncodedJNDIProperties();
                String p = props.getProperty("java.naming.security.protocol");
                if (p != null && p.equals("ssl")) {
                    props.setProperty("java.naming.ldap.factory.socket", LDAPSocketFactory.class.getName());
                }
                this._initial_context = new InitialContext(props);
                // Registered with a cleaner so the context is closed even if close is never called
                // and this connection becomes unreachable.
                this._cleanable = ResourceCleaner.getCleaner().register(this, createCloseAction(this._initial_context));
            } catch (NamingException e) {
                throw new ConnectionException(e);
            }
        }
    }

    public void close() throws ConnectionException {
        try {
            if (this._cleanable != null) {
                // clean runs the close action at most once and deregisters it. A NamingException
                // from closing arrives wrapped in CleanerException and is unwrapped here.
                this._cleanable.clean();
                this._cleanable = null;
                
            }
            this._initial_context = null;
        } catch (ResourceCleaner.CleanerException e) {
            throw new ConnectionException(e.getException());
        } 
    }

    public boolean isAlive() {
        return (this._initial_context != null);
    }

    public InitialContext getInitialContext() {
        return this._initial_context;
    }

    public void init(ConnectionContext context) throws ConnectionException {
        open();
    }

    public void term(ConnectionContext context) throws ConnectionException {
        close();
    }

    public void commit(ConnectionContext context) throws ConnectionException {}

    public void rollback(ConnectionContext context) throws ConnectionException {}

    public void reset(ConnectionContext context) throws ConnectionException {}

    public TestResult test() {
        return new TestResult(false);
    }

    /**
     * Static so the lambda captures only the context, not this connection. An action referring to
     * the connection would keep it reachable, and the cleaner would never fire.
     */
    private static Runnable createCloseAction(InitialContext initial_context) {
        return () -> {
            if (initial_context != null) {
                try {
                     initial_context.close();
                } catch (NamingException e) {
                    throw new ResourceCleaner.CleanerException(e);
                } 
            }
        }; 
    }
}
