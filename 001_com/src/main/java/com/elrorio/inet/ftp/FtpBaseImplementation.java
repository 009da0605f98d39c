/*
 * Implements an FTP client that runs one command connection and opens a separate data connection
 * for each transfer or listing. connect opens the command socket, reads the greeting, optionally
 * logs in (USER/PASS/ACCT, SYST to choose a listing parser, then TYPE I), loads the FEAT list,
 * caches the working directory and optionally enables MODE Z. Every command goes through
 * sendCommand and readResponse, which store the last server reply in the shared response field;
 * callers parse that field right away (PASV/EPSV data, SIZE, MDTM, PWD). Transfers and listings
 * call openDataConnection with their command, move the data, close the data connection and then
 * read the completion reply when the last reply was 1xx. Many public methods are synchronized on
 * the instance, so commands and replies on the single command channel don't interleave between
 * threads.
 */
package com.elrorio.inet.ftp;

import com.elrorio.inet.util.ServerSocketUtil;
import com.elrorio.util.Assert;
import com.elrorio.util.IOTools;
import com.elrorio.util.StringTools;
import com.elrorio.util.Timeout;
import com.elrorio.util.regex.JDKMatcherFactory;
import com.elrorio.util.regex.Matcher;
import com.elrorio.util.regex.MatcherFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.activation.MimeType;
import javax.activation.MimetypesFileTypeMap;

public class FtpBaseImplementation extends FtpImplementation {

    /**
     * Byte lengths of InetAddress.getAddress() results; getHostData uses them to tell an IPv4
     * local address (4) from an IPv6 one (16) and to pick the PORT or EPRT argument format.
     */
    private static final int IP4_PACKET_LENGTH = 4;
    private static final int IP6_PACKET_LENGTH = 16;

    /**
     * Reply classes, compared against the first character of response: replyPending tests "1",
     * failure tests "4" and "5".
     */
    private static final String FTP_REPLY_PENDING = "1";
    private static final String FTP_SUCCESS = "2";
    private static final String FTP_AWAITING_DATA = "3";
    private static final String FTP_TRY_AGAIN = "4";
    private static final String FTP_ERROR = "5";

    /**
     * Ends every command sent, joins the lines of a stored reply and is the wire line ending that
     * ASCII transfers convert to and from.
     */
    private static final String CRLF = "\r\n";

    private static final int DEFAULT_DATA_PORT = 0;

    /**
     * MLSD listings are always parsed by this one shared parser, whatever parser SYST chose at
     * login.
     */
    private static final FtpFileParser MACHINE_PARSER = new MLSDParser();
    private static final MatcherFactory REGEX_FACTORY = new JDKMatcherFactory();

    /**
     * Starts true; openDataConnection sets it to false when PASV/EPSV fails, and it stays false
     * for later transfers until setPassive is called.
     */
    private boolean passive = true;
    /**
     * Full text of the last reply, lines joined with CRLF; readResponse clears it first, so any
     * command sent between a call and the parsing of its reply overwrites what the caller expects
     * to read.
     */
    private String response = "";
    // 0 = auto, 1 = ascii, 2 = binary
    private int mode = 1;
    private int dataPort = DEFAULT_DATA_PORT;

    /**
     * Local port range handed to prepareIncoming for active-mode transfers; setDataPortStart and
     * setDataPortEnd keep start <= end.
     */
    private ServerSocketUtil.PortRange dataPortRange = new ServerSocketUtil.PortRange(DEFAULT_DATA_PORT, DEFAULT_DATA_PORT);
    /**
     * Passive and active setup cast both connections to SocketConnection to read socket addresses
     * and the listening port.
     */
    private FtpConnection cmdConnection;
    private FtpConnection dataConnection;
    /**
     * Built by initCommandStreams once the command socket is open and set to null by
     * closeCmdConnection.
     */
    private BufferedReader cmdReader;
    private BufferedWriter cmdWriter;
    /**
     * Cleared on connect; set to the control peer's address when the advertised passive host can't
     * be reached, and then preferred by getDataHost for later transfers.
     */
    private String serverHost;
    /**
     * Cached remote working directory, refreshed by connect, setDir and dirUp, and passed into the
     * events those methods fire.
     */
    private String path;
    /**
     * true opens the passive data socket before the transfer command is sent; false sends the
     * command first.
     */
    private boolean connectBefore = true;
    /**
     * When set, parseHostData uses this address with only the port taken from the PASV reply.
     */
    private String ipNATAddress = null;
    /**
     * Both flags can be rewritten during negotiation: sendPassiveCommandAndCheck and
     * useActiveFtpMode recompute them when autodetection is on, and a rejected EPSV clears
     * useEPSV.
     */
    private boolean useEPSV = false;
    private boolean useEPRT = false;
    /**
     * When true, download rethrows a failed SIZE; otherwise the transfer runs with total -1.
     */
    private boolean errorOnSizeCommand = false;
    private boolean compression = false;
    /**
     * FEAT lines from the server, filled on connect and replaced by an empty Vector when FEAT
     * fails; isFeatureSupported matches against them by prefix.
     */
    private Vector serverFeatures;

    /**
     * Port defaults to 21 and the feature list starts empty until connect loads it.
     */
    public FtpBaseImplementation(FtpConnection cmdConnection, FtpConnection dataConnection) {
        port = 21;
        this.cmdConnection = cmdConnection;
        this.dataConnection = dataConnection;
        serverFeatures = new Vector();
    }

    /**
     * Uses SocketConnection for both channels, which the casts in passive and active setup
     * require.
     */
    public FtpBaseImplementation() {
        this(new SocketConnection(), new SocketConnection());
    }

    public String getResponse() {
        return response;
    }

    public synchronized void connect() throws FtpException {
        connect(true);
    }

    /**
     * Reconnects from scratch: an existing live session is disconnected first (isConnected sends
     * NOOP), the greeting is read, and a 1xx greeting is followed by reading the real reply. The
     * feature list is loaded before the MODE Z check, which depends on it.
     */
    public synchronized void connect(boolean login) throws FtpException {
        serverHost = null;

        if (isConnected()) {
            disconnect();
        }

        debugPrint("Connecting to [" + host + "] at port " + port);
        if (proxyHostname == null) {
            cmdConnection.openOutgoing(host, port, timeout, linger, keepAlive);
        } else {
            cmdConnection.openOutgoing(host, port, timeout, keepAlive, linger, proxyHostname, proxyPort, proxyUsername, proxyPassword, proxyType);
        }

        fireEvent(new FtpConnectedEvent(this, host));
        initCommandStreams();
        // A 4xx or 5xx greeting throws here, leaving the command socket open.
        checkResponse();
        if (replyPending()) {
            checkResponse();
        }

        if (login) {
            login();
        }

        initializeServerFeatureList();

        // A failing PWD is ignored, so path keeps its previous value.
        try {
            path = getDir();
        } catch (Exception ex) {
            // ignore
        }

        // With compression off, the data connection is told explicitly so a flag left from an
        // earlier session is cleared.
        if (compression) {
            sendModeZCommand();
        } else {
            dataConnection.setCompression(false);
        }
    }

    /**
     * FEAT failure gives an empty list, so isFeatureSupported then answers false for every
     * command.
     */
    private void initializeServerFeatureList() {
        try {
            serverFeatures = getFeatures();
        } catch (FtpException ex) {
            serverFeatures = new Vector();
        }
    }

    /**
     * Chooses a listing parser only when none is set. For a SYST reply "215 UNIX Type: L8" the
     * second token "UNIX" selects UnixParser; unknown types and any failure, such as a reply with
     * one token, also fall back to UnixParser. Login always ends with TYPE I, so the mode field is
     * binary afterwards.
     */
    public synchronized void login() throws FtpException {
        authenticate();

        FtpFileParser parser = ftp.getFtpFileParser();
        if (parser == null) {
            try {
                String systemTypeResponse = issueCommandCheck("SYST");
                StringTokenizer st = new StringTokenizer(systemTypeResponse);
                st.nextToken();
                String systemType = st.nextToken();

                if (systemType.equalsIgnoreCase("UNIX")) {
                    ftp.setFtpFileParser(new UnixParser());
                } else if (systemType.equalsIgnoreCase("Windows_NT")) {
                    ftp.setFtpFileParser(new NTParser());
                } else if (systemType.equalsIgnoreCase("VMS")) {
                    ftp.setFtpFileParser(new VMSParser());
                } else if (systemType.equalsIgnoreCase("OS/400")) {
                    ftp.setFtpFileParser(new AS400Parser());
                } else {
                    ftp.setFtpFileParser(new UnixParser());
                }
            } catch (Exception e) {
                ftp.setFtpFileParser(new UnixParser());
            }
        }

        sendCommandAndCheck("TYPE I");
        mode = Ftp.BINARY;
    }

    /**
     * The data connection is closed first; QUIT and the disconnect event only happen when the
     * command socket is still open.
     */
    public synchronized void disconnect() {
        if (dataConnection.isOpen()) {
            dataConnection.close();
        }
        if (cmdConnection.isOpen()) {
            closeCmdConnection();
            fireEvent(new FtpDisconnectedEvent(this, host));
        }
    }

    /**
     * Open socket plus a NOOP round trip. A 5xx NOOP reply still counts as alive because the
     * server answered; a 4xx reply or an I/O failure counts as lost and fires
     * FtpConnectionLostEvent.
     */
    public synchronized boolean isConnected() {
        boolean available = false;
        boolean open = cmdConnection.isOpen();

        if (open) {
            try {
                noop();
                available = true;
            } catch (FtpException ftpe) {
                // The FtpException from checkResponse carries the reply text as its message, so
                // its first character is the reply class.
                if (ftpe.getMessage().startsWith(FTP_ERROR)) {
                    available = true;
                }
            }
        }

        if (open && !available) {
            fireEvent(new FtpConnectionLostEvent(ftp, host));
        }

        return (open && available);
    }

    /**
     * Sends any command without failing on 4xx/5xx; a 1xx first reply is followed by a second
     * read, and the final reply text is returned.
     */
    public synchronized String issueCommand(String command) throws FtpException {
        sendCommand(command);
        readResponse();
        if (replyPending()) {
            readResponse();
        }
        return response;
    }

    /**
     * Like issueCommand, but a 4xx or 5xx in either the first or the second reply throws
     * FtpException.
     */
    public String issueCommandCheck(String command) throws FtpException {
        sendCommandAndCheck(command);
        if (replyPending()) {
            checkResponse();
        }
        return response;
    }

    /**
     * Prefix match on trimmed FEAT lines: asking for "MDTM" matches a line "MDTM", and "MODE Z"
     * matches any line starting with it. An empty list always gives false.
     */
    public boolean isFeatureSupported(String command) {
        command = command.trim();

        for (int i = 0; i < serverFeatures.size(); i++) {
            String currentFeature = serverFeatures.get(i).toString().trim();
            if (currentFeature.startsWith(command)) {
                return true;
            }
        }

        return false;
    }

    /**
     * With an offset, REST is sent through openDataConnection and STOR follows, so the append flag
     * is ignored. The caller must close the returned stream, whose close reads the completion
     * reply, before sending another command.
     */
    public synchronized OutputStream getOutputStream(String fileName, boolean append, long off) throws FtpException {
        Assert.notNull(fileName, "Remote filename may not be null.");

        if (off <= 0) {
            openDataConnection((append ? "APPE " : "STOR ") + fileName);
        } else {
            openDataConnection("REST " + off);
            sendCommandAndCheck("STOR " + fileName);
        }
        return new DataConnectionOutputStream(this, dataConnection);
    }

    /**
     * STOU from offset 0; returns the name the server assigned.
     */
    public synchronized String uploadUnique(InputStream in, String fileName) throws FtpException {
        return upload(in, fileName, false, 0, 0, true);
    }

    /**
     * Walks back from the end until the character before i is '/', keeping what follows:
     * "dir/sub/a.txt" gives "a.txt", "a.txt" comes back whole. The loop checks i-1 from length-2
     * down, so a trailing '/' is kept: "a/" comes back as "a/". An empty name makes substring
     * throw.
     */
    private synchronized String removePathFromFileName(String pathName) {

        String fileName = "";
        int i = 0;

        for (i = (pathName.length() - 1); (i > 0) && (pathName.charAt(i - 1) != '/'); i--) {

        }
        fileName = pathName.substring(i, pathName.length());

        return fileName;
    }

    /**
     * Picks the server-assigned name out of the STOU reply. With fileName "dir/a.txt" and reply
     * "150 FILE: a.txt.1", the bare name "a.txt" is found inside the token "a.txt.1", which is
     * returned. With no match or a null name, the last token is taken, and a trailing '.' is
     * dropped, so "... stored as x123." gives "x123".
     */
    private synchronized String searchFileUniqueName(String response, String fileName) {

        String remoteFile = "";

        if ((fileName != null) && (response != null)) {
            fileName = removePathFromFileName(fileName);
            StringTokenizer st = new StringTokenizer(response);
            boolean found = false;

            while (st.hasMoreElements() && (!found)) {
                String token = (String) st.nextElement();

                if (token.indexOf(fileName) != -1) {
                    found = true;
                    remoteFile = token;
                }
            }

            // No token contained the bare name, so the last whitespace-separated token of the
            // reply is used.
            if (remoteFile.equals("")) {
                st = new StringTokenizer(response);
                while (st.hasMoreElements()) {
                    remoteFile = (String) st.nextElement();
                }
            }
        } else if ((fileName == null) && (response != null)) {
            StringTokenizer st = new StringTokenizer(response);
            while (st.hasMoreElements()) {
                remoteFile = (String) st.nextElement();
            }
        }

        if (remoteFile.endsWith(".")) {
            remoteFile = remoteFile.substring(0, remoteFile.length() - 1);

        }

        return remoteFile;
    }

    /**
     * skip is called with off before any command, then TYPE is chosen when autoMode is on. The
     * data connection is always closed in finally, and the completion reply is read only when the
     * last reply was 1xx. Returns the STOU name, or "" when unique is false.
     */
    public synchronized String upload(InputStream in, String remoteName, boolean append, long off, long total, boolean unique) throws FtpException {

        String responseFileName = "";

        skip(in, off);

        if (autoMode) {
            setAutoTransferMode();
        }
        try {
            if (unique) {
                if (remoteName != null) {
                    openDataConnection("STOU " + remoteName);
                } else {
                    openDataConnection("STOU");
                }

                //extract unique file name from response
                responseFileName = searchFileUniqueName(response, remoteName);

            } else if (off <= 0) {
                openDataConnection((append ? "APPE " : "STOR ") + remoteName);
            } else {
                openDataConnection("REST " + off);
                sendCommandAndCheck("STOR " + remoteName);
            }

            // The raw data stream is used because the finally block reads the completion reply
            // itself.
            OutputStream out = dataConnection.getOutputStream();
            long startTime = System.currentTimeMillis();

            // Direction 0 means upload: in ASCII mode local line endings become CRLF; the returned
            // count includes the starting offset.
            off = transmit(in, out, 0, off, total);
            long totalTime = (System.currentTimeMillis() - startTime);
            if (remoteName == null) {
                fireEvent(new FtpUploadEvent(ftp, responseFileName, path, targetPath, off, totalTime));
            } else {
                fireEvent(new FtpUploadEvent(ftp, remoteName, path, targetPath, off, totalTime));
            }
        } finally {
            // Closing the data connection ends the file for the server; afterwards a pending 1xx
            // reply is followed by reading the transfer result.
            dataConnection.close();
            if (replyPending()) {
                checkResponse();
            }
        }

        return responseFileName;
    }

    /**
     * Same REST/RETR sequencing as getOutputStream; closing the returned stream reads the
     * completion reply.
     */
    public synchronized InputStream getInputStream(String remoteName, long off) throws FtpException {
        Assert.notNull(remoteName, "Remote filename may not be null.");

        if (off <= 0) {
            openDataConnection("RETR " + remoteName);
        } else {
            openDataConnection("REST " + off);
            sendCommandAndCheck("RETR " + remoteName);
        }
        return new DataConnectionInputStream(this, dataConnection);
    }

    /**
     * SIZE supplies the progress total; if it fails, total stays -1 unless errorOnSizeCommand asks
     * for the error. Direction 1 means download, so in ASCII mode CRLF becomes the local line
     * ending.
     */
    public synchronized void download(OutputStream out, String remoteName, long off) throws FtpException {
        long total = -1;

        try {
            total = getFileSize(remoteName);
        } catch (FtpException e) {
            if (errorOnSizeCommand) {
                throw e;
            }
        }

        if (autoMode) {
            setAutoTransferMode();
        }

        try {
            if (off <= 0) {
                openDataConnection("RETR " + remoteName);
            } else {
                openDataConnection("REST " + off);
                sendCommandAndCheck("RETR " + remoteName);
            }

            InputStream in = dataConnection.getInputStream();
            long startTime = System.currentTimeMillis();

            off = transmit(in, out, 1, off, total);
            long totalTime = (System.currentTimeMillis() - startTime);

            fireEvent(new FtpDownloadEvent(ftp, remoteName, path, targetPath, off, totalTime));
        } finally {
            dataConnection.close();
            if (replyPending()) {
                checkResponse();
            }
        }
    }

    /**
     * A reply "213 1024" gives 1024 from its second token; a reply with one token throws
     * NoSuchElementException, a non-numeric token throws FtpException.
     */
    public synchronized long getFileSize(String remoteName) throws FtpException {
        sendCommandAndCheck("SIZE " + remoteName);

        StringTokenizer st = new StringTokenizer(response);
        st.nextToken();
        String result = st.nextToken();

        try {
            return Long.parseLong(result);
        } catch (NumberFormatException ex) {
            throw new FtpException("unrecognized file size returned: " + result);
        }
    }

    /**
     * The second token of the MDTM reply is read in getTimeZone(); DateFormat.parse(String) needs
     * only a leading match, so trailing text such as fractional seconds is ignored.
     */
    public synchronized Date getFileTimeStamp(String remoteName) throws FtpException {
        sendCommandAndCheck("MDTM " + remoteName);

        StringTokenizer st = new StringTokenizer(response);
        st.nextToken();
        String timestamp = st.nextToken();

        // expected timestamp format is yyyyMMddHHmmss
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(getTimeZone());

        try {
            return format.parse(timestamp);
        } catch (ParseException pe) {
            throw new FtpException("unrecognized date format returned: " + timestamp);
        }
    }

    /**
     * Formats the date in getTimeZone() so it matches the zone used by getFileTimeStamp.
     */
    public synchronized void setFileModificationTime(String remoteName, Date date) throws FtpException {
        // timestamp format is yyyyMMddHHmmss
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(getTimeZone());

        String dateString = format.format(date);
        sendCommandAndCheck("MFMT " + dateString + " " + remoteName);
    }

    /**
     * No time zone is set here, so the date is formatted in the JVM's default zone.
     */
    public synchronized void setFileCreationTime(String remoteName, Date date) throws FtpException {
        // timestamp format is yyyyMMddHHmmss
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = format.format(date);
        sendCommandAndCheck("MFCT " + dateString + " " + remoteName);
    }

    public synchronized void deleteFile(String remoteName) throws FtpException {
        sendCommandAndCheck("DELE " + remoteName);
        fireEvent(new FtpDeleteFileEvent(this, remoteName, path));
    }

    /**
     * RNTO is sent only after RNFR succeeds; a failing RNFR throws before the rename target is
     * named.
     */
    public synchronized void renameFile(String remoteName, String newName) throws FtpException {
        sendCommandAndCheck("RNFR " + remoteName);
        sendCommandAndCheck("RNTO " + newName);
        fireEvent(new FtpRenameFileEvent(this, remoteName, newName, path));
    }

    /**
     * A null or empty filter sends a bare LIST. Lines are rejoined with CRLF whatever terminator
     * the server used.
     */
    public synchronized String getDirListingAsString(String filter) throws FtpException {
        String command = "LIST";
        command += (filter != null && filter.length() > 0 ? " " + filter : "");
        StringBuffer results = new StringBuffer();
        try {
            openDataConnection(command);


            InputStreamReader in = getInputStreamReader(dataConnection.getInputStream());
            BufferedReader reader = new BufferedReader(in);

            String line = null;

            while ((line = reader.readLine()) != null) {
                results.append(line).append(CRLF);
            }

            return results.toString();
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        } finally {
            dataConnection.close();
            if (replyPending()) {
                checkResponse();
            }
        }
    }

    /**
     * Parses the LIST output with the parser chosen at login or set by the caller, and fires a
     * listing event over the same Vector it returns.
     */
    public synchronized Vector getDirListing(String filter) throws FtpException {
        String command = "LIST";
        command += (filter != null && filter.length() > 0 ? " " + filter : "");
        try {
            openDataConnection(command);

            InputStreamReader in = getInputStreamReader(dataConnection.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            FtpFileParser parser = ftp.getFtpFileParser();
            Vector files = new Vector();

            Enumeration e = parser.parse(reader);
            while (e.hasMoreElements()) {
                files.addElement(e.nextElement());
            }

            raiseListingEvent(files);
            return files;
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        } finally {
            dataConnection.close();
            if (replyPending()) {
                checkResponse();
            }
        }
    }

    /**
     * MLST is handled by an MLSTRequest executed through an FtpProtocolInterpreter over this
     * instance.
     */
    @Override
    public FtpFile getMachineFileListing(String filename) throws FtpException {
        MLSTRequest request = new MLSTRequest();
        request.setFilename(filename);
        request.execute(new FtpProtocolInterpreter(this));
        return request.getFile();
    }

    /**
     * Parses MLSD output with MACHINE_PARSER and keeps only files whose name matches the filter;
     * when filter fails StringTools.isValidString, Matcher.POSITIVE is used. A bad pattern throws
     * before any command is sent.
     */
    @Override
    public Vector getMachineDirListing(String dirname, String filter) throws FtpException {
        Matcher regex = createRegex(filter);

        try {
            openDataConnection("MLSD " + dirname);

            InputStreamReader in = getInputStreamReader(dataConnection.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            Vector files = new Vector();

            Enumeration e = MACHINE_PARSER.parse(reader);
            while (e.hasMoreElements()) {
                FtpFile file = (FtpFile) e.nextElement();
                if (regex.matches(file.getFilename())) {
                    files.addElement(file);
                }
            }

            raiseListingEvent(files);
            return files;
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            dataConnection.close();
            if (replyPending()) {
                checkResponse();
            }
        }
    }

    @Override
    public Vector getMachineDirListing(String dirname) throws FtpException {
        return getMachineDirListing(dirname, null);
    }

    /**
     * FEAT goes through a FeatRequest; the resulting array is copied into a new Vector.
     */
    @Override
    public Vector getFeatures() throws FtpException {
        FeatRequest request = new FeatRequest();
        request.execute(new FtpProtocolInterpreter(this));
        return new Vector(Arrays.asList(request.getFeatures()));
    }

    /**
     * NLST lines are kept as raw strings, one per line, without parsing.
     */
    public synchronized Vector getNameListing(String filter) throws FtpException {
        String command = "NLST";
        command += (filter != null && filter.length() > 0 ? " " + filter : "");
        try {
            openDataConnection(command);

            InputStreamReader in = getInputStreamReader(dataConnection.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            Vector files = new Vector();

            String line;
            while ((line = reader.readLine()) != null) {
                files.addElement(line);
            }

            raiseListingEvent(files);
            return files;
        } catch (IOException ex) {
            throw new FtpException(ex.getMessage(), ex);
        } finally {
            dataConnection.close();
            if (replyPending()) {
                checkResponse();
            }
        }
    }

    /**
     * The PWD reply is parsed by CurrentDirectoryFormat; any parse exception becomes FtpException.
     */
    public synchronized String getDir() throws FtpException {
        sendCommandAndCheck("PWD");
        try {
            return CurrentDirectoryFormat.parse(response);

        } catch (Exception pe) {
            throw new FtpException("Unable to retrieve remote directory path", pe);
        }
    }

    /**
     * Not synchronized; takes the text between the first and last double quote without undoubling
     * inner quotes, so a reply `257 "/home/u" is current` gives /home/u. With no quote or a single
     * one, substring throws and is wrapped in FtpException.
     */
    public String getDirWithNoThreadSynhronization() throws FtpException {
        sendCommandAndCheck("PWD");

        try {
            return response.substring(response.indexOf("\"") + 1, response.lastIndexOf("\""));
        } catch (Exception pe) {
            throw new FtpException("Unable to retrieve remote directory path", pe);
        }
    }

    /**
     * Re-reads PWD after CWD so path holds the server's absolute form, not the argument as given.
     */
    public synchronized void setDir(String remoteName) throws FtpException {
        sendCommandAndCheck("CWD " + remoteName);
        path = getDir();
        fireEvent(new FtpChangeDirEvent(this, path));
    }

    public synchronized void dirUp() throws FtpException {
        sendCommandAndCheck("CDUP");
        path = getDir();
        fireEvent(new FtpChangeDirEvent(this, path));
    }

    public synchronized void setErrorOnSizeCommand(boolean error) {
        errorOnSizeCommand = error;
    }

    public synchronized boolean getErrorOnSizeCommand() {
        return errorOnSizeCommand;
    }

    public synchronized void makeDir(String remoteName) throws FtpException {
        sendCommandAndCheck("MKD " + remoteName);
        fireEvent(new FtpCreateDirEvent(this, remoteName, path));
    }

    /**
     * The recursive branch hands off to deleteDirRecursive; only the plain RMD branch fires the
     * delete event here.
     */
    public synchronized void deleteDir(String remoteName, boolean recurse) throws FtpException {
        if (recurse) {
            deleteDirRecursive(remoteName);
        } else {
            sendCommandAndCheck("RMD " + remoteName);
            fireEvent(new FtpDeleteDirEvent(this, remoteName, path));
        }
    }

    /**
     * Returns the reply after its first space, trimmed: "215 UNIX Type: L8" gives "UNIX Type: L8".
     * A reply without a space makes substring throw.
     */
    public synchronized String getSystemType() throws FtpException {
        sendCommandAndCheck("SYST");
        return response.substring(response.indexOf(" ")).trim();
    }

    public synchronized String noop() throws FtpException {
        sendCommandAndCheck("NOOP");
        return response;
    }

    /**
     * 0 means automatic, otherwise the last mode set (1 ascii, 2 binary).
     */
    public synchronized int getTransferMode() {
        if (autoMode) {
            return 0;
        }
        return mode;
    }

    public synchronized void setUseEPSV(boolean useEPSV) {
        this.useEPSV = useEPSV;
    }

    public synchronized boolean getUseEPSV() {
        return useEPSV;
    }

    public synchronized boolean getUseEPRT() {
        return useEPRT;
    }

    public synchronized void setUseEPRT(boolean value) {
        useEPRT = value;
    }

    /**
     * Mode 0 sends no TYPE, so the server keeps its current type. The field is stored only after
     * the TYPE command succeeds; transmit treats every value except 2 as ASCII.
     */
    public synchronized void setTransferMode(int mode) throws FtpException {
        ensureConnected();

        switch (mode) {
            case 0: // auto
                break;
            case 1: // ascii
                sendCommandAndCheck("TYPE A");
                break;
            case 2: // binary
                sendCommandAndCheck("TYPE I");
                break;
            default:
                throw new FtpException("wrong mode passed: " + mode);
        }

        this.mode = mode;
    }

    /**
     * Guesses the type from targetFile's extension: "notes.txt" maps to text/plain, so ASCII; a
     * type whose primary part isn't "text" selects binary. TYPE is sent only when the current mode
     * differs, and any failure, including a failing TYPE, is wrapped in FtpException.
     */
    private synchronized void setAutoTransferMode() throws FtpException {
        MimetypesFileTypeMap map = new MimetypesFileTypeMap();
        String tmpContentType = map.getContentType(targetFile);

        try {
            MimeType type = new MimeType(tmpContentType);
            boolean isAscii = type.getPrimaryType().equals("text");
            if (isAscii && mode == 2) {
                setTransferMode(1);
            } else if (!isAscii && mode != 2) {
                setTransferMode(2);
            }
        } catch (Exception e) {
            throw new FtpException("Error setting transfer mode.", e);
        }
    }

    public synchronized boolean isPassive() {
        return passive;
    }

    public synchronized void setPassive(boolean passive) {
        this.passive = passive;
    }

    public synchronized void setSendBufferSize(int sendBufferSize) {
        dataConnection.setSendBufferSize(sendBufferSize);
    }

    public synchronized void setReceiveBufferSize(int receiveBufferSize) {
        dataConnection.setReceiveBufferSize(receiveBufferSize);
    }

    /**
     * Only checks for four '.'-separated tokens, without checking that they are numbers.
     */
    public synchronized void setNATAddress(String ipAddress) throws FtpException {
        if (isValidFormatIP(ipAddress)) {
            ipNATAddress = ipAddress;
        } else {
            throw new FtpException("Invalid NAT IP address format");
        }
    }

    public synchronized String getNATAddress() {
        return ipNATAddress;
    }

    public synchronized void setCompression(boolean compression) {
        this.compression = compression;
    }

    public synchronized boolean getCompression() {
        return compression;
    }

    /**
     * Parses the first three characters: "230 Logged in" gives 230; a short or non-numeric reply
     * gives -1.
     */
    public synchronized int getResponseCode() {
        try {
            return Integer.parseInt(response.substring(0, 3));
        } catch (Exception se) {
            return -1;
        }
    }

    public synchronized int getDataPort() {
        return dataPort;
    }

    public synchronized void setConnectBeforeCommand(boolean connect) {
        connectBefore = connect;
    }

    public synchronized boolean getConnectBeforeCommand() {
        return connectBefore;
    }

    public synchronized void setDataPort(int dataPort) {
        this.dataPort = dataPort;
    }

    public synchronized int getDataPortStart() {
        return dataPortRange.start;
    }

    public synchronized int getDataPortEnd() {
        return dataPortRange.end;
    }

    /**
     * The check runs against the current end, so raising the range from (0,0) to (5000,5100) needs
     * setDataPortEnd(5100) before setDataPortStart(5000); the other order throws.
     */
    public synchronized void setDataPortStart(int dataPort) {
        if (dataPort > getDataPortEnd())
            throw new IllegalArgumentException("Invalid assigment. The start data port must be minor or equal than the end data port");
        dataPortRange = new ServerSocketUtil.PortRange(dataPort, dataPortRange.end);
    }

    /**
     * Mirror of setDataPortStart: the new end is checked against the current start.
     */
    public synchronized void setDataPortEnd(int dataPort) {
        if (dataPort < getDataPortStart())
            throw new IllegalArgumentException("Invalid assigment. The end data port must be greater or equal than the start data port");
        dataPortRange = new ServerSocketUtil.PortRange(dataPortRange.start, dataPort);
    }

    /**
     * A 230 after USER means logged in without a password, so PASS is skipped; any other code,
     * including -1 for an unparsable reply, sends PASS when a password is set. ACCT is sent
     * whenever an account is set.
     */
    private synchronized void authenticate() throws FtpException {
        sendCommandAndCheck("USER " + user);

        int responseCode = 0;

        try {
            responseCode = getResponseCode();
        } catch (Exception e) {
            throw new FtpException("Unable to parse response code from server reply : " + response);
        }

        if (responseCode != 230) {
            if (password != null) {
                sendCommandAndCheck("PASS " + password);
            }
        }

        if (account != null) {
            sendCommandAndCheck("ACCT " + account);
        }
    }


    /**
     * Both values are sent inside double quotes; sendCommand masks this command in debug output.
     */
    public synchronized void changePassword(String oldPassword, String newPassword) throws FtpException {
        sendCommandAndCheck("SITE PSWD \"" + oldPassword + "\" \"" + newPassword + "\"");
    }

    /**
     * QUIT errors are ignored so the socket is always closed; the nulled streams and closed socket
     * make later commands fail in ensureConnected.
     */
    private void closeCmdConnection() {
        try {
            sendCommandAndCheck("QUIT");
        } catch (Exception e) {
            // ignore
        }

        cmdConnection.close();
        cmdReader = null;
        cmdWriter = null;
    }


    /**
     * Every command passes through here: it checks the socket, fires the command event, writes the
     * command plus CRLF and flushes at once, since the reply read that follows depends on the
     * command having been sent. A write failure becomes FtpConnectionLostException.
     */
    public void sendCommand(String command) throws FtpException {
        ensureConnected();

        fireEvent(new FtpCommandEvent(ftp, command));
        try {
            // keep passwords out of the debug output
            if (command != null && command.startsWith("PASS ")) {
                debugPrint("PASS ********");
            } else if (command != null && command.startsWith("SITE PSWD ")) {
                debugPrint("SITE PSWD ********");
            } else {
                debugPrint(command);
            }
            cmdWriter.write(command + CRLF);
            cmdWriter.flush();
        } catch (IOException ex) {
            throw new FtpConnectionLostException(ex.getMessage(), ex);
        }
    }

    private void sendCommandAndCheck(String command) throws FtpException {
        sendCommand(command);
        checkResponse();
    }

    /**
     * Compression on the data connection is switched on only after the server accepts MODE Z; a
     * rejection throws from checkResponse before setCompression(true).
     */
    private void sendModeZCommand() throws FtpException {
        if (isFeatureSupported("MODE Z")) {
            sendCommand("MODE Z");
            checkResponse();
            dataConnection.setCompression(true);
        } else {
            dataConnection.setCompression(false);
        }
    }

    /**
     * 4xx and 5xx throw with the reply text as the message; 1xx, 2xx and 3xx replies pass.
     */
    private void checkResponse() throws FtpException {
        readResponse();
        if (failure()) {
            throw new FtpException(response);
        }
    }

    /**
     * Reads one complete reply into response and fires a response event. A stream that ends before
     * any line leaves response as "", which neither replyPending nor failure treats as special.
     */
    public void readResponse() throws FtpException {
        response = "";

        String line = null;
        StringBuffer buffer = new StringBuffer();

        try {
            // skip empty lines preceding the server reply
            line = cmdReader.readLine();
            if ((line != null) && (line.trim().equals(""))) {
                do {
                    line = cmdReader.readLine();
                } while ((line != null) && line.equals(""));
            }
            debugPrint(line);
            if (line != null)
                buffer.append(line).append(CRLF);
            // A line such as "211-Features:" starts a multi-line reply that is read to its closing
            // line.
            if (isMultilineResponse(line)) {
                readMultiLineResponse(buffer);
            }
        } catch (IOException ex) {
            throw new FtpConnectionLostException(ex.getMessage(), ex);
        }

        response = buffer.toString();
        fireEvent(new FtpResponseEvent(ftp, response));
    }


    /**
     * Uses encodingWire when set, otherwise UTF-8, for both reader and writer; an unknown encoding
     * name surfaces as FtpException.
     */
    private void initCommandStreams() throws FtpException {
        try {
            InputStream in = cmdConnection.getInputStream();
            OutputStream out = cmdConnection.getOutputStream();

            if ((encodingWire) != null) {
                cmdReader = new BufferedReader(new InputStreamReader(in, encodingWire));
                cmdWriter = new BufferedWriter(new OutputStreamWriter(out, encodingWire));
            } else {
                cmdReader = new BufferedReader(new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                cmdWriter = new BufferedWriter(new OutputStreamWriter(out, java.nio.charset.StandardCharsets.UTF_8));
            }

        } catch (java.io.UnsupportedEncodingException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * The mode parameter is the direction (0 upload, 1 download), not the transfer type; the
     * binary path is chosen only when this.mode is 2, so both 0 and 1 take the ASCII path.
     */
    private long transmit(InputStream in, OutputStream out, int mode, long sent, long total) throws FtpException {
        BufferedInputStream bin = new BufferedInputStream(in);
        BufferedOutputStream bout = new BufferedOutputStream(out);

        try {
            return (this.mode == 2)
                    ? transmitBinary(bin, bout, mode, sent, total)
                    : transmitAscii(bin, bout, mode, sent, total);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Copies block by block, flushing each block, and stops early when interrupted is set. For
     * total 0 one event is fired before the loop so listeners also hear of empty files. Returns
     * the byte count including the starting offset.
     */
    private long transmitBinary(BufferedInputStream in, BufferedOutputStream out, int mode, long sent, long total) throws IOException {
        byte[] buf = new byte[blockSize];
        int read = 0;

        if (total == 0) {
            fireEvent(new FtpProgressEvent(ftp, targetFile, path, targetPath, mode, sent, read, total));
        }

        while (((read = in.read(buf)) != -1) && !interrupted) {
            out.write(buf, 0, read);
            out.flush();
            sent += read;
            if (hasListeners()) {
                fireEvent(new FtpProgressEvent(ftp, targetFile, path, targetPath, mode, sent, read, total));
            }
        }

        return sent;
    }

    /**
     * Rewrites line terminators while copying: termIn is matched byte by byte across buffer
     * boundaries with the match counter. Uploading from a system whose separator is "\n", "a\nb"
     * goes out as "a\r\nb" and sent grows by 4; downloading there, "a\r\nb" becomes "a\nb". Where
     * the local separator is already CRLF, terminators pass unchanged. Other bytes are translated
     * between disk and wire encodings one at a time.
     */
    private long transmitAscii(BufferedInputStream in, BufferedOutputStream out, int mode, long sent, long total) throws IOException, FtpException {
        String localTerm = System.getProperties().getProperty("line.separator");
        byte[] termIn = null;
        byte[] termOut = null;

        if (mode == 0) {
            termIn = localTerm.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            termOut = CRLF.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        } else {
            termIn = CRLF.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            termOut = localTerm.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        }

        if (total == 0) {
            fireEvent(new FtpProgressEvent(ftp, targetFile, path, targetPath, mode, sent, 0, total));
        }

        int i = -1;
        int match = 0;
        long nextProgressEvent = sent + blockSize;
        byte[] buf = new byte[blockSize];
        java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();

        while (((i = in.read(buf)) != -1) && !interrupted) {
            for (int j = 0; j < i; j++) {
                // A byte continuing the terminator is held back; a full match writes termOut and
                // counts its length in sent.
                if (buf[j] == termIn[match]) {
                    match++;

                    if (match == termIn.length) {
                        bout.write(termOut);
                        sent += termOut.length;
                        match = 0;
                    }

                    continue;
                }

                // A partial match that breaks off writes the held terminator bytes, and the
                // current byte then follows as is.
                if (match > 0) {
                    bout.write(termIn, 0, match);
                    sent += match;
                    match = 0;
                } else if (mode == 0) {
                    buf[j] = (byte) translateBytes(buf[j], getDiskEncoding(), getWireEncoding());
                } else {
                    buf[j] = (byte) translateBytes(buf[j], getWireEncoding(), getDiskEncoding());
                }

                bout.write(buf[j]);
                sent++;
            }

            // Output is buffered in bout and handed on once sent crosses nextProgressEvent; with
            // blockSize 4096 and sent starting at 0, the first hand-off is once sent reaches 4096.
            // nextProgressEvent only advances when listeners exist, so without them every later
            // buffer is handed on.
            if (sent >= nextProgressEvent) {
                byte[] bytes = bout.toByteArray();
                out.write(bytes);
                out.flush();
                bout.reset();
                if (hasListeners()) {
                    fireEvent(new FtpProgressEvent(ftp, targetFile, path, targetPath, mode, sent, bytes.length, total));
                    nextProgressEvent = sent + blockSize;
                }
            }
        }

        // Writes what is left in bout and always fires a final progress event, whether or not
        // listeners exist.
        byte[] remaining = bout.toByteArray();
        if ((remaining != null) && (remaining.length > 0)) {
            out.write(remaining);
            bout.reset();
        }

        out.flush();
        fireEvent(new FtpProgressEvent(ftp, targetFile, path, targetPath, mode, sent, remaining.length, total));

        return sent;
    }

    public InputStream getDataInputStream() throws FtpException {
        return dataConnection.getInputStream();
    }

    /**
     * Passive mode sends PASV or EPSV, works out the data host, connects and sends command in the
     * order set by connectBefore. If PASV/EPSV fails, passive becomes false and the recursive call
     * takes the active branch, so the later if (passive) block is skipped. Active mode listens
     * within dataPortRange, announces it with PORT or EPRT, sends command and then accepts the
     * server's connection.
     */
    public void openDataConnection(String command) throws FtpException {
        if (passive) {
            try {
                sendPassiveCommandAndCheck();
            } catch (FtpException fe) {
                passive = false;
                openDataConnection(command);
            }

            // Still true only when PASV or EPSV succeeded, and response then holds its reply.
            if (passive) {
                String[] hostData = parseHostData(response);
                // The control connection's peer address is the fallback data host.
                Socket s = ((SocketConnection) cmdConnection).getSocket();
                InetAddress address = s.getInetAddress();
                String hostAddress = address.getHostAddress();
                String dataHost = getDataHost(hostData, hostAddress);

                if (!connectBefore)
                    sendCommandAndCheck(command);
                try {
                    if (proxyHostname == null)
                        dataConnection.openOutgoing(dataHost, getPort(hostData), timeout, linger, keepAlive);
                    else
                        dataConnection.openOutgoing(dataHost, getPort(hostData), timeout, keepAlive, linger, proxyHostname, proxyPort, proxyUsername, proxyPassword, proxyType);
                    if (connectBefore)
                        sendCommandAndCheck(command);
                } catch (Exception ez) {
                    // The control address was already the target, so there is nothing else to try.
                    if (hostAddress.equals(dataHost)) {
                        throw new FtpException("Unable to connect to host " + dataHost, ez);
                    }

                    // Remembered so getDataHost uses the control address directly on later
                    // transfers.
                    serverHost = hostAddress;
                    debugPrint("Unable to connect to host " + dataHost + ". Substituting server address " + hostAddress);

                    if (dataConnection.isOpen()) {
                        dataConnection.close();
                    }

                    // The retry connects straight to the control address, without the proxy
                    // settings.
                    dataConnection.openOutgoing(hostAddress, getPort(hostData), timeout, linger, keepAlive);
                    if (connectBefore)
                        sendCommandAndCheck(command);
                }
            }
        } else {
            // The listening socket must exist before PORT/EPRT, because their argument carries its
            // local port.
            dataConnection.prepareIncoming(dataPortRange, timeout);
            useActiveFtpMode();
            sendCommandAndCheck(command);
            dataConnection.openIncoming(timeout, linger);
        }
    }

    /**
     * Without a NAT address, an advertised host that differs from the control peer (or from host
     * when a proxy is used) is replaced by it, so the server's passive address is only followed
     * when it matches. With a NAT address set, parseHostData already put that address in hostData
     * and it is used as is.
     */
    private String getDataHost(String[] hostData, String hostAddress) {
        String dataHost = (serverHost != null ? serverHost : getHost(hostData));
        if (StringTools.isValidString(ipNATAddress)) {
            return dataHost;
        }
        String controlHost = (proxyHostname == null ? hostAddress : host);
        if (!controlHost.equals(dataHost)) {
            debugPrint("Passive address " + dataHost + " differs from server address. Using " + controlHost);
            dataHost = controlHost;
        }
        return dataHost;
    }

    /**
     * Because getHostData already chose the format from the earlier useEPRT value, and
     * isEPRTRequired is true only for that EPRT form, this step can turn useEPRT off but never on.
     */
    private void useActiveFtpMode() throws FtpException {
        ActiveModeData hostData = getHostData();

        if (useEPRT || autoDetectIpv6) {
            boolean isIpv6Address = isIpv6Address(hostData.getHostname());

            if (isIpv6Address) {
                debugPrint("Ipv6 hostname/IP detected : " + hostData.getHostname());
            }

            useEPRT = ((isIpv6Address || isFeatureSupported("EPRT")) && hostData.isEPRTRequired());
        }

        if (useEPRT) {
            sendEPRTCommandAndCheck(hostData.getCommandData());
        } else {
            sendPORTCommandAndCheck(hostData.getCommandData());
        }

    }

    /**
     * The catch rethrows unchanged, so failures reach the caller as from sendCommandAndCheck.
     */
    private void sendEPRTCommandAndCheck(String hostData) throws FtpException {
        try {
            sendCommandAndCheck("EPRT " + hostData);

        } catch (FtpException e) {
            throw e;
        }
    }

    private void sendPORTCommandAndCheck(String hostData) throws FtpException {
        try {

            sendCommandAndCheck("PORT " + hostData);
        } catch (FtpException e) {
            throw e;
        }
    }

    /**
     * The address length and useEPRT pick one of four cases; an IPv6 local address with useEPRT
     * false throws, since PORT can only carry four address bytes.
     */
    private ActiveModeData getHostData() throws FtpException {
        ActiveModeData ret = null;
        byte[] nic = getLocalNICInterface();

        int length = nic.length;

        if (length == IP6_PACKET_LENGTH && !useEPRT) {
            throw new FtpException("Client is on an IPv6 network but EPRT command is not supported by server.");
        } else if (length == IP6_PACKET_LENGTH && useEPRT) {
            ret = getEPRTHostDataInIpv6Format(nic);
        } else if (length == IP4_PACKET_LENGTH && useEPRT) {
            ret = getEPRTHostDataInIpv4Format(nic);
        } else if (length == IP4_PACKET_LENGTH && !useEPRT) {
            ret = getPORTHostData(nic);
        }

        return ret;
    }

    /**
     * Builds the PORT argument "h1,h2,h3,h4,p1,p2": port 5001 splits into 5001>>8 = 19 and
     * 5001&0xff = 137, as 19*256+137 = 5001. The hostname part keeps its trailing comma.
     */
    private ActiveModeData getPORTHostData(byte[] nic) {
        String result = "";

        for (int i = 0; i < nic.length; i++) {
            result += (nic[i] & 0xff) + ",";
        }

        int port = ((SocketConnection) dataConnection).getServerSocket().getLocalPort();
        return new ActiveModeData(result, result + Integer.toString((port >> 8) & 0xff) + "," + Integer.toString(port & 0xff));
    }

    /**
     * Builds "|1|h1.h2.h3.h4|port|"; the substring drops the last dot.
     */
    private ActiveModeData getEPRTHostDataInIpv4Format(byte[] nic) {
        String result = "";

        for (int i = 0; i < nic.length; i++) {
            result += (nic[i] & 0xff) + ".";
        }

        result = result.substring(0, result.length() - 1);
        return new ActiveModeData(result, "|1|" + result + "|" + getPortNumberFromSocketConnection() + "|");
    }

    /**
     * Each byte pair becomes four hex digits: adding 256 and dropping the first digit zero-pads,
     * so byte 0x0a gives "10a" then "0a". The eight groups are joined with ':' without zero
     * compression and wrapped as "|2|addr|port|".
     */
    private ActiveModeData getEPRTHostDataInIpv6Format(byte[] nic) {
        String result = "";

        for (int i = 0; i < nic.length; i += 2) {
            String firstByte = Integer.toString((nic[i] & 0xff) + 256, 16).substring(1);
            String secondByte = Integer.toString((nic[i + 1] & 0xff) + 256, 16).substring(1);
            result += firstByte + secondByte + ":";
        }

        String host = result.substring(0, result.length() - 1);
        result = "|2|" + host + "|" + getPortNumberFromSocketConnection() + "|";

        return new ActiveModeData(host, result);

    }

    /**
     * Splits the listening port into high and low bytes and recombines them, which gives the same
     * value for any port 0-65535: 5001 becomes 19*256+137 = 5001.
     */
    private int getPortNumberFromSocketConnection() {
        int port = ((SocketConnection) dataConnection).getServerSocket().getLocalPort();
        String portHigh = Integer.toString((port >> 8) & 0xff);
        String portLow = Integer.toString(port & 0xff);

        return (Integer.parseInt(portHigh) * 256 + Integer.parseInt(portLow));
    }

    /**
     * getPortAddress, when set, is resolved by name; otherwise the local address of the command
     * socket is used. Resolution errors become FtpException.
     */
    private byte[] getLocalNICInterface() throws FtpException {
        byte[] addr = null;

        try {
            if (getPortAddress() != null) {
                addr = InetAddress.getByName(getPortAddress()).getAddress();
            } else {
                addr = ((SocketConnection) cmdConnection).getSocket().getLocalAddress().getAddress();
            }

            return addr;
        } catch (Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
    }

    public void closeDataConnection() {
        dataConnection.close();
    }

    /**
     * For an IPv4 control host the first four tokens are joined with dots; for an IPv6 one the
     * first token is taken whole, which is the form parseEPSVResponse builds.
     */
    private String getHost(String[] hostData) {
        boolean isIpv6 = false;
        isIpv6 = isIpv6Address(host);

        if (isIpv6) {
            return hostData[0];
        } else {
            return hostData[0] + "." + hostData[1] + "." + hostData[2] + "." + hostData[3];
        }
    }

    /**
     * First accepts embedded IPv4 forms: a string starting with "::" whose first '.' sits at index
     * 3 or later, where the text from three characters before that dot splits into four dot
     * tokens. Otherwise more than one "::" rejects, and without "::" exactly eight ':'-separated
     * groups are required, so a plain host name with no colon gives false.
     */
    private boolean isIpv6Address(String address) {
        if ((address.startsWith("::") || address.startsWith("::FFFF:") || address.startsWith("::ffff:"))
                && address.indexOf(".") >= 3) {
            String ipv4Address = address.substring(address.indexOf(".") - 3);
            java.util.StringTokenizer ipTokenizer = new java.util.StringTokenizer(ipv4Address.substring(0, ipv4Address.length()), ".");

            if (ipTokenizer.countTokens() == 4) {
                return true;
            }
        }

        Pattern pattern = Pattern.compile("::");
        java.util.regex.Matcher matcher = pattern.matcher(address);

        int doubleColons = 0;

        while (matcher.find()) {
            doubleColons++;
        }

        if (doubleColons > 1) {
            return false;
        }


        java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(address, ":", false);
        java.util.Vector<String> parts = new java.util.Vector<String>();

        while (tokenizer.hasMoreElements()) {
            parts.add(tokenizer.nextToken());
        }

        if (doubleColons == 0 && parts.size() != 8) {
            return false;
        }

        pattern = Pattern.compile("([a-fA-F]?)(\\d?)");

        for (int i = 0; i < parts.size(); i++) {
            String entry = parts.get(i);

            for (int count = 0; count < entry.length(); count++) {
                matcher = pattern.matcher(Character.toString(entry.charAt(count)));

                if (!matcher.find()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * EPSV data ends with the port itself; PASV data holds it as two bytes in tokens 4 and 5, so
     * "19,137" gives 19*256+137 = 5001.
     */
    private int getPort(String[] hostData) {
        if (useEPSV) {
            return Integer.parseInt(hostData[hostData.length - 1]);
        } else {
            return Integer.parseInt(hostData[4]) * 256 + Integer.parseInt(hostData[5]);
        }
    }

    /**
     * Drains the tokenizer's remaining tokens into an array sized by countTokens.
     */
    private String[] getPortDataFromStringTokenizer(StringTokenizer portData) {
        String[] port = new String[portData.countTokens()];
        int i = 0;

        while (portData.hasMoreTokens()) {
            port[i++] = portData.nextToken();
        }

        return port;
    }

    /**
     * Only counts tokens between dots; StringTokenizer drops empty tokens, and the tokens aren't
     * checked to be numbers.
     */
    private boolean isValidFormatIP(String ipAddress) {
        boolean isValid = false;
        StringTokenizer tok = new StringTokenizer(ipAddress.substring(0, ipAddress.length()), ".");

        if (tok.countTokens() == 4) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * EPSV replies go to parseEPSVResponse, and with a NAT address set parseNATAddress is used.
     * Otherwise a PASV reply "227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)" is split on commas
     * inside the parentheses; a reply without them must be exactly "code data" separated by one
     * space. Fewer than six tokens throws.
     */
    private String[] parseHostData(String hostData) throws FtpException {
        if (useEPSV) {
            return parseEPSVResponse(hostData);
        }

        if (!StringTools.isValidString(ipNATAddress)) {
            int start = -1;
            int end = -1;
            StringTokenizer tok;

            start = hostData.indexOf("(");

            if (start == -1) {
                hostData = getFormatToParseHostData(hostData);
                tok = new StringTokenizer(hostData, ",");
            } else {
                end = hostData.indexOf(")", start);
                tok = new StringTokenizer(hostData.substring(start + 1, end), ",");
            }

            int size = tok.countTokens();
            if (size < 6) {
                throw new FtpException("wrong host & port for passive connection");
            }

            String[] result = new String[size];

            for (int i = 0; i < result.length; i++) {
                result[i] = tok.nextToken();
            }

            return result;
        } else {
            return parseNATAddress(hostData);
        }


    }

    /**
     * Result is the four NAT address tokens followed by the last two comma tokens of the
     * parenthesised reply data, the port bytes.
     */
    private String[] parseNATAddress(String hostData) throws FtpException {
        if (isValidFormatIP(ipNATAddress)) {
            StringTokenizer tok = new StringTokenizer(ipNATAddress.substring(0, ipNATAddress.length()), ".");
            int start = hostData.indexOf("(");
            int end = hostData.indexOf(")");

            StringTokenizer portData = new StringTokenizer(hostData.substring(start + 1, end), ",");

            String[] portArray = getPortDataFromStringTokenizer(portData);

            int ipSize = tok.countTokens();
            String[] result = new String[ipSize + 2];
            int i = 0;
            for (i = 0; i < ipSize; i++) {
                result[i] = tok.nextToken();
            }

            result[i] = portArray[portArray.length - 2];
            result[i + 1] = portArray[portArray.length - 1];


            return result;

        } else {

            throw new FtpException("Invalid NAT IP address format");
        }

    }

    /**
     * "229 Entering Extended Passive Mode (|||6446|)" yields "|||6446|", whose first non-empty '|'
     * token is 6446. Without parentheses, the text after the first '|' is used instead. The host
     * is the control socket's peer address split on dots, with the port appended, so getPort reads
     * the last element.
     */
    private String[] parseEPSVResponse(String hostData) throws FtpException {
        int start = 0;
        int end = 0;

        if (hostData.indexOf("(") != -1) {
            start = hostData.indexOf("(");
            end = hostData.indexOf(")");
        } else if (hostData.indexOf("|") != -1) {
            start = hostData.indexOf("|");
            end = hostData.length();
        } else {
            throw new FtpException("Invalid EPSV response");
        }

        String responseData = hostData.substring(start + 1, end);

        StringTokenizer portToken = new StringTokenizer(responseData.substring(0, responseData.length()), "|");

        String port = portToken.nextToken();

        Socket s = ((SocketConnection) cmdConnection).getSocket();
        InetAddress address = s.getInetAddress();
        String hostAddress = address.getHostAddress();

        StringTokenizer tok = new StringTokenizer(hostAddress.substring(0, hostAddress.length()), ".");
        int ipSize = tok.countTokens();
        String[] result = new String[ipSize + 1];
        int i = 0;

        for (i = 0; i < ipSize; i++) {
            result[i] = tok.nextToken();
        }

        result[i] = port;

        return result;
    }

    /**
     * Expects exactly two space-separated tokens and returns the second, the address and port
     * data.
     */
    private String getFormatToParseHostData(String hostData) throws FtpException {
        StringTokenizer tok = new StringTokenizer(hostData, " ");

        if (tok.countTokens() == 2) {
            tok.nextToken();
            return tok.nextToken();
        } else {
            throw new FtpException("Wrong host & port for passive connection");
        }
    }


    /**
     * Checks only the socket's open flag; no command goes to the server.
     */
    private void ensureConnected() throws FtpException {
        if (!cmdConnection.isOpen()) {
            throw new FtpException("not connected to FTP server.  Must connect to FTP server prior.");
        }
    }

    /**
     * A fourth character '-', as in "230-", marks the first line of a multi-line reply.
     */
    private boolean isMultilineResponse(String line) {
        return line != null && line.length() > 3 && line.charAt(3) == '-';
    }

    /**
     * The closing line repeats the first three characters followed by a space, e.g.
     * "211-Features:" ends at "211 End". Lines in between are kept whatever they start with, and
     * reading stops quietly at end of stream.
     */
    private void readMultiLineResponse(StringBuffer buffer) throws IOException {
        String delim = buffer.toString().substring(0, 3);
        delim += " "; // three digits followed by a space
        String line = null;

        while ((line = cmdReader.readLine()) != null) {
            debugPrint(line);
            buffer.append(line).append(CRLF);
            if (line.startsWith(delim))
                break;
        }
    }

    private boolean replyPending() {
        return response.startsWith(FTP_REPLY_PENDING);
    }

    /**
     * Wraps the data connection's input; close shuts the stream and connection, then reads one
     * completion reply. A failing reply is not thrown, but its text stays in response for
     * getResponse and getResponseCode.
     */
    private static class DataConnectionInputStream extends InputStream {
        private final FtpBaseImplementation impl;
        private final FtpConnection connection;
        private final InputStream in;

        private DataConnectionInputStream(FtpBaseImplementation impl, FtpConnection connection) throws FtpException {
            this.impl = impl;
            this.connection = connection;
            this.in = this.connection.getInputStream();
        }

        public int available() throws IOException {
            return in.available();
        }

        public int read() throws IOException {
            return in.read();
        }

        public void close() {
            IOTools.close(in);
            connection.close();

            try {
                impl.readResponse();
            } catch (FtpException fe) {
                // ignore
            }
        }

        public void reset() throws IOException {
            in.reset();
        }

        public boolean markSupported() {
            return in.markSupported();
        }

        public void mark(int readlimit) {
            in.mark(readlimit);
        }

        public long skip(long n) throws IOException {
            return in.skip(n);
        }

        public int read(byte b[]) throws IOException {
            return in.read(b);
        }

        public int read(byte b[], int off, int len) throws IOException {
            return in.read(b, off, len);
        }
    }

    /**
     * Output counterpart of DataConnectionInputStream: close ends the upload and reads the
     * completion reply, ignoring failures.
     */
    private static final class DataConnectionOutputStream extends OutputStream {
        private final FtpBaseImplementation impl;
        private final FtpConnection connection;
        private final OutputStream out;

        private DataConnectionOutputStream(FtpBaseImplementation impl, FtpConnection connection) throws FtpException {
            this.impl = impl;
            this.connection = connection;
            this.out = this.connection.getOutputStream();
        }

        public void close() throws IOException {
            IOTools.close(out);
            connection.close();

            try {
                impl.readResponse();
            } catch (FtpException fe) {
                // ignore
            }
        }

        public void flush() throws IOException {
            out.flush();
        }

        public void write(int b) throws IOException {
            out.write(b);
        }

        public void write(byte b[]) throws IOException {
            out.write(b);
        }

        public void write(byte b[], int off, int len) throws IOException {
            out.write(b, off, len);
        }
    }

    /**
     * Resolves hostname to its address text on a separate thread; lookupComplete becomes true only
     * on success, and on failure hostname keeps the name.
     */
    private class AsyncReverseDNSLookup extends Thread {
        private String hostname = null;
        private boolean lookupComplete = false;

        private AsyncReverseDNSLookup(String hostname) {
            this.hostname = hostname;
        }

        public void run() {
            boolean error = false;

            try {
                this.hostname = InetAddress.getByName(this.hostname).getHostAddress();
            } catch (Exception e) {
                error = true;
                this.lookupComplete = false;
                return;
            } finally {
                if (!error) {
                    this.lookupComplete = true;
                }
            }
        }
    }

    /**
     * With EPSV or autodetection on, a host that is neither IPv6 nor four dot tokens is resolved
     * on a background thread, polled every millisecond for up to 1000 ms; on success the host
     * field itself is replaced by the address. useEPSV is then recomputed as IPv6 or FEAT listing
     * EPSV, which overrides a value set by setUseEPSV.
     */
    private void sendPassiveCommandAndCheck() throws FtpException {
        if (useEPSV || autoDetectIpv6) {
            boolean isIpv6Address = isIpv6Address(host);
            boolean isIpv4Address = isValidFormatIP(host);

            if (!isIpv6Address && !isIpv4Address) {
                try {
                    AsyncReverseDNSLookup addrLookup = new AsyncReverseDNSLookup(host);

                    Timeout timeout = new Timeout(1000);
                    addrLookup.start();

                    while (!timeout.isExceeded()) {
                        Thread.sleep(1);

                        if (addrLookup.lookupComplete) {
                            this.host = addrLookup.hostname;
                            debugPrint("Reverse DNS address lookup completed in " + (timeout.getValue() - timeout.remainedTime()) + " ms [" + this.host + "]");

                            break;
                        }
                    }

                    if (!addrLookup.lookupComplete) {
                        String message = "Reverse DNS lookup unsuccessful ";

                        if (timeout.isExceeded()) {
                            message += "(timed out)";
                        }

                        debugPrint(message);
                    }

                    isIpv6Address = isIpv6Address(this.host);
                } catch (Exception e) {
                    // ignore
                }
            }
            useEPSV = (isIpv6Address || isFeatureSupported("EPSV"));
        }

        if (useEPSV) {
            sendEPSVCommandAndCheck();
        } else {
            sendPASVCommandAndCheck();
        }
    }

    /**
     * A rejected EPSV clears useEPSV for later transfers and falls back to PASV; a failing PASV
     * propagates, and openDataConnection then switches to active mode.
     */
    private void sendEPSVCommandAndCheck() throws FtpException {
        try {
            if (useEPSV) {
                sendCommandAndCheck("EPSV");
            }
        } catch (FtpException e) {
            useEPSV = false;
            sendPASVCommandAndCheck();
        }
    }

    private void sendPASVCommandAndCheck() throws FtpException {
        sendCommandAndCheck("PASV");
    }

    /**
     * 4xx and 5xx replies are failures.
     */
    private boolean failure() {
        return response.startsWith(FTP_ERROR) || response.startsWith(FTP_TRY_AGAIN);
    }

    /**
     * Returns the byte unchanged when either encoding is null or empty or both name the same
     * charset. Otherwise the single byte is decoded in one charset and re-encoded in the other,
     * and only the first result byte is kept: byte 0xE9 from ISO-8859-1 to UTF-8 encodes as C3 A9
     * and gives 0xC3.
     */
    private int translateBytes(int in, String encodeTypeIn, String encodeTypeOut) throws IOException {
        if (encodeTypeIn == null || encodeTypeOut == null || encodeTypeIn.length() == 0 || encodeTypeOut.length() == 0 || encodeTypeIn.equalsIgnoreCase(encodeTypeOut)) {
            return in;
        }

        byte[] inBytes = new byte[1];
        inBytes[0] = (byte) in;

        String outStr = new String(inBytes, java.nio.charset.Charset.forName(encodeTypeIn));
        byte[] outBytes = outStr.getBytes(java.nio.charset.Charset.forName(encodeTypeOut));

        return outBytes[0];
    }

    private Matcher createRegex(String filter) throws FtpException {
        try {
            return StringTools.isValidString(filter)
                    ? REGEX_FACTORY.matcherFor(filter)
                    : Matcher.POSITIVE;
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * The listing event enumerates the same Vector that is returned to the caller.
     */
    private void raiseListingEvent(Vector files) {
        fireEvent(new FtpListingEvent(ftp, files.elements()));
    }

    /**
     * Holds the local address text and the PORT or EPRT argument built by getHostData.
     */
    private class ActiveModeData {
        private String hostname = null;
        private String commandData = null;

        private ActiveModeData(String hostname, String commandData) {
            this.hostname = hostname;
            this.commandData = commandData;
        }

        public String getHostname() {
            return hostname;
        }

        public String getCommandData() {
            return commandData;
        }

        /**
         * Only EPRT arguments start with '|', as in "|1|addr|port|".
         */
        public boolean isEPRTRequired() {
            return getCommandData().startsWith("|");
        }
    }

    public static class CurrentDirectoryFormat {
        private static final int REPLY_CODE_LENGTH = 3;
        private static final int FIRST_SPACE_LENGTH = 1;

        /**
         * The mainframe form is chosen only when both "ID:" and "Current TR" appear in the reply.
         */
        public static String parse(String data) {
            return (data.contains("ID:") && data.contains("Current TR")) ? parseMainframe(data) : parseCommon(data);
        }

        /**
         * Splits on commas and CRLF and returns the directory and id joined by two percent signs:
         * each %% in the format yields one %, so fields "ID: X" and "Current TR...: Y" give
         * "Y%%X".
         */
        private static String parseMainframe(String data) {
            Scanner scanner = new Scanner(data).useDelimiter(",|" + CRLF);

            String id = "";
            String directory = "";

            while (scanner.hasNext()) {
                String propertyData = scanner.next().trim();

                if (propertyData.startsWith("ID")) {
                    id = valueOf(propertyData);
                } else if (propertyData.startsWith("Current TR")) {
                    directory = valueOf(propertyData);
                }
            }

            return String.format("%s%%%%%s", directory, id);
        }

        /**
         * Everything after the first ':', trimmed.
         */
        private static String valueOf(String propertyData) {
            return propertyData.substring(propertyData.indexOf(':') + 1).trim();
        }

        /**
         * Drops the code and first space, then returns the text between the first and last double
         * quote with doubled quotes undone: `257 "/a ""b""" is current` gives /a "b". Without a
         * quoted pair the rest of the reply is returned, including its CRLF; a reply shorter than
         * four characters makes substring throw.
         */
        private static String parseCommon(String data) {
            String responseBody = data.substring(REPLY_CODE_LENGTH + FIRST_SPACE_LENGTH, data.length());

            int firstDoubleQuotationPosition = responseBody.indexOf("\"");
            int lastDoubleQuotationPosition = responseBody.lastIndexOf("\"");

            if (firstDoubleQuotationPosition != -1 && firstDoubleQuotationPosition < lastDoubleQuotationPosition) {

                String filePathAndMore = responseBody.substring(
                        firstDoubleQuotationPosition + 1,
                        lastDoubleQuotationPosition);

                return filePathAndMore.replaceAll("\"\"", "\"");
            }

            return responseBody;
        }
    }
}
