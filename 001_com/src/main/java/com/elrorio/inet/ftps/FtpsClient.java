/*
 * Runs an FTP session over a control socket that can be wrapped in TLS, either from the start or
 * after AUTH, and opens data connections in passive or active mode. Each request goes through
 * sendCommand, which writes the line and fires a command event, and then readResponse, which skips
 * preliminary replies, records the last reply and throws on a negative one. Transfers go through a
 * DataConnector: passive() installs a PassiveConnector that connects to the address the server
 * announces, and dataPort installs an ActiveConnector that listens and announces itself with PORT
 * or EPRT. The dataProtected flag is set by open and protectionLevel and copied into each
 * connector when it is built, so PROT has to come before passive() or dataPort to take effect.
 * Settings such as EPSV, EPRT and the certificate verifier are copied from the Ftps source and can
 * then be changed per client.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpCommandEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpResponseEvent;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.inet.util.ServerSocketUtil;
import com.elrorio.util.Assert;
import com.elrorio.util.IOTools;
import com.elrorio.util.StringTools;
import com.elrorio.util.Timeout;
import com.elrorio.util.net.ssl.SslContextFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class FtpsClient {

    /**
     * Byte length of an IPv4 address as returned by InetAddress.getAddress; getHostData uses it to
     * pick the PORT or EPRT format.
     */
    private static final int IP4_PACKET_LENGTH = 4;

    /**
     * Byte length of an IPv6 address; a local address of this length requires EPRT.
     */
    private static final int IP6_PACKET_LENGTH = 16;

    public static final int DEFAULT_PORT = 21;

    /**
     * Port given to the initial PassiveConnector built by open; passive() replaces that connector
     * with one using the port the server announces.
     */
    public static final int DEFAULT_DATA_PORT = 0;

    /**
     * Values for protectionLevel; only DATA_PRIVATE marks later data connections as protected.
     */
    public static final char DATA_CLEAR = 'C';

    public static final char DATA_SAFE = 'S';

    public static final char DATA_CONFIDENTIAL = 'E';

    public static final char DATA_PRIVATE = 'P';

    /**
     * Terminates every command line written by sendCommand.
     */
    public static final String EOL = "\r\n";

    /**
     * Supplies timeouts, hostname, wire encoding, feature queries and event firing; the
     * constructor also copies its initial settings.
     */
    private final Ftps source;

    private final ConnectionParameters connectionParameters;

    /**
     * Creates the TLS sockets for the control channel and the server sockets for protected
     * active-mode transfers.
     */
    private final SSLContext sslContext;

    /**
     * When non-null, restricts the cipher suites on every socket wrapped by protectSocket.
     */
    private final String[] enabledCiphers;

    private final Logger logger;

    /**
     * Strategy used by retrieve, store, list and the other transfer commands; replaced by
     * passive() and dataPort, and null after close.
     */
    private DataConnector dataConnector;

    /**
     * When true, or when autoDetectIpv6 is set, passive() decides on EPSV and overwrites this with
     * its choice.
     */
    private boolean useEPSV;

    /**
     * Counterpart of useEPSV for active mode; useActiveFtpMode overwrites it when detection runs.
     */
    private boolean useEPRT;

    //Address advertised in PORT and EPRT commands instead of the local address of the control socket.
    private String portAddress;

    /**
     * Server address recorded by a PassiveConnector when its first connect fails and it falls
     * back; once non-null, passive() tries the source hostname first and the announced address
     * second.
     */
    private String serverHost;

    /**
     * When true, clear() closes the TLS layer of the control socket before going back to the plain
     * socket.
     */
    private boolean shutdownCCC;

    /**
     * Copied into each PassiveConnector; true opens the data socket before the transfer command is
     * sent.
     */
    private  boolean connectBefore = false;

    /**
     * When set and not yet authorized, protectSocket asks it to check the session of each new TLS
     * socket.
     */
    private FtpsCertificateVerifier certificateVerifier;

    /**
     * Updated by readResponse before the negative-reply check, so it also holds the reply that
     * caused an exception.
     */
    private Response lastResponse;

    /**
     * Applied to each passive data socket before connecting, including the fallback connection.
     */
    private int sendBufferSize;

    private int receiveBufferSize;

    /**
     * When set, passive() connects to this address instead of the host given in a PASV reply.
     */
    private String ipNATAddress;

    /**
     * When true, passive() and useActiveFtpMode decide EPSV and EPRT from the address form and
     * server features even if useEPSV or useEPRT is false.
     */
    private boolean autoDetectIpv6;

    private HandshakeCompletedListener sslHandshakeCompletedListener;

    /**
     * Opens the control connection in clear text; TLS can be started later with authorize.
     */
    public static FtpsClient openPlain(Ftps source, ConnectionParameters connectionParameters, SSLContext sslContext, String enabledCiphers[], Logger logger)
            throws FtpException {
        FtpsClient client = new FtpsClient(source, connectionParameters, sslContext, enabledCiphers, logger);
        client.open(false);
        return client;
    }

    /**
     * Wraps the control socket in TLS before the server greeting is read, so the whole session
     * runs encrypted.
     */
    public static FtpsClient openProtected(Ftps source, ConnectionParameters connectionParameters, SSLContext sslContext, String enabledCiphers[], Logger logger)
            throws FtpException {
        FtpsClient client = new FtpsClient(source, connectionParameters, sslContext, enabledCiphers, logger);
        client.open(true);
        return client;
    }

    /**
     * Private so that a client is obtained only through openPlain or openProtected, which also
     * connect it.
     */
    private FtpsClient(Ftps source, ConnectionParameters connectionParameters, SSLContext sslContext, String enabledCiphers[], Logger logger) {
        this.source = source;
        this.connectionParameters = connectionParameters;
        this.sslContext = sslContext;
        this.enabledCiphers = enabledCiphers;
        this.logger = logger;
        useEPSV = this.source.getUseEPSV();
        useEPRT = this.source.getUseEPRT();
        autoDetectIpv6 = this.source.getAutoDetectIpv6();
        certificateVerifier = this.source.getFtpsCertificateVerifier();
        shutdownCCC = this.source.getShutdownCCC();
        sslHandshakeCompletedListener = this.source.getSslHandshakeCompletedListener();
    }


    /**
     * Connects, optionally wraps the socket in TLS with autoClose true, installs a default
     * PassiveConnector, applies the timeout and consumes the greeting; any exception, including a
     * negative greeting, becomes an FtpException.
     */
    private void open(boolean protect) throws FtpException {
        try {
            controlSocket = connectionParameters.createSocket();
            if (protect) {
                controlSocket = protectSocket(controlSocket, true);
            }

            // A client coming straight from the constructor has no recorded fallback, so the else
            // branch builds a connector for the control host with the source hostname as its
            // fallback.
            if (serverHost != null) {
                dataConnector = new PassiveConnector(this, this.source.getHostname(), connectionParameters.getHost(), DEFAULT_DATA_PORT, this.source.getTimeout(), protect, connectBefore );
            } else {
                dataConnector = new PassiveConnector(this, connectionParameters.getHost(), this.source.getHostname(), DEFAULT_DATA_PORT, this.source.getTimeout(), protect, connectBefore );
            }

            // Later connectors copy this flag, so with implicit TLS data connections are protected
            // until protectionLevel changes it.
            dataProtected = protect;
            // Applied before the greeting is read, so that read is bounded by the source timeout.
            setSocketTimeout(controlSocket);
            readResponse();
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Each resource is closed on its own, and nulling controlSocket is what makes isClosed true
     * and sendRequest refuse further use.
     */
    public void close() {
        IOTools.close(controlSocket);
        IOTools.close(plainControlSocket);
        if (dataConnector != null) {
            dataConnector.close();
        }
        controlSocket = null;
        plainControlSocket = null;
        dataConnector = null;
    }

    public void setAutoDetectIpv6(boolean value){
        autoDetectIpv6 = value;
    }

    public boolean getAutoDetectIpv6(){
        return autoDetectIpv6;
    }

    public boolean isClosed() {
        return (controlSocket == null);
    }

    private void ensureNotClosed() {
        if (isClosed()) {
            throw new IllegalStateException("client is closed");
        }
    }

    private  boolean isValidFormatIP(String IP){
        final int IPV4_PARTS_COUNT = 4;
        boolean retval = false;
        //Assume IP is IPV4 format
        StringTokenizer tok = new StringTokenizer(IP.substring(0, IP.length()), ".");
        if (tok.countTokens()==IPV4_PARTS_COUNT){
            retval = true;
        }
        return retval;
    }

    /**
     * Gets the address advertised in PORT and EPRT commands.
     */
    public String getPortAddress() {
        return portAddress;
    }

    /**
     * Sets the address advertised in PORT and EPRT commands instead of the local address of the
     * control connection. It can be an IP address or a host name.
     * @param portAddress The address to advertise for active data connections.
     */
    public void setPortAddress(String portAddress) {
        this.portAddress = portAddress;
    }

    /**
     * Sets whether passive data connections are opened before the transfer command (such as STOR or APPE) is sent.
     * False indicates that the command is sent first and the data connection is opened afterwards. False is the default value.
     * @param connectBeforeCommand Boolean value indicating whether to connect before sending the command.
     */
    public  void setConnectBeforeCommand(boolean connectBeforeCommand){
        // Also updates the current connector when it is passive, so the change applies to the next
        // transfer without calling passive() again.
        connectBefore = connectBeforeCommand;
        if (dataConnector != null && dataConnector instanceof PassiveConnector){
            ((PassiveConnector) dataConnector).setConnectBeforeCommand(connectBeforeCommand);
        }
    }

    /**
     * Set NAT IP address
     * @param natAddress The IP address.
     */
    public void setNATAddress(String natAddress) throws FtpException {
        // Only the four-part dotted form is checked here; passive() checks it again before use.
        if(isValidFormatIP(natAddress)){
            this.ipNATAddress = natAddress;
        } else{
            throw new FtpException("Invalid NAT IP address format");
        }
    }

    /**
     * Get NAT IP address
     * @return returns string contains NAT IP address
     */
    public String getNATAddress() {
        return this.ipNATAddress;
    }

    /**
     * Returns SSL handshake events listener, that set earlier or {@code null}.
     * @return handshake events listener.
     * @see HandshakeCompletedListener
     */
    public HandshakeCompletedListener getSslHandshakeCompletedListener() {
        return sslHandshakeCompletedListener;
    }

    /**
     * Sets an instance of {@link HandshakeCompletedListener} as SSL handshake events listener.
     * @param listener events listener.
     */
    public void setSslHandshakeCompletedListener(HandshakeCompletedListener listener) {
        this.sslHandshakeCompletedListener = listener;
    }

    /**
     * Gets whether passive data connections are opened before the transfer command is sent.
     * @return boolean value.
     */
    public  boolean getConnectBeforeCommand(){
        return connectBefore;
    }


    /**
     * Refuses a closed client, then writes the command and waits for its final reply; a negative
     * reply surfaces as FtpException.
     */
    public Response sendRequest(String command) throws FtpException {
        ensureNotClosed();

        sendCommand(command);
        return readResponse();
    }

    /**
     * @return the last response received from the FTPS server.
     */
    public Response getLastResponse() {
        return lastResponse;
    }

    /**
     * Writes the command plus CRLF in the source wire encoding, or UTF-8 when none is set,
     * flushes, then fires the command event with the full text. The log masks any command starting
     * with PASS. Any exception is logged at WARNING and rethrown as FtpException; there is no
     * isClosed check, so use after close is reported the same way.
     */
    public void sendCommand(String command) throws FtpException {
        Assert.notNull(command);

        try {
            OutputStream out = controlSocket.getOutputStream();

            if (source.getWireEncoding() != null) {
                out.write((command + EOL).getBytes(Charset.forName(source.getWireEncoding())));
            } else {
                out.write((command + EOL).getBytes(StandardCharsets.UTF_8));
            }
            out.flush();

            source.fireEvent(new FtpCommandEvent(source, command));

            if (command != null && command.startsWith("PASS")) {
                logger.info("PASS ******");
            } else {
                logger.info(command);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error sending FTP command.", e);
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * A new reader is wrapped around the control input stream on each call, using the wire
     * encoding or the platform default charset. Replies for which isPreliminary is true are logged
     * and skipped; the first other reply fires a response event, is logged, stored in lastResponse
     * and then checked, so a negative reply throws after it has been recorded.
     */
    public Response readResponse() throws FtpException {
        try {
            BufferedReader in;
            if (source.getWireEncoding() != null) {
                in = new BufferedReader(new InputStreamReader(controlSocket.getInputStream(), source.getWireEncoding()));
            } else {
                in = new BufferedReader(new InputStreamReader(controlSocket.getInputStream()));
            }

            Response response = Response.readFrom(in);
            while (response.isPreliminary()) {
                logger.info(response.toString());
                response = Response.readFrom(in);
            }

            source.fireEvent(new FtpResponseEvent(source, response.toString()));
            logger.info(response.toString());
            lastResponse = response;
            assertNoError(response);
            return response;
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * A negative reply becomes an FtpException whose message is the reply text; bufferSize
     * inspects the start of that text for a reply code.
     */
    private static void assertNoError(Response response) throws FtpException {
        if (response.isNegative()) {
            throw new FtpException(response.toString());
        }
    }

    /**
     * Socket that all commands go through; after authorize it is the TLS wrapper and after clear
     * it can be the plain socket again. Null means closed.
     */
    private Socket controlSocket;

    /**
     * Plain socket kept by authorize beneath the TLS wrapper so that clear can switch back to it;
     * null until authorize runs.
     */
    private Socket plainControlSocket;

    /**
     * Holds the TLS control socket after clear switches to the plain one, so the TLS object stays
     * referenced.
     */
    private Socket sslSocket;

    /**
     * Whether new data connectors use TLS; read only when a connector is built.
     */
    private boolean dataProtected;

    public boolean isShutdownCCC() {
        return shutdownCCC;
    }

    public void setShutdownCCC(boolean shutdownCCC) {
        this.shutdownCCC = shutdownCCC;
    }

    public void setUseEPSV(boolean useEPSV) {
        this.useEPSV = useEPSV;
    }

    public boolean getUseEPSV() {
        return this.useEPSV;
    }

    public void setUseEPRT(boolean useEPRT) {
        this.useEPRT = useEPRT;
    }

    public boolean getUseEPRT() {
        return this.useEPRT;
    }

    /**
     * Returns the reply so the caller can inspect its code.
     */
    public Response userName(String userName) throws FtpException {
        Assert.notNull(userName);
        return sendRequest("USER " + userName);
    }

    /**
     * sendCommand masks this command in the log, but the command event still receives the full
     * text.
     */
    public Response password(String password) throws FtpException {
        Assert.notNull(password);
        return sendRequest("PASS " + password);
    }

    public void account(String accountInformation) throws FtpException {
        sendRequest("ACCT " + accountInformation);
    }

    public void changeWorkingDirectory(String path) throws FtpException {
        Assert.notNull(path);

        sendRequest("CWD " + path);
    }

    public void changeToParentDirectory() throws FtpException {
        sendRequest("CDUP");
    }

    public void structureMount(String path) throws FtpException {
        Assert.notNull(path);

        sendRequest("SMNT " + path);
    }

    public void reinitialize() throws FtpException {
        sendRequest("REIN");
    }

    /**
     * An FtpException from QUIT is ignored; a closed client still fails in ensureNotClosed with
     * IllegalStateException.
     */
    public void quit() throws FtpException {
        try {
            sendRequest("QUIT");
        } catch (FtpException e) {
            // disregard
        }
    }

    private  boolean isIpv6Address(String hostName){
        boolean isIpv6Format = false;
        final int IPV4_PARTS_COUNT = 4;
        //if hostname starts with :: and ends with an embedded IPv4 address, it is IPV6 format
        if (hostName.indexOf(".") >= 3 && (hostName.startsWith("::") || hostName.startsWith("::FFFF:") || hostName.startsWith("::ffff:"))){
            String lastHextet = hostName.substring(hostName.indexOf(".")-3);
            StringTokenizer tok = new StringTokenizer(lastHextet.substring(0, lastHextet.length()), ".");
            if(tok.countTokens()==IPV4_PARTS_COUNT){
                //we can safely conclude the IP is IPV6 format.
                return true;
            }
        }
        // Counts occurrences of "::"; matchCount decides whether the eight-group rule applies.
        Pattern pattern = Pattern.compile("::");
        Matcher matcher = pattern.matcher(hostName);
        int matchCount = 0;
        while(matcher.find())
            matchCount++;
        if(matchCount > 1){
            isIpv6Format = false;
        } else {
            StringTokenizer tok = new StringTokenizer(hostName, ":", false);
            Vector<String> tokens = new Vector<String>();
            while (tok.hasMoreElements()) {
                tokens.add(tok.nextToken());
            }
            //Without "::" there should be exactly 8 groups i.e. tokens.size()==8
            if(matchCount == 0 && tokens.size() != 8){
                isIpv6Format = false;
            } else {
                isIpv6Format = true;
                String tempToken;
                //Regex for valid alpha numeric "a-f A-F 0-9" characters
                pattern = Pattern.compile("([a-fA-F]?)(\\d?)");
                for(int i=0; i<tokens.size(); i++){
                    tempToken = tokens.get(i);
                    for(int j=0; j<tempToken.length(); j++){
                        // The first character that fails to match clears the result and ends the
                        // inner loop; the outer loop then stops as well.
                        if(!pattern.matcher(Character.toString(tempToken.charAt(j))).find()){
                            isIpv6Format = false;
                            break;
                        }
                    }
                    //if any of the groups has invalid hexadecimal characters, stop
                    if(!isIpv6Format)
                        break;
                }
            }
        }
        return isIpv6Format;
    }

    /**
     * getHostData runs before useEPRT is recomputed, so the command data format follows the
     * previous useEPRT value. With detection on, EPRT stays on only if the address is IPv6 or the
     * server lists EPRT, and the data already starts with "|"; data built for PORT therefore leads
     * to PORT here.
     */
    private void useActiveFtpMode() throws FtpException {
        // determine whether client/server supports EPRT command

        ActiveModeData hostData = getHostData();

        if(this.useEPRT || this.autoDetectIpv6){
            boolean isIpv6Address = isIpv6Address(hostData.getHostname());
            if(isIpv6Address){
                logger.fine("Ipv6 hostname/IP detected : " + hostData.getHostname());
            }
            this.useEPRT = (isIpv6Address || source.isFeatureSupported("EPRT")) && hostData.isEPRTRequired();
        }

        if (this.useEPRT) {
            sendEPRTCommand(hostData.getCommandData());
        } else {
            sendPORTCommand(hostData.getCommandData());
        }
    }

    /**
     * A rejected EPRT reaches the caller unchanged as the FtpException from sendRequest.
     */
    private void sendEPRTCommand(String commandData) throws FtpException{
        String request;
        try {
            request = "EPRT " + commandData;
            sendRequest(request);
        } catch(FtpException ex) {
            throw ex;
        }
    }

    private void sendPORTCommand(String commandData) throws FtpException{
        String request;
        try {
            request = "PORT " + commandData;
            sendRequest(request);
        } catch(FtpException ex) {
            throw ex;
        }
    }

    /**
     * Picks the argument format from the address length and the current useEPRT: 16 bytes with
     * EPRT gives the "|2|" form, 4 bytes with EPRT the "|1|" form, 4 bytes without EPRT the PORT
     * form, and 16 bytes without EPRT is refused. Any other length leaves the result null.
     */
    private ActiveModeData getHostData() throws FtpException {
        ActiveModeData ret = null;

        byte[] nic = getLocalNICInterface();

        int length = nic.length;

        if (length == IP6_PACKET_LENGTH && !this.useEPRT) {
            throw new FtpException("Client is on an IPv6 network but EPRT command is not supported by server.");
        }

        if (length == IP6_PACKET_LENGTH && this.useEPRT) {
            ret = getEPRTHostDataInIpv6Format(nic);
        } else if (length == IP4_PACKET_LENGTH && this.useEPRT) {
            ret = getEPRTHostDataInIpv4Format(nic);
        } else if (length == IP4_PACKET_LENGTH && !this.useEPRT) {
            ret = getPORTHostData(nic);
        }

        return ret;
    }

    private ActiveModeData getPORTHostData(byte[] nic) {
        String result = "";
        for (int idx = 0; idx < nic.length; idx++) {
            result += ((nic[idx]) & 0xFF) + ",";
        }

        // The cast relies on dataPort having just installed an ActiveConnector.
        int port = ((ActiveConnector)dataConnector).getLocalPort();

        return new ActiveModeData(result, result + Integer.toString((port>>8)&0xFF) + "," + Integer.toString((port&0xFF)));
    }

    private ActiveModeData getEPRTHostDataInIpv4Format(byte[] nic) {
        String result = "";
        for (int idx = 0; idx < nic.length; idx++) {
            result += ((nic[idx]) & 0xFF) + ".";
        }

        String host = result.substring(0, result.length() - 1);
        result = "|1|" + host + "|" + getPortNumberFromSocketConnection() + "|";
        return new ActiveModeData(host, result);
    }

    /**
     * Turns each pair of bytes into four hex digits; adding 0x100 before formatting and dropping
     * the first digit keeps leading zeros, so byte 0x0a becomes "0a" rather than "a". The result
     * is a full eight-group address behind "|2|".
     */
    private ActiveModeData getEPRTHostDataInIpv6Format(byte[] nic) {
        String result = "";
        for (int idx = 0; idx < nic.length; idx += 2) {
            String firstByte = Integer.toString(((nic[idx] & 0xff) + 0x100), 16).substring(1);
            String secondByte = Integer.toString(((nic[idx + 1] & 0xff) + 0x100), 16).substring(1);
            result += firstByte + secondByte + ":";
        }

        String host = result.substring(0, result.length() - 1);

        result = "|2|" + host + "|" + getPortNumberFromSocketConnection() + "|";

        return new ActiveModeData(host, result);
    }

    /**
     * Splits the listening port into bytes and rebuilds it, giving back the same value for any
     * port from 0 to 65535, for example 195 * 256 + 80 = 50000.
     */
    private int getPortNumberFromSocketConnection(){
        int port = ((ActiveConnector)dataConnector).getLocalPort();
        String highPart = Integer.toString((port>>8)&0xFF);
        String lowPart = Integer.toString((port&0xFF));
        int highValue = Integer.parseInt(highPart);
        int lowValue = Integer.parseInt(lowPart);
        int value = (highValue * 256) + lowValue;
        return value;
    }

    /**
     * Closes the current connector, which releases the listening socket of an active one, binds a
     * new server socket in the given range and announces it to the server. The new connector takes
     * dataProtected as it stands now.
     */
    public void dataPort(ServerSocketUtil.PortRange portRange) throws FtpException {
        dataConnector.close();
        dataConnector = new ActiveConnector(portRange, dataProtected, sslContext);
        useActiveFtpMode();
    }

    /**
     * portAddress, when set, is resolved on each call, so a host name can yield an IPv4 or IPv6
     * address and with it the PORT or EPRT form.
     */
    private byte[] getLocalNICInterface() throws FtpException {
        byte[] addr = null;

        try {
            //portAddress, when set, replaces the local address of the control socket in PORT and EPRT commands.
            //It can be an IP address or a host name.
            if(getPortAddress() != null)
                addr = InetAddress.getByName(getPortAddress()).getAddress();
            else
                addr = this.controlSocket.getLocalAddress().getAddress();
        } catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }

        return addr;
    }

    /**
     * Decides between PASV and EPSV, sends it, parses the reply and installs a PassiveConnector
     * for the announced host and port.
     */
    public void passive(boolean firewall) throws FtpException {

        if(this.useEPSV || this.autoDetectIpv6){

            // if the hostname already is an IPv6 or IPv4 address, then do not perform the lookup

            boolean isIpv6Address =  isIpv6Address(this.source.getHostname());
            boolean isIpv4Address = isValidFormatIP(this.source.getHostname());

            if(!isIpv6Address && !isIpv4Address){

                // A hostname that is neither literal form is resolved on a separate thread, polled
                // every millisecond for up to 1000 ms; on success the source hostname is replaced
                // by the address text, so the IPv6 check below sees the literal. Exceptions here
                // are ignored and leave both flags as they were.
                try{
                    AsyncReverseDNSLookup addrLookup = new AsyncReverseDNSLookup(this.source.getHostname());
                    Timeout timeout = new Timeout(1000L);
                    addrLookup.start();
                    while(!timeout.isExceeded()){
                        Thread.sleep(1L);
                        if(addrLookup.lookupComplete){
                            this.source.setHostname(addrLookup.hostname, false);
                            logger.fine("Reverse DNS address lookup completed in " + (timeout.getValue() - timeout.remainedTime()) + " ms [" + this.source.getHostname() + "]");
                            break;
                        }
                    }
                    if(!addrLookup.lookupComplete){
                        String message = "Reverse DNS lookup unsuccessful ";
                        if(timeout.isExceeded()){
                            message += "(timed out)";
                        }
                        logger.fine(message);
                    }
                    isIpv6Address = isIpv6Address(this.source.getHostname());
                }catch(Exception ex){
                }

            }

            // EPSV is used for an IPv6 literal or when the server reports the EPSV feature.
            this.useEPSV =  isIpv6Address || this.source.isFeatureSupported("EPSV");
        }

        Response response;
        if(!this.useEPSV){
            response = sendRequest("PASV");
        } else {
            response = sendRequest("EPSV");
        }

        String text = response.getMessage();

        String host = "";
        int port;

        if(!this.useEPSV){
            // A reply without parentheses must itself hold six comma-separated fields; with
            // parentheses only the text inside them is parsed.
            if (text.indexOf('(') == -1) {
                StringTokenizer tok = new StringTokenizer(text, ",");
                if (tok.countTokens() != 6) {
                    throw new FtpException("Wrong host & port for connection");
                }
            } else {
                text = text.substring(text.indexOf('(')+1,text.indexOf(')'));
            }

            // With a NAT address, the four host fields of the reply are skipped and the NAT
            // address is used in their place.
            if (StringTools.isValidString(ipNATAddress) ){
                if (isValidFormatIP(ipNATAddress)){
                    host = ipNATAddress;
                    //skip the host field
                    for (int n = 0; n < 4; n++) {
                        text = text.substring(text.indexOf(',') + 1, text.length());
                    }
                } else {
                    throw new FtpException("Invalid NAT IP address format");
                }
            } else {
                for (int i=0;i<4;i++){
                    host += text.substring(0, text.indexOf(','));
                    text = text.substring(text.indexOf(',')+1,text.length());
                    if (i!=3){
                        host+= ".";
                    }
                }
            }

            // The last two fields are the high and low bytes of the port: 195 * 256 + 80 = 50000.
            port = Integer.parseInt(text.substring(0, text.indexOf(',')))*256 +
                    Integer.parseInt(text.substring(text.indexOf(',')+1, text.length()));
        } else {
            // EPSV replies carry only a port, so the host is the remote address of the control
            // socket.
            InetAddress address =  this.controlSocket.getInetAddress();
            String hostAddress = address.getHostAddress();
            host = hostAddress;
            String portData = parseEPSVResponse(text);
            port = Integer.parseInt(portData);
        }

        // After a fallback has been recorded, the source hostname is tried first and the announced
        // host becomes the fallback; otherwise the announced host is tried first. Proxy settings
        // are passed on only when a proxy host is configured.
        if(serverHost != null){
            if (connectionParameters.getProxyHost() == null) {
                dataConnector = new PassiveConnector(this, this.source.getHostname(), host, port, this.source.getTimeout(), dataProtected, connectBefore );
            } else {
                dataConnector = new PassiveConnector(this, this.source.getHostname(), host, port, this.source.getTimeout(), dataProtected, connectBefore,
                        connectionParameters.getProxyHost(),
                        connectionParameters.getProxyPort(),
                        connectionParameters.getProxyUserId(),
                        connectionParameters.getProxyPassword(),
                        connectionParameters.getProxyType());
            }
        } else {
            if (connectionParameters.getProxyHost() == null) {
                dataConnector = new PassiveConnector(this, host, this.source.getHostname(), port, this.source.getTimeout(), dataProtected , connectBefore );
            } else {
                dataConnector = new PassiveConnector(this, host, this.source.getHostname(), port, this.source.getTimeout(), dataProtected , connectBefore ,
                        connectionParameters.getProxyHost(),
                        connectionParameters.getProxyPort(),
                        connectionParameters.getProxyUserId(),
                        connectionParameters.getProxyPassword(),
                        connectionParameters.getProxyType());
            }
        }
    }

    public void transferMode(String mode) throws FtpException {
        Assert.notNull(mode);

        sendRequest("MODE " + mode);
    }

    public void representationType(String type) throws FtpException {
        Assert.notNull(type);

        sendRequest("TYPE " + type);
    }

    public void fileStructure(char fileStructure) throws FtpException {
        sendRequest("STRU " + fileStructure);
    }

    public void allocate(int size) throws FtpException {
        sendRequest("ALLO " + size);
    }

    public void allocate(int size, int optionsSize) throws FtpException {
        sendRequest("ALLO " + size + " R " + optionsSize);
    }

    public void restart(String serverMarker) throws FtpException {
        sendRequest("REST " + serverMarker);
    }

    /**
     * Like the other transfer methods, returns the data socket from the current connector, which
     * sends the command and reads its reply.
     */
    public Socket retrieve(String remoteFile) throws FtpException {
        Assert.notNull(remoteFile, "Remote filename may not be null.");
        return dataConnector.openConnection("RETR " + remoteFile);
    }

    public Socket store(String remoteFile) throws FtpException {
        Assert.notNull(remoteFile, "Remote filename may not be null.");
        return dataConnector.openConnection("STOR " + remoteFile);
    }

    /**
     * A null name sends bare STOU.
     */
    public Socket storeUnique(String remoteFile) throws FtpException {
        if (remoteFile != null) {
            return dataConnector.openConnection("STOU " + remoteFile);
        } else {
            return dataConnector.openConnection("STOU");
        }
    }

    public Socket append(String remoteFile) throws FtpException {
        return dataConnector.openConnection("APPE " + remoteFile);
    }

    /**
     * RNTO is sent only after RNFR succeeds, since a negative RNFR reply throws first.
     */
    public void rename(String oldName, String newName) throws FtpException {
        Assert.notNull(oldName);
        Assert.notNull(newName);

        sendRequest("RNFR " + oldName);

        sendRequest("RNTO " + newName);
    }

    public void abort() throws FtpException {
        sendRequest("ABOR");
    }

    public void delete(String path) throws FtpException {
        Assert.notNull(path);

        sendRequest("DELE " + path);
    }

    public void removeDirectory(String path) throws FtpException {
        Assert.notNull(path);

        sendRequest("RMD " + path);
    }

    public void makeDirectory(String path) throws FtpException {
        Assert.notNull(path);

        sendRequest("MKD " + path);
    }

    public String printWorkingDirectory() throws FtpException {
        return sendRequest("PWD").getMessage();
    }

    /**
     * An empty path sends bare LIST; null is refused by the assertion.
     */
    public Socket list(String pathName) throws FtpException {
        Assert.notNull(pathName);

        String command = "LIST" + (pathName.length() > 0 ? " " + pathName : "");
        return dataConnector.openConnection(command);
    }

    public Socket nameList(String pathName) throws FtpException {
        Assert.notNull(pathName);

        String command = "NLST";
        command += (pathName.length() > 0 ? " " + pathName : "");

        return dataConnector.openConnection(command);
    }

    public String siteParameters() throws FtpException {
        return sendRequest("SITE").getMessage();
    }

    public String system() throws FtpException {
        return sendRequest("SYST").getMessage();
    }

    public String status(String pathName) throws FtpException {
        return sendRequest("STAT " + pathName).getMessage();
    }

    public String help(String option) throws FtpException {
        return sendRequest("HELP " + option).getMessage();
    }

    public Response noop() throws FtpException {
        return sendRequest("NOOP");
    }

    /**
     * The TLS wrapper is created with autoClose false, so closing it later in clear leaves the
     * plain socket open; the plain socket is kept for that switch.
     */
    public void authorize(String method) throws FtpException {
        sendRequest("AUTH " + method);

        plainControlSocket = controlSocket;
        controlSocket = protectSocket(controlSocket, false);
    }


    /**
     * Takes the text inside parentheses, or from the first "|" to the end when there are none, and
     * returns the first non-empty "|"-separated token. For "(|||50000|)" the tokenizer skips the
     * empty fields and returns "50000".
     */
    private String parseEPSVResponse(String epsvResponseString)
            throws FtpException {

        int first = 0;
        int last = 0;
        if(epsvResponseString.indexOf("(")!=-1){
            first = epsvResponseString.indexOf("(");
            last = epsvResponseString.indexOf(")");
        }else{
            if(epsvResponseString.indexOf("|") != -1){
                first = epsvResponseString.indexOf("|");
                last = epsvResponseString.length();
            }else{
                throw new FtpException("Invalid EPSV response");
            }
        }

        String epsvResponse_Data = epsvResponseString.substring(first + 1, last);

        StringTokenizer epsvResponseTokenizer = new StringTokenizer(
                epsvResponse_Data.substring(0, epsvResponse_Data.length()), "|");

        String port = epsvResponseTokenizer.nextToken();

        return port;
    }

    /**
     * Layers TLS in client mode over an existing connected socket, using its remote address and
     * port; autoClose decides whether closing the TLS socket also closes the one beneath. The
     * handshake listener is attached before any handshake, and when a verifier has to check,
     * getSession starts the handshake so the peer certificate is available.
     */
    private Socket protectSocket(Socket s, boolean sslAutoClose) throws FtpException {
        SSLSocketFactory sf = this.sslContext.getSocketFactory();
        String host = s.getInetAddress().getHostAddress();
        int port = s.getPort();

        try {
            SSLSocket sslSocket = (SSLSocket) sf.createSocket(s, host, port, sslAutoClose);
            sslSocket.setUseClientMode(true);

            if (enabledCiphers != null) {
                sslSocket.setEnabledCipherSuites(enabledCiphers);
            }

            if (sslHandshakeCompletedListener != null) {
                sslSocket.addHandshakeCompletedListener(sslHandshakeCompletedListener);
            }

            if (certificateVerifier != null && !certificateVerifier.authorized()) {
                certificateVerifier.verify(sslSocket.getSession());
            }

            return sslSocket;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * CCC must be accepted before the control socket is switched back, since a negative reply
     * throws before unprotectControlSocket runs.
     */
    public void clear() throws FtpException {
        sendRequest("CCC");
        unprotectControlSocket();
    }


    /**
     * When plainControlSocket is null the control socket is left as it is, apart from the optional
     * close.
     */
    private void unprotectControlSocket() throws FtpException {
        if (shutdownCCC && controlSocket instanceof SSLSocket) {
            try {
                controlSocket.close();
            } catch (Exception e) {
                throw new FtpException(e.getMessage());
            }
        }

        if (plainControlSocket != null) {
            try {
                preventSslAlertWhileGC();

                controlSocket = plainControlSocket;
            } catch (Exception e) {
                throw new FtpException(e.getMessage(), e);
            }
        }
    }

    /**
     * Runs before controlSocket is reassigned, so it captures the TLS socket being replaced.
     */
    private void preventSslAlertWhileGC() {
        if (controlSocket instanceof SSLSocket) {
            // keep a reference to the SSL control socket after switching back to the plain socket
            sslSocket = controlSocket;
        }
    }

    /**
     * A rejection whose message starts with "502" is swallowed; any other is rethrown.
     */
    public void bufferSize() throws FtpException {

        try {
            sendRequest("PBSZ 0");
        } catch (FtpException fe) {
            // a 502 reply is ignored
            if(!fe.getMessage().startsWith("502")){
                throw fe;
            }
        }
    }

    /**
     * Only DATA_PRIVATE sets dataProtected, and it affects connectors built afterwards by
     * passive() or dataPort, not the current one.
     */
    public void protectionLevel(char level) throws FtpException {
        sendRequest("PROT " + level);
        dataProtected = (level == DATA_PRIVATE);
    }

    /**
     * The source timeout in milliseconds bounds each blocking read on the socket.
     */
    private void setSocketTimeout(Socket s) throws FtpException {
        try {
            s.setSoTimeout(source.getTimeout());
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Listens for the server's data connection in active mode; its server socket exists before
     * PORT or EPRT announces its port.
     */
    private class ActiveConnector implements DataConnector {
        private final ServerSocket server;

        /**
         * For TLS the accepted sockets are put in client mode, so the client side starts the
         * handshake on the data channel just as it does on the control channel.
         */
        private ActiveConnector(ServerSocketUtil.PortRange portRange, boolean useSSL, SSLContext sslContext) throws FtpException {
            try {
                if (!useSSL) {
                    server = ServerSocketUtil.createServerSocket(portRange);
                } else {
                    server = ServerSocketUtil.createServerSocket(sslContext.getServerSocketFactory(), portRange);
                    ((SSLServerSocket)server).setUseClientMode(true);
                }

                setServerTimeout();
            } catch (Exception e) {
                throw new FtpException(e.getMessage(), e);
            }
        }

        private void setServerTimeout() throws FtpException {
            try {
                server.setSoTimeout(source.getTimeout());
            } catch (Exception e) {
                throw new FtpException(e.getMessage(), e);
            }
        }

        /**
         * The command is sent first so the server knows to connect, and accept waits up to the
         * source timeout. The finally block reads the reply even when accept or the handshake
         * fails, so the reply to the command is consumed on both paths.
         */
        public Socket openConnection(String command) throws FtpException {
            sendCommand(command);
            try {

                Socket s = server.accept();

                // TLS data sockets try to reuse the control session and complete the handshake
                // before being returned.
                if (s instanceof SSLSocket) {
                    SSLSocket sslSocket = (SSLSocket) s;
                    reuseCommandSslSession(sslSocket);
                    sslSocket.startHandshake();
                }

                return s;
            } catch (Exception e) {
                throw new FtpException(e.getMessage(), e);
            } finally {
                readResponse();
            }
        }

        public int getLocalPort() {
            return server.getLocalPort();
        }

        /**
         * Errors while closing are ignored.
         */
        public void close() {
            try {
                server.close();
            } catch (Exception _ex) {
            }
        }
    }


    /**
     * Connects out to the host the server announced, falling back to serverHost when that fails.
     */
    private class PassiveConnector implements DataConnector {
        private ConnectionParameters params;
        private final boolean protect;

        private String serverHost;

        private FtpsClient client;

        private boolean connectBefore = false;

        /**
         * host is tried first and serverHost second; passive() swaps them once the client has
         * recorded a fallback.
         */
        private PassiveConnector(FtpsClient ftpsClient, String host, String serverHost, int port, int timeout, boolean protect, boolean connectBefore) {
            client = ftpsClient;
            params = new ConnectionParameters(host, port, timeout);
            this.protect = protect;
            this.serverHost = serverHost;
            this.connectBefore = connectBefore;
        }

        private PassiveConnector(FtpsClient ftpsClient, String host, String serverHost, int port, int timeout, boolean protect, boolean connectBefore,
                                 String proxyHost, int proxyPort, String proxyUser, String proxyPass, String proxyType) {
            client = ftpsClient;
            params = new ConnectionParameters(host, port, timeout, proxyHost, proxyPort, proxyUser, proxyPass, proxyType);
            this.protect = protect;
            this.serverHost = serverHost;
            this.connectBefore = connectBefore;
        }

        /**
         * With connectBefore false the command goes out first and the socket is opened afterwards;
         * with true the socket, including its TLS handshake, is ready before the command is sent.
         * Either way the reply is read in finally, also after a failure.
         */
        public Socket openConnection(String command) throws FtpException {
            try {
                if(!this.connectBefore)
                    sendCommand(command);

              //create a data socket to return for the client
                Socket s = createSocket() ;
                setSocketTimeout(s);

                if (protect) {
                    // autoClose true, so closing the returned TLS socket also closes the TCP
                    // socket.
                    SSLSocket sslSocket = (SSLSocket)protectSocket(s, true);

                    reuseCommandSslSession(sslSocket);

                    sslSocket.startHandshake();
                    s = sslSocket;
                }
                if(this.connectBefore)
                    sendCommand(command);
                return s;
            } catch (Exception e) {
                throw new FtpException(e.getMessage(), e);
            } finally {
                readResponse();
            }
        }

        /**
         * On an I/O failure, when the target differs from serverHost, the connection is retried
         * once with serverHost, keeping port, timeout and buffer sizes but without proxy settings,
         * and serverHost is stored on the client so later passive() calls try it first.
         */
        private Socket createSocket() throws FtpException {
            try {
                params.setSendBuffer(sendBufferSize);
                params.setReceiveBuffer(receiveBufferSize);
                return params.createSocket();
            } catch (IOException e){
                if(!params.getHost().equals(this.serverHost)){
                    logger.fine("Unable to connect to host " + params.getHost() + ".  Substituting server address " + this.serverHost);
                    client.serverHost = this.serverHost;
                    try {
                        params = new ConnectionParameters(this.serverHost, params.getPort(), params.getConnectionTimeout());
                        params.setSendBuffer(sendBufferSize);
                        params.setReceiveBuffer(receiveBufferSize);
                        return params.createSocket();
                    } catch(Exception ez){
                        throw new FtpException(ez.getMessage(), e);
                    }
                }
                throw new FtpException("Unable to connect to host " + params.getHost(), e);
            }
        }

        /**
         * Nothing is held open here; the returned data sockets belong to the caller.
         */
        public void close() {
        }

        public void setConnectBeforeCommand(boolean connectBeforeCommand){
            this.connectBefore = connectBeforeCommand;
        }
    }

    /**
     * Read by PassiveConnector as each data socket is created, so it applies to later passive
     * connections.
     */
    public void setSendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
    }

    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    /**
     * dirname must not be null; an empty name sends bare MLSD.
     */
    public Socket mlsd(String dirname) throws FtpException {
        String command = "MLSD";

        command += (dirname.length() > 0 ? " " + dirname : "");

        return dataConnector.openConnection(command);
    }

    public FtpsCertificateVerifier getFtpsCertificateVerifier() {
        return certificateVerifier;
    }

    public void setFtpsCertificateVerifier(FtpsCertificateVerifier certificateVerifier) {
        this.certificateVerifier = certificateVerifier;
    }

    /**
     * Failures are only logged, so the data channel then negotiates its own session.
     */
    private void reuseCommandSslSession(SSLSocket dataSocket){
        try {
            SslContextFactory.reuseSession((SSLSocket)this.controlSocket, dataSocket);
        } catch (Exception e) {
            logger.info("Command channel SSL session reusing is not supported in current JRE. A new SSL session for data channel will be created.");
        }
    }

    private interface DataConnector {
        Socket openConnection(String s) throws FtpException;

        void close();
    }

    /**
     * isEPRTRequired is true for EPRT-format data, which begins with "|", and false for PORT data.
     */
    private class ActiveModeData {
        private String hostname = null;
        private String commandData = null;

        private ActiveModeData(String host, String cmdData) {
            this.hostname = host;
            this.commandData = cmdData;
        }

        public String getHostname() {
            return hostname;
        }

        public String getCommandData() {
            return commandData;
        }

        public boolean isEPRTRequired() {
            return getCommandData().startsWith("|");
        }
    }


    /**
     * Resolves the name forward to its address text; lookupComplete becomes true only on success,
     * and hostname is replaced only then.
     */
    private class AsyncReverseDNSLookup extends Thread{
        private String hostname;
        private boolean lookupComplete;

        private AsyncReverseDNSLookup (String hostname){
            this.hostname = hostname;
        }

        public void run(){

            try {
                hostname = InetAddress.getByName(hostname).getHostAddress();
                lookupComplete = true;
            } catch (Exception e){
                lookupComplete = false;
            }

        }
    }

}
