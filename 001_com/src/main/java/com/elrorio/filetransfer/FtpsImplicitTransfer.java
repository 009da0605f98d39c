package com.elrorio.filetransfer;

import com.elrorio.inet.ftps.Ftps;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * Provides FTPS transfer services over an implicit SSL connection.
 */
public class FtpsImplicitTransfer extends FtpsTransfer {

    /**
     * Initializes a new instance.
     *
     * @param host           the FTP host
     * @param port           the port of the FTP server to which to connect
     * @param user           the username to use to log in to the server
     * @param password       the password to use to log in to the server
     * @param localDirectory the name of the local directory on the client machine where files from the server will
     *                       be downloaded to or uploaded from.
     * @param listeners      set containing listeners
     */
    public FtpsImplicitTransfer(String host, int port, String user, String password, File localDirectory,
                                Set<FileTransferListener> listeners) {
        super(host, port, user, password, localDirectory, listeners);
        // Runs after super, since ftps is only set up once the superclass constructor has
        // finished; implicit SSL is what sets this class apart from FtpsTransfer.
        ftps.setConnectionType(Ftps.IMPLICIT_SSL);
    }

    /**
     * Initializes a new instance using the default port.
     *
     * @param host           the string representation of the host name or IP to which to connect
     * @param user           the name of the user to use when connecting to the server
     * @param pwd            the password of the user used to connect
     * @param localDirectory the name of the local directory on the client machine to or from which files
     *                       will be uploaded or downloaded.
     */
    public FtpsImplicitTransfer(String host, String user, String pwd, File localDirectory) {
        // 990 is the standard port for implicit FTPS; no listeners are registered.
        this(host, 990, user, pwd, localDirectory, Collections.<FileTransferListener>emptySet());
    }

    /**
     * Initializes a new instance using the default directory.
     *
     * @param host     the string representation of the host name or IP to which to connect
     * @param user     the name of the user to use when connecting to the server
     * @param pwd      the password of the user used to connect
     * @param port     the port to which to connect
     */
    public FtpsImplicitTransfer(String host, String user, String pwd, int port) {
        // "." is the working directory of the JVM process.
        this(host, port, user, pwd, new File("."), Collections.<FileTransferListener>emptySet());
    }

    /**
     * Initializes a new instance using the default port and directory.
     *
     * @param host     the string representation of the host name or IP to which to connect
     * @param user     the name of the user to use when connecting to the server
     * @param pwd      the password of the user used to connect
     */
    public FtpsImplicitTransfer(String host, String user, String pwd) {
        this(host, user, pwd, 990);
    }

    /**
     * Initializes a new instance using the default directory.
     *
     * @param host     the string representation of the host name or IP to which to connect
     * @param user     the name of the user to use when connecting to the server
     * @param pwd      the password of the user used to connect
     * @param port     the port to which to connect
     */
    public FtpsImplicitTransfer(String host, String user, String pwd, Integer port) {
        // Unboxing throws NullPointerException when port is null.
        this(host, user, pwd, port.intValue());
    }

    /**
     * Initializes a new instance with default values for the hostname, port, and directory. Equivalent to calling
     * <CODE>this("", "", "")</CODE>
     */
    public FtpsImplicitTransfer() {
        // Resolves to port 990 and local directory "." with empty host, user and password.
        this("", "", "");
    }

    @Override
    public FileTransfer copy() {
        // Builds a new instance from the current settings and the same listeners set; the
        // constructor sets implicit SSL again. UploadDirectoryOperation uses copies to open extra
        // parallel connections.
        FtpsImplicitTransfer transfer = new FtpsImplicitTransfer(ftps.getHostname(), ftps.getPort(), ftps.getUsername(),
                ftps.getPassword(), ftps.getLocalDir(), listeners);
        // Debug settings are not constructor arguments, so they are carried over separately.
        transfer.setDebugStream(getDebugStream());
        transfer.setDebug(getDebug());
        return transfer;
    }
}
