/*
 * Abstract base for an FTP client backend that stores connection, proxy, encoding, timestamp and
 * debug settings behind synchronized accessors, while subclasses supply every protocol operation
 * declared abstract here. A few helpers are built only on those abstract operations:
 * deleteDirRecursive walks a remote tree through getDir, setDir, getDirListing, deleteFile and
 * deleteDir, and getDirListingAsString formats getDirListing. Listeners live in a vector that is
 * swapped rather than edited, and fireEvent hands each one the event, which picks the callback
 * through accept. The interrupted flag is volatile, so interrupt, reset and interrupted touch it
 * without taking the object lock. Subclasses use the wire-encoding reader and writer factories,
 * skip and debugPrint as shared plumbing for control and data streams.
 */
package com.elrorio.inet.ftp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

public abstract class FtpImplementation {
    protected static final int DEFAULT_TIMEOUT = 30000;
    protected static final boolean DEFAULT_KEEPALIVE = false;
    protected static final int DEFAULT_FTP_PORT = 21;
    protected static final int DEFAULT_SFTP_PORT = 22;
    private static final int DEFAULT_BLOCK_SIZE = 8192;
    private static final int DEFAULT_BUFFER = -1;
    /**
     * Replaced as a whole by addListener and removeListener, which build a modified copy and
     * assign it, so an iteration in fireEvent never sees these two methods change the vector it is
     * walking.
     */
    private Vector listeners = new Vector();
    protected Ftp ftp = null;
    protected int timeout = DEFAULT_TIMEOUT;
    protected boolean keepAlive = DEFAULT_KEEPALIVE;
    protected int linger = -1;
    protected int blockSize = DEFAULT_BLOCK_SIZE;
    protected String host = null;
    protected String portAddress = null;
    protected int port = 0;
    protected String user = null;
    protected String password = null;
    protected String account = null;
    protected String encoding = null;
    /**
     * Volatile because interrupt, reset and interrupted are not synchronized, so a write from one
     * thread must be seen by another without the lock.
     */
    protected volatile boolean interrupted = false;
    protected String targetFile = null;
    protected String targetPath = null;
    protected boolean debug = false;
    protected PrintStream debugStream;
    protected boolean autoMode;
    /**
     * Charset for text sent over the connection; null or empty makes the reader factory use UTF-8
     * and the writer factory use the JVM default charset.
     */
    protected String encodingWire;
    /**
     * Charset for the local side; only getEncoding reads it in this class, and setEncoding sets it
     * together with encodingWire.
     */
    protected String encodingDisk;
    protected boolean autoDetectIpv6;
    private static final int DEFAULT_PROXY_PORT = 1080;
    private static final String DEFAULT_PROXY_TYPE = "SOCKS5";
    protected String proxyUsername;
    protected String proxyPassword;
    protected String proxyHostname;
    protected int proxyPort;
    protected String proxyType;

    private boolean preserveUploadTimestamp;
    private boolean preserveDownloadTimestamp;
    /**
     * Starts as GMT in the constructor; this class only stores it, and setTimezone can replace it
     * with any value, null included.
     */
    private TimeZone timeZone;

    /**
     * Sets the defaults the field initializers leave open: debug output to standard out, auto mode
     * and IPv6 detection off, no encodings, a SOCKS5 proxy type on port 1080 with no host, and
     * timestamps not preserved.
     */
    public FtpImplementation() {
        debugStream = java.lang.System.out;
        autoMode = false;
        encodingWire = null;
        encodingDisk = null;
        autoDetectIpv6 = false;
        proxyUsername = null;
        proxyPassword = null;
        proxyHostname = null;
        proxyPort = DEFAULT_PROXY_PORT;
        proxyType = DEFAULT_PROXY_TYPE;
        preserveUploadTimestamp = false;
        preserveDownloadTimestamp = false;
        timeZone = TimeZone.getTimeZone("GMT");
    }

    /**
     * Rejects null with a NullPointerException so that the ftp field never goes back to null once
     * it has been set.
     */
    public synchronized void setFtp(Ftp ftp) {
        if (ftp == null)
            throw new NullPointerException();
        else {
            this.ftp = ftp;
            return;
        }
    }

    public synchronized void setTimezone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public synchronized TimeZone getTimeZone() {
        return timeZone;
    }
    
    public synchronized void setPreserveDownloadTimestamp(boolean value) {
        this.preserveDownloadTimestamp = value;
    }
    
    public synchronized boolean getPreserveDownloadTimestamp() {
        return preserveDownloadTimestamp;
    }

    public synchronized boolean getPreserveUploadTimestamp() {
        return preserveUploadTimestamp;
    }

    public synchronized void setPreserveUploadTimestamp(boolean value) {
        preserveUploadTimestamp = value;
    }

    public synchronized void setAutoDetectIpv6(boolean autoDetect) {
        autoDetectIpv6 = autoDetect;
    }

    public synchronized boolean getAutoDetectIpv6() {
        return autoDetectIpv6;
    }

    public synchronized String getHost() {
        return host;
    }

    public synchronized String getAccount() {
        return account;
    }

    public synchronized void setAuto(boolean autoMode) {
        this.autoMode = autoMode;
    }

    public synchronized void setHost(String host) {
        this.host = host;
    }

    public synchronized void setAccount(String account) {
        this.account = account;
    }

    public synchronized int getPort() {
        return port;
    }

    public synchronized void setPort(int port) {
        this.port = port;
    }

    public synchronized String getUser() {
        return user;
    }

    public synchronized void setUser(String user) {
        this.user = user;
    }

    public abstract void setUseEPSV(boolean flag);

    public abstract boolean getUseEPSV();

    public abstract void setUseEPRT(boolean flag);

    public abstract boolean getUseEPRT();

    public synchronized String getPassword() {
        return password;
    }

    public synchronized void setPassword(String pwd) {
        password = pwd;
    }

    public synchronized int getTimeout() {
        return timeout;
    }

    public synchronized void setTimeout(int timeout) {
        // Negative values clamp to zero, so setTimeout(-5) stores 0 while setTimeout(15000) stores
        // 15000.
        this.timeout = timeout > 0 ? timeout : 0;
    }

    public synchronized void setLinger(int linger) {
        this.linger = linger;
    }

    public synchronized int getLinger() {
        return linger;
    }

    public synchronized void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public synchronized boolean getKeepAlive(boolean flag) {
        return keepAlive;
    }

    /**
     * Returns only the disk encoding; the wire encoding can differ after a separate
     * setWireEncoding call.
     */
    public synchronized String getEncoding() {
        return getDiskEncoding();
    }

    /**
     * Sets disk and wire encodings to the same value; call setDiskEncoding or setWireEncoding
     * afterwards to split them.
     */
    public synchronized void setEncoding(String encoding) {
        setDiskEncoding(encoding);
        setWireEncoding(encoding);
    }

    public abstract void setErrorOnSizeCommand(boolean flag);

    public abstract boolean getErrorOnSizeCommand();

    /**
     * Reads the volatile flag without locking, so another thread's interrupt call is seen here.
     */
    public boolean interrupted() {
        return interrupted;
    }

    public void interrupt() {
        interrupted = true;
    }

    /**
     * Clears the flag set by interrupt; until reset is called, interrupted keeps returning true.
     */
    public void reset() {
        interrupted = false;
    }

    public abstract void connect() throws FtpException;

    public abstract void setDataPort(int i);

    public abstract int getDataPort();

    public abstract void setConnectBeforeCommand(boolean flag);

    public abstract boolean getConnectBeforeCommand();

    public abstract int getDataPortStart();

    public abstract int getDataPortEnd();

    public abstract void setDataPortStart(int i);

    public abstract void setDataPortEnd(int i);

    public abstract void connect(boolean flag) throws FtpException;

    public abstract void login() throws FtpException;

    public abstract void changePassword(String s, String s1) throws FtpException;

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract String issueCommand(String s) throws FtpException;

    public abstract String issueCommandCheck(String s) throws FtpException;

    public abstract boolean isFeatureSupported(String s);

    public abstract String upload(InputStream inputstream, String s, boolean flag, long l, long l1, boolean flag1)
        throws FtpException;

    public abstract void download(OutputStream outputstream, String s, long l) throws FtpException;

    public abstract InputStream getInputStream(String s, long l) throws FtpException;

    public abstract OutputStream getOutputStream(String s, boolean flag, long l) throws FtpException;

    public abstract String uploadUnique(InputStream inputstream, String s) throws FtpException;

    public abstract long getFileSize(String s) throws FtpException;

    public abstract Date getFileTimeStamp(String s) throws FtpException;

    public abstract void setFileCreationTime(String s, Date date) throws FtpException;

    public abstract void setFileModificationTime(String s, Date date) throws FtpException;

    public abstract void deleteFile(String s) throws FtpException;

    public abstract void renameFile(String s, String s1) throws FtpException;

    public abstract Vector getDirListing(String s) throws FtpException;

    public abstract Vector getNameListing(String s) throws FtpException;

    public abstract String getDir() throws FtpException;

    public abstract void setDir(String s) throws FtpException;

    public abstract void dirUp() throws FtpException;

    public abstract void makeDir(String s) throws FtpException;

    public abstract void deleteDir(String s, boolean flag) throws FtpException;

    /**
     * Appends each entry's toString followed by CRLF, so entries "a" and "b" give "a\r\nb\r\n" and
     * an empty listing gives an empty string.
     */
    public synchronized String getDirListingAsString(String s) throws FtpException {
        StringBuffer stringbuffer = new StringBuffer();
        Vector vector = getDirListing(s);
        for (int i = 0; i < vector.size(); i++) {
            stringbuffer.append(vector.elementAt(i).toString()).append("\r\n");
        }
        return stringbuffer.toString();
    }

    public abstract FtpFile getMachineFileListing(String s) throws FtpException;

    public abstract Vector getMachineDirListing(String s) throws FtpException;

    public abstract Vector getMachineDirListing(String s, String s1) throws FtpException;

    public abstract Vector getFeatures() throws FtpException;

    public abstract String getSystemType() throws FtpException;

    public abstract String noop() throws FtpException;

    public abstract int getTransferMode();

    public abstract void setTransferMode(int i) throws FtpException;

    public abstract boolean isPassive();

    public abstract void setPassive(boolean flag);

    public abstract void setNATAddress(String s) throws FtpException;

    public abstract String getNATAddress();

    public abstract void setCompression(boolean flag);

    public abstract boolean getCompression();

    public abstract int getResponseCode();

    public synchronized int getBlockTransferSize() {
        return blockSize;
    }

    /**
     * Zero or negative sizes throw IllegalArgumentException and leave the current size unchanged,
     * so blockSize always stays positive.
     */
    public synchronized void setBlockTransferSize(int blockSize) {
        if (blockSize <= 0)
            throw new IllegalArgumentException("wrong block size passed: " + blockSize);
        else {
            this.blockSize = blockSize;
            return;
        }
    }

    public synchronized boolean getDebug() {
        return debug;
    }

    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
    }

    public synchronized PrintStream getDebugStream() {
        return debugStream;
    }

    public synchronized void setDebugStream(PrintStream stream) {
        debugStream = stream;
    }

    /**
     * Clones the current vector, adds to the copy and assigns it under the lock; the same listener
     * can be added more than once.
     */
    public void addListener(FtpListener listener) {
        Vector vector = (Vector)listeners.clone();
        vector.addElement(listener);
        synchronized (this) {
            listeners = vector;
        }
    }

    /**
     * Works on a copy like addListener; removeElement drops only the first matching entry, and a
     * listener that is not present leaves the list as it was.
     */
    public void removeListener(FtpListener listener) {
        Vector vector = (Vector)listeners.clone();
        vector.removeElement(listener);
        synchronized (this) {
            listeners = vector;
        }
    }

    /**
     * Returns the live vector, not a copy, so edits by the caller change which listeners fireEvent
     * reaches.
     */
    public synchronized Vector getListeners() {
        return listeners;
    }

    public synchronized void setListeners(Vector vector) {
        listeners = vector;
    }

    public synchronized void setTargetFile(String filename) {
        targetFile = filename;
    }

    public synchronized void setTargetPath(String path) {
        targetPath = path;
    }

    /**
     * Holds the object lock while every listener runs; each event's accept chooses the listener
     * method, such as progress for FtpProgressEvent or upload for FtpUploadEvent.
     */
    protected synchronized void fireEvent(FtpEvent event) {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            FtpListener listener = (FtpListener)iterator.next();
            event.accept(listener);
        }
    }

    protected synchronized boolean hasListeners() {
        return listeners.size() > 0;
    }

    /**
     * Uses encodingWire when it is non-empty and UTF-8 otherwise; an unknown charset name comes
     * out as an FtpException that wraps the original exception.
     */
    protected synchronized InputStreamReader getInputStreamReader(InputStream in) throws FtpException {
        InputStreamReader result;
        try {
            if(encodingWire != null && encodingWire.length() > 0)
                result = new InputStreamReader(in, encodingWire);
            else
                result = new InputStreamReader(in, StandardCharsets.UTF_8);
        } catch(Exception ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
        
        return result;
    }
    
    /**
     * When encodingWire is null or empty this writer uses the JVM default charset, not UTF-8 as
     * getInputStreamReader does, so text written and read back can be encoded differently.
     */
    protected synchronized OutputStreamWriter getOutputStreamWriter(OutputStream out) throws FtpException {
        OutputStreamWriter result;

        try {
            if(encodingWire != null && encodingWire.length() > 0) {
                result = new OutputStreamWriter(out, encodingWire);
            } else
                result = new OutputStreamWriter(out);
        } catch(UnsupportedEncodingException ex) {
            throw new FtpException(ex.getMessage(), ex);
        }
        
        return result;
    }
        
    /**
     * Prints nothing unless debug is on and the text is non-blank, and masks any line beginning
     * with PASS as "PASS ******" so the password never reaches the debug stream.
     */
    protected synchronized void debugPrint(String s) {
        if (debug && s != null && s.trim().length() != 0)
            if (s.startsWith("PASS"))
                debugStream.println("PASS ******");
            else
                debugStream.println(s);
    }

    /**
     * InputStream.skip may return 0 before the end of the stream, so a read of one byte tells a
     * stall apart from the end. Example: l=10, skip gives 4 (6 remain), skip gives 0, read returns
     * a byte (5 remain), and so on. If read returns -1 first, an EOFException naming offset 10 is
     * wrapped in an FtpException. When l is zero or negative nothing is read.
     */
    protected void skip(InputStream in, long l) throws FtpException {
        try {
            long remaining = l;
            while (remaining > 0) {
                long n = in.skip(remaining);
                if (n <= 0) {
                    if (in.read() < 0)
                        throw new EOFException("end of stream before offset " + l);
                    n = 1;
                }
                remaining -= n;
            }
        } catch (IOException ioexception) {
            throw new FtpException(ioexception.getMessage(), ioexception);
        }
    }

    /**
     * Moves into remoteName, deletes its plain files and calls deleteDir(name, true) on each
     * subdirectory except "." and "..", then returns to the starting directory in the finally
     * block even if a deletion fails. Only after that does it call deleteDir(remoteName, false),
     * again skipping "." and "..".
     */
    synchronized protected void deleteDirRecursive(String remoteName) throws FtpException {
        String curDir = getDir();
        setDir(remoteName);
        try {
            Vector list = getDirListing("");
            for(int i = 0; i < list.size(); i++) {
                FtpFile ftpFile = (FtpFile)list.elementAt(i);
                String name = ftpFile.getFilename();
                if(!ftpFile.isDirectory())
                    deleteFile(name);
                else if(!name.equals(".") && !name.equals(".."))
                    deleteDir(name, true);
            }
        } finally {
            setDir(curDir);
        }
        if(!remoteName.equals(".") && !remoteName.equals(".."))
            deleteDir(remoteName, false);
    }
        
    /**
     * Unlike most accessors here, the encoding, port-address and proxy accessors are not
     * synchronized.
     */
    public String getDiskEncoding() {
        return encodingDisk;
    }
    
    public void setDiskEncoding(String encoding) {
        this.encodingDisk = encoding;
    }
    
    public String getWireEncoding() {
        return encodingWire;
    }
    
    public void setWireEncoding(String encoding) {
        this.encodingWire = encoding;
    }
    
    public String getPortAddress() {
        return portAddress;
    }
    
    public void setPortAddress(String portAddress) {
        this.portAddress = portAddress;
    }

    public void setProxyAuthentication(String proxyUsername, String proxyPassword) {
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword; 
    }

    public String getProxyUsername() {
        return proxyUsername; 
    }
    
    public String getProxyPassword() {
        return proxyPassword;
    }
    
    public String getProxyHostname() { 
        return proxyHostname; 
    }
    
    public int getProxyPort() { 
        return proxyPort; 
    }

    public String getProxyType() { 
        return proxyType; 
    }
    
    public void setProxyHost(String proxyHostname, int proxyPort) {
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
    }
    
    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    /**
     * Restores the constructor's proxy defaults: no credentials, no host, port 1080 and type
     * SOCKS5.
     */
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, DEFAULT_PROXY_PORT);
        setProxyType(DEFAULT_PROXY_TYPE);
    }

    public abstract void readResponse() throws FtpException;
    
    public abstract void setSendBufferSize(int size);
    
    public abstract void setReceiveBufferSize(int size);
}
