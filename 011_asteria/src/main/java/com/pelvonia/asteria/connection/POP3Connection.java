/*
 * Wraps a POP3 client built once in the constructor from a POP3 connection entry. pop3 gets a
 * plain client, and pops gets an SSL client that takes its SSL context from an SSL client manager
 * and switches to STARTTLS when the entry asks for it. init optionally attaches a listener that
 * copies commands and responses to the context's debug output, then connects. term disconnects and
 * detaches the listener, and reset reconnects only when disconnected. test connects if needed,
 * reports the message count and disconnects only a connection it opened itself.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.security.ssl.SSL;
import com.pelvonia.asteria.security.ssl.SSLClientManager;
import com.elrorio.inet.pop.Pop;
import com.elrorio.inet.pop.PopAdapter;
import com.elrorio.inet.pop.PopCommandEvent;
import com.elrorio.inet.pop.PopException;
import com.elrorio.inet.pop.PopResponseEvent;
import com.elrorio.inet.popssl.PopSsl;

import java.lang.reflect.Method;

public class POP3Connection extends AbstractConnection {
	private Pop pop;
	
	public POP3Connection(ConnectionEntry entry) {
		super(entry);
		
		POP3ConnectionEntry popEntry = (POP3ConnectionEntry) entry;
		String protocol = popEntry.getProtocol();
		if (POP3ConnectionEntry.PROTOCOL_POPS.equalsIgnoreCase(protocol)) {
			pop = new PopSsl(popEntry.getHost(), popEntry.getUser(), popEntry.getPassword());
			
			SSLClientManager mgr = null;
			try {
				// The manager is fetched by reflection through a static no-argument
				// getSSLClientManager. If that class is absent the SSL default manager is used
				// instead; any other failure is logged and leaves mgr null.
				Class sslManager = Class.forName("com.pelvonia.asteria.util.network.SSLManager");
				try {
					Method getSSLClientManager = sslManager.getMethod("getSSLClientManager", (Class[]) null);
					mgr = (SSLClientManager) getSSLClientManager.invoke(null, (Object[]) null);
				} catch(Exception e) {
					ConnectionManager.getLogger().error(e.getMessage(), e);
				}
			} catch (ClassNotFoundException e) {
				// SSLManagerが無い場合はSSLのクライアントマネージャを使用する
				mgr = SSL.getSSLClientManager();
			}
	
			// With no manager or no context, the SSL client gets no explicit context from this
			// code.
			if (mgr != null && mgr.getSSLContext() != null)
				((PopSsl) pop).setSSLContext(mgr.getSSLContext());
			
			// Only sslType starttls (case ignored) sets connection type 1; default leaves the
			// client's setting untouched.
			if (POP3ConnectionEntry.SSL_STARTTLS.equalsIgnoreCase(popEntry.getSSLType()))
				((PopSsl) pop).setConnectionType(1);
		} else {
			pop = new Pop(popEntry.getHost(), popEntry.getUser(), popEntry.getPassword());
		}
		pop.setPort(popEntry.getPort());
		// Auth mode 1 is chosen only when the entry's auth is exactly "APOP", and anything else
		// gives 0.
		pop.setAuthMode(popEntry.isUseAPOP() ? 1 : 0);
		// The entry stores the timeout as a long, but it was parsed from an int, so this narrowing
		// cast keeps the value.
		pop.setTimeout((int)popEntry.getTimeout());
	}
	
	public void open() throws ConnectionException {
		try {
			if (!pop.isConnected())
				pop.connect();
		} catch (PopException e) {
			throw new ConnectionException(e);
		}
	}

	public void close() throws ConnectionException {
		try {
			if (pop.isConnected())
				pop.disconnect();
		} catch (PopException e) {
			throw new ConnectionException(e);
		}
	}

	public boolean isAlive() {
		return pop.isConnected();
	}
	
	public Pop getPOP3Client() {
		return pop;
	}

	/**
	 * Kept so term removes the same instance that init added; it stays null when debug info was
	 * disabled.
	 */
	private MyListener listener;
	
	public void init(ConnectionContext context) throws ConnectionException {
		if (context.isDebugInfoEnabled()) {
			listener = new MyListener(context);
			pop.addPopListener(listener);
		}
		
		open();
	}

	public void term(ConnectionContext context) throws ConnectionException {
		try {
			close();
		} finally {
			// Runs in finally so the listener is detached even when disconnect throws.
			if (listener != null) {
				pop.removePopListener(listener);
				listener = null;
			}
		}
	}

	public void commit(ConnectionContext context) throws ConnectionException {
	}

	public void rollback(ConnectionContext context) throws ConnectionException {
	}

	public void reset(ConnectionContext context) throws ConnectionException {
		if (!isAlive())
			open();
	}
	
	private static class MyListener extends PopAdapter {
		ConnectionContext context;
		public MyListener(ConnectionContext context) {
			this.context = context;
		}
		
		public void commandSent(PopCommandEvent e) {
			context.debugInfo("SEND: " + e.getCommand());
		}
		
		public void responseReceived(PopResponseEvent e) {
			context.debugInfo("RECV: " + e.getResponse());
		}
	}

	public TestResult test() {
		// Remembers whether the connection was already open, so test leaves an existing connection
		// as it found it.
		boolean bActive = isAlive();
		try {
			if (!bActive)
				open();
			
			TestResult ret = new TestResult(true);
			ret.addParam(TestParam.MAIL_MESSAGE_COUNT, Integer.toString(pop.getMessageCount()));
			return ret;
		} catch (PopException e) {
			return new TestResult(e);
		} catch (ConnectionException e) {
			return new TestResult(e);
		} finally {
			// Disconnects only a connection that test opened itself, and ignores close errors so
			// they never change the returned result.
			if (isAlive() && !bActive)
				try { close(); } catch (ConnectionException e) { /*ignore*/ }
		}
	}
}
