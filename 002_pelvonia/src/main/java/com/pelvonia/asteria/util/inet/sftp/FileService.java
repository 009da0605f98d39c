package com.pelvonia.asteria.util.inet.sftp;

import com.pelvonia.asteria.util.inet.sftp.util.PosixFilePermissions;
import com.pelvonia.asteria.util.inet.sftp.util.Service;
import com.pelvonia.asteria.util.inet.sftp.util.UnixFileType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * '''The FileService interface is used to communicate with a server that supports the SSH File Transfer Protocol (SFTP).'''
 * 
 * The Secure Shell File Transfer Protocol (also Secure File Transfer Protocol, or SFTP) uses the SSH protocol to support required file transfers.
 * 
 * SFTP protocol assumes that it runs over a secure channel. As such it is designed to be easier to implement than FTP, while providing more security and feature.
 * 
 */
public interface FileService extends Service {
    
    /** {@inheritDoc} */
    public abstract boolean available();
    
    /**
     * Gets file info about a file.
     * 
     * @param remotePath        Path to remote file.
     * @param calculateChecksum Indicates if SHA1 or MD5 checksum should be calculated.
     * @return Returns the file info.
     * @throws OperationException the operation exception
     */
    public abstract PathInfo infoAbout(String remotePath, boolean calculateChecksum) throws OperationException;
    
    /**
     * Tests if a remote path exists.
     * 
     * @param remotePath Path to remote file.
     * @return True if the remote path exists, else false.
     * @throws OperationException the operation exception
     */
    public abstract boolean exists(String remotePath) throws OperationException;
    
    /**
     * Gets file type of specified path.
     * 
     * @param remotePath        Path to remote file.
     * @param calculateChecksum Indicates if SHA1 or MD5 checksum should be calculated.
     * @return Returns file type.
     * @throws OperationException the operation exception
     */
    public abstract UnixFileType typeOf(String remotePath, boolean calculateChecksum) throws OperationException;
    
    /**
     * Gets size of file.
     * 
     * @param remotePath        Path to remote file.
     * @param calculateChecksum Indicates if SHA1 or MD5 checksum should be calculated.
     * @return Returns size of file in bytes.
     * @throws OperationException the operation exception
     */
    public abstract long sizeOf(String remotePath, boolean calculateChecksum) throws OperationException;
    
    /**
     * Gets create time of remote file or directory.
     * 
     * @param remotePath        Path to remote file.
     * @param calculateChecksum Indicates if SHA1 or MD5 checksum should be calculated.
     * @return Creation time of remote file or directory in millis.
     * @throws OperationException the operation exception
     */
    public abstract long createTimeOf(String remotePath, boolean calculateChecksum) throws OperationException;
    
    /**
     * Change creation time of remote file or directory.
     * 
     * @param remotePath Path to remote file.
     * @param createTime Creation time of remote file or directory in millis.
     * @throws OperationException the operation exception
     */
    public abstract void createTime(String remotePath, long createTime) throws OperationException;
    
    /**
     * Gets modification time of remote file or directory.
     * 
     * @param remotePath        Path to remote file.
     * @param calculateChecksum Indicates if SHA1 or MD5 checksum should be calculated.
     * @return Modification time of remote file or directory in millis.
     * @throws OperationException the operation exception
     */
    public abstract long modificationTimeOf(String remotePath, boolean calculateChecksum) throws OperationException;
    
    /**
     * Change last modification time of remote file or directory.
     * 
     * @param remotePath Path to remote file or directory.
     * @param lastModificationTime Modification time of remote file or directory in millis.
     * @throws OperationException the operation exception
     */
    public abstract void modificationTime(String remotePath, long lastModificationTime) throws OperationException;
    
    /**
     * Create directory.
     * 
     * @param newPath     Directory to create.
     * @param permissions Permission mask to apply on directory on creation.
     * @throws OperationException the operation exception
     */
    public abstract void createDirectory(String newPath, final PosixFilePermissions permissions) throws OperationException;
    
    /**
     * Delete an existing directory.
     * 
     * @param remotePath Path to remote directory.
     * @throws OperationException the operation exception
     */
    public abstract void removeDirectory(String remotePath) throws OperationException;
    
    /**
     * Delete an existing file.
     * 
     * @param remotePath Path to remote file.
     * @throws OperationException the operation exception
     */
    public abstract void removeFile(String remotePath) throws OperationException;
    
    /**
     * Move an existing file to another path.
     * 
     * @param remotePath1 Path to source remote file.
     * @param remotePath2 Path to destination remote file.
     * @throws OperationException the operation exception
     */
    public abstract void rename(String remotePath1, String remotePath2) throws OperationException;
    
    /**
     * List files and sub directories of an existing directory.
     * 
     * @param remotePath Remote path to list.
     * @return List of files and sub directories.
     * @throws OperationException the operation exception
     */
    public abstract List<PathInfo> listDirectory(String remotePath) throws OperationException;
    
    /**
     * Reads remote file to an output stream.
     * 
     * @param remotePath   Path to remote file.
     * @param startOfDelta Size of existing data in output stream to indicate point of delta transfer (transmits only missing data to output stream). If set to 0 data will be read over whole file length.
     * @param output       Output stream.
     * @param closeOutput  Flag to indicate if output stream should be closed after read operation.
     * @throws OperationException the operation exception
     */
    public void readFile(String remotePath, final long startOfDelta, OutputStream output, final boolean closeOutput) throws OperationException;
    
    /**
     * Reads remote file to an output stream.
     * 
     * @param remotePath   Path to remote file.
     * @param startOfDelta Size of existing data in output stream to indicate point of delta transfer (transmits only missing data to output stream). If set to 0 data will be read over whole file length.
     * @param output       Output stream.
     * @param closeOutput  Flag to indicate if output stream should be closed after read operation.
     * @param executor		Executor service to parallel data processing for checksum calculation.
     * @throws OperationException the operation exception
     */
    public void readFile(String remotePath, final long startOfDelta, OutputStream output, final boolean closeOutput, final ExecutorService executor) throws OperationException;
    
    /**
     * Writes an input stream to a remote file.
     * 
     * @param input        Input stream.
     * @param startOfDelta Size of existing data on output stream to indicate point of delta transfer (transmits only missing data to server). If set to 0 data will be written over whole input stream length.
     * @param remotePath   Remote file.
     * @param disableCompression Flag to indicate if compression should be used to compress data of input stream prior upload to the server.
     * @throws OperationException the operation exception
     */
    public void writeFile(InputStream input, String remotePath, final long startOfDelta, boolean disableCompression) throws OperationException;
    
    /**
     * Writes an input stream to a remote file.
     * 
     * @param input        Input stream.
     * @param startOfDelta Size of existing data on output stream to indicate point of delta transfer (transmits only missing data to server). If set to 0 data will be written over whole input stream length.
     * @param remotePath   Remote file.
     * @param disableCompression Flag to indicate if compression should be used to compress data of input stream prior upload to the server.
     * @param executor		Executor service to parallel data processing for checksum calculation and compression.
     * @throws OperationException the operation exception
     */
    public void writeFile(InputStream input, String remotePath, final long startOfDelta, boolean disableCompression, final ExecutorService executor) throws OperationException;

    
    /**
     * Exception class to 'wrap' all exceptions thrown by subclasses of the Service class.
     */
    public static class OperationException extends ServiceException {
        
        /**
         * Fixed so serialized instances stay compatible; change it only when the serialized form
         * changes incompatibly.
         */
        private static final long serialVersionUID = -1646425077983797505L;
        
        /**
         * If the supplied throwable is already of type OperationException then the throwable is cast and returned, otherwise 
         * a new instance of an OperationException is created, initialized and then returned. 
         * 
         * @param t Throwable instance to wrap into an OperationException.
         * @return OperationException instance.
         */
        public static OperationException wrap(Throwable t) {
            // Instances of OperationException and its subclasses, such as ServerException, are
            // returned as they are and keep their type. Any other throwable becomes the cause of a
            // new OperationException. t must not be null, since the cause constructor dereferences
            // it.
            return (t instanceof OperationException) ? (OperationException)t : new OperationException(t);
        }
        
        
		/**
		 * service operation exception without specification of any details.
		 *
		 */
        public OperationException(){
        	super();
        }
        
        public OperationException(String message) {
            super(message);
        }
        
        /**
         * Use this when the wrapped cause's own message would not describe the failed operation.
         */
        public OperationException(String message, Throwable cause) {
            super(message, cause);
        }
        
        public OperationException(Throwable cause) {
            // cause must not be null. The message is the cause's message, or cause.toString() when
            // that is null. For example, a NullPointerException with no message gives
            // "java.lang.NullPointerException".
            super(((cause.getMessage() != null) ? cause.getMessage() : cause.toString()), cause);
        }
        
    }
    
    
    /**
     * UnsupportedVersionException is thrown if the SFTP service client does not support the version returned by the server.
     */
    public static class UnsupportedVersionException extends OperationException {
        
        /**
         * Fixed so serialized instances stay compatible; change it only when the serialized form
         * changes incompatibly.
         */
        private static final long serialVersionUID = -5022009697527877234L;
        
        /**
         * Public final fields are read directly. This class has no getters, unlike
         * BadVersionException.
         */
        public final int _clientVersion;
        public final int _serverVersion;
        
        
        /**
         * Create a new UnsupportedVersionException with the specified client and server version.
         * 
         * @param clientVersion Protocol version number supported by the client.
         * @param serverVersion Protocol version number supported by the server.
         */
        public UnsupportedVersionException(int clientVersion, int serverVersion) {
            // With clientVersion 3 and serverVersion 6 the message reads "Incompatible protocol
            // versions. Client: '3', server: '6'."
            super(String.format("Incompatible protocol versions. Client: '%s', server: '%s'.", clientVersion, serverVersion));
            _clientVersion = clientVersion;
            _serverVersion = serverVersion;
        }
        
    }
    
    
    /**
     * ServerException is thrown if the server returns an unexpected error. 
     */
    public static class ServerException extends OperationException {
        
        /**
         * Fixed so serialized instances stay compatible; change it only when the serialized form
         * changes incompatibly.
         */
        private static final long serialVersionUID = -1843129624652018517L;
        
        /**
         * The raw server values are kept apart from the formatted message, so callers can branch
         * on _code without parsing text. _message holds only the server text, while getMessage()
         * returns the full formatted line.
         */
        public final int _code;
        public final String _message;
        public final String _languageTag;
        
        
        /**
         * Create a new ServerException with the data specified by the server.
         * 
         * @param code Code identifying the type of error.
         * @param message Human readable error message.
         * @param languageTag Identifier of language used inside the error message.
         */
        public ServerException(final int code, final String message, final String languageTag) {
            // With code 7, message "Failure" and languageTag "en" this gives "Server error:
            // Failure (en) (7)." A null message or tag is printed as "null".
            super(String.format("Server error: %s (%s) (%s).", message, languageTag, code));
            _code = code;
            _message = message;
            _languageTag = languageTag;
        }
        
    }
    
}
