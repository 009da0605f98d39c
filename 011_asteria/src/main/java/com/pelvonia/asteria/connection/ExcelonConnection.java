/*
 * Opens and releases a session with a remote server through the com.exln.dxe client library, using
 * the server name, port, user and password from its entry. open picks a plain session when the
 * user name is empty and a login-based secure session otherwise. close releases the session and
 * clears the field that isAlive tests. The transaction hooks do nothing, and test always builds
 * its result with false.
 */
package com.pelvonia.asteria.connection;

import com.exln.dxe.Session;
import com.exln.dxe.XlnLogin;
import com.exln.dxe.client.XlnClientSessionFactory;
import com.exln.dxe.client.XlnSecureClientSessionFactory;

public class ExcelonConnection extends AbstractConnection {
	protected Session theSession = null;
    protected int SERVER_PORT = 1050;
	
	public ExcelonConnection(ConnectionEntry entry){
		super(entry);
	}
	
    public void open() throws ConnectionException{
    	ExcelonConnectionEntry entry = (ExcelonConnectionEntry) getEntry();
    	  
    	String strServerName = entry.getServerName();
    	String strUserName = entry.getUserName();
    	String strPassword = entry.getPassword();
    	// The port string is parsed on every open; a non-numeric value throws
    	// NumberFormatException rather than ConnectionException.
    	SERVER_PORT = Integer.parseInt(entry.getPortNo());

    	// Secureログインか否か判断
    	if( strUserName.equals("") )
    	{
    		// An empty user name selects the session factory without login; failures from either
    		// factory are wrapped in ConnectionException.
    		begin(strServerName, SERVER_PORT);
    	}else
    	{
    		beginSecure(strServerName, strUserName, strPassword, SERVER_PORT);
    	}    	
    }

    public void close() throws ConnectionException{
    	disConnect();
    	theSession = null;
    }
	
    public boolean isAlive(){
    	
        if(theSession == null){
	    	return false;
        } else {
	    	return true;
		}
    }

	public void init(ConnectionContext context) throws ConnectionException{
	}
	
	public void term(ConnectionContext context) throws ConnectionException{
	}

	public void commit(ConnectionContext context) throws ConnectionException{
	}
	
	public void rollback(ConnectionContext context) throws ConnectionException{
	}
	
	public void reset(ConnectionContext context) throws ConnectionException{
	}

    public Session getExcelonSession() {
		return theSession;
	}

	public TestResult test() {
	    return new TestResult(false);
	}

    private void begin(String _strServerName, int _iPort) throws ConnectionException{
    	
    	try
    	{
    		theSession = XlnClientSessionFactory.getSession(_strServerName, _iPort);
    	
    	}catch (Exception e)
    	{
    		throw new ConnectionException(e);
    	}

    }

    private void beginSecure(String _strServerName, String _strUserName,  String _strPassword, int _iPort) throws ConnectionException{
    	
    	try
    	{
    		XlnLogin login;
    		login = new XlnLogin(_strUserName, _strPassword);
    		theSession = XlnSecureClientSessionFactory.getSession(_strServerName, _iPort, login);
    	
    	}catch (Exception e)
    	{
    		throw new ConnectionException(e);
    	}
    }

    public void disConnect(){

	    commit();

    }
    
    private void commit(){
	
    	try{
		
    		// Release errors are printed and swallowed, so close always goes on to clear the
    		// session.
    		theSession.release();
		   
    	} catch(Exception e){
	
    		e.printStackTrace();
		
    	}
    }
}
