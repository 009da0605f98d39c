/*
 * Wraps one Smtp client built from an SMTPConnectionEntry and runs its life cycle for the
 * connection manager. The constructor picks a plain or SSL client and applies host, port and
 * timeouts. open() may first do a POP-before-SMTP round trip, then connects, registers a
 * disconnect action with the cleaner and logs in. close() runs that same registered action. init()
 * attaches a debug listener before opening, term() closes and detaches it, and test() opens only
 * when needed and closes again afterwards.
 */
package com.pelvonia.asteria.connection;

import com.google.api.client.auth.oauth2.Credential;
import com.pelvonia.asteria.connection.oauth.OAuthUtil;
import com.pelvonia.asteria.security.ssl.SSL;
import com.pelvonia.asteria.security.ssl.SSLClientManager;
import com.pelvonia.asteria.util.inet.email.pop.Pop;
import com.pelvonia.asteria.util.inet.email.pop.PopException;
import com.pelvonia.asteria.util.inet.email.pop.PopSsl;
import com.pelvonia.asteria.util.inet.email.smtp.Smtp;
import com.pelvonia.asteria.util.inet.email.smtp.SmtpAdapter;
import com.pelvonia.asteria.util.inet.email.smtp.SmtpException;
import com.pelvonia.asteria.util.inet.email.smtp.SmtpSsl;
import com.pelvonia.asteria.util.resource.ResourceCleaner;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.lang.reflect.Method;

public class SMTPConnection extends AbstractConnection {
	private MyListener listener;
	private Smtp smtp;

	/**
	 * SMTPConnection 생성자
	 * @param entry 커넥션 정보 객체
	 */
	public SMTPConnection(ConnectionEntry entry) {
		super(entry);
		
		SMTPConnectionEntry smtpEntry = (SMTPConnectionEntry) entry;
		String protocol = smtpEntry.getProtocol();
		if("smtps".equalsIgnoreCase(protocol)) {
			smtp = new SmtpSsl(smtpEntry.getHost());
			SSLClientManager mgr = null;
			try {
				// SSLManager is looked up by name at run time. When the class is absent, the code
				// falls back to SSL.getSSLClientManager(). When the class exists but its
				// no-argument static getSSLClientManager cannot be called, the error is only
				// logged and mgr stays null, so setSSLContext is skipped.
				Class<?> sslManager = Class.forName("com.pelvonia.asteria.util.network.SSLManager");
				try {
					Method getSSLClientManager = sslManager.getMethod("getSSLClientManager", (Class<?>[])null);
					mgr = (SSLClientManager) getSSLClientManager.invoke(null, (Object[])null);
				} catch(Exception e) {
					ConnectionManager.getLogger().error(e.getMessage(), e);
				}
			} catch(ClassNotFoundException e) {
				mgr = SSL.getSSLClientManager();
			}
			if(mgr != null && mgr.getSSLContext() != null) {
				((SmtpSsl) smtp).setSSLContext(mgr.getSSLContext());
			}
			// The sslType check ignores case, like the validation in SMTPConnectionEntry;
			// "default" or any other value leaves the connection type unchanged.
			if("starttls".equalsIgnoreCase(smtpEntry.getSSLType())) {
				((SmtpSsl) smtp).setConnectionType(1);
			}
		} else {
			smtp = new Smtp(smtpEntry.getHost());
		}
		smtp.setPort(smtpEntry.getPort());
		// The entry parses timeout with Integer.parseInt, so this cast cannot truncate; the same
		// value serves as both connect and read timeout.
		smtp.setConnectTimeout((int) smtpEntry.getTimeout());
		smtp.setReadTimeout((int) smtpEntry.getTimeout());
	}

	/**
	 * 연결되어 있지 않으면 연결을 연다.
	 * @exception com.pelvonia.asteria.connection.ConnectionException 연결 오류
	 */
	@Override
	public void open() throws ConnectionException {
		SMTPConnectionEntry entry = (SMTPConnectionEntry) getEntry();
		try {
			// An already connected client is left alone, so repeated open() calls from reset() or
			// test() do not connect or log in twice.
			if(!smtp.isConnected()) {
				// For POP before SMTP, a POP session is opened and closed right away with the POP
				// user and password, and SMTP connects only afterwards; for example, an interval
				// of 500 delays the SMTP connect by half a second.
				if(entry.isPOPBeforeSMTP()) {
					Pop pop = null;
					String protocol = entry.getPopProtocol();
					if("pops".equalsIgnoreCase(protocol)) {
						pop = new PopSsl(entry.getPopHost(), entry.getPopUser(), entry.getPopPassword());
						SSLClientManager mgr = null;
						try {
							Class<?> sslManager = Class.forName("com.pelvonia.asteria.util.network.SSLManager");
							try {
								Method getSSLClientManager = sslManager.getMethod("getSSLClientManager", (Class<?>[])null);
								mgr = (SSLClientManager) getSSLClientManager.invoke(null, (Object[])null);
							} catch(Exception e) {
								ConnectionManager.getLogger().error(e.getMessage(), e);
							}
						} catch(ClassNotFoundException e) {
							mgr = SSL.getSSLClientManager();
						}
						if(mgr != null && mgr.getSSLContext() != null) {
							((PopSsl) pop).setSSLContext(mgr.getSSLContext());
						}
						if("starttls".equalsIgnoreCase(entry.getPopSSLType())) {
							((PopSsl) pop).setConnectionType(1);
						}
					} else {
						pop = new Pop(entry.getPopHost(), entry.getPopUser(), entry.getPopPassword());
					}
					pop.setPort(entry.getPopPort());
					pop.setAuthMode(entry.isApop() ? 1 : 0);
					pop.setConnectTimeout((int) entry.getTimeout());
					pop.setReadTimeout((int) entry.getTimeout());
					// A PopException ends open() here, before any SMTP connect is tried.
					try {
						pop.connect();
						pop.disconnect();
					} catch(PopException e) {
						throw new ConnectionException(e);
					}
					
					try {
						Thread.sleep(entry.getInterval());
					} catch(InterruptedException e) {
					}
				}
				smtp.connect();
				
				// The cleanable is registered right after connect and before login. If login
				// throws, the catch below disconnects the socket through it. Each open() after a
				// drop registers a new cleanable.
				_cleanable = ResourceCleaner.getCleaner().register(this, createCloseAction(smtp));

				try {
				if(entry.isSMTPAuth()) {
					// The credential is refreshed before each login so the access token sent with
					// mode 3 is current; the last argument carries the entry's one-line AUTH
					// setting, while non-OAuth logins pass null.
					if(entry.isSMTPAuthTypeOAuth()) {
						Credential credential = OAuthUtil.loadCredential(entry);
						credential.refreshToken();
						smtp.login(entry.getSmtpUser(), credential.getAccessToken(), 3, Boolean.valueOf(entry.isAuthCommandSendingOneLine()));
					} else {
						// The mode follows the auth type: "plain" gives 0 and "plaintext" gives 2.
						// Any other value gives 1 with the stored password, for example
						// "cram-md5", or an "oauth" entry that lacks a server URL or client id.
						smtp.login(entry.getSmtpUser(), entry.getSmtpPassword(), entry.isSMTPAuthTypeLogin() ? 0 : (entry.isSMTPAuthTypePlain() ? 2 : 1), null);
					}
				}
				} catch(Exception e) {
					// 인증 실패 시 소켓을 끊어 다음 open()이 다시 로그인하도록 한다.
					try {
						_cleanable.clean();
					} catch(ResourceCleaner.CleanerException ce) {
					}
					// The rethrow keeps the original type: the outer catch wraps SmtpException and
					// IOException, while runtime exceptions leave open() unwrapped.
					throw e;
				}
			}
		} catch(SmtpException | IOException e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * 열려 있다면 닫는다.
	 * @exception com.pelvonia.asteria.connection.ConnectionException 연결 오류
	 */
	@Override
	public void close() throws ConnectionException {
		try {
			// _cleanable is null until the first connect, so close() before open() does nothing; a
			// disconnect failure arrives as CleanerException, and the exception it carries is
			// rethrown wrapped in ConnectionException.
			if(_cleanable != null) {
				_cleanable.clean();
			}
		} catch(ResourceCleaner.CleanerException e) {
			throw new ConnectionException(e.getException());
		}
	}

	/**
	 * 살아있는지 여부를 검사한다.
	 * @return 살아있으면 true를 리턴한다.
	 */
	@Override
	public boolean isAlive() {
		// Only the socket state is checked and no command is sent; test() is the method that
		// exercises the server with NOOP.
		return smtp.isConnected();
	}

	/**
	 * SMTP 클라이언트를 리턴한다.
	 * @return com.pelvonia.asteria.util.inet.email.smtp.Smtp
	 * @exception com.pelvonia.asteria.connection.ConnectionException 연결 오류
	 */
	public Smtp getSMTPClient() throws ConnectionException {
		SMTPConnectionEntry entry = (SMTPConnectionEntry) getEntry();
		// For OAuth entries the token is refreshed on every call before the shared client is
		// returned, so fetching the client right before use gives a fresh token.
		if(entry.isSMTPAuth() && entry.isSMTPAuthTypeOAuth()) {
			OAuthUtil.refreshToken(entry);
		}
		return smtp;
	}

	@Override
	public void init(ConnectionContext context) throws ConnectionException {
		if(context.isDebugInfoEnabled()) {
			// The listener is added before open() so the exchange during open(), including login,
			// can reach the debug log.
			listener = new MyListener(context);
			smtp.addSmtpListener(listener);
		}
		open();
	}

	@Override
	public void term(ConnectionContext context) throws ConnectionException {
		try {
			close();
		} finally {
			// The finally removes the listener even when close() fails, and clearing the field
			// lets a later init() attach a fresh one without duplicates.
			if(listener != null) {
				smtp.removeSmtpListener(listener);
				listener = null;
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
		// Only a dropped connection is reopened; a live one is kept as is.
		if(!isAlive()) {
			open();
		}
	}

	@Override
	public TestResult test() {
		// bActive records whether the connection was already open, so the finally closes only a
		// connection this test opened itself and leaves a caller's session running.
		boolean bActive = isAlive();
		try {
			if(!bActive)
				open();
			TestResult ret = new TestResult(true);
			// The NOOP reply is stored as the test parameter; an SmtpException from it or a failed
			// open becomes a failing TestResult instead of being thrown.
			ret.addParam(TestParam.SMTP_NOOP, smtp.issueCommand("NOOP"));
			return ret;
		} catch(SmtpException | ConnectionException e) {
			return new TestResult(e);
		} finally {
			if(isAlive() && !bActive) {
				try {
					close();
				} catch(ConnectionException e) {
				}
			}
		}
	}

	/**
	 * Forwards each command and response the client reports to the context's debug output,
	 * prefixed SEND or RECV; it is created only when debug info is enabled.
	 */
	private static class MyListener extends SmtpAdapter {
		ConnectionContext context;

		public MyListener(ConnectionContext context) {
			this.context = context;
		}

		@Override
		public void commandSent(String command) {
			context.debugInfo("SEND: " + command);
		}

		@Override
		public void responseReceived(String response) {
			context.debugInfo("RECV: " + response);
		}
	}
	
	// 클리너에서 호출되어 연결을 끊는 동작
	private static Runnable createCloseAction(Smtp smtp) {
		// The action is built in a static method and captures only the Smtp client, not the
		// SMTPConnection itself. It disconnects only while connected, so running it after a drop
		// does nothing. A disconnect error is rethrown as CleanerException for close() to unwrap.
		return () -> {
			try {
				if(smtp.isConnected()) {
					smtp.disconnect();
				}
			} catch(SmtpException e) {
				throw new ResourceCleaner.CleanerException(e);
			}
		};
	}
	
	/**
	 * Holds the handle from the latest connect; open() replaces it each time it connects, and
	 * close() runs it.
	 */
	private Cleaner.Cleanable _cleanable = null;
}
