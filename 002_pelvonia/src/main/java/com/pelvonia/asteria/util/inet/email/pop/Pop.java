package com.pelvonia.asteria.util.inet.email.pop;

import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.mime.MimeException;
import com.pelvonia.asteria.util.inet.util.DataCodec;
import com.pelvonia.asteria.util.inet.util.OAuth2Util;
import com.pelvonia.asteria.util.inet.util.socket.TimedSocket;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Provides the ability to manage an account on a POP mail server.
 */
public class Pop
   implements AutoCloseable, Serializable
{
   private static final long serialVersionUID = 1826900547699112980L;
   
   private static final int DEFAULT_PROXY_PORT = 1080;
   private static final String DEFAULT_PROXY_TYPE = "SOCKS5";
   
   //****************************************************************************
   // Public constants
   //****************************************************************************
   
   /** Use a USER/PASS login. */
   public static final int AUTH_LOGIN  = 0;
   
   /** Use an APOP login. */
   public static final int AUTH_APOP   = 1;
   
   /** Use an OAuth2 login. */
   public static final int AUTH_OAUTH2 = 2;
   
   
   //****************************************************************************
   // Non-public constants
   //****************************************************************************
   
   private static final byte CR     = 0x0D;
   private static final byte LF     = 0x0A;
   private static final byte PERIOD = 0x2E;
   
   
   //****************************************************************************
   // Non-public variables
   //****************************************************************************
   
   /** The input stream of the connected socket */
   protected BufferedInputStream _in;
   
   /** The output stream of the connected socket */
   protected PrintWriter _out;
   
   /** The hostname of the POP3 server to be contacted */
   protected String _hostname;
   
   /** Whether authentication is sending entire login info in a single line next command 'AUTH xxxx'. */
   protected boolean isAuthCommandSendingWithOneLine;
   
   /** The type of authentication to use on the server */
   protected int _authMode;
   
   /** The timeout for the POP3 connection */
   protected int _connectTimeout;
   
   /** The port of the POP3 server */
   protected int _port;
   
   /** The read timeout for the POP3 connection */
   protected int _readTimeout;
   
   /** Input/Output is dumped here, if conversation logging is enabled */
   private transient PrintStream _debugStream;
   
   /** The connected socket */
   private Socket _socket;
   
   /** Password to use on the POP3 server */
   private String _password;
   
   /** Username to use on the POP3 server */
   private String _username;
   
   /** The listeners added to this POP session */
   private transient ConcurrentLinkedQueue<PopListener> _listeners;
   
   /** Enable conversation logging */
   private boolean _debug;
   
   /** Whether to delete messages after they are retrieved */
   private boolean _delete;
   
   protected String _proxyHostname;
   protected int _proxyPort;
   protected String _proxyUsername;
   protected String _proxyPassword;
   protected String _proxyType;
   
   
   /**
    * @param hostname The hostname of the POP3 server
    * @param username The username used to login
    * @param password The password needed for authentication
    */
   public Pop(String hostname, String username, String password)
   {
      isAuthCommandSendingWithOneLine = true;
      _authMode        = Pop.AUTH_LOGIN;
      _connectTimeout  = 30000;
      _port            = 110;
      _readTimeout     = 30000;
      _debugStream     = System.out;
      _listeners       = new ConcurrentLinkedQueue<PopListener>();
      _debug           = false;
      _delete          = false;
      _proxyHostname   = null;
      _proxyPort       = DEFAULT_PROXY_PORT;
      _proxyUsername   = null;
      _proxyPassword   = null;
      _proxyType       = DEFAULT_PROXY_TYPE;
     
      _hostname = hostname;
      _username = username;
      _password = password;
   }
   
   
   /** Sets the authentication method used for connecting. */
   public void setAuthMode( int mode )
   {
      switch( mode )
      {
         case Pop.AUTH_LOGIN:
         case Pop.AUTH_APOP:
         case Pop.AUTH_OAUTH2:
            _authMode = mode;
            break;
            
         default:
            _authMode = Pop.AUTH_LOGIN;
            break;
      }
   }
   
   
   /** Gets the current authentication method used for connecting to the POP server. */
   public int getAuthMode() {
      return _authMode;
   }
   
   /**
    * Specify whether the authication information will be sent in a single line.
    * <p>
    * Some mail service providers require sending authentication informations in a single
    * line (i.e. AUTH XOAUTH2 AdfNjuKGms...). But in some cases, the information must be
    * sent line by line (i.e. 'AUTH XOAUTH2' then the authentication information in next
    * line).
    * <p>
    * If the authentication must be made in a single line string, set to true.<br>
    * If the authentication be made giving auth information in another line, set to false.<br>
    * Default is true.
    * 
    * @param isOneLine True if the authentication will be made giving auth information in the
    *                  same line, and false for the authentication to be made giving auth
    *                  information in a second line.
    */
   public void setAuthCommentSendingMode(boolean isOneLine) {
       isAuthCommandSendingWithOneLine = isOneLine;
   }
   
   
   /**
    * Returns whether the authentication information will be sent in the same line
    * or another line.
    * 
    * @return True if the authentication information will be sent in the same line,
    *         and false if they will be sent in another line.
    */
   public boolean isAuthCommandSendingWithOneLine() {
       return isAuthCommandSendingWithOneLine;
   }
   
   
   /** Sets the timeout for connecting to the POP server. */
   public void setConnectTimeout( int timeout ) {
      _connectTimeout = timeout;
   }
   
   
   /** Gets the current timeout for connecting to the POP server. */
   public int getConnectTimeout() {
      return _connectTimeout;
   }
   
   
   /** Has the POP3 connection succeeded */
   public boolean isConnected() {
       return _out != null;
   }
   
   
   /** Sets whether to log all input/output to the debug stream. */
   public void setDebug( boolean debug ) {
      _debug = debug;
   }
   
   
   /** Whether we are writing all input/output to the debug stream. */
   public boolean isDebug() {
      return _debug;
   }
   
   
   /** Sets the print stream for debugging (defaults to System.out) */
   public void setDebugStream( PrintStream debugStream ) {
      _debugStream = debugStream;
   }
   
   
   /** Gets the print stream for debugging (defaults to System.out) */
   public PrintStream getDebugStream() {
      return _debugStream;
   }
   
   
   /** Sets whether to delete the messages after they are retrieved. */
   public void setDelete( boolean delete ) {
      _delete = delete;
   }
   
   
   /** Are we deleting messages after they are retrieved */
   public boolean isDelete() {
      return _delete;
   }
   
   
   /** Sets the hostname of the POP server. */
   public void setHostname( String hostname ) 
   {
      synchronized( this ) {
         _hostname = hostname;
      }
   }
   
   
   /** Gets the hostname of the POP server. */
   public String getHostname() {
      return _hostname;
   }
   
   
   /**
    * Message numbers start at 1.
    * 
    * @param msg The index of the message to retrieve (starting with 1)
    */
   public EmailMessage getMessage( int msg )
      throws PopException
   {
      byte[] delim = new byte[] { CR, LF, PERIOD, CR, LF };
      EmailMessage message = null;
      
      try {
         synchronized( this ) 
         {   
            int totalBytes = getMessageSize( msg );
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            issueCommand( "RETR "+msg, false );
            String answer = readLine( _in );
            firePopResponse( answer );
            debug( answer );
            if( answer.toLowerCase().startsWith("-err") ) {
               throw new PopException( "Error in RETR: "+answer );
            }
            
            int b = 0;
            int count = 0;
            int total = 0;
            while( true )
            {
               b = _in.read();
               total++;
               if( total % 1024 == 0 ) {
                  firePopMessageProgress( msg, total, totalBytes );
               }
               
               if( b == -1 ) 
               {
                  break;
               }
               
               else 
               {
                  bout.write( b );
                  if( delim[count] == b ) 
                  {
                     count++;
                  }
                  else 
                  {
                     if( count != 0 ) 
                     {
                        count = 0;
                        
                     }
                     if( delim[count] == b ) 
                     {
                        count++;
                     }
                  }
               }
               
               if( count == delim.length ) 
               {
                  break;
               }
            }
            firePopMessageProgress( msg, totalBytes, totalBytes );
            
            // If no message body could be read (e.g. anti-virus software intercepting the
            // transfer), a placeholder message explaining the possible conflict is returned instead.
            byte[] data = stripLeadingPeriods( bout.toByteArray() );
            if( data.length > 3 ) {
               byte[] messageData = new byte[data.length-3];
               System.arraycopy( data, 0, messageData, 0, data.length-3 );
               message = new EmailMessage( messageData );
            }
            else {
               message = new EmailMessage( "Unable to retrieve message contents due to potential conflict with anti-virus software".getBytes(StandardCharsets.US_ASCII) );
            }
            
            bout.close();
            
            firePopMessageRetrieved( message );
            if( _delete ) {
               deleteMessage( msg );
            }
         }
      }
      catch( MimeException me ) {
         throw new PopException( "an error occurred in retrieving message", me );
      }
      catch( IOException ioe ) {
         throw new PopException( "an I/O error occurred", ioe );
      }
      
      return message;
   }
   
   
   /** Get the number of messages in the mailbox */
   public int getMessageCount() 
      throws PopException
   {
      int messages = 0;
      
      try {
         synchronized( this ) 
         {
            issueCommand( "STAT", false );
            String answer = readLine(_in);
            debug( answer );
            firePopResponse( answer );
            StringTokenizer tok = new StringTokenizer( answer );
            if( "-err".equalsIgnoreCase(tok.nextToken()) ) {
               throw new PopException( "Error in STAT: "+answer );
            }
            try {
               messages = Integer.parseInt(tok.nextToken().trim());
            }
            catch (Exception e) {
               messages = -1;
            }
         }
      }
      catch (IOException ioe) {
         throw new PopException("an I/O error occurred", ioe);
      }
      
      return messages;
   }
   
   
   /**
    * Message numbers start at 1.
    * 
    * @param msg The message number to get the size of
    */
   public int getMessageSize( int msg )
      throws PopException
   {
      int size = 0;
      
      try {
         synchronized( this ) 
         {
            issueCommand( "LIST "+msg, false );
            String answer = readLine(_in);
            debug( answer );
            firePopResponse( answer );
            StringTokenizer tok = new StringTokenizer( answer );
            if( "-err".equalsIgnoreCase(tok.nextToken()) ) {
               throw new PopException( "Error in LIST: "+answer );
            }
            try {
               tok.nextToken();
               size = Integer.parseInt(tok.nextToken().trim());
            }
            catch (Exception e) {
               size = -1;
            }
         }
      }
      catch( IOException ioe ) {
         throw new PopException( "an I/O error occurred", ioe );
      }
      
      return size;
   }
   
   
   /** Sets the password to use when connecting to the POP server. */
   public void setPassword( String password ) 
   {
      synchronized( this ) {
         _password = password;
      }
   }
   
   
   /** Set the port to be used for POP 3. Default is 110. */
   public void setPort( int port ) {
      _port = port;
   }
   
   
   /** Get the port to be used for POP 3. Default is 110. */
   public int getPort() {
      return _port;
   }
   
   
   /** Sets the read timeout for the POP connection. */
   public void setReadTimeout( int timeout ) {
      _readTimeout = timeout;
   }
   
   
   /** Gets the current read timeout for the POP connection. */
   public int getReadTimeout() {
      return _readTimeout;
   }
   
   
   /** Returns the message's UID */
   public String getUid( int msg )
      throws PopException
   {
      String response = issueCommand( "UIDL "+msg );
      StringTokenizer st = new StringTokenizer( response );
      while( st.hasMoreTokens() ) {
         response = st.nextToken();
      }
      return response;
   }
   
   
   /** Sets the username to use when connecting to the POP server. */
   public void setUsername( String username ) 
   {
      synchronized( this ) {
         _username = username;
      }
   }
   
   
   /** Gets the username to use when connecting to the POP server. */
   public String getUsername() {
      return _username;
   }
   
   
   /** Sets the proxy authentication for the POP connection. */
   public void setProxyAuthentication( String proxyUsername, String proxyPassword ) 
   {
      _proxyUsername = proxyUsername;
      _proxyPassword = proxyPassword;
   }
   
   
   /** Sets the proxy host for the POP connection. */
   public void setProxyHost( String proxyHostname, int proxyPort ) 
   {
      _proxyHostname = proxyHostname;
      _proxyPort     = proxyPort;
   }
   
   
   /** Sets the type of proxy for the POP connection. */
   public void setProxyType( String proxyType ) {
      _proxyType = proxyType;
   }
   
   
   /** Sets all proxy settings to their default values. */
   public void clearProxySettings() 
   {
      setProxyAuthentication( null, null );
      setProxyHost( null, DEFAULT_PROXY_PORT );
      setProxyType( DEFAULT_PROXY_TYPE );
   }
   
   
   /** Adds a PopListener to this Pop session. */
   public void addPopListener( PopListener listener ) {
      _listeners.add( listener );
   }
   
   
   /** Connect to the POP server */
   public Pop connect() 
      throws PopException
   {
      try {
         synchronized( this )
         {
            if( isConnected() ) {
               throw new PopException( "Already connected to host "+_hostname+":"+_port );
            }
            
            if( _proxyHostname == null ) {
               _socket = TimedSocket.getSocket( _hostname, _port, _connectTimeout );
            }
            else {
               _socket = TimedSocket.getSocket( _hostname, _port, _connectTimeout,
                     _proxyHostname, _proxyPort, _proxyUsername, _proxyPassword, _proxyType
               );
            }
            if( _readTimeout > 0 ) {
               _socket.setSoTimeout( _readTimeout );
            }
            
            _in  = new BufferedInputStream( _socket.getInputStream() );
            _out = new PrintWriter( new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream())), true );
            
            String banner = readLine( _in );
            debug( banner );
            
            try {
               if( _authMode == Pop.AUTH_APOP ) {
                  loginAPOP( banner );
               }
               else if( _authMode == Pop.AUTH_OAUTH2 ) {
                  loginOAuth( banner );
               }
               else {
                  loginPASS( banner );
               }
            }
            catch( PopException pe ) {
               _out = null;
               _in  = null;
               try {
                  _socket.close();
               }
               catch( IOException ignored ) {
               }
               _socket = null;
               throw pe;
            }
            
            firePopConnected();
         }
      }
      catch (IOException ioe) {
         throw new PopException("an I/O error occurred", ioe);
      }
      return this;
   }
   
   
   /** Deletes the message with the specified number (starting with 1). */
   public void deleteMessage( int msg )
      throws PopException
   {
      issueCommand( "DELE "+msg );
   }
   
   
   /** Disconnects from the POP server. */
   public void disconnect() 
      throws PopException
   {
      if( !isConnected() )
      {
         // already disconnected
         return;
      }
      
      try {
         synchronized( this ) {
            issueCommand( "QUIT", true );
            _in.close();
            _out.close();
            _socket.close();
         }
      }
      catch( IOException ioe ) {
         throw new PopException( "an I/O error occurred", ioe );
      }
      catch( NullPointerException npe ) {
         throw new PopException( "POP client already disconnected" );
      }
      finally {
         _out     = null;
         _in      = null;
         _socket  = null;
         firePopDisconnected();
      }
   }
   
   
   @Override
   public void close() throws Exception {
      disconnect();
   }
   
   
   private void readObject( ObjectInputStream stream )
      throws IOException, ClassNotFoundException
   {
      stream.defaultReadObject();
      _listeners = new ConcurrentLinkedQueue<PopListener>();
   }
   
   
   protected String issueCommand( String command )
      throws PopException
   {
      return issueCommand( command, true );
   }
   
   
   private String issueCommand( String command, boolean readResponse )
      throws PopException
   {
      String response = null;
      
      try {
         synchronized( this ) 
         {   
            debug( command );
            
            command += ("\r\n");
            _out.print( command );
            _out.flush();
            
            firePopCommand( command );
            
            if( readResponse )
            {               
               response = readLine( _in );
               debug( response );
               
               firePopResponse( response );
               
               if( !response.toLowerCase().startsWith("+ok") ) {
                  throw new PopException( "Error in "+command+": "+response );
               }
            }
         }
      }
      catch( IOException ioe ) {
         throw new PopException( "an I/O error occurred in "+command, ioe );
      }
      
      return response;
   }
   
   
   /** Removes a PopListener from the POP session. */
   public void removePopListener( PopListener listener ) {
      if( _listeners.contains(listener) ) {
         _listeners.remove( listener );
      }
   }
   
   
   /** 
    * Writes <CODE>line</CODE> to the conversation log if logging is enabled.
    * 
    * @param line The line that is output to the conversation log
    */
   protected void debug( String line ) 
   {
      if( _debug ) 
      {
         if( line.startsWith("PASS") ) {
            _debugStream.println( "PASS ******" );
         }
         else if( line.startsWith("AUTH XOAUTH2 ") ) {
            _debugStream.println( "AUTH XOAUTH2 ******" );
         }
         else {
            _debugStream.println( line );
         }
      }
   }
   
   
   protected void firePopCommand( String command ) 
   {
      Iterator<PopListener> iter = _listeners.iterator();
      while( iter.hasNext() ) 
      {
         PopListener comp = iter.next();
         comp.commandSent( command );
      }
   }
   
   
   protected void firePopConnected() 
   {
      Iterator<PopListener> iter = _listeners.iterator();
      while( iter.hasNext() )
      {
         PopListener comp = iter.next();
         comp.connected( getHostname() );
      }
   }
   
   protected void firePopDisconnected() 
   {
      Iterator<PopListener> iter = _listeners.iterator();
      while( iter.hasNext() ) 
      {
         PopListener comp = iter.next();
         comp.disconnected(getHostname());
      }
   }
   
   
   protected void firePopMessageProgress( int msg, long bytes, long totalBytes ) 
   {
      Iterator<PopListener> iter = _listeners.iterator();
      while( iter.hasNext() ) 
      {
         PopListener comp = iter.next();
         comp.progress( msg, bytes, totalBytes );
      }
   }
   
   
   protected void firePopMessageRetrieved( EmailMessage message ) 
   {
      Iterator<PopListener> iter = _listeners.iterator();
      while( iter.hasNext() )
      {
         PopListener comp = iter.next();
         comp.messageRetrieved( message );
      }
   }
   
   
   protected void firePopResponse( String response ) 
   {
      Iterator<PopListener> iter = _listeners.iterator();
      while( iter.hasNext() ) 
      {
         PopListener comp = iter.next();
         comp.responseReceived( response );
      }
   }
   
   
   /** Logs into the POP server using APOP authentication */
   protected void loginAPOP( String banner ) 
      throws PopException
   {
      if( banner==null )
      {
         throw new PopException( "Error in APOP: invalid POP3 server timestamp" );
      }
      
      int startTimestamp = banner.indexOf("<");
      int endTimestamp = banner.indexOf(">",startTimestamp);
      
      try {
         String timestamp = banner.substring(startTimestamp,endTimestamp+1);
         synchronized( this ) 
         {
            issueCommand( "APOP "+_username+" "+DigestUtils.md5Hex(DataCodec.castToBytes((timestamp+_password).toCharArray())) );
         }
      }
      catch (IndexOutOfBoundsException ioe) {
         throw new PopException( "Error in APOP: invalid POP3 server timestamp" );
      }
   }
   
   
   /** Logs into the POP server using USER/PASS authentication */
   protected void loginPASS( String banner )
      throws PopException
   {
      try {
         synchronized( this ) 
         {
            issueCommand( "USER " + _username );
            issueCommand( "PASS " + _password );
         }
      }
      catch( Exception e ) {
         throw new PopException( "Error in USER: invalid username or password. Consider using APOP authentication." );
      }
   }
   
   
    /**
    * Performs a login as XOAuth2.
    * 
    * @param banner The banner returned from server
    * @throws PopException When failed to login
    */
   protected void loginOAuth( String banner ) throws PopException
   {
      synchronized( this ) 
       {
           String saslToken = OAuth2Util.formatSaslXoauth2( _username, _password );
           try {
               if (isAuthCommandSendingWithOneLine) {
                   issueCommand( "AUTH XOAUTH2 " + saslToken );
               } else {
                   issueCommand( "AUTH XOAUTH2", false );
                   readLine(this._in);
                   issueCommand( saslToken );
               }
           } catch (Exception e) {
               throw new PopException ("an I/O error occured: " + e.getMessage(), e);
           }
       }
   }
   
   
   /** Reads a line from the given input stream, line terminated by &lt;CRLF&gt;. */
   protected String readLine( InputStream input )
      throws IOException
   {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      int b = 0;
      while( true )
      {
         b = input.read();
         
         if( b == LF || b == -1 ) {
            break;
         }
         
         if( b != CR ) {
            bout.write( (byte)b );
         }
      }
      return bout.toString();
   }
   
   
   private static byte[] stripLeadingPeriods( byte[] data ) 
   {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      byte prev2  = -1;
      byte prev   = -1;
      byte curr   = -1;
      boolean leadingPeriod = false;
      for( int i = 0; i<data.length; i++ ) 
      {
         curr = data[i];
         if( curr == PERIOD ) 
         {
            if( prev == LF && prev2 == CR ) 
            {
               leadingPeriod = true;
               bout.write( curr );
            }
            else if( prev == PERIOD ) 
            {
               if( leadingPeriod ) 
               {
                  leadingPeriod = false;
               }
               else 
               {
                  leadingPeriod = false;
                  bout.write( curr );
               }
            }
            else 
            {
               leadingPeriod = false;
               bout.write( curr );
            }
         }
         else 
         {
            leadingPeriod = false;
            bout.write( curr );
         }	
         prev2 = prev;
         prev = curr;
      }
      return bout.toByteArray();
   }
}
