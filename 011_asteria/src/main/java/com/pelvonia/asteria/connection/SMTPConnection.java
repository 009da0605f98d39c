/*
 * Manages an SMTP client for a configured mail server, plain or SSL, and can do POP-before-SMTP
 * and SMTP authentication when opened. The constructor builds the client and its SSL setup once,
 * and open connects it. init attaches a debug listener before opening; term closes the connection
 * and detaches the listener. commit and rollback do nothing, reset reconnects a dropped client,
 * and test issues NOOP, closing afterwards only if it opened the connection itself.
 */
package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.security.ssl.SSL;
import com.pelvonia.asteria.security.ssl.SSLClientManager;
import com.elrorio.inet.pop.Pop;
import com.elrorio.inet.pop.PopException;
import com.elrorio.inet.popssl.PopSsl;
import com.elrorio.inet.smtp.Smtp;
import com.elrorio.inet.smtp.SmtpAdapter;
import com.elrorio.inet.smtp.SmtpCommandEvent;
import com.elrorio.inet.smtp.SmtpException;
import com.elrorio.inet.smtp.SmtpResponseEvent;
import com.elrorio.inet.smtpssl.SmtpSsl;

import java.lang.reflect.Method;

public class SMTPConnection extends AbstractConnection {
    private Smtp		smtp;
    private MyListener		listener;

    public SMTPConnection(ConnectionEntry entry) {
	super(entry);
	
	SMTPConnectionEntry	entry2	= (SMTPConnectionEntry) entry;
	
	String	protocol	= entry2.getProtocol();
	// Protocol "smtps" in any case selects the SSL client; with SSL type "starttls" it is set to
	// connection type 1, and otherwise it keeps its default type.
	if ("smtps".equalsIgnoreCase(protocol)) {
	    smtp	= new SmtpSsl(entry2.getHost());
	    
	    SSLClientManager	mgr	= null;
	    try {
		// The SSL client manager comes from SSLManager by reflection when that class exists,
		// otherwise from SSL.getSSLClientManager(). Any reflection failure other than a missing
		// class is logged and leaves the manager null, so no SSL context is set.
		Class<?>	sslManager = Class.forName("com.pelvonia.asteria.util.network.SSLManager");
                try {
		    Method	getSSLClientManager = sslManager.getMethod("getSSLClientManager", (Class[])null);
                    mgr		= (SSLClientManager) getSSLClientManager.invoke(null, (Object[])null);
                } catch (Exception e) {
    		    ConnectionManager.getLogger().error(e.getMessage(), e);
                }
            } catch (ClassNotFoundException e) {
                mgr	= SSL.getSSLClientManager();
            }
	    if (mgr != null && mgr.getSSLContext() != null)
		((SmtpSsl)smtp).setSSLContext(mgr.getSSLContext());
	    
	    if ("starttls".equalsIgnoreCase(entry2.getSSLType())) {
		((SmtpSsl)smtp).setConnectionType(1);
	    }
	} else {
	    smtp	= new Smtp(entry2.getHost());
	}
	smtp.setPort(entry2.getPort());
	smtp.setTimeout((int)entry2.getTimeout());
    }

    public void open()
    throws ConnectionException {
	SMTPConnectionEntry	entry	= (SMTPConnectionEntry) getEntry();
	try {
	    if (!smtp.isConnected()) {
		// POP-before-SMTP: a POP connect and disconnect comes first, then the thread waits the
		// entry's interval before the SMTP connect. A POP failure ends open before SMTP is tried,
		// and an interrupt only ends the wait early.
		if (entry.isPOPBeforeSMTP()) {
		    Pop		pop;
		    
		    String	protocol	= entry.getPopProtocol();
		    if ("pops".equalsIgnoreCase(protocol)) {
			pop	= new PopSsl(entry.getPopHost(), entry.getPopUser(), entry.getPopPassword());

			SSLClientManager	mgr	= null;
			try {
			    Class<?>	sslManager = Class.forName("com.pelvonia.asteria.util.network.SSLManager");
		            try {
				Method	getSSLClientManager = sslManager.getMethod("getSSLClientManager", (Class[])null);
		                mgr		= (SSLClientManager) getSSLClientManager.invoke(null, (Object[])null);
		            } catch (Exception e) {
		    		ConnectionManager.getLogger().error(e.getMessage(), e);
		            }
		        } catch (ClassNotFoundException e) {
		            mgr	= SSL.getSSLClientManager();
		        }
			if (mgr != null && mgr.getSSLContext() != null)
			    ((PopSsl)pop).setSSLContext(mgr.getSSLContext());
			
			if ("starttls".equalsIgnoreCase(entry.getPopSSLType())) {
			    ((PopSsl)pop).setConnectionType(1);
			}
		    } else {
			pop	= new Pop(entry.getPopHost(), entry.getPopUser(), entry.getPopPassword());
		    }
		    pop.setPort(entry.getPopPort());
		    // APOP selects auth mode 1, otherwise 0.
		    pop.setAuthMode(entry.isApop() ? 1 : 0);
		    pop.setTimeout((int)entry.getTimeout());
		    try {
			pop.connect();
			pop.disconnect();
		    } catch (PopException e) {
			throw new ConnectionException(e);
		    }
		    try {
			Thread.sleep(entry.getInterval());
		    } catch (InterruptedException e) {
			// ignore
		    }
		}
		smtp.connect();
		// Login uses mode 0 for PLAIN and 1 otherwise. On failure the client is disconnected
		// before the exception is rethrown, so a failed open does not leave it connected, and the
		// outer catch wraps the exception in a ConnectionException.
		if (entry.isSMTPAuth()) {
		    try {
			smtp.login(
				entry.getSmtpUser(),
				entry.getSmtpPassword(),
				entry.isSMTPAuthTypePLAIN() ? 0 : 1);
		    } catch (SmtpException e) {
			try {
			    smtp.disconnect();
			} catch (SmtpException e2) {
			    // ignore
			}
			throw e;
		    }
		}
	    }
	} catch (SmtpException e) {
	    throw new ConnectionException(e);
	}
    }

    public void close()
    throws ConnectionException {
	try {
	    // Disconnects only when connected, so a second close call does nothing.
	    if (smtp.isConnected())
		smtp.disconnect();
	} catch (SmtpException e) {
	    throw new ConnectionException(e);
	}
    }

    public boolean isAlive() {
	return smtp.isConnected();
    }
    
    public Smtp getSMTPClient() {
	return smtp;
    }
    
    public void init(ConnectionContext context)
    throws ConnectionException {
	// The listener is attached before open, so the connect and login exchange is logged too.
	if (context.isDebugInfoEnabled()) {
	    listener	= new MyListener(context);
	    smtp.addSmtpListener(listener);
	}
	open();
    }

    public void term(ConnectionContext context)
    throws ConnectionException {
	try {
	    close();
	} finally {
	    if (listener != null) {
		smtp.removeSmtpListener(listener);
		listener	= null;
	    }
	}
    }

    public void commit(ConnectionContext context)
    throws ConnectionException {
	// empty
    }

    public void rollback(ConnectionContext context)
    throws ConnectionException {
	// empty
    }

    public void reset(ConnectionContext context)
    throws ConnectionException {
	// Reconnects only a client that is no longer connected; a live one is left as it is.
	if (!isAlive())
	    open();
    }
    
    /**
     * Passes each command and reply to the context's debug output, prefixed with SEND or RECV.
     */
    private static class MyListener extends SmtpAdapter {
	ConnectionContext	context;
	
	public MyListener(ConnectionContext context) {
	    this.context	= context;
	}
	
	public void commandSent(SmtpCommandEvent event) {
	    context.debugInfo("SEND: " + event.getCommand());
	}
	
	public void responseReceived(SmtpResponseEvent event) {
	    context.debugInfo("RECV: " + event.getResponse());
	}
	
    }
    
    public TestResult test() {        
        boolean		bActive	= isAlive();
        try {
            if (!bActive)
        	open();
            
            TestResult	ret	= new TestResult(true);
            
            // Records the result of issuing NOOP as the test parameter.
            ret.addParam(TestParam.SMTP_NOOP, smtp.issueCommand("NOOP"));
            
            return ret;
        } catch (SmtpException e) {
            return new TestResult(e);
        } catch (ConnectionException e) {
            return new TestResult(e);
        } finally {
            if (isAlive() && !bActive) {
        	try {
                    close();
        	} catch (ConnectionException e) {
        	    // ignore
        	}
            }
        }
    }

}
