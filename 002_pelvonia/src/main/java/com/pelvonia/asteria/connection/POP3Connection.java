/*
 * Wraps a POP3 client configured from a POP3ConnectionEntry and manages its session. The
 * constructor chooses a plain or SSL client and sets port, authentication mode and timeouts. open
 * connects, for OAuth first swapping the password for a fresh access token, and registers a
 * cleaner action that disconnects. close runs that action, while init and term also attach and
 * detach a debug listener that logs each command and response to the context.
 */
package com.pelvonia.asteria.connection;

import com.google.api.client.auth.oauth2.Credential;
import com.pelvonia.asteria.connection.oauth.OAuthUtil;
import com.pelvonia.asteria.security.ssl.SSL;
import com.pelvonia.asteria.security.ssl.SSLClientManager;
import com.pelvonia.asteria.util.inet.email.pop.Pop;
import com.pelvonia.asteria.util.inet.email.pop.PopAdapter;
import com.pelvonia.asteria.util.inet.email.pop.PopException;
import com.pelvonia.asteria.util.inet.email.pop.PopSsl;
import com.pelvonia.asteria.util.resource.ResourceCleaner;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.lang.reflect.Method;

public class POP3Connection extends AbstractConnection {
    private Pop pop;

    private MyListener listener;

    private Cleaner.Cleanable _cleanable = null;

    public POP3Connection(ConnectionEntry entry) {
        super(entry);
        POP3ConnectionEntry popEntry = (POP3ConnectionEntry)entry;
        String protocol = popEntry.getProtocol();
        // The SSL client is used only for the "pops" protocol, matched case-insensitively;
        // otherwise a plain client is built below.
        if ("pops".equalsIgnoreCase(protocol)) {
            this.pop = new PopSsl(popEntry.getHost(), popEntry.getUser(), popEntry.getPassword());
            SSLClientManager mgr = null;
            try {
                // SSLManager's static getSSLClientManager is used when that class exists, and
                // SSL.getSSLClientManager only when it does not. Invocation errors are logged and
                // leave no SSL context set on the client.
                Class<?> sslManager = Class.forName("com.pelvonia.asteria.util.network.SSLManager");
                try {
                    Method getSSLClientManager = sslManager.getMethod("getSSLClientManager", (Class<?>[])null);
                    mgr = (SSLClientManager)getSSLClientManager.invoke((Object)null, (Object[])null);
                } catch (Exception e) {
                    ConnectionManager.getLogger().error(e.getMessage(), e);
                }
            } catch (ClassNotFoundException e) {
                mgr = SSL.getSSLClientManager();
            }
            if (mgr != null && mgr.getSSLContext() != null) {
                ((PopSsl)this.pop).setSSLContext(mgr.getSSLContext());
            }
            if ("starttls".equalsIgnoreCase(popEntry.getSSLType())) {
                ((PopSsl)this.pop).setConnectionType(1);
            }
        } else {
            this.pop = new Pop(popEntry.getHost(), popEntry.getUser(), popEntry.getPassword());
        }
        this.pop.setPort(popEntry.getPort());
        // APOP takes precedence over OAuth; the modes passed are 1 for APOP, 2 for OAuth and 0
        // otherwise.
        if (popEntry.isUseAPOP()) {
            this.pop.setAuthMode(1);
        } else if (popEntry.isOAuthAuth()){
            this.pop.setAuthMode(2);
            this.pop.setAuthCommentSendingMode(popEntry.isAuthCommandSendingOneLine());
        } else {
            this.pop.setAuthMode(0);
        }
        // The entry's long timeout is narrowed to int and used for both connecting and reading.
        this.pop.setConnectTimeout((int)popEntry.getTimeout());
        this.pop.setReadTimeout((int)popEntry.getTimeout());
    }

    public void open() throws ConnectionException {
        try {
            if (!this.pop.isConnected()) {
                POP3ConnectionEntry entry = (POP3ConnectionEntry)getEntry();
                // For OAuth, the stored password is replaced by the access token from a refreshed
                // credential before each new connection.
                if(entry.isOAuthAuth()) {
                    Credential credential = OAuthUtil.loadCredential(entry);
                    credential.refreshToken();
                    this.pop.setPassword(credential.getAccessToken());

                }
                this.pop.connect();
                 // Registering after connect means a failed connect leaves nothing to clean.
                 this._cleanable = ResourceCleaner.getCleaner().register(this, createCloseAction(this.pop));
            }
        } catch (PopException | IOException e) {
            throw new ConnectionException(e);
        }
    }

    public void close() throws ConnectionException {
        try {
            if (this._cleanable != null) {
                this._cleanable.clean();
                this._cleanable = null;


            }

        } catch (ResourceCleaner.CleanerException e) {
            throw new ConnectionException(e.getException());
        } 
    }

    public boolean isAlive() {
        return this.pop.isConnected();
    }

    public Pop getPOP3Client() throws ConnectionException {
        POP3ConnectionEntry entry = (POP3ConnectionEntry)getEntry();
        // For OAuth entries, OAuthUtil.refreshToken is called on every request for the client,
        // before the client is returned.
        if(entry.isOAuthAuth()) {
            OAuthUtil.refreshToken(entry);
        }
        return this.pop;
    }

    public void init(ConnectionContext context) throws ConnectionException {
        if (context.isDebugInfoEnabled()) {
            // The listener is attached before open so commands sent while connecting are logged
            // too.
            this.listener = new MyListener(context);
            this.pop.addPopListener(this.listener);
        }
        open();
    }

    public void term(ConnectionContext context) throws ConnectionException {
        try {
            close();
        } finally {
            // Runs in finally, so the listener is removed even when close throws.
            if (this.listener != null) {
                this.pop.removePopListener(this.listener);
                this.listener = null;
            }
        }
    }

    public void commit(ConnectionContext context) throws ConnectionException {}

    public void rollback(ConnectionContext context) throws ConnectionException {}

    public void reset(ConnectionContext context) throws ConnectionException {
        if (!isAlive())
            open();
    }

    public TestResult test() {
        // Remembers whether a session already existed so the finally block closes only a session
        // this test opened.
        boolean bActive = isAlive();
        try {
            if (!bActive)
                open();
            TestResult ret = new TestResult(true);
            // A successful test reports the mailbox's message count as its one parameter.
            ret.addParam(TestParam.MAIL_MESSAGE_COUNT, Integer.toString(this.pop.getMessageCount()));
            return ret;
        } catch (PopException|ConnectionException e) {
            return new TestResult(e);
        } finally {
            if (isAlive() && !bActive)
                try {
                    close();
                } catch (ConnectionException connectionException) {}
        }
    }

    /**
     * Forwards each sent command and received response to the context's debug output, prefixed
     * with SEND or RECV.
     */
    private static class MyListener
            extends PopAdapter {
        ConnectionContext context;

        public MyListener(ConnectionContext context) {
            this.context = context;
        }

        public void commandSent(String command) {
            this.context.debugInfo("SEND: " + command);
        }

        public void responseReceived(String response) {
            this.context.debugInfo("RECV: " + response);
        }
    }

        /**
         * Static so the lambda holds only the client, not this connection, which would otherwise
         * stay reachable and never be cleaned. PopException is wrapped so close can unwrap it.
         */
        private static Runnable createCloseAction(Pop pop) {
        return () -> {
            try {
                if (pop.isConnected()) {
                    pop.disconnect();

                }
            }catch(PopException e) {
                 throw new ResourceCleaner.CleanerException(e);
            }
        };
    }
}
