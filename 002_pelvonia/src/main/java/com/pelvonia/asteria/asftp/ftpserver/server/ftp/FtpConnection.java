/*
 * Serves one FTP control connection: run() checks the client's IP, registers with the
 * ConnectionService, greets, then feeds each line read to service(), which dispatches to a do*
 * handler until QUIT, end of stream or stop(). Handlers share per-session state kept in fields:
 * the logged-in FtpUser and its VirtualDirectory, a pending passive ServerSocket or active PORT
 * address, a REST offset and an RNFR source. A transfer needs PASV, EPSV or PORT first; the data
 * socket is opened lazily by the transfer and torn down by closeData() afterwards. close() in
 * run's finally logs the user out and unregisters the connection.
 */
package com.pelvonia.asteria.asftp.ftpserver.server.ftp;

import com.pelvonia.asteria.asftp.ftpserver.io.IoUtils;
import com.pelvonia.asteria.asftp.ftpserver.server.IpRestrictor;
import com.pelvonia.asteria.asftp.ftpserver.server.ftp.usermanager.UserManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * One FTP control connection (RFC 959): reads the commands of one client and answers them until
 * QUIT, the end of the stream, or stop(). Commands and file names are UTF-8.
 */
public class FtpConnection implements Runnable {

    /**
     * Used as the accept timeout, the connect timeout and the read timeout of every data socket,
     * in milliseconds.
     */
    private static final int DATA_TIMEOUT = 60 * 1000;
    private static final int BUFFER_SIZE = 64 * 1024;

    private final FtpConfig mConfig;
    private final Socket mControlSocket;
    /**
     * Created once per connection; the ConnectionService timer reads it through getUser() to find
     * idle sessions.
     */
    private final FtpUser mUser = new FtpUser();

    private BufferedReader mReader;
    private Writer mWriter;
    /**
     * When true, a SocketException ending run() is not logged.
     */
    private boolean mbIgnoreSocketException = false;
    /**
     * Volatile because stop() runs on other threads, such as the ConnectionService timer or its
     * dispose(), while run() loops on this one.
     */
    private volatile boolean mbStopRequest = false;
    /**
     * Set only after newConnection() accepted this connection, so close() unregisters only what
     * was registered.
     */
    private boolean mbRegistered = false;

    // data connection state
    private ServerSocket mPassiveSocket = null;
    /**
     * PORT target; doPORT and doPASV each call closeData() first, so at most one of this and
     * mPassiveSocket is set when a transfer starts.
     */
    private InetSocketAddress mActiveAddress = null;
    private Socket mDataSocket = null;
    private boolean mbBinary = false;
    /**
     * Set by REST and read and reset to 0 at the start of the next RETR, STOR or APPE.
     */
    private long mlRestartOffset = 0L;
    /**
     * Absolute virtual name from RNFR; RNTO always clears it, so each rename needs a fresh RNFR.
     */
    private String mstRenameFrom = null;

    public FtpConnection(FtpConfig cfg, Socket socket) {
        mConfig = cfg;
        mControlSocket = socket;
    }

    public void setIgnoreSocketException(boolean ignore) {
        mbIgnoreSocketException = ignore;
    }

    public FtpUser getUser() {
        return mUser;
    }

    public FtpConfig getConfig() {
        return mConfig;
    }

    public void run() {
        // Fetched outside the try so the finally block can still unregister and log out with it.
        ConnectionService conService = mConfig.getConnectionService();
        try {
            InetAddress clientAddr = mControlSocket.getInetAddress();
            mUser.setClientAddress(clientAddr);
            mUser.setLogger(mConfig.getLogger());
            mUser.setMaxIdleTime(mConfig.getDefaultIdleTime());

            mReader = new BufferedReader(new InputStreamReader(mControlSocket.getInputStream(), StandardCharsets.UTF_8));
            mWriter = new OutputStreamWriter(new BufferedOutputStream(mControlSocket.getOutputStream()), StandardCharsets.UTF_8);

            // The IP check runs before registration, so refused clients never count against the
            // connection limit.
            IpRestrictor restrictor = mConfig.getIpRestrictor();
            if (restrictor != null && clientAddr != null && !restrictor.hasPermission(clientAddr)) {
                mConfig.getLogger().warn("Connection from " + clientAddr.getHostAddress() + " refused by IP restriction");
                reply(530, "Permission denied");
                return;
            }
            // 421 is sent when no service exists or the limit is reached; returning here still
            // runs close(), which skips closeConnection because mbRegistered is false.
            if (conService == null || !conService.newConnection(this)) {
                reply(421, null);
                return;
            }
            mbRegistered = true;
            mConfig.getLogger().info("Connection opened from " + (clientAddr == null ? "?" : clientAddr.getHostAddress()));
            reply(220, null);

            String line;
            // The stop flag is checked before each read; stop() also closes the socket so a
            // blocked readLine() ends with an exception.
            while (!mbStopRequest && (line = mReader.readLine()) != null) {
                // Refreshes the user's activity time on every line, which the ConnectionService
                // timer compares in isTimeOut().
                mUser.hitUser();
                if (!service(line)) {
                    break;
                }
            }
        } catch (SocketException ex) {
            // A SocketException is expected when stop() closes the socket, so it is only logged
            // when no stop was requested.
            if (!mbIgnoreSocketException && !mbStopRequest) {
                mConfig.getLogger().error(ex);
            }
        } catch (Exception ex) {
            if (!mbStopRequest) {
                mConfig.getLogger().error(ex);
            }
        } finally {
            close(conService);
        }
    }

    /**
     * Closes the control and data connections, so run() ends.
     */
    public void stop() {
        // The flag is set before the sockets are closed so the exception this causes in run() is
        // not logged.
        mbStopRequest = true;
        closeData();
        IoUtils.close(mControlSocket);
    }

    private void close(ConnectionService conService) {
        // Logout statistics are only recorded for a session that completed PASS.
        if (mUser.isLoggedIn()) {
            mUser.logout();
            if (conService != null) {
                conService.logout(mUser);
            }
            mConfig.getLogger().info("User " + mUser.getName() + " logged out");
        }
        closeData();
        IoUtils.close(mWriter);
        IoUtils.close(mReader);
        IoUtils.close(mControlSocket);
        if (mbRegistered && conService != null) {
            conService.closeConnection(this);
        }
    }

    /**
     * The reply text comes from FtpStatus.getResponse for the code and argument; each reply ends
     * in CRLF and is flushed at once so the client sees it before the next read.
     */
    private void reply(int code, String arg) throws IOException {
        mWriter.write(mConfig.getStatus().getResponse(code, arg));
        mWriter.write("\r\n");
        mWriter.flush();
    }

    /**
     * Writes the multi-line form: every line but the last as "code-text", the last as "code text".
     * For FEAT this gives "211-Extensions supported", "211- SIZE" and so on, then "211 End". The
     * array must hold at least one line.
     */
    private void replyLines(int code, String[] lines) throws IOException {
        for (int i = 0; i < lines.length - 1; i++) {
            mWriter.write(code + "-" + lines[i] + "\r\n");
        }
        mWriter.write(code + " " + lines[lines.length - 1] + "\r\n");
        mWriter.flush();
    }

    /**
     * Handles one command line; false ends the session.
     */
    private boolean service(String line) throws IOException {
        // Splits at the first space: "stor My File.txt" gives command STOR and argument "My
        // File.txt". The command is upper-cased with Locale.ROOT so matching does not depend on
        // the default locale; the argument keeps its case but loses leading and trailing spaces,
        // and an empty one becomes null.
        line = line.trim();
        if (line.length() == 0) {
            return true;
        }
        int sp = line.indexOf(' ');
        String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.ROOT);
        String arg = sp < 0 ? null : line.substring(sp + 1).trim();
        if (arg != null && arg.length() == 0) {
            arg = null;
        }
        // The PASS line is masked so passwords never reach the log.
        mConfig.getLogger().debug("Command: " + (cmd.equals("PASS") ? "PASS ****" : line));

        if (cmd.equals("QUIT")) {
            reply(221, null);
            return false;
        }
        if (cmd.equals("USER")) {
            doUSER(arg);
            return true;
        }
        if (cmd.equals("PASS")) {
            doPASS(arg);
            return true;
        }
        if (cmd.equals("NOOP")) {
            reply(200, cmd);
            return true;
        }
        if (cmd.equals("SYST")) {
            reply(215, "UNIX Type: L8 (" + mConfig.getSystemName() + ")");
            return true;
        }
        if (cmd.equals("FEAT")) {
            replyLines(211, new String[] { "Extensions supported", " SIZE", " MDTM", " REST STREAM", " PASV", " EPSV", " UTF8", "End" });
            return true;
        }
        if (cmd.equals("OPTS")) {
            if (arg != null && arg.toUpperCase(Locale.ROOT).startsWith("UTF8")) {
                reply(200, cmd);
            } else {
                reply(501, null);
            }
            return true;
        }
        if (cmd.equals("HELP")) {
            replyLines(214, new String[] { "The following commands are recognized.",
                    " USER PASS QUIT SYST TYPE MODE STRU NOOP PWD CWD CDUP PORT PASV EPSV",
                    " LIST NLST RETR STOR APPE DELE MKD RMD RNFR RNTO SIZE MDTM REST ABOR FEAT OPTS STAT",
                    "Help OK." });
            return true;
        }
        // Only QUIT, USER, PASS, NOOP, SYST, FEAT, OPTS and HELP are handled above; every other
        // command gets 530 until login succeeds.
        if (!mUser.isLoggedIn()) {
            reply(530, null);
            return true;
        }

        if (cmd.equals("PWD") || cmd.equals("XPWD")) {
            // Double quotes inside the path are doubled, as RFC 959 quotes names in 257 replies:
            // /a"b is sent as "/a""b".
            replyLines(257, new String[] { "\"" + mUser.getVirtualDirectory().getCurrentDirectory().replace("\"", "\"\"") + "\" is current directory." });
        } else if (cmd.equals("CWD") || cmd.equals("XCWD")) {
            changeDir(arg);
        } else if (cmd.equals("CDUP") || cmd.equals("XCUP")) {
            changeDir("..");
        } else if (cmd.equals("TYPE")) {
            doTYPE(arg);
        } else if (cmd.equals("MODE")) {
            reply("S".equalsIgnoreCase(arg) ? 200 : 504, cmd);
        } else if (cmd.equals("STRU")) {
            reply("F".equalsIgnoreCase(arg) ? 200 : 504, cmd);
        } else if (cmd.equals("ALLO") || cmd.equals("ACCT")) {
            reply(202, cmd);
        } else if (cmd.equals("PORT")) {
            doPORT(arg);
        } else if (cmd.equals("PASV")) {
            doPASV(false);
        } else if (cmd.equals("EPSV")) {
            doPASV(true);
        } else if (cmd.equals("REST")) {
            doREST(arg);
        } else if (cmd.equals("LIST") || cmd.equals("NLST")) {
            doLIST(arg, cmd.equals("NLST"));
        } else if (cmd.equals("RETR")) {
            doRETR(arg);
        } else if (cmd.equals("STOR")) {
            doSTOR(arg, false);
        } else if (cmd.equals("APPE")) {
            doSTOR(arg, true);
        } else if (cmd.equals("DELE")) {
            doDELE(arg);
        } else if (cmd.equals("MKD") || cmd.equals("XMKD")) {
            doMKD(arg);
        } else if (cmd.equals("RMD") || cmd.equals("XRMD")) {
            doRMD(arg);
        } else if (cmd.equals("RNFR")) {
            doRNFR(arg);
        } else if (cmd.equals("RNTO")) {
            doRNTO(arg);
        } else if (cmd.equals("SIZE")) {
            doSIZE(arg);
        } else if (cmd.equals("MDTM")) {
            doMDTM(arg);
        } else if (cmd.equals("ABOR")) {
            closeData();
            reply(226, null);
        } else if (cmd.equals("STAT")) {
            reply(211, "Connected to " + mConfig.getSystemName() + " as " + mUser.getName());
        } else {
            reply(502, cmd);
        }
        return true;
    }

    // ---------------------------------------------------------------- login

    private void doUSER(String arg) throws IOException {
        // A second USER after login is refused rather than switching users.
        if (mUser.isLoggedIn()) {
            reply(530, null);
            return;
        }
        if (arg == null) {
            reply(501, null);
            return;
        }
        mUser.setName(arg);
        // Anonymity is derived by FtpUser from the name just set; the name is cleared on refusal
        // so a following PASS gets 503.
        if (mUser.getIsAnonymous() && !mConfig.isAnonymousLoginAllowed()) {
            reply(530, null);
            mUser.setName(null);
            return;
        }
        reply(331, arg);
    }

    private void doPASS(String arg) throws IOException {
        // PASS is only valid after an accepted USER and before login.
        if (mUser.isLoggedIn() || mUser.getName() == null) {
            reply(503, null);
            return;
        }
        String password = arg == null ? "" : arg;
        mUser.setPassword(password);
        UserManager userManager = mConfig.getUserManager();
        ConnectionService conService = mConfig.getConnectionService();
        // Short-circuits: conService.login, which enforces the anonymous limit and records login
        // statistics, only runs once authenticate has succeeded.
        boolean ok = userManager != null && userManager.authenticate(mUser.getName(), password, mUser)
                && conService != null && conService.login(mUser);
        if (!ok) {
            mConfig.getLogger().warn("Login failed - " + mUser.getName());
            // Clearing the name forces the client to send USER again before the next PASS.
            mUser.setName(null);
            reply(530, null);
            return;
        }
        mUser.login();
        // When authentication set no home directory, the root of the virtual directory is used.
        if (mUser.getHomeDirectory() == null) {
            mUser.setHomeDirectory(mUser.getVirtualDirectory().getRootDirectory());
        }
        mConfig.getLogger().info("User " + mUser.getName() + " logged in");
        reply(230, null);
    }

    // ---------------------------------------------------------------- settings

    private void changeDir(String arg) throws IOException {
        // CWD without argument goes to "/"; CDUP is passed here as "..".
        if (mUser.getVirtualDirectory().changeDirectory(arg == null ? "/" : arg)) {
            reply(250, null);
        } else {
            reply(550, "No such directory");
        }
    }

    private void doTYPE(String arg) throws IOException {
        if (arg == null) {
            reply(501, null);
            return;
        }
        // Only the first character is examined, so "A N" and "L 8" are accepted; L, like I,
        // selects binary.
        char c = Character.toUpperCase(arg.charAt(0));
        if (c == 'I' || c == 'L') {
            mbBinary = true;
            reply(200, "TYPE");
        } else if (c == 'A') {
            mbBinary = false;
            reply(200, "TYPE");
        } else {
            reply(504, null);
        }
    }

    private void doREST(String arg) throws IOException {
        // A missing argument also lands in the catch, because Long.parseLong(null) throws
        // NumberFormatException; negative offsets are refused the same way.
        try {
            long offset = Long.parseLong(arg);
            if (offset < 0) {
                throw new NumberFormatException();
            }
            mlRestartOffset = offset;
            reply(350, null);
        } catch (NumberFormatException ex) {
            reply(501, null);
        }
    }

    // ---------------------------------------------------------------- data connection

    private void doPORT(String arg) throws IOException {
        // Discards any earlier passive socket or address first, so a failed PORT leaves no data
        // connection mode set.
        closeData();
        StringTokenizer st = new StringTokenizer(arg == null ? "" : arg, ",");
        if (st.countTokens() != 6) {
            reply(501, null);
            return;
        }
        try {
            String host = st.nextToken() + "." + st.nextToken() + "." + st.nextToken() + "." + st.nextToken();
            int port = Integer.parseInt(st.nextToken().trim()) * 256 + Integer.parseInt(st.nextToken().trim());
            InetAddress addr = InetAddress.getByName(host);
            // The data connection may only go to the address the control connection came from; any
            // other host gets 501.
            if (!addr.equals(mControlSocket.getInetAddress())) {
                reply(501, null);
                return;
            }
            mActiveAddress = new InetSocketAddress(addr, port);
            reply(200, "PORT");
        } catch (Exception ex) {
            reply(501, null);
        }
    }

    private void doPASV(boolean extended) throws IOException {
        closeData();
        try {
            mPassiveSocket = openPassiveSocket();
        } catch (IOException ex) {
            mConfig.getLogger().error("Cannot open passive port: " + ex.getMessage());
            reply(425, null);
            return;
        }
        int port = mPassiveSocket.getLocalPort();
        if (extended) {
            // EPSV answers with the port alone; the client reuses the control connection's host.
            reply(229, String.valueOf(port));
            return;
        }
        InetAddress addr = null;
        String passiveAddress = mConfig.getPassiveAddress();
        if (passiveAddress != null && passiveAddress.trim().length() > 0) {
            // An unresolvable configured address throws UnknownHostException out of this method,
            // which run() catches and ends the session.
            addr = InetAddress.getByName(passiveAddress.trim());
        }
        // Falls back to the local address of the control connection when no IPv4 passive address
        // is configured; a non-IPv4 local address is announced as 127.0.0.1.
        if (addr == null || !(addr instanceof Inet4Address)) {
            addr = mControlSocket.getLocalAddress();
        }
        String host = addr instanceof Inet4Address ? addr.getHostAddress() : "127.0.0.1";
        // Splits the port into two bytes: port 50123 gives 50123 >> 8 = 195 and 50123 & 0xff =
        // 203, so the reply ends in ",195,203".
        reply(227, host.replace('.', ',') + "," + (port >> 8) + "," + (port & 0xff));
    }

    /**
     * Listens on a free port of the configured passive range (any port when no range is set), on
     * the address the control connection came in on.
     */
    private ServerSocket openPassiveSocket() throws IOException {
        InetAddress bindAddr = mControlSocket.getLocalAddress();
        int low = mConfig.getPassiveListenPortLow();
        int high = mConfig.getPassiveListenPortHigh();
        // A missing or reversed range binds an ephemeral port chosen by the system; the backlog of
        // 1 allows one pending data connection.
        if (low <= 0 || high < low) {
            return new ServerSocket(0, 1, bindAddr);
        }
        int count = high - low + 1;
        // Starts at a random offset and wraps around: with range 50000-50009 and start 7 the order
        // is 50007, 50008, 50009, 50000 through 50006, so each port is tried once.
        int start = (int) (Math.random() * count);
        for (int i = 0; i < count; i++) {
            int port = low + (start + i) % count;
            try {
                return new ServerSocket(port, 1, bindAddr);
            } catch (IOException ex) {
                // port in use: try the next one
            }
        }
        throw new IOException("No free port in passive range " + low + "-" + high);
    }

    private Socket openDataSocket() throws IOException {
        // A passive listener serves exactly one accept and is closed in the finally, even on
        // timeout, so each transfer needs a new PASV or EPSV.
        if (mPassiveSocket != null) {
            mPassiveSocket.setSoTimeout(DATA_TIMEOUT);
            try {
                mDataSocket = mPassiveSocket.accept();
            } finally {
                IoUtils.close(mPassiveSocket);
                mPassiveSocket = null;
            }
        } else if (mActiveAddress != null) {
            Socket socket = new Socket();
            int sourcePort = mConfig.getActiveSourcePort();
            // A fixed source port is bound on the control connection's local address; reuse is
            // enabled so the port can be bound again while earlier sockets on it are still
            // closing.
            if (sourcePort > 0) {
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(mControlSocket.getLocalAddress(), sourcePort));
            }
            socket.connect(mActiveAddress, DATA_TIMEOUT);
            mDataSocket = socket;
        } else {
            // Surfaces as an IOException, which the transfer handlers answer with 425 or 426.
            throw new IOException("No PORT or PASV command given");
        }
        mDataSocket.setSoTimeout(DATA_TIMEOUT);
        return mDataSocket;
    }

    private void closeData() {
        IoUtils.close(mDataSocket);
        mDataSocket = null;
        IoUtils.close(mPassiveSocket);
        mPassiveSocket = null;
        // Clearing the active address too means a PORT is also good for one transfer only.
        mActiveAddress = null;
    }

    // ---------------------------------------------------------------- file commands

    private void doLIST(String arg, boolean namesOnly) throws IOException {
        // options such as "-la" are ignored
        if (arg != null && arg.startsWith("-")) {
            // "-la /pub" becomes "/pub"; a bare "-la" becomes null.
            int sp = arg.indexOf(' ');
            arg = sp < 0 ? null : arg.substring(sp + 1).trim();
        }
        VirtualDirectory vd = mUser.getVirtualDirectory();
        if (!vd.getPhysicalFile(arg).exists()) {
            // Closes any prepared data connection so it is not left open after the refusal.
            closeData();
            reply(550, "No such file or directory");
            return;
        }
        // 150 is sent before the data socket is opened, so a failed accept or connect after it is
        // answered with 425.
        reply(150, "file list");
        try {
            Socket data = openDataSocket();
            Writer out = new OutputStreamWriter(new BufferedOutputStream(data.getOutputStream()), StandardCharsets.UTF_8);
            if (namesOnly) {
                vd.printNList(arg, out);
            } else {
                vd.printList(arg, out);
            }
            out.flush();
            reply(226, null);
        } catch (IOException ex) {
            reply(425, null);
        } finally {
            closeData();
        }
    }

    private void doRETR(String arg) throws IOException {
        // The REST offset is taken and reset before any check, so a refused RETR still consumes
        // it.
        long offset = mlRestartOffset;
        mlRestartOffset = 0L;
        VirtualDirectory vd = mUser.getVirtualDirectory();
        File file = vd.getPhysicalFile(arg);
        // Reading requires an existing regular file and read permission; all failures share the
        // same 550 reply.
        if (arg == null || !file.isFile() || !vd.hasReadPermission(arg)) {
            closeData();
            reply(550, "No such file");
            return;
        }
        reply(150, vd.getAbsoluteName(arg));
        long count = 0;
        boolean ok = false;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            Socket data = openDataSocket();
            if (offset > 0) {
                // The FileInputStream below shares the RandomAccessFile's descriptor and so starts
                // reading at the position set by this seek.
                raf.seek(offset);
            }
            OutputStream out = new BufferedOutputStream(data.getOutputStream(), BUFFER_SIZE);
            InputStream in = new BufferedInputStream(new FileInputStream(raf.getFD()), BUFFER_SIZE);
            count = IoUtils.copy(in, out, BUFFER_SIZE);
            ok = true;
        } catch (IOException ex) {
            mConfig.getLogger().warn("Download of " + file + " failed: " + ex.getMessage());
        } finally {
            closeData();
        }
        // The final reply is sent after closeData(), so the client sees 226 only once the data
        // socket is closed; statistics get the byte count copied.
        if (ok) {
            reply(226, null);
            mConfig.getStatistics().setDownload(file, mUser, count);
        } else {
            reply(426, null);
        }
    }

    private void doSTOR(String arg, boolean append) throws IOException {
        // As in doRETR, the offset is consumed even if the upload is then refused.
        long offset = mlRestartOffset;
        mlRestartOffset = 0L;
        VirtualDirectory vd = mUser.getVirtualDirectory();
        if (arg == null) {
            closeData();
            reply(501, null);
            return;
        }
        File file = vd.getPhysicalFile(arg);
        if (!vd.hasWritePermission(arg) || file.isDirectory()) {
            closeData();
            reply(550, "Permission denied");
            return;
        }
        reply(150, vd.getAbsoluteName(arg));
        long count = 0;
        boolean ok = false;
        try {
            Socket data = openDataSocket();
            InputStream in = new BufferedInputStream(data.getInputStream(), BUFFER_SIZE);
            // After REST, STOR truncates the file to the offset and writes from there: REST 1000
            // keeps the first 1000 bytes. APPE ignores the offset and appends at the end.
            if (offset > 0 && !append) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.setLength(offset);
                    raf.seek(offset);
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(raf.getFD()), BUFFER_SIZE);
                    count = IoUtils.copy(in, out, BUFFER_SIZE);
                }
            } else {
                // Without REST, STOR creates or overwrites the whole file.
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file, append), BUFFER_SIZE)) {
                    count = IoUtils.copy(in, out, BUFFER_SIZE);
                }
            }
            ok = true;
        } catch (IOException ex) {
            mConfig.getLogger().warn("Upload of " + file + " failed: " + ex.getMessage());
        } finally {
            closeData();
        }
        if (ok) {
            reply(226, null);
            mConfig.getStatistics().setUpload(file, mUser, count);
        } else {
            reply(426, null);
        }
    }

    private void doDELE(String arg) throws IOException {
        VirtualDirectory vd = mUser.getVirtualDirectory();
        File file = vd.getPhysicalFile(arg);
        // Permission is checked before existence, so a client without write permission cannot tell
        // whether the file exists.
        if (arg == null || !vd.hasWritePermission(arg)) {
            reply(550, "Permission denied");
        } else if (!file.isFile()) {
            reply(550, "No such file");
        } else if (!file.delete()) {
            reply(450, "cannot delete");
        } else {
            reply(250, null);
            mConfig.getStatistics().setDelete(file, mUser);
        }
    }

    private void doMKD(String arg) throws IOException {
        VirtualDirectory vd = mUser.getVirtualDirectory();
        // The path is resolved twice, once to test existence and once to create; mkdir creates
        // only the last level.
        if (arg == null || !vd.hasWritePermission(arg)) {
            reply(550, "Permission denied");
        } else if (vd.getPhysicalFile(arg).exists()) {
            reply(550, "Already exists");
        } else if (!vd.getPhysicalFile(arg).mkdir()) {
            reply(550, "cannot create directory");
        } else {
            // The reply carries the new directory's absolute virtual name with quotes doubled, as
            // in PWD.
            reply(257, vd.getAbsoluteName(arg).replace("\"", "\"\""));
        }
    }

    private void doRMD(String arg) throws IOException {
        VirtualDirectory vd = mUser.getVirtualDirectory();
        File dir = vd.getPhysicalFile(arg);
        String abs = vd.getAbsoluteName(arg);
        // Refuses to remove the current directory or one of its ancestors: with current "/a/b",
        // RMD of "/a" is refused since "/a/b" starts with "/a/"; the added slash keeps "/ab" from
        // matching "/a".
        if (arg == null || !vd.hasWritePermission(arg) || vd.getCurrentDirectory().equals(abs)
                || vd.getCurrentDirectory().startsWith(abs + "/")) {
            reply(550, "Permission denied");
        } else if (!dir.isDirectory()) {
            reply(550, "No such directory");
        } else if (!dir.delete()) {
            reply(550, "cannot remove directory");
        } else {
            reply(250, null);
        }
    }

    private void doRNFR(String arg) throws IOException {
        VirtualDirectory vd = mUser.getVirtualDirectory();
        if (arg == null || !vd.hasWritePermission(arg)) {
            reply(550, "Permission denied");
        } else if (!vd.getPhysicalFile(arg).exists()) {
            reply(550, "No such file or directory");
        } else {
            // The absolute name is stored so a CWD between RNFR and RNTO does not change which
            // file is renamed.
            mstRenameFrom = vd.getAbsoluteName(arg);
            reply(350, null);
        }
    }

    private void doRNTO(String arg) throws IOException {
        String from = mstRenameFrom;
        // Cleared before any check, so a failed RNTO also needs a new RNFR.
        mstRenameFrom = null;
        VirtualDirectory vd = mUser.getVirtualDirectory();
        if (from == null) {
            reply(503, null);
        } else if (arg == null || !vd.hasWritePermission(arg)) {
            reply(553, arg);
        } else if (vd.getPhysicalFile(arg).exists()) {
            reply(553, arg);
        } else if (!vd.getPhysicalFile(from).renameTo(vd.getPhysicalFile(arg))) {
            reply(550, "cannot rename");
        } else {
            reply(250, null);
        }
    }

    private void doSIZE(String arg) throws IOException {
        File file = mUser.getVirtualDirectory().getPhysicalFile(arg);
        if (arg == null || !file.isFile()) {
            reply(550, "No such file");
        } else {
            // The size is the file's length in bytes as stored.
            reply(213, String.valueOf(file.length()));
        }
    }

    private void doMDTM(String arg) throws IOException {
        File file = mUser.getVirtualDirectory().getPhysicalFile(arg);
        if (arg == null || !file.exists()) {
            reply(550, "No such file");
            return;
        }
        // Formats the modification time as 14 digits in GMT, the form MDTM replies use.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        reply(213, fmt.format(new Date(file.lastModified())));
    }
}
