package com.elrorio.inet.smtp;

import com.elrorio.inet.email.EmailAddress;
import com.elrorio.inet.email.EmailAddressList;
import com.elrorio.inet.email.EmailMessage;
import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeHeader;
import com.elrorio.inet.util.MD5;
import com.elrorio.inet.util.TimedSocket;
import com.elrorio.util.Base64Format;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Blocking SMTP client. Each command waits for its reply, and readResponse turns 5xx and 451
 * replies into SmtpException. State-changing methods lock on this.
 */
public class Smtp implements Serializable
{ // Smtp Class

  /**
   * Passed as the length argument to Base64Format.formatData for the AUTH lines.
   */
  public static final int DEFAULT_COMMAND_LENGTH = 512;

  // .....................................................................

  protected transient BufferedOutputStream smtpOut = null;

  protected transient BufferedReader smtpIn = null;

  /**
   * The socket and streams are transient, so a deserialized instance has smtpOut null and
   * isConnected() returns false until connect() is called.
   */
  protected transient Socket smtpConn = null;

  protected String hostname = "";

  protected String heloAddress;

  protected transient Vector smtpListeners = new Vector();

  protected boolean debug;

  protected int connectTimeout = 30000;

  protected int port = 25;

  protected int readTimeout = 30000;

  protected int timeout = 30000;

  private transient PrintStream debugStream = System.out;

  private String fromAddress;

  private String toAddress;

  private static final int DEFAULT_PROXY_PORT = 1080;

  private static final String DEFAULT_PROXY_TYPE = "SOCKS5";

  private String proxyHostname = null;

  private int proxyPort = DEFAULT_PROXY_PORT;

  private String proxyUsername = null;

  private String proxyPassword = null;

  /**
   * These proxy settings are used only when proxyHostname is non-null.
   */
  private String proxyType = DEFAULT_PROXY_TYPE;

  public static final int AUTH_LOGIN = 0;

  public static final int AUTH_CRAM_MD5 = 1;

  public static final int AUTH_PLAIN = 2;

  // .....................................................................
  // Smtp Constructors
  // .....................................................................

  public Smtp()
  {
  } // Smtp

  // .....................................................................

  public Smtp(String hostname)
  {
    this();
    this.hostname = hostname;
  } // Smtp

  // +++
  // readObject
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    smtpListeners = new Vector();
    debugStream = System.out;
  } // readObject

  // .....................................................................
  // timers
  // .....................................................................

  // +++
  // setConnectTimeout
  public void setConnectTimeout(int timeout)
  {
    connectTimeout = timeout;
  } // setConnetcTimeout

  // +++
  // getConnectTimeout
  public int getConnectTimeout()
  {
    return connectTimeout;
  } // getConnectTimeout
  
  // +++
  // isConnected
  public boolean isConnected() {
	  // A NOOP round trip tests the link. A 421 or 221 reply means the server is closing. An
	  // exception counts as disconnected unless its message starts with 500, because then the
	  // server did answer and only refused NOOP.
	  if (smtpOut != null) {
	      boolean connected = true;
	      try {
	    	  String response;
	    	  response = issueCommand( "NOOP" );
	    	  if (response.startsWith("421") || response.startsWith("221")) {
	    		  connected = false;
	    	  }
	      } catch (SmtpException se) {
	    	  if (!se.getMessage().startsWith("500")) {
	    		  connected = false;
	    	  }
	      }    
	      return connected;
	  } else {
		  return false;
	  }
  }


  // .....................................................................
  // Debug
  // .....................................................................

  // +++
  // setDebug
  public void setDebug(boolean debug)
  {
    this.debug = debug;
  } // setDebug

  // +++
  // isDebug
  public boolean isDebug()
  {
    return debug;
  } // isDebug

  // +++
  // setDebugStream
  // Specifies the stream on which debugging information will be written. By
  // default, information is written to the system console. If this is
  // unsatisfactory, use this method to specify an alternate output stream.
  public void setDebugStream(PrintStream debugStream)
  {
    this.debugStream = debugStream;
  } // setDebugStream

  // +++
  // getDebugStream
  // Returns the current output stream for debugging information. See also
  // setDebugStream() .
  public PrintStream getDebugStream()
  {
    return debugStream;
  } // getDebugStream

  // +++
  // setHeloAddress
  public void setHeloAddress(String heloAddress)
  {
    this.heloAddress = heloAddress;
  } // setHeloAddress

  // .....................................................................
  // IP of smtp server
  // .....................................................................

  // +++
  // setHostname
  // Sets the hostname property. This is the name of the SMTP server that
  // connect() attempts to open a connection to.
  public void setHostname(String hostname)
  {
    synchronized(this)
    {
      this.hostname = hostname;
    }
  } // setHostname

  // +++
  // getHostname
  // Returns a String containing the name of the server that this protocol
  // handler connects to. This may be either a DNS hostname or an IP address.
  public String getHostname()
  {
    return hostname;
  } // getHostname

  // .....................................................................
  // port
  // .....................................................................

  // +++
  // setPort
  // Defines which TCP port the SMTP protocol handler connects to. Default is
  // port 25.
  public void setPort(int port)
  {
    this.port = port;
  } // setPort

  // +++
  // getPort
  // Returns the TCP port that this protocol handler connects over.
  public int getPort()
  {
    return port;
  } // getPort

  // .....................................................................
  // read timeout
  // .....................................................................

  // +++
  // setReadTimeout
  public void setReadTimeout(int timeout)
  {
    readTimeout = timeout;
  } // setReadTimeout

  // +++
  // getReadTimeout
  public int getReadTimeout()
  {
    return readTimeout;
  } // getReadTimeout

  // +++
  // setTimeout
  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
    // This overwrites any connect or read timeout set before.
    setConnectTimeout(timeout);
    setReadTimeout(timeout);
  } // setTimeout

  // +++
  // getTimeout
  public int getTimeout()
  {
    return timeout;
  } // getTimeout

  // .....................................................................
  // Socks 5 cofiguration
  // .....................................................................

  // +++
  // setProxyAuthentication
  public void setProxyAuthentication(String proxyUsername, String proxyPassword)
  {
    this.proxyUsername = proxyUsername;
    this.proxyPassword = proxyPassword;
  } // setProxyAuthentication

  // +++
  // setProxyHost
  public void setProxyHost(String proxyHostname, int proxyPort)
  {
    this.proxyHostname = proxyHostname;
    this.proxyPort = proxyPort;
  } // setProxyHost

  // +++
  // setProxyType
  public void setProxyType(String proxyType)
  {
    this.proxyType = proxyType;
  } // setProxyType

  // +++
  // clearProxySettings
  public void clearProxySettings()
  {
    setProxyAuthentication(null, null);
    // A null host makes connect() go direct.
    setProxyHost(null, DEFAULT_PROXY_PORT);
    setProxyType(DEFAULT_PROXY_TYPE);
  } // clearProxySettings

  // .....................................................................
  // SMTP Listener Registration
  // .....................................................................

  // +++
  // addSmtpListener
  public synchronized void addSmtpListener(SmtpListener listener)
  {
    smtpListeners.addElement(listener);
  } // addSmtpListener

  // +++
  // connect
  // This method initiates a connection to the SMTP server. Before this method
  // is called, the hostname property must be set. See getHostname().
  public void connect() throws SmtpException
  {
    synchronized(this)
    { // connect
      // connect to server
      try
      {
        if (proxyHostname == null)
        {
          this.smtpConn = TimedSocket.getSocket(this.hostname, this.port, connectTimeout);
        } // if
        else
        {
          this.smtpConn = TimedSocket.getSocket(this.hostname, this.port, connectTimeout, proxyHostname, proxyPort, proxyUsername, proxyPassword, proxyType);
        } // else

        // The value is in milliseconds. Zero or less leaves the socket's own default.
        if (readTimeout > 0)
        {
          this.smtpConn.setSoTimeout(readTimeout);
        } // if

        // ISO-8859-1 maps every byte to one char, so 8-bit bytes in replies never fail to decode.
        this.smtpIn = new BufferedReader(new InputStreamReader(smtpConn.getInputStream(), "8859_1"));
        this.smtpOut = new BufferedOutputStream(smtpConn.getOutputStream());

        // fire smtp connected
        fireSmtpConnected(hostname);

        // read smtp welcome response
        readResponse();

        // attempt extended helo and helo if expended fails
        String ip = null;

        // check if helo address is defined
        if ((heloAddress != null) && (heloAddress.trim().length() > 0))
        {
          // A blank or whitespace-only heloAddress is ignored.
          ip = heloAddress;
        } // if
        else
        {
          // default ip to localhost
          try
          {
            ip = InetAddress.getLocalHost().getHostName();
          } // try
          catch (UnknownHostException uh)
          {
            // Used only when the local host name cannot be resolved.
            ip = "localhost";
          } // catch
        } // else

        // Any failure of EHLO, including a 5xx reply thrown by readResponse, falls back to HELO on
        // the same connection.
        try
        {
          // extended
          writeCommand(smtpOut, "EHLO " + ip);
          readResponse();
        } // try
        catch (Exception ez)
        {
          // helo
          writeCommand(smtpOut, "HELO " + ip);
          readResponse();
        } // catch
      } // try
      catch (IOException ioe)
      {
        throw new SmtpException("an I/O error occured: " + ioe.getMessage(), ioe);
      } // catch
    } // connect
  } // connect

  // +++
  // disconnect
  // This method shuts down the connection to the SMTP server. To ensure that no
  // resources are left open by the application, user applications should call
  // disconnect() when they are complete.
  public void disconnect() throws SmtpException
  {
    synchronized(this)
    { // disconnect
      try
      {
        // With no open connection nothing is sent, but listeners are still told of a disconnect
        // below.
        if (smtpOut != null)
        {
          try
          {
            writeCommand(smtpOut, "QUIT");
            readResponse();
          } // try
          finally
          {
            // Closing the socket closes both streams, even after a failed write.
            smtpConn.close();
            smtpOut = null;
            smtpIn = null;
            smtpConn = null;
          } // finally
        } // if
      } // try
      catch (IOException ioe)
      {
        throw new SmtpException("I/O error during disconnect", ioe);
      } // catch
    } // disconnect

    // This runs outside the lock and is skipped if QUIT or a close throws.
    fireSmtpDisconnected(hostname);
  } // disconnect

  // +++
  // issueCommand
  // This method allows users to issue commands not explicitly defined in
  // Smtp directly to the SMTP server and see the response from the server.
  // While this should rarely be necessary, some servers support custom
  // commands that need to be accessed. This method allows the user to send
  // any command by typing the commands's command line equivalent.
  public String issueCommand(String command) throws SmtpException
  {
    String response = null;

    synchronized(this)
    { // issueCommand
      try
      {
        writeCommand(smtpOut, command);

        response = readResponse();
      } // try
      catch (Exception ioe)
      {
        throw new SmtpException(ioe.getMessage(), ioe);
      } // catch
    } // issueCommand

    return response;
  } // issueCommand

  // +++
  // login
  // This method logs in to the SMTP server with the specified username
  // and password.
  public void login(String username, String password, int authentication) throws SmtpException
  {
    // Any value other than the three AUTH constants does nothing and throws nothing.
    if (authentication == Smtp.AUTH_LOGIN)
    {
      loginPass(username, password);
    } // if
    else if (authentication == Smtp.AUTH_CRAM_MD5)
    {
      loginCRAMMD5(username, password);
    } // else if
    else if (authentication == Smtp.AUTH_PLAIN)
    {
      loginPlain(username, password);
    } // else if
  } // login

  // +++
  // login
  // This method logs in to the SMTP server with the specified username and
  // password using the default format.
  public void login(String username, String password) throws SmtpException
  {
    this.login(username, password, Smtp.AUTH_LOGIN);
  } // login

  // +++
  // removeSmtpListener
  public synchronized void removeSmtpListener(SmtpListener listener)
  {
    smtpListeners.removeElement(listener);
  } // removeSmtpListener

  // +++
  // send
  // This method sends an emails.
  public void send(String from, String to, String subject, String body) throws SmtpException, MimeException
  {
    EmailMessage message = new EmailMessage();
    message.setFrom(from);
    message.setTo(to);
    message.setSubject(subject);
    message.setBody(body);
    send(message);
  } // send

  // +++
  // send
  // This method sends an emails.
  public void send(EmailMessage message, String from, String to) throws SmtpException
  {
    synchronized(this)
    {
      this.fromAddress = from;
      this.toAddress = to;
      try
      {
        send(message);
      } // try
      finally
      {
        this.fromAddress = null;
        this.toAddress = null;
      } // finally
    } // synchronized
  } // send

  // +++
  // send
  // This method sends an emails.
  public void send(EmailMessage message) throws SmtpException
  {

    synchronized(this)
    { // send

      MimeHeader from = message.getHeader("From");

      MimeHeader to = message.getHeader("To");

      MimeHeader cc = message.getHeader("Cc");

      MimeHeader bcc = message.getHeader("Bcc");

      if (from == null)
      {
        throw new SmtpException("From address not defined");
      } // if
      else if ( (to == null) && (cc == null) && (bcc == null))
      {
        throw new SmtpException("To or Cc or Bcc address not defined");
      } // else if

      try
      {
        EmailAddressList fromList;
        // When set by send(message, from, to), fromAddress and toAddress override the headers for
        // that send only.
        if (fromAddress != null)
        {
          fromList = new EmailAddressList(fromAddress);
        } // if
        else
        {
          fromList = new EmailAddressList(from.getValue());
        } // else
        Enumeration fromAddresses = fromList.getEmailAddresses();

        // Only the first From address is used in MAIL FROM, and an empty list sends no MAIL FROM
        // at all.
        if (fromAddresses.hasMoreElements())
        {
          EmailAddress email = (EmailAddress) fromAddresses.nextElement();

          writeCommand(smtpOut, "MAIL FROM:<" + email.getEmail() + ">");

          readResponse();
        } // if

        EmailAddressList toList;
        if (toAddress != null)
        {
          toList = new EmailAddressList(toAddress);
        } // if
        else
        {
          // With no To header the list is empty, so recipients come only from Cc and Bcc.
          toList = new EmailAddressList((to != null ? to.getValue() : ""));
        } // else
        Enumeration toAddresses = toList.getEmailAddresses();

        while (toAddresses.hasMoreElements())
        {
          EmailAddress email = (EmailAddress) toAddresses.nextElement();

          writeCommand(smtpOut, "RCPT TO:<" + email.getEmail() + ">");

          readResponse();
        } // while

        if (cc != null)
        {
          EmailAddressList ccList = new EmailAddressList(cc.getValue());

          Enumeration ccAddresses = ccList.getEmailAddresses();

          while (ccAddresses.hasMoreElements())
          {
            EmailAddress email = (EmailAddress) ccAddresses.nextElement();

            writeCommand(smtpOut, "RCPT TO:<" + email.getEmail() + ">");

            readResponse();
          } // while
        } // if

        if (bcc != null)
        {
          EmailAddressList bccList = new EmailAddressList(bcc.getValue());

          Enumeration bccAddresses = bccList.getEmailAddresses();

          while (bccAddresses.hasMoreElements())
          {
            EmailAddress email = (EmailAddress) bccAddresses.nextElement();

            writeCommand(smtpOut, "RCPT TO:<" + email.getEmail() + ">");

            readResponse();
          } // while
        } // if

        writeCommand(smtpOut, "DATA");

        readResponse();

        // The body goes out as raw bytes, so line breaks must already be in the message data.
        byte[] messageData = escapePeriods(message.getMessage());

        writeBytes(smtpOut, messageData);

        // Together with the CRLF that writeCommand appends, this gives CRLF "." CRLF, the
        // end-of-data marker.
        writeCommand(smtpOut, "\r\n.");

        readResponse();
      } // try
      catch (Exception ioe)
      {
        throw new SmtpException(ioe.getMessage(), ioe);
      } // catch
    } // send
  } // send

  protected void fireSmtpCommand(String command)
  {

    SmtpCommandEvent thisEvent = new SmtpCommandEvent(this, command);

    Vector thisList;

    synchronized(this)
    {
      // The copy is taken under the lock, so listeners may add or remove themselves during
      // dispatch. Callbacks run without holding the lock.
      thisList = (Vector) smtpListeners.clone();
    } // synchronized

    for (int elem = 0; elem < thisList.size(); elem++)
    {
      ((SmtpListener) thisList.elementAt(elem)).commandSent(thisEvent);
    } // for elem
  } // fireSmtpCommand

  // -----------------------------------------------------------------------------

  protected void fireSmtpConnected(String hostname)
  {

    SmtpConnectedEvent thisEvent = new SmtpConnectedEvent(this, hostname);

    Vector thisList;

    synchronized(this)
    {
      thisList = (Vector) smtpListeners.clone();
    } // synchronized

    for (int elem = 0; elem < thisList.size(); elem++)
    {
      ((SmtpListener) thisList.elementAt(elem)).connected(thisEvent);
    } // for elem
  } // fireSmtpConnected

  // -----------------------------------------------------------------------------

  protected void fireSmtpDisconnected(String hostname)
  {

    SmtpDisconnectedEvent thisEvent = new SmtpDisconnectedEvent(this, hostname);

    Vector thisList;

    synchronized(this)
    {
      thisList = (Vector) smtpListeners.clone();
    } // synchronized

    for (int elem = 0; elem < thisList.size(); elem++)
    {
      ((SmtpListener) thisList.elementAt(elem)).disconnected(thisEvent);
    } // for elem
  } // fireSmtpDisconnected

  // -----------------------------------------------------------------------------

  protected void fireSmtpResponse(String response)
  {

    SmtpResponseEvent thisEvent = new SmtpResponseEvent(this, response);

    Vector thisList;

    synchronized(this)
    {
      thisList = (Vector) smtpListeners.clone();
    } // synchronized

    for (int elem = 0; elem < thisList.size(); elem++)
    {
      ((SmtpListener) thisList.elementAt(elem)).responseReceived(thisEvent);
    } // for elem
  } // fireSmtpResponse

  // -----------------------------------------------------------------------------

  protected String readResponse() throws IOException, SmtpException
  {
    return readResponse(false);
  } // readResponse

  // -----------------------------------------------------------------------------

  protected String readResponse(boolean readOneLine) throws IOException, SmtpException
  {

    // Reads one reply and fires it to listeners. A line with "-" as its fourth char, like
    // "250-SIZE", continues the reply; "250 OK" ends it. With readOneLine, exactly one line is
    // read and not checked for a numeric code.
    StringBuffer response = new StringBuffer();

    String line = null;

    do
    { // loop

      line = smtpIn.readLine();

      // End of stream before a complete reply means the server closed the connection.
      if (line == null)
      {
        throw new IOException("connection closed by SMTP server");
      } // if

      debug(line);

      response.append(line);

      response.append("\r\n");

      if (!readOneLine)
      { // check that the response starts with a numeric code
        try
        {
          Integer.parseInt(line.substring(0, 1));
        } // try
        catch (NumberFormatException nfe)
        {
          throw new SmtpException("Unexpected response from SMTP server " + line);
        }
      } // if

      // check for error response
      if (line.startsWith("5"))
      {
        throw new SmtpException(line);
      } // if
      else if (line.startsWith("451"))
      {
        throw new SmtpException(line);
      } // else if
    } // loop
    while (readOneLine ? false : line.substring(3, 4).equals("-"));

    fireSmtpResponse(response.toString());
    
    return response.toString();
  } // readResponse

  // -----------------------------------------------------------------------------

  protected void writeBytes(BufferedOutputStream writer, byte[] data) throws IOException
  {

    writer.write(data, 0, data.length);

    writer.flush();

  } // writeBytes

  // -----------------------------------------------------------------------------

  protected void writeCommand(OutputStream writer, String line) throws IOException
  {

    debug(line);

    // Listeners receive the line with its CRLF.
    line += "\r\n";

    // Chars outside ASCII are replaced by '?'.
    byte[] data = line.getBytes(StandardCharsets.US_ASCII);

    writer.write(data, 0, data.length);

    writer.flush();

    fireSmtpCommand(line);

  } // writeCommand

  // -----------------------------------------------------------------------------

  private void debug(String line)
  {

    if (debug)
    {
      debugStream.println(line);
    } // if

  } // debug

  // -----------------------------------------------------------------------------

  private byte[] escapePeriods(byte[] data)
  {

    // Doubles a period that follows CR or LF, e.g. "a\r\n.b" becomes "a\r\n..b", so body lines are
    // not read as the end marker. A period at byte 0 is not doubled, since previous starts at 0.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();

    final byte LF = 10;

    final byte CR = 13;

    final byte period = 46;

    byte previous = 0;

    byte current = 0;

    for (int i = 0; i < data.length; i++)
    {
      current = data[i];

      if (current == period)
      {
        if ( (previous == LF) || (previous == CR))
        {
          bout.write(current);

          bout.write(current);
        } // if
        else
        {
          bout.write(current);
        } // else
      } // if
      else
      {
        bout.write(current);
      } // else

      previous = current;
    } // for i

    return bout.toByteArray();

  } // escapePeriods

  // -----------------------------------------------------------------------------

  private void loginCRAMMD5(String username, String password) throws SmtpException
  {

    String response = null;

    String command = "AUTH CRAM-MD5";

    try
    {
      writeCommand(smtpOut, command);

      fireSmtpCommand(command);

      // The challenge is read as a single line without the numeric check.
      response = readResponse(true);

      StringTokenizer tokenizer = new StringTokenizer(response);

      String value = null;

      // The challenge comes either after the code on the same line, as "334 <base64>", or alone on
      // the next line when the first line has one token.
      if (tokenizer.countTokens() == 1)
      {
        value = readResponse(true);
      } // if
      else
      {
        tokenizer.nextToken();

        value = tokenizer.nextToken();
      } // else

      byte[] data = Base64Format.parseData(value);

      MD5 md5 = new MD5(new String(data, StandardCharsets.US_ASCII), password);

      // The reply is the user name, a space and the hash, sent base64-encoded as one line.
      String combined = username + " " + md5.getHash();

      writeCommand(smtpOut, Base64Format.formatData(combined.getBytes(StandardCharsets.US_ASCII), DEFAULT_COMMAND_LENGTH));

      response = readResponse();
      
    } // try
    catch (IOException ioe)
    {
      throw new SmtpException("I/O error occured", ioe);
    } // catch
  } // loginCRAMMD5

  // -----------------------------------------------------------------------------

  private void loginPass(String username, String password) throws SmtpException
  {

    synchronized(this)
    { // loginPass

      try
      {
        writeCommand(smtpOut, "AUTH LOGIN");
        readResponse();

        // The user name and password go as separate lines, each answering its own server reply.
        String encUsername = Base64Format.formatData(username.getBytes(StandardCharsets.UTF_8), DEFAULT_COMMAND_LENGTH);
        writeCommand(smtpOut, encUsername);

        readResponse();

       String encPassword = Base64Format.formatData(password.getBytes(StandardCharsets.UTF_8), DEFAULT_COMMAND_LENGTH);
        writeCommand(smtpOut, encPassword);

        readResponse();

      } // try
      catch (IOException ioe)
      {
        throw new SmtpException("an I/O error occured: " + ioe.getMessage(), ioe);
      } // catch
    } // loginPass
  } // loginPass

  // -----------------------------------------------------------------------------

  private void loginPlain(String username, String password) throws SmtpException
  {

    synchronized(this)
    { // loginPlain

      try
      {
        writeCommand(smtpOut, "AUTH PLAIN");
        readResponse();

        // PLAIN format is authzid NUL authcid NUL password, with username used as both identities.
        String encUsername = username + (char) 0 + username + (char) 0 + password;

        encUsername = Base64Format.formatData(encUsername.getBytes(StandardCharsets.UTF_8), DEFAULT_COMMAND_LENGTH);

        // This is sent only after the reply to AUTH PLAIN, not as an initial response on the AUTH
        // line.
        writeCommand(smtpOut, encUsername);

        readResponse();

      } // try
      catch (IOException ioe)
      {
        throw new SmtpException("an I/O error occured: " + ioe.getMessage(), ioe);
      } // catch
    } // loginPlain
  } // loginPlain

  // -----------------------------------------------------------------------------

  public static void main(String[] args) throws Exception
  {

    Smtp smtp = new Smtp("127.0.0.1");

    smtp.setDebug(true);

    smtp.connect();

    smtp.disconnect();
  } // main

} // Smtp Class
