/*
 * Holds one IMAP client for an IMAP4 entry, built and configured in the constructor. open connects
 * and selects the entry's mailbox, close disconnects, and isAlive reports the client's connected
 * state. init can attach a listener that copies sent commands and received responses to the
 * context's debug output, then opens; term closes and then detaches that listener. reset reopens
 * only when disconnected, and test opens the connection only if needed and closes it again
 * afterwards.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.security.ssl.SSL;
import com.pelvonia.asteria.security.ssl.SSLClientManager;
import com.elrorio.inet.imap.Imap;
import com.elrorio.inet.imap.ImapCommandEvent;
import com.elrorio.inet.imap.ImapConnectedEvent;
import com.elrorio.inet.imap.ImapDisconnectedEvent;
import com.elrorio.inet.imap.ImapException;
import com.elrorio.inet.imap.ImapListener;
import com.elrorio.inet.imap.ImapMessageEvent;
import com.elrorio.inet.imap.ImapMessageProgressEvent;
import com.elrorio.inet.imap.ImapResponseEvent;
import com.elrorio.inet.imapssl.ImapSsl;

import java.lang.reflect.Method;

/**
 * IMAP4(s)コネクションを表すクラスです。
 * 
 *
 */
public class IMAP4Connection extends AbstractConnection {

	/**
	 * This is non-null only between an init with debug info enabled and the following term.
	 */
	private MyListener listener;
	private Imap imap;

	/**
	 * コンストラクタです．
	 * 
	 * @param entry コネクションエントリ
	 */
	public IMAP4Connection(ConnectionEntry entry) {
		super(entry);

		IMAP4ConnectionEntry entry2 = (IMAP4ConnectionEntry) entry;
		String protocol = entry2.getProtocol();
		// "imaps" in any case selects the SSL client; any other protocol gets the plain client.
		if ("imaps".equalsIgnoreCase(protocol)) {
			this.imap = new ImapSsl(entry2.getHost(), entry2.getUser(), entry2.getPassword());

			SSLClientManager mgr = null;
			try {
				// SSLManager is looked up by name and its getSSLClientManager called reflectively,
				// with failures logged. If the class is absent, SSL.getSSLClientManager is used.
				Class sslManager = Class.forName("com.pelvonia.asteria.util.network.SSLManager");
				//SSLManagerがパスに含まれているなら使う
				try {
					Method getSSLClientManager = sslManager.getMethod(
							"getSSLClientManager", (Class[]) null);
					mgr = (SSLClientManager) getSSLClientManager.invoke(null,
							(Object[]) null);
				} catch (Exception e) {
					ConnectionManager.getLogger().error(e.getMessage(), e);
				}
			} catch (ClassNotFoundException e) {
				//含まれていないなら普通にSSL.getSSLClientManager()を読んでみる
				mgr = SSL.getSSLClientManager();
			}

			// The SSL context is set only when one is available; otherwise the client keeps its
			// own default.
			if(mgr != null && mgr.getSSLContext() != null) {
				((ImapSsl)this.imap).setSSLContext(mgr.getSSLContext());
			}
			
			// 1: STARTTLS
			if("starttls".equalsIgnoreCase(entry2.getSSLType())) {
				((ImapSsl)this.imap).setConnectionType(1);
			}
		} else {
			this.imap = new Imap(entry2.getHost(), entry2.getUser(), entry2.getPassword());
		}

		// Port, authentication mode and timeout apply to both the plain and the SSL client.
		this.imap.setPort(entry2.getPort());
		// 認証モード 1: CRAM-MD5, 0: 通常
		this.imap.setAuthMode(entry2.isUseCRAMMD5() ? 1 : 0);
		this.imap.setTimeout((int) entry2.getTimeout());
	}

	//----------------------------------------
	//connectionpool using methods
	//----------------------------------------
	@Override
	public void open() throws ConnectionException {

		IMAP4ConnectionEntry entry = (IMAP4ConnectionEntry) this.getEntry();

		try {
			// The mailbox is selected only right after a fresh connect, so calling open on a live
			// connection does nothing. An ImapException is wrapped in a ConnectionException.
			if (!this.imap.isConnected()) {
				this.imap.connect();
				this.imap.selectMailbox(entry.getMailbox());
			}
		} catch (ImapException e) {
			throw new ConnectionException(e);
		}
	}
	@Override
	public void close() throws ConnectionException {
		try {
			if (this.imap.isConnected()) {
				this.imap.disconnect();
			}
		} catch (ImapException e) {
			throw new ConnectionException(e);
		}
	}
	@Override
	public boolean isAlive() {
		return this.imap.isConnected();
	}

	/**
	 * IMAPClient オブジェクトを返します．
	 * 
	 * @return IMAPClient オブジェクト
	 */
	public Imap getIMAP4Client() {
		return this.imap;
	}

	//----------------------------------------
	//connectionmanager controll methods
	//----------------------------------------
	@Override
	public void init(ConnectionContext context) throws ConnectionException {

		// The listener is attached before open, so the traffic of the connect and mailbox
		// selection is logged too.
		if (context.isDebugInfoEnabled()) {
			this.listener = new MyListener(context);
			this.imap.addImapListener(this.listener);
		}

		this.open();
	}
	@Override
	public void term(ConnectionContext context) throws ConnectionException {
		try {
			this.close();
		} finally {
			if (this.listener != null) {
				this.imap.removeImapListener(this.listener);
				this.listener = null;
			}
		}
	}
	@Override
	public void commit(ConnectionContext context) throws ConnectionException {

	}
	@Override
	public void rollback(ConnectionContext context) throws ConnectionException {

	}
	@Override
	public void reset(ConnectionContext context) throws ConnectionException {
		// reset reopens a dropped connection; a live one is left untouched.
		if (!this.isAlive()) {
			this.open();
		}
	}

	private static class MyListener implements ImapListener {
		ConnectionContext context;

		public MyListener(ConnectionContext context) {
			this.context = context;
		}
		public void commandSent(ImapCommandEvent event) {
			this.context.debugInfo("SEND: " + event.getCommand());
		}
		public void responseReceived(ImapResponseEvent event) {
			this.context.debugInfo("RECV: " + event.getResponse());
		}

		public void connected(ImapConnectedEvent event) {
		}
		public void disconnected(ImapDisconnectedEvent event) {
		}
		public void messageRetrieved(ImapMessageEvent event) {
		}
		public void progress(ImapMessageProgressEvent event) {
		}
	}

	@Override
	public TestResult test() {

		// bActive records the state before the test, so the finally block closes only a connection
		// this test opened. Close errors are ignored so the test result stands.
		boolean bActive = this.isAlive();
		try {
			if (!bActive) {
				this.open();
			}

			TestResult ret = new TestResult(true);
			// getMessageCount can throw an ImapException, which is returned as a failed
			// TestResult.
			ret.addParam(TestParam.MAIL_MESSAGE_COUNT, Integer
					.toString(this.imap.getMessageCount()));
			return ret;
		} catch (ImapException e) {
			return new TestResult(e);
		} catch (ConnectionException e) {
			return new TestResult(e);
		} finally {
			if (this.isAlive() && !bActive) {
				try {
					this.close();
				} catch (ConnectionException e) {
					//NOP
				}
			}
		}
	}
}
