package com.elrorio.inet.telnet;

import com.elrorio.inet.util.TimedSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.net.Socket;
import java.util.Vector;

/**
 A generic Telnet client.  This class provides basic
 TELNET functionality.  The Telnet.connect() method will create a
 socket connection to the specified Internet host.

 <p>
 A list of listeners will be generated for each Telnet object
 to serve as containers for notification of Telnet events.
 These events include
 <ul>
 <li> Telnet Connected
 <li> Telnet Disconnected
 <li> Telnet DataReceived
 <li> WILL Option received
 <li> WONT Option received
 <li> DO Option received
 <li> DONT Option received
 <li> DO SUBoption received
 </ul>

 <p>
 Many of the methods in this class are synchronized so that
 multiple threads do not interfere with one another.
 Users instantiate and configure a Telnet
 object in the usual manner and perform calls to the
 Telnet.connect() method.  Telnet's connect() method starts
 a TelnetReader, which is a thread executing
 a run() method that performs read() on the input stream,
 independent of the thread that makes the Telnet.connect()
 method call, and fires events to the registered TelnetListeners.
*/

public class Telnet implements Serializable {

    /** The null character, decimal 0 */     public static final int TSC_NULL = 0;
    /** Bell, decimal 7 */                  public static final int TSC_BEL = 7;
    /** Backspace, decimal 8 */             public static final int TSC_BS = 8;
    /** Horizontal tab, decimal 9 */        public static final int TSC_HT = 9;
    /** Line feed, decimal 10 */            public static final int TSC_LF = 10;
    /** Vertical tab, decimal 11 */         public static final int TSC_VT = 11;
    /** Form feed, decimal 12 */            public static final int TSC_FF = 12;
    /** Carriage return, decimal 13 */      public static final int TSC_CR = 13;
    /** Subnegotiation end, decimal 240 */  public static final int TC_SE = 240;
    /** No operation, decimal 241 */        public static final int TC_NOP = 241;
    /** Data mark, decimal 242 */           public static final int TC_DM = 242;
    /** Telnet break, decimal 243 */        public static final int TC_BRK = 243;
    /** Interrupt Process, decimal 244 */   public static final int TC_IP = 244;
    /** Abort Output, decimal 245 */        public static final int TC_AO = 245;
    /** Are You There? Decimal 246 */       public static final int TC_AYT = 246;
    /** Erase characters, decimal 247 */    public static final int TSC_EC = 247;
    /** Erase line, decimal 248 */          public static final int TSC_EL = 248;
    /** Go ahead, decimal 249 */            public static final int TC_GA = 249;
    /** Subnegotiation begin, decimal 250 */public static final int TC_SB = 250;
    /** Will option, decimal 251 */         public static final int TC_WILL = 251;
    /** Won't option, decimal 252 */        public static final int TC_WONT = 252;
    /** Do option, decimal 253 */           public static final int TC_DO = 253;
    /** Don't option, decimal 254 */        public static final int TC_DONT = 254;
    /** Telnet interpret as command, decimal 255 */
    public static final int TSC_IAC = 255;

    /** Maps decimal command values to their String counterparts */
    public final static String COMMAND_MAP[] = new String[256];

    /** The thread reading data sent by the remote host */
    protected transient Thread reader = null;

    /**
     * Not serialized, like the socket, the streams, the reader thread and the listeners. A
     * deserialized instance keeps only host, port, timeout, character set, proxy and debug
     * settings.
     */
    private transient PrintStream debugStream = System.out;

    /** The timeout, in milliseconds, for connecting to the host */
    protected int timeout = 30000;

    /**
     * Read when connect runs: it picks the decoder for incoming bytes and is handed to the output
     * stream. Null means the platform default charset on the decoding side.
     */
    private String characterSet;

    /** Controls debug output of received data */
    protected boolean debug = false;

    /** The socket to the system to which Telnet connects {@link #connect} */
    protected transient Socket socket = null;

    /** The input stream for the Telnet socket */
    protected transient TelnetInputStream input = null;

    /** The output stream for the Telnet socket */
    protected transient TelnetOutputStream output = null;

    /** The hostname to which Telnet connects */
    protected String hostname;

    /** The TCP port to which Telnet connects, 23 is the default */
    protected int port = 23;

    private transient Vector listeners = new Vector();

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        listeners = new Vector();
    }

    /**
     * Used by clearProxySettings to put the proxy settings back to their defaults.
     */
    private static final int DEFAULT_PROXY_PORT = 1080;

    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";

    private String proxyHostname = null;
    private int proxyPort = DEFAULT_PROXY_PORT;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private String proxyType = DEFAULT_PROXY_TYPE;

    /**
     * Class that allow to customise the decoding and parsing of the  telnet bytes
     */
    public abstract class ByteDecoder {

        /**
         * Method which return String from decoded bytes
         * @param buffer  initial buffer
         * @param in input stream
         * @return decoded String
         */
        public abstract String getDecodedString(byte[] buffer, InputStream in);

        /**
         * Returns size + 1 bytes with slot 0 left free for the lead byte, which the caller fills
         * in. For example, size 2 gives 3 bytes, and slots 1 and 2 are read from the stream.
         */
        public byte[] getBytes(int size, InputStream in) throws IOException {
            byte[] bytes = new byte[size+1];
            for(int i=0;i< size;i++){
                bytes[i+1] = (byte)in.read();
            }
            return bytes;
        }

    }

    /**
     * Default encoding.
     */
    public class DefaultDecoder extends ByteDecoder{
        /**
         * Decodes the single buffered byte. If no charset is set, or the name is unknown, the
         * platform default is used.
         */
        @Override
        public String getDecodedString(byte buffer[], InputStream in) {
            try{
                String charset = getCharacterSet();
                if(charset == null)
                    return new String(buffer);
                else
                    return new String(buffer,charset);
            }catch(Exception e){
                return new String(buffer);
            }
        }
    }

    /**
     * UTF-8 will need additional treatment
     */
    public class UTF8Decoder extends ByteDecoder{
        /**
         * The lead byte sets how many more bytes are read. 1111xxxx reads 3, 1110xxxx reads 2 and
         * 110xxxxx reads 1. The widest mask is tested first because a 1111xxxx byte also passes
         * the narrower masks. Example: 0xE4 & 0xF0 is 0xE0, not 0xF0, and 0xE4 & 0xE0 is 0xE0, so
         * two more bytes are read.
         */
        @Override
        public String getDecodedString(byte buffer[], InputStream in) {
            byte[] bytes = null;
            String ret = null;
            try{
                if((buffer[0] & (byte)0xf0) == (byte)0xf0){
                    bytes = getBytes(3, in);
                }else if((buffer[0] & (byte)0xe0) == (byte)0xe0){
                    bytes = getBytes(2, in);
                }else if((buffer[0] & (byte)0xc0) == (byte)0xc0){
                    bytes = getBytes(1, in);
                }
                if(bytes!= null) {
                    bytes[0]=buffer[0];
                    ret = new String(bytes, "UTF-8");
                }else{
                    ret =  new String(buffer, "UTF-8");
                }
            }catch(Exception e){
                ret = new String(buffer);
            }
            return ret;
        }
    }

    /**
     * EUC-KR encoding can use double bytes for CJK character.
     */
    public class EUCKoreanDecoder extends ByteDecoder{
        /**
         * A lead byte in 0xA1..0xFE is joined with one following byte into a double-byte
         * character. Any other byte is decoded alone.
         */
        @Override
        public String getDecodedString(byte buffer[], InputStream in) {
            byte[] bytes = null;
            String ret = null;
            try{
                int val = buffer[0] & 0xff;
                if(val >= 0xa1 && val <= 0xfe){
                    bytes = getBytes(1, in);
                }
                if(bytes!= null) {
                    bytes[0]=buffer[0];
                    ret = new String(bytes, "EUC-KR");
                }else{
                    ret =  new String(buffer, "EUC-KR");
                }
            }catch(Exception e){
                ret = new String(buffer);
            }
            return ret;
        }
    }


    /**
    Create a new Telnet object with the specified
    remote hostname.  The hostname may be an IP address or a real name.
    <p>
    If you create a new Telnet object with this method, the onus is
    on you to set the port manually through Telnet.setPort().
    @param hostname The hostname for the new Telnet object
    @see #setHostname
    @see #setPort
    */

    public Telnet(String hostname) {

        // The port keeps its default of 23 unless set.
        this.hostname = hostname;

    }

    /**
    Create a new Telnet object with the specified
    remote hostname and port number.  The hostname may be an
    IP address or a real name.
    @param host The hostname for the new Telnet object
    @param port The port number for the new Telnet object
    @see #setHostname
    @see #setPort
    */

    public Telnet(String host, int port) {

        this(host);
        this.port = port;

    }

    /**
    Create a new TCP connection to the hostname and port
    specified in the constructor for Telnet.  If a timeout greater than
    zero is set, then Telnet.connect()
    will throw a TelnetException if the timeout expires.
    <p>
    When this method is called, streams are set up between the local
    host and the remote host for sending and receiving data.  A new
    TelnetReader object is then generated, which is a thread devoted to
    receiving data sent by the remote host.  After the reader
    is started, the client fires a Telnet Connected event.
    <p>
    Users of this class must register TelnetListeners
    to receive notification of Telnet events.  Users may also
    register subclasses of TelnetAdapter for convenience.
    <B>See this class for a list of convenient event methods.</B>
    @exception TelnetException If any socket/stream I/O errors occur.
    @see java.net.Socket#connect
    @see com.elrorio.inet.util.TimedSocket#getSocket
    @see InputStream#read
    @see OutputStream#write
    @see #disconnect
    @see com.elrorio.inet.telnet.Telnet
    @see com.elrorio.inet.telnet.TelnetAdapter
    @see com.elrorio.inet.telnet.TelnetListener
    @see com.elrorio.inet.telnet.TelnetDataReceivedEvent
    @see com.elrorio.inet.telnet.WillOptionEvent
    @see com.elrorio.inet.telnet.WontOptionEvent
    @see com.elrorio.inet.telnet.DoOptionEvent
    @see com.elrorio.inet.telnet.DontOptionEvent
    @see com.elrorio.inet.telnet.DoSubOptionEvent
    */

    public void connect() throws TelnetException {

        // The order matters here. The socket is opened, the streams are wrapped, and the reader
        // starts before the connected event fires. Because of that, dataReceived may reach
        // listeners before connected does. Any failure is rethrown as TelnetException, with the
        // cause kept.
        synchronized (this) {

            try {

                // With no proxy host set, a direct socket is opened and the other proxy fields are
                // ignored.
                if (proxyHostname == null) {

                    socket = TimedSocket.getSocket(hostname, port, timeout);

                } else {

                    socket = TimedSocket.getSocket(hostname, port, timeout,
                                              proxyHostname, proxyPort,
                                              proxyUsername, proxyPassword,
                                              proxyType);

                }

                // Turns off Nagle's algorithm so small writes, such as single keystrokes and
                // command sequences, are sent at once.
                socket.setTcpNoDelay(true);

                input = new TelnetInputStream(this,socket.getInputStream());
                // The character set is captured here and in the TelnetReader constructor. Changing
                // it later has no effect until the next connect.
                output = new TelnetOutputStream(socket.getOutputStream(),characterSet);

                reader = new Thread(new TelnetReader(input));

                reader.start();

                fireTelnetConnected(hostname, port);

            } catch (Exception e) {

                throw new TelnetException(e.getMessage(), e);

            }

        }

    }

    /**
    Terminate the connection between the local host and
    the system with which Telnet is communicating.
    This method closes the streams and the socket
    of the Telnet connection.
    When this method is called, a TelnetDisconnected event
    fires.
    */

    public void disconnect() {
        // Blocks the calling thread for one second before closing. Each close is tried on its own,
        // so a failed or never-opened stream does not stop the rest. The disconnected event fires
        // on every call.
        try{
            Thread.sleep(1000);
        }catch(Exception ignored){}

        try {
            input.close();
        } catch (Exception ignored) {
        }

        try {
            output.close();
        } catch (Exception ignored) {
        }

        try {
            socket.close();
        } catch (Exception ignored) {
        }

        fireTelnetDisconnected(hostname, port);
    }

    /**
    Sets the hostname for this Telnet object.
    If you modify the hostname, you must disconnect the client
    and reconnect using the Telnet.connect() method
    for the changes to take effect.
    @param hostname The hostname for this Telnet object
    @see #disconnect
    @see #connect
   */

    public void setHostname(String hostname) {

        // Shares the lock with connect, so the hostname cannot change while a connect is in
        // progress. The new value is only used by the next connect.
        synchronized (this) {

            this.hostname = hostname;

        }

    }

    /**
    Gets the hostname for this Telnet object.
    @return The hostname for this Telnet object
    */

    public String getHostname() {

        return hostname;

    }

    /**
    Sets the port for this Telnet object.
    If you modify the port, you must disconnect the client
    and reconnect using the Telnet.connect() method
    for the changes to take effect.
    @param port The TCP port for this Telnet object
    @see #disconnect
    @see #connect
    */

    public void setPort(int port) {

        this.port = port;

    }

    /**
    Gets the port for this Telnet object.
    @return The TCP port for this Telnet object
    */

    public int getPort() {

        return port;

    }

    /**
    Sets the proxy authentication information used for
    connecting to a host. Must be called before connect() is called.
    @param proxyUsername the proxy username
    @param proxyPassword the proxy password
    */

    public void setProxyAuthentication(String proxyUsername, String proxyPassword) {

        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;

    }

    /**
    Sets the hostname and port number for the proxy.
    Must be called before connect() is called.
    @param proxyHostname the hostname of the proxy
    @param proxyPort the port number of the proxy
    */

    public void setProxyHost(String proxyHostname, int proxyPort) {

        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;

    }

    /**
    Sets the type of the proxy being used.
    @param proxyType the type of the proxy
    */

    public void setProxyType(String proxyType) {

        this.proxyType = proxyType;

    }

    /**
    Clear the proxy username, password, hostname, port, and type.
    */

    public void clearProxySettings() {

        // A null proxy host makes connect use a direct socket again.
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);

    }

    /**
    Registers a TelnetListener with this Telnet object.  Listeners will receive
    TelnetEvents that are broadcast by firing Telnet[Event Name] methods.
    @param listener The listener to be added
    @see #removeTelnetListener
    */

    public void addTelnetListener(TelnetListener listener) {

        // Vector's own methods lock the vector, so the copies taken in the fire methods always see
        // a consistent list.
        synchronized (listeners) {

            listeners.addElement(listener);

        }

    }

    /**
    Removes a TelnetListener attached to this Telnet object.
    @param listener The listener to be removed
    @see #addTelnetListener
    */

    public void removeTelnetListener(TelnetListener listener) {

        synchronized (listeners) {

            // Removes only the first match, so a listener that was added twice is still registered
            // once.
            if (listeners.contains(listener)) {

                listeners.removeElement(listener);

            }

        }

    }

    /**
    Sends a Telnet command to the remote system.
    The IAC byte and the command are written over the output stream.
    Telnet will attempt to send the command; if an error occurs, the connection
    to the remote system will be terminated.
    @param command The integer equivalent for the command
    @see #sendCommand(int,int)
    @see #COMMAND_MAP
    */

    public void sendCommand(int command) {

        // Sends IAC followed by the low 8 bits of the command. A write failure disconnects the
        // client and is not passed to the caller.
        synchronized (this) {

            try {


                byte[] buf = new byte[2];
                buf[0] = (byte) TSC_IAC;
                buf[1] = (byte) command;
                output.twrite(buf);

            } catch (Exception e) {

                disconnect();

            }

        }

    }

    /**
    Sends a Telnet command with an associated parameter.
    The IAC byte, the command and the parameter are written over the
    output stream; if an error occurs, the connection to the remote
    system will be terminated.
    @param command The integer equivalent for the command
    @param parameter The integer equivalent for the parameter
    @see #sendCommand(int)
    @see #COMMAND_MAP
    */

    public void sendCommand(int command, int parameter) {

        synchronized (this) {

            try {

                // For example, sendCommand(TC_DO, 1) sends the bytes 0xFF 0xFD 0x01.
                byte[] buf = new byte[3];
                buf[0] = (byte) TSC_IAC;
                buf[1] = (byte) command;
                buf[2] = (byte) parameter;
                output.twrite(buf);

            } catch (Exception e) {

                disconnect();

            }

        }

    }

    /**
    Getter for Telnet's input stream, which is a TelnetInputStream.
    @return The input stream this Telnet creates
    */

    public InputStream getInputStream() {

        return input;

    }

    /**
    Getter for Telnet's output stream, which is a TelnetOutputStream.
    @return The output stream this Telnet object creates
    */

    public OutputStream getOutputStream() {

        return output;

    }

    /**
     * A new reader is made on each call. It uses the platform default charset, not characterSet.
     */
    public Reader getReader(){
        return new InputStreamReader(input);
    }

    /**
    Getter for a Writer over Telnet's output stream.
    @return The writer this Telnet object creates
    */

    public Writer getWriter() {

        // A new writer is made on each call. It uses the platform default charset, not
        // characterSet.
        return new OutputStreamWriter(output);

    }

    /**
     Reads and processes a Telnet command over the socket's
     input stream.
     @param code The IAC character command to be processed
     @exception IOException If any socket/stream I/O errors occur.
     */

    protected void commandRead(int code) throws IOException {

        // Called after IAC and the command byte have been read. The next byte is always read as
        // the option code. Listeners run while this object's lock is held.
        synchronized (this) {

            int optionCode = input.tread();
            TelnetOption opt = new TelnetOption(optionCode);

            if (code == TC_WILL) {

                fireWillOption(opt);

            } else if (code == TC_WONT) {

                fireWontOption(opt);

            } else if (code == TC_DO) {

                fireDoOption(opt);

            } else if (code == TC_DONT) {

                fireDontOption(opt);

            } else if (code == TC_SB) {

                // Collects subnegotiation data up to IAC SE or end of stream. IAC IAC becomes one
                // 0xFF, and any other IAC pair is handled as a nested command. Example: 01 FF FF
                // 02 FF F0 gives the data 01 FF 02.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();

                for (int a = input.tread(); a != -1; a = input.tread()) {

                    if (a == TSC_IAC) {

                        int b = input.read();

                        if (b == TSC_IAC) {

                            bout.write(TSC_IAC);

                        } else if (b == TC_SE) {

                            break;

                        } else {

                            commandRead(b);

                        }

                    } else {

                        bout.write(a);

                    }

                }

                opt.readSubnegotiation(new ByteArrayInputStream(bout.toByteArray()));
                fireDoSubOption(opt);

            }

        }

    }

    /**
    Subnegotiates a new option.  The data that is passed
    to the remote server is written by the option itself.
    This value will be delimited by the sequence
    {TSC_IAC, TC_SE} and sent over the Telnet output stream.
    If an exception occurs, the client will be disconnected
    from the remote server.
    @param opt The Telnet option to be subnegotiated.
    */

    public void sendOptionSubnegotiation(TelnetOption opt) {

        // The whole frame, IAC SB code, data, IAC SE, is built in memory and written in one call
        // under the lock. This keeps other sends from splitting it. A failure disconnects the
        // client.
        synchronized (this) {

            try {

                ByteArrayOutputStream bout = new ByteArrayOutputStream();

                bout.write(TSC_IAC);
                bout.write(TC_SB);
                bout.write(opt.getOptionCode());

                opt.writeSubnegotiation(bout);

                bout.write(TSC_IAC);
                bout.write(TC_SE);

                output.twrite(bout.toByteArray());

            } catch (Exception e) {

                disconnect();

            }

        }

    }

    /**
    Converts an integer Telnet command code into its String counterpart.
    @param command An integer corresponding to a Telnet command
    @return The String Telnet command's name for the command code
    */

    public String getCommandName(int command) {

        // Returns null for codes with no name in COMMAND_MAP, such as 243, and throws
        // ArrayIndexOutOfBoundsException outside 0..255.
        return COMMAND_MAP[command];

    }

    /**
    Sends a WILL Telnet option command for the given option
    to the remote server.  If any socket/stream I/O
    errors occur while writing to the system, the client will
    be disconnected from the remote server.
    @param opt The TelnetOption to be written
    @see TelnetOption
    @see #sendWontOption
    @see #sendDoOption
    @see #sendDontOption
    */

    public void sendWillOption(TelnetOption opt) {

        sendCommand(TC_WILL, opt.getOptionCode());

    }

    /**
    Sends a WONT Telnet option command for the given option
    to the remote server.  If any socket/stream I/O
    errors occur while writing to the system, the client will
    be disconnected from the remote server.
    @param opt The TelnetOption to be written
    @see TelnetOption
    @see #sendWillOption
    @see #sendDoOption
    @see #sendDontOption
    */

    public void sendWontOption(TelnetOption opt) {

        sendCommand(TC_WONT, opt.getOptionCode());

    }

    /**
    Sends a DO Telnet option command for the given option
    to the remote server.  If any socket/stream I/O
    errors occur while writing to the system, the client will
    be disconnected from the remote server.
    @param opt The TelnetOption to be written
    @see TelnetOption
    @see #sendWillOption
    @see #sendWontOption
    @see #sendDontOption
    */

    public void sendDoOption(TelnetOption opt) {

        sendCommand(TC_DO, opt.getOptionCode());

    }

    /**
    Sends a DONT Telnet option command for the given option
    to the remote server.  If any socket/stream I/O
    errors occur while writing to the system, the client will
    be disconnected from the remote server.
    @param opt The TelnetOption to be written
    @see TelnetOption
    @see #sendWillOption
    @see #sendWontOption
    @see #sendDoOption
    */

    public void sendDontOption(TelnetOption opt) {

        sendCommand(TC_DONT, opt.getOptionCode());

    }

    /**
     Generates a Telnet Connected Event.
     @param hostname remote hostname to which this client connects
     @param port TCP port to which this client connects
     @see TelnetConnectedEvent
     @see #fireTelnetDisconnected
     @see TelnetDisconnectedEvent
     */

    protected void fireTelnetConnected(String hostname, int port) {

        // The listener list is copied under the lock and the listeners are called from the copy. A
        // listener can then add or remove listeners during delivery without affecting this round.
        TelnetConnectedEvent thisEvent;
        Vector thisList;

        synchronized (this) {

            thisList = (Vector)listeners.clone();
            thisEvent = new TelnetConnectedEvent(this, hostname, port);

        }

        for (int elem = 0; elem < thisList.size(); elem++) {

            ((TelnetListener) thisList.elementAt(elem)).connected(thisEvent);

        }

    }

    /**
     Generates a Telnet Disconnected Event.
     @param hostname remote hostname to which this client connects
     @param port TCP port to which this client connects
     @see TelnetDisconnectedEvent
     @see #fireTelnetConnected
     @see TelnetConnectedEvent
     */

    protected void fireTelnetDisconnected(String hostname, int port) {

        TelnetDisconnectedEvent thisEvent;
        Vector thisList;

        synchronized (this) {

            thisList = (Vector)listeners.clone();
            thisEvent = new TelnetDisconnectedEvent(this, hostname, port);

        }

        for (int elem = 0; elem < thisList.size(); elem++) {

            ((TelnetListener) thisList.elementAt(elem)).disconnected(thisEvent);

        }

    }

    /**
     Generates a Telnet Data Received Event.
     @param data the data received from the remote system
     @see TelnetDataReceivedEvent
     @see TelnetDataReceivedFactory
     */

    protected void fireDataReceived(String data) {

        Vector thisList = new Vector();

        // May return an event cached from an earlier delivery of the same text.
        TelnetDataReceivedEvent thisEvent = TelnetDataReceivedFactory.getDataReceivedEvent(this, data);

        // Debug output is written before any listener runs.
        debug(data);

        synchronized (this) {

            thisList = (Vector)listeners.clone();

        }

        for (int elem = 0; elem < thisList.size(); elem++) {

            ((TelnetListener) thisList.elementAt(elem)).dataReceived(thisEvent);

        }

    }

    /**
     Generates a WILL OPTION Event.
     @param option The WILL option
     @see WillOptionEvent
     @see #fireWontOption
     @see WontOptionEvent
     @see #fireDoOption
     @see DoOptionEvent
     @see #fireDontOption
     @see DontOptionEvent
     @see #fireDoSubOption
     @see DoSubOptionEvent
     */

    protected void fireWillOption(TelnetOption option) {

        WillOptionEvent thisEvent;
        Vector thisList;

        synchronized (this) {

            thisList = (Vector)listeners.clone();
            thisEvent = new WillOptionEvent(this, option);

        }

        for (int elem = 0; elem < thisList.size(); elem++) {

            ((TelnetListener) thisList.elementAt(elem)).willOption(thisEvent);

        }

    }

    /**
     Generates a WONT OPTION Event.
     @param option The WONT option
     @see WontOptionEvent
     @see #fireWillOption
     @see WillOptionEvent
     @see #fireDoOption
     @see DoOptionEvent
     @see #fireDontOption
     @see DontOptionEvent
     @see #fireDoSubOption
     @see DoSubOptionEvent
     */

    protected void fireWontOption(TelnetOption option) {

        WontOptionEvent thisEvent;
        Vector thisList;

        synchronized (this) {

            thisList = (Vector)listeners.clone();
            thisEvent = new WontOptionEvent(this, option);

        }

        for (int elem = 0; elem < thisList.size(); elem++) {

            ((TelnetListener) thisList.elementAt(elem)).wontOption(thisEvent);

        }

    }

    /**
     Generates a DO OPTION Event.
     @param option The DO option
     @see DoOptionEvent
     @see #fireWillOption
     @see WillOptionEvent
     @see #fireWontOption
     @see WontOptionEvent
     @see #fireDontOption
     @see DontOptionEvent
     @see #fireDoSubOption
     @see DoSubOptionEvent
     */

    protected void fireDoOption(TelnetOption option) {

        DoOptionEvent thisEvent;
        Vector thisList;

        synchronized (this) {

            thisList = (Vector)listeners.clone();
            thisEvent = new DoOptionEvent(this, option);

        }

        for (int elem = 0; elem < thisList.size(); elem++) {

            ((TelnetListener) thisList.elementAt(elem)).doOption(thisEvent);

        }

    }

    /**
     Generates a DONT OPTION event.
     @param option The DONT option
     @see DontOptionEvent
     @see #fireWillOption
     @see WillOptionEvent
     @see #fireWontOption
     @see WontOptionEvent
     @see #fireDoOption
     @see DoOptionEvent
     @see #fireDoSubOption
     @see DoSubOptionEvent

     */

    protected void fireDontOption(TelnetOption option) {

        DontOptionEvent thisEvent;
        Vector thisList;

        synchronized (this) {

            thisList = (Vector)listeners.clone();
            thisEvent = new DontOptionEvent(this, option);

        }

        for (int elem = 0; elem < thisList.size(); elem++) {

            ((TelnetListener) thisList.elementAt(elem)).dontOption(thisEvent);

        }

    }

    /**
     Generates a DO SUB OPTION Event.
     @param option The DO SUB option
     @see DoSubOptionEvent
     @see #fireWillOption
     @see WillOptionEvent
     @see #fireWontOption
     @see WontOptionEvent
     @see #fireDoOption
     @see DoOptionEvent
     @see #fireDontOption
     @see DontOptionEvent
     */

    protected void fireDoSubOption(TelnetOption option) {

        DoSubOptionEvent thisEvent;
        Vector thisList;

        synchronized (this) {

            thisList = (Vector)listeners.clone();
            thisEvent = new DoSubOptionEvent(this, option);

        }

        for (int elem = 0; elem < thisList.size(); elem++) {

            ((TelnetListener) thisList.elementAt(elem)).doSubOption(thisEvent);

        }

    }

    /**
     Turns debugging for Telnet on/off.  If the debug
     mode is true, Telnet writes debugging information via
     the protected method debug(String).
     @param debug The debug flag for this Telnet object
     @see #getDebug
     @see #debug
     */

    public void setDebug(boolean debug) {

        this.debug = debug;

    }

    /**
     Returns the debug setting for Telnet.  If the debug flag is
     set to true, Telnet writes debugging information via
     the method debug(String).
     @return The debug flag for the Telnet object
     @see #setDebug
     @see #debug
     */

    public boolean getDebug() {

        return debug;

    }

    /**
    Writes string data to the debug stream if debugging is enabled.
    @param message The string information that needs to be written
    @see #setDebug
    @see #getDebug
    @see #setDebugStream
    */

    protected void debug(String message) {
        // Uses print, not println, because received data is passed through as it arrives.
        if (debug){
            debugStream.print(message);
        }
    }

    /**
     * Gets the debugging stream
     * @return the debugging stream
     */

    public PrintStream getDebugStream(){
        return debugStream;
    }

    /**
    Sets the timeout value for connecting to a host.
    This method must be called before Telnet.connect() is called.
    @param timeout The timeout, in milliseconds, for connecting
    to a port on the host.
    @see #getTimeout
    */

    public void setTimeout(int timeout) {

        // Passed to TimedSocket when connect runs. Changing it after connecting has no effect.
        this.timeout = timeout;

    }

    /**
    Returns the timeout value, in milliseconds.
    @see #setTimeout
    */

    public int getTimeout() {

        return timeout;

    }

    /**
     * Sets the character set to be used for decoding incoming characters
     * from the telnet stream
     * @param characterSet - character set e.g. Shift-JIS, EUC-JP etc
     */
    public void setCharacterSet(String characterSet){
        this.characterSet = characterSet;
    }

    /**
     * Gets the character set to be used for decoding incoming characters
     * from the telnet stream
     */
    public String getCharacterSet(){
        return characterSet;
    }


    /**
     * Sets the debugging stream
     */
    public void setDebugStream(PrintStream debugStream){
        this.debugStream = debugStream;
    }


    /**
     * Custom reader that will read from the telnet socket
     */
    protected class TelnetReader implements Runnable {

        InputStream in = null;

        private ByteDecoder decoder = null;

        public TelnetReader(InputStream in) {
            this.in = in;
            //determine which decoder is to be used.
            String charset = getCharacterSet();
            // The name is trimmed and lower-cased. "utf-8" and "utf8" pick UTF8Decoder, "euc-kr"
            // picks EUCKoreanDecoder, and anything else picks DefaultDecoder.
            if(charset!=null){
                charset = charset.trim().toLowerCase();
                if(charset.equals("utf-8") || charset.equals("utf8")){
                    decoder = new UTF8Decoder();
                }else if(charset.equals("euc-kr")){
                    decoder = new EUCKoreanDecoder();
                }else{
                    decoder = new DefaultDecoder();
                }
            }else{
                decoder = new DefaultDecoder();
            }
        }

        /**
         * Reads one byte at a time; multibyte decoders pull their extra bytes from the same
         * stream. The loop ends at end of stream or on an IOException, and the finally block
         * always disconnects.
         */
        public void run() {
            int b = 0;
            byte buffer[] = new byte[1];
            try {
                while ((b = in.read(buffer)) != -1 && b != 0) {
                    fireDataReceived(decoder.getDecodedString(buffer,in));
                }
            }
            catch (IOException e) {
            }
            finally {
                disconnect();
            }
            return;
        }

    }

    static {

        // Only these codes have names. All other entries stay null.
        COMMAND_MAP[241] = new String("NOP");
        COMMAND_MAP[242] = new String("DM");
        COMMAND_MAP[249] = new String("GA");
        COMMAND_MAP[246] = new String("AYT");
        COMMAND_MAP[240] = new String("SE");
        COMMAND_MAP[251] = new String("WILL");
        COMMAND_MAP[252] = new String("WONT");
        COMMAND_MAP[253] = new String("DO");
        COMMAND_MAP[254] = new String("DONT");
        COMMAND_MAP[250] = new String("SB");

    }
}
