/*
 * Keeps one IMAP or IMAPS client per connection definition and manages its lifetime for the flow
 * engine. The constructor configures the client from the entry (SSL context, STARTTLS,
 * authentication mode, timeouts) without connecting. open connects, registers a cleaner action
 * that disconnects, and selects the configured mailbox; close runs that action. init and term
 * bracket a session with open and close plus optional debug logging of the IMAP traffic, reset
 * reconnects a dropped client, and test reports the message count.
 */
package com.pelvonia.asteria.connection;

import com.google.api.client.auth.oauth2.Credential;
import com.pelvonia.asteria.connection.oauth.OAuthUtil;
import com.pelvonia.asteria.security.ssl.SSL;
import com.pelvonia.asteria.security.ssl.SSLClientManager;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.imap.Imap;
import com.pelvonia.asteria.util.inet.email.imap.ImapException;
import com.pelvonia.asteria.util.inet.email.imap.ImapListener;
import com.pelvonia.asteria.util.inet.email.imap.ImapSsl;
import com.pelvonia.asteria.util.resource.ResourceCleaner;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.lang.reflect.Method;

/**
 * IMAP4Client用コネクション
 */
public class IMAP4Connection extends AbstractConnection
{
  /**
   * Present only while a session with debug info enabled is running; term removes it and clears
   * the field.
   */
  private MyListener listener;
    private Imap imap;

    public IMAP4Connection( ConnectionEntry entry )
    {
      super( entry );
      
      IMAP4ConnectionEntry imapEntry = (IMAP4ConnectionEntry)entry;
      String protocol = imapEntry.getProtocol();
        // Only the protocol name imaps, in any case, uses ImapSsl; any other value builds a plain
        // Imap client.
        if ( "imaps".equalsIgnoreCase(protocol) ) {
          imap = new ImapSsl(imapEntry.getHost(), imapEntry.getUser(), imapEntry.getPassword());

          SSLClientManager mgr = null;
          try {
              // If util package exists...
              Class<?> sslManager = Class.forName("com.pelvonia.asteria.util.network.SSLManager");
              try {
                  Method getSSLClientManager = sslManager.getMethod("getSSLClientManager", (Class[])null);
                  mgr = (SSLClientManager)getSSLClientManager.invoke(null, (Object[])null);
              }
              catch(Exception ex) {
                  ConnectionManager.getLogger().error(ex.getMessage(), ex);
              }
          }
          catch (ClassNotFoundException cnfe) {
              mgr = SSL.getSSLClientManager();
          }
          if(mgr != null) {
            // The context is set only when a manager was found and it provides one.
            if (mgr.getSSLContext() != null) {
                ((ImapSsl)imap).setSSLContext(mgr.getSSLContext());
            }
          }

          //PROTOCOLがimapsの場合 STARTTLSを考慮する
          String sslType = imapEntry.getSSLType();
          // Connection type 1 is set for starttls; any other SSL type leaves ImapSsl's own
          // setting.
          if ("starttls".equalsIgnoreCase(sslType)) {
            ((ImapSsl)imap).setConnectionType(1);
          }
        }
        else{
          imap = new Imap(imapEntry.getHost(), imapEntry.getUser(), imapEntry.getPassword());
        }
        imap.setPort(imapEntry.getPort());
        // CRAM-MD5 (mode 1) wins over OAuth (mode 2) when both are flagged, and otherwise mode 0
        // is used. Only OAuth mode sets the one-line auth command option.
        if (imapEntry.isUseCRAMMD5()) {
          imap.setAuthMode(1);
        } else if(imapEntry.isOAuthAuth()) {
          imap.setAuthMode(2);
          imap.setAuthCommentSendingMode(imapEntry.isAuthCommandSendingOneLine());
        } else {
            imap.setAuthMode(0);
        }
        // The long timeout is cast to int for both connect and read, which keeps only its low 32
        // bits.
        imap.setConnectTimeout((int) imapEntry.getTimeout());
        imap.setReadTimeout((int) imapEntry.getTimeout());
    }

  @Override
  public void open() throws ConnectionException
  {
        IMAP4ConnectionEntry entry = (IMAP4ConnectionEntry) getEntry();

        try {

          // open does nothing on an already connected client, so calling it twice does not
          // reconnect.
          if(!this.imap.isConnected()) {
            if(entry.isOAuthAuth()) {
              // For OAuth, the refreshed access token is passed as the password just before
              // connecting.
              Credential credential = OAuthUtil.loadCredential(entry);
              credential.refreshToken();
              this.imap.setPassword(credential.getAccessToken());
            }

            this.imap.connect();
            // Registered right after connecting and before the mailbox is selected, so a failing
            // selectMailbox still leaves a registration that close can run; the action also runs
            // if this object becomes unreachable without close.
            this._cleanable = ResourceCleaner.getCleaner().register(this, createCloseAction(this.imap));
            imap.selectMailbox(entry.getMailbox());
          }
        }
        catch(ImapException | IOException e) {
            throw new ConnectionException(e);
        }
    }

  /**
   * close the connection specified of this object.
   */
  @Override
  public void close() throws ConnectionException
    {
    try {
      // Clearing _cleanable after clean makes a repeated close do nothing. A disconnect failure
      // arrives wrapped in CleanerException and is rethrown as a ConnectionException holding the
      // ImapException.
      if (this._cleanable != null) {
        this._cleanable.clean();
        this._cleanable = null;
      }
    }
    catch(ResourceCleaner.CleanerException e) {
      throw new ConnectionException(e.getException());
    }
    }

  /**
     * コネクションが生きているかどうかを返す
     */
  @Override
  public boolean isAlive()
    {
      return imap.isConnected();
    }

  public Imap getIMAP4Client() throws ConnectionException {
      IMAP4ConnectionEntry entry = (IMAP4ConnectionEntry)getEntry();
      if(entry.isOAuthAuth()) {
        // Each call refreshes the OAuth token before returning the same client instance.
        OAuthUtil.refreshToken(entry);
      }
        return imap;
    }
    
    // ===================== for AbstractConnection
    
  @Override
  public void init( ConnectionContext context ) throws ConnectionException
        {
			// The listener is attached before open so the connect and mailbox selection are logged
			// too.
			if(context.isDebugInfoEnabled()) {
        this.listener = new MyListener(context);
        this.imap.addImapListener(this.listener);
      }

        open();
    }
    
  @Override
  public void term( ConnectionContext context ) throws ConnectionException
        {
      try {
        close();
      }
      finally {
        // Runs in finally so the listener is detached even when close throws.
        if(this.listener != null) {
          this.imap.removeImapListener(listener);
          this.listener = null;
        }
      }
        }
        
  @Override
  public void commit( ConnectionContext context ) throws ConnectionException
        {
    }

  @Override
  public void rollback( ConnectionContext context ) throws ConnectionException
    {
    }

    /**
     * セッション内でこのコネクションを初めて用いる際に呼ばれる
     *
     * @param context 実行中のコンテキスト
     */
  @Override
  public void reset( ConnectionContext context ) throws ConnectionException {
    // A client that lost its connection is reconnected through open, which also selects the
    // mailbox again.
    if (!this.isAlive()) {
      this.open();
    }
  }

  @Override
  public TestResult test()
    {
      // Remembers whether the connection was already open, so the finally block closes only a
      // connection this test opened.
      boolean bActive = isAlive();
      try
      {
        if ( !bActive )
        {
          open();
        }

        TestResult ret = new TestResult(true);

        ret.addParam(TestParam.MAIL_MESSAGE_COUNT, Integer.toString(imap.getMessageCount()));
        
        return ret;
      }
    catch (ImapException | ConnectionException ex )
      {
        return new TestResult(ex);
      }
      finally
      {
        if ( isAlive() && !bActive )
        {
          try
          {
            close();
          }
          catch ( ConnectionException ex )
          {
          }
        }
      }
    }

  /**
   * Static so the lambda captures only the Imap client; a cleaner action that referenced this
   * connection would keep it reachable, and the cleaner would never run it.
   */
  private static Runnable createCloseAction(Imap imap) {
        return () -> {
          try {
            if(imap.isConnected()) {
              imap.disconnect();
            }
          }
          catch (ImapException e) {
            throw new ResourceCleaner.CleanerException(e);
          }
        };
    }

  private static class MyListener implements ImapListener
  {
    ConnectionContext context;
    public MyListener(ConnectionContext context)
    {
      this.context = context;
    }
    
    public void commandSent(String commandString)
    {
      // Commands and responses go to the context's debug log with SEND and RECV prefixes; the
      // other callbacks are ignored.
      context.debugInfo("SEND: " + commandString);
    }
    
		public void responseReceived(String response)
		{
      context.debugInfo("RECV: " + response);
		}

		public void messageRetrieved(EmailMessage message) {}
		public void progress(int msg, long bytes, long totalBytes) {}
        public void connected(String hostname) {}
		public void disconnected(String hostname) {}
  }

  /**
   * Set by open and reset to null by close; null means no cleaner registration is pending.
   */
  private Cleaner.Cleanable _cleanable = null;
}
