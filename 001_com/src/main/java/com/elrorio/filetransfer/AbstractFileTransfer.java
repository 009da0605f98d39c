/*
 * Implements the connection-independent part of a FileTransfer. It holds the connection, proxy,
 * transfer-mode and timestamp settings that subclasses read, and maps most convenience overloads
 * onto a few operations left to subclasses, such as getDirListing(regex), resumeDownload,
 * resumeUpload, uploadUnique(InputStream, String) and setFileTimestamp. Local names given as
 * strings are resolved against currentLocalDirectory, which is kept absolute and normalized. Batch
 * uploads and downloads check the volatile interrupted flag between items. Listeners sit in a
 * copy-on-write set that raiseEvent walks. Streams from getInputStream and getOutputStream run as
 * tasks on executorService, which this class only ever sets to null.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.ByteFormat;
import com.elrorio.util.FileTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.log.DebugStreamLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p/>
 * Convenience implementation of FileTransfer interface providing functionalities common to some or all
 * implementations.
 * <br/><br/>
 *
 */
public abstract class AbstractFileTransfer implements FileTransfer {
    protected static final File DEFAULT_LOCAL_DIRECTORY = new File(".");
    /**
     * Each choice pattern maps 0 to its first word and 1 to its second, so formatRemoteFile passes
     * 0 for a directory, for a readable entry and for a writable entry. The size slot takes an
     * already formatted string, and the date slot takes a java.util.Date printed as MM-dd-yyyy
     * HH:mm:ss. Each line ends in CRLF.
     */
    protected static final String FILE_LISTING_TEMPLATE =
        "<{0,choice,0#DIR|1#FILE}> {1} {2,choice,0#readable|1#non-readable} {3,choice,0#writable|1#non-writable} {4} {5,date,MM-dd-yyyy HH:mm:ss}\r\n";
    protected String proxyType;
    protected String proxyHost;
    protected int proxyPort;
    protected String proxyUsername;
    protected String proxyPassword;
    protected String hostname;
    protected int port;
    protected long timeout;
    protected String username;
    protected String password;
    protected int transferBufferSizeBytes;
    protected boolean passiveTransferModeRequired;
    /**
     * Holds 0, 1 or 2 as stored by setAuto(true), setAscii and setBinary; the constructor accepts
     * any int without checking it.
     */
    protected int transferMode;
    protected String wireEncoding;
    protected boolean uploadedFileTimestampPreservingRequired;
    protected boolean downloadedFileTimestampPreservingRequired;
    protected TimeZone timeZone;
    /**
     * Always absolute and normalized, because both the constructor and setLocalDir convert it that
     * way; resolveLocalPathFor uses it as the base for relative names.
     */
    protected Path currentLocalDirectory;
    protected final Logger logger;
    /**
     * Copy-on-write set: raiseEvent iterates a snapshot, so listeners added or removed during
     * delivery neither throw ConcurrentModificationException nor change that delivery, and an
     * equal listener is held only once.
     */
    protected final Set<FileTransferListener> listeners;
    protected ExecutorService executorService;
    protected boolean connected;
    /**
     * Volatile so that interrupt() called from another thread is seen by a running batch loop. It
     * stays true until reset(), so any later mupload or mdownload call returns without
     * transferring anything.
     */
    protected volatile boolean interrupted;

    /**
     * Constructs a generic <code>AbstractFileTransfer</code> object with the specified properties.
     *
     * @param proxyType                               proxy type: either <i>socks4</i>, <i>socks5</i> or <i></i>
     * @param proxyHost                               proxy host
     * @param proxyPort                               proxy port
     * @param proxyUsername                           proxy username
     * @param proxyPassword                           proxy password
     * @param hostname                                host name
     * @param port                                    port number
     * @param timeout                                 socket timeout in milliseconds.
     * @param username                                username
     * @param password                                password
     * @param transferBufferSizeBytes                 data transfer buffer size in bytes
     * @param passiveTransferModeRequired             <code>true</code> is passive mode is required; <code>false</code> otherwise
     * @param transferMode                            transfer mode
     * @param wireEncoding                            control channel character set encoding type
     * @param uploadedFileTimestampPreservingRequired <code>true</code> if file timestamp should be preserved after upload; <code>false</code> otherwise
     * @param downloadedFileTimestampPreservingRequired <code>true</code> if file timestamp should be preserved after download; <code>false</code> otherwise
     * @param timeZone                                Timezone to be used in daylight savings conversion (only applicable to a few implementations)
     * @param currentLocalDirectory                   local file system start-up directory
     * @param logger                                  debug, fatal, manager, wire or compound logger
     * @param listeners                               file transfer listeners
     */
    protected AbstractFileTransfer(String proxyType, String proxyHost, int proxyPort,
                                   String proxyUsername, String proxyPassword, String hostname, int port, long timeout,
                                   String username, String password, int transferBufferSizeBytes,
                                   boolean passiveTransferModeRequired, int transferMode,
                                   String wireEncoding, boolean uploadedFileTimestampPreservingRequired,
                                   boolean downloadedFileTimestampPreservingRequired, TimeZone timeZone, File currentLocalDirectory,
                                   Logger logger, Set<FileTransferListener> listeners) {
        this.proxyType = proxyType;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;

        this.hostname = hostname;
        this.port = port;
        this.timeout = timeout;
        this.username = username;
        this.password = password;
        this.transferBufferSizeBytes = transferBufferSizeBytes;
        this.passiveTransferModeRequired = passiveTransferModeRequired;
        this.transferMode = transferMode;
        this.wireEncoding = wireEncoding;
        this.uploadedFileTimestampPreservingRequired = uploadedFileTimestampPreservingRequired;
        this.downloadedFileTimestampPreservingRequired = downloadedFileTimestampPreservingRequired;

        // A null time zone fails here, while setTimeZone later stores null without checking.
        Parameters.assertNotNull(timeZone);
        this.timeZone = timeZone;

        // Calling isDirectory means a null directory throws NullPointerException, and a missing
        // path or a regular file fails the assertion. The stored form is normalized and then made
        // absolute; for example, "./work/../in" with working directory /home/u becomes /home/u/in.
        Parameters.assertTrue(currentLocalDirectory.isDirectory(), "Invalid local directory.");
        this.currentLocalDirectory = currentLocalDirectory.toPath().normalize().toAbsolutePath();

        Parameters.assertNotNull(logger);
        this.logger = logger;

        Parameters.assertNotNull(listeners);
        // The caller's set is copied, so later changes to that set do not reach this object.
        this.listeners = new CopyOnWriteArraySet<FileTransferListener>(listeners);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProxyType(String value) {
        proxyType = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProxyHost(String host, int port) {
        proxyHost = host;
        proxyPort = port;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProxyAuthentication(String username, String password) {
        proxyUsername = username;
        proxyPassword = password;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearProxySettings() {
        // Clears all five proxy fields, setting the port to 0.
        proxyType = null;
        proxyHost = null;
        proxyPort = 0;
        proxyUsername = null;
        proxyPassword = null;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    @Override
    public void setHostname(String value) {
        // Only the hostname is null-checked; the other plain setters store whatever they receive.
        Parameters.assertNotNull(value);
        hostname = value;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setPort(int value) {
        port = value;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(long value) {
        timeout = value;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String value) {
        username = value;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String value) {
        password = value;
    }

    @Override
    public int getBlockTransferSize() {
        return transferBufferSizeBytes;
    }

    @Override
    public void setBlockTransferSize(int value) {
        transferBufferSizeBytes = value;
    }

    @Override
    public boolean getPassive() {
        return passiveTransferModeRequired;
    }

    @Override
    public void setPassive(boolean value) {
        passiveTransferModeRequired = value;
    }

    /**
     * @see FileTransfer#getMode()
     */
    @Override
    public int getMode() {
        return transferMode;
    }

    /**
     * @see FileTransfer#setAscii()
     */
    @Override
    public void setAscii() {
        transferMode = 1;
    }

    /**
     * @see FileTransfer#setBinary()
     */
    @Override
    public void setBinary() {
        transferMode = 2;
    }

    /**
     * @see FileTransfer#setAuto(boolean)
     */
    @Override
    public void setAuto(boolean value) {
        // true stores 0; false stores 2, the value setBinary uses, so turning auto off leaves
        // binary mode even if setAscii was called before.
        transferMode = value ? 0 : 2;
    }

    @Override
    public String getWireEncoding() {
        return wireEncoding;
    }

    @Override
    public void setWireEncoding(String value) {
        wireEncoding = value;
    }

    @Override
    public void setPreserveFileUploadTimestamp(boolean value) {
        uploadedFileTimestampPreservingRequired = value;
    }

    @Override
    public void setPreserveFileDownloadTimestamp(boolean value) {
        downloadedFileTimestampPreservingRequired = value;
    }

    @Override
    public void setTimeZone(TimeZone value) {
        timeZone = value;
    }

    @Override
    public boolean getDebug() {
        // True only when the level is exactly FINEST; any other level, such as FINE or ALL, reads
        // as false.
        return logger.getLevel() == Level.FINEST;
    }

    @Override
    public void setDebug(boolean value) {
        // false sets OFF rather than restoring an earlier level, which also silences the warnings
        // written by logError.
        logger.setLevel(value ? Level.FINEST : Level.OFF);
    }

    @Override
    public PrintStream getDebugStream() {
        // Returns null for any logger that is not a DebugStreamLogger; setDebugStream likewise
        // does nothing for such loggers.
        return logger instanceof DebugStreamLogger ? (PrintStream)((DebugStreamLogger)logger).stream() : null;
    }

    @Override
    public void setDebugStream(PrintStream value) {
        if (logger instanceof DebugStreamLogger) {
            DebugStreamLogger debugStreamLogger = (DebugStreamLogger)logger;
            debugStreamLogger.stream(value);
        }
    }

    @Override
    public void addFileTransferListener(FileTransferListener listener) {
        Parameters.assertNotNull(listener);
        listeners.add(listener);
    }

    @Override
    public void removeFileTransferListener(FileTransferListener listener) {
        // Removing a listener that was never added has no effect.
        listeners.remove(listener);
    }

    @Override
    public File getLocalDir() {
        return currentLocalDirectory.toFile();
    }

    @Override
    public void setLocalDir(File value) {
        Parameters.assertTrue(value.isDirectory(), "Invalid local directory.");
        currentLocalDirectory = value.toPath().normalize().toAbsolutePath();
    }

    /**
     * String.matches needs the whole name to match. So "txt" selects only an entry named exactly
     * txt, while ".*\.txt" selects every .txt name. Only names are tested, and matching
     * directories are returned too.
     */
    public Enumeration getLocalDirListing(final String regex) {
        File directory = getLocalDir();
        File[] files = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().matches(regex);
            }
        });

        // listFiles returns null when the directory cannot be read or no longer exists, and that
        // case yields an empty enumeration instead of an exception.
        return files != null ? Collections.enumeration(Arrays.asList(files)) : new Vector<>().elements();
    }

    @Override
    public Enumeration getLocalDirListing() {
        // ".+" matches every non-empty name, so all entries are listed.
        return getLocalDirListing(".+");
    }

    @Override
    public File makeLocalDir(String localDirectory) throws FileTransferException {
        // A relative name is resolved against currentLocalDirectory and an absolute one is used as
        // is; any failure from FileTools comes out as a FileTransferException.
        File path = resolveLocalPathFor(localDirectory);
        try {
            return FileTools.createDirectory(path);
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    @Override
    public void close() {
        // Exceptions from disconnect are swallowed, so close() does not pass on disconnect
        // failures, including when no connection was made.
        try {
            disconnect();
        }
        catch (Exception e)     {
        }
    }

    @Override
    public String getDirListingAsString(String regex) throws FileTransferException {
        // Each entry becomes one CRLF-terminated line from formatRemoteFile, and an empty listing
        // gives an empty string. Entries are cast to FileTransferRemoteFile, so getDirListing must
        // return that type.
        Enumeration entries = getDirListing(regex);
        StringBuilder buffer = new StringBuilder();
        while (entries.hasMoreElements()) {
            FileTransferRemoteFile entry = (FileTransferRemoteFile)entries.nextElement();
            String data = formatRemoteFile(entry);
            buffer.append(data);
        }

        return buffer.toString();
    }

    @Override
    public Enumeration<FileTransferRemoteFile> getDirListing() throws FileTransferException {
        return getDirListing(".+");
    }

    @Override
    public String getDirListingAsString() throws FileTransferException {
        return getDirListingAsString(".+");
    }

    @Override
    public Enumeration getNameListing(String regex) throws FileTransferException {
        // Keeps only the names, in listing order, directory entries included.
        Enumeration entries = getDirListing(regex);
        Vector<String> ret = new Vector<String>();
        while (entries.hasMoreElements()) {
            FileTransferRemoteFile entry = (FileTransferRemoteFile)entries.nextElement();
            ret.add(entry.getFilename());
        }

        return ret.elements();
    }

    @Override
    public Enumeration getNameListing() throws FileTransferException {
        return getNameListing(".+");
    }

    @Override
    public long getRecursiveDirectorySize(String remoteDirectory) throws FileTransferException {
        // Sums getFilesize over every entry getRemoteFileList returns, directory entries included,
        // so the total adds whatever sizes that list reports for directories.
        Enumeration entries = getRemoteFileList(remoteDirectory).elements();
        long size = 0;
        while (entries.hasMoreElements()) {
            FileTransferRemoteFile entry = (FileTransferRemoteFile)entries.nextElement();
            size += entry.getFilesize();
        }

        return size;
    }

    @Override
    public int getRecursiveDirectoryFileCount(String remoteDirectory) throws FileTransferException {
        // Unlike the size sum, directory entries are skipped here; for example, two files and one
        // directory give 2.
        Enumeration entries = getRemoteFileList(remoteDirectory).elements();
        int count = 0;
        while (entries.hasMoreElements()) {
            FileTransferRemoteFile entry = (FileTransferRemoteFile)entries.nextElement();
            if (!entry.isDirectory()) {
                ++count;
            }
        }

        return count;
    }

    @Override
    public void setFileModificationTime(String remoteFile, Date modificationTime) throws FileTransferException {
        setFileTimestamp(remoteFile, modificationTime);
    }

    @Override
    public void makeDir(String remoteDirectory) throws FileTransferException {
        makeDirRecursive(remoteDirectory);
    }

    @Override
    public void deleteDir(String remoteDirectory) throws FileTransferException {
        // Passes false to the two-argument overload, whereas mdelete passes true for directory
        // entries.
        deleteDir(remoteDirectory, false);
    }

    @Override
    public void mdelete(String regex) throws FileTransferException {
        // Handles every entry getDirListing(regex) returns: files go through deleteFile and
        // directories through deleteDir(name, true). The first exception ends the loop and leaves
        // the later entries untouched.
        Enumeration entries = getDirListing(regex);
        while (entries.hasMoreElements()) {
            FileTransferRemoteFile entry = (FileTransferRemoteFile)entries.nextElement();
            if (entry.isDirectory()) {
                deleteDir(entry.getFilename(), true);
            } else {
                deleteFile(entry.getFilename());
            }
        }
    }

    @Override
    public void download(OutputStream out, String remoteFile) throws FileTransferException {
        // Offset 0 makes the resume path transfer the whole file.
        resumeDownload(out, remoteFile, 0);
    }

    @Override
    public File download(String remoteFile) throws FileTransferException {
        // The local name equals the remote name; the two-argument download decides where the file
        // is placed locally.
        return download(remoteFile, remoteFile);
    }

    @Override
    public void resumeDownload(String remoteFile, long remoteFileOffset) throws FileTransferException {
        resumeDownload(remoteFile, remoteFile, remoteFileOffset);
    }

    @Override
    public void mdownload(Enumeration remoteFiles) throws FileTransferException {
        // interrupted is checked before each file, so an interrupt lets the current download
        // finish and stops the loop before the next one. Elements must be Strings, or the cast
        // throws ClassCastException.
        while (remoteFiles.hasMoreElements() && !interrupted) {
            String remoteFile = (String)remoteFiles.nextElement();
            download(remoteFile);
        }
    }

    @Override
    public void mdownload(String regex) throws FileTransferException {
        Enumeration entries = getDirListing(regex);
        while (entries.hasMoreElements() && !interrupted) {
            FileTransferRemoteFile entry = (FileTransferRemoteFile)entries.nextElement();
            // Matched directories are skipped, and subdirectories are not descended into.
            if (!entry.isDirectory()) {
                download(entry.getFilename());
            }
        }
    }

    @Override
    public void downloadDir(String remoteDirectory, int retryAttempts, boolean checksumVerificationRequired) throws FileTransferException {
        downloadDir(remoteDirectory, retryAttempts, checksumVerificationRequired, 0);
    }

    @Override
    public void downloadDir(String remoteDirectory) throws FileTransferException {
        // Uses retryAttempts 0 and checksumVerificationRequired false.
        downloadDir(remoteDirectory, 0, false);
    }

    @Override
    public void upload(InputStream in, long length, String remoteFile, boolean shouldAppend) throws FileTransferException {
        // When appending, the remote file's current size becomes the offset; for example, 500
        // bytes already there means writing starts at 500. safeSizeOf turns any failure, such as a
        // missing file, into 0, so in that case writing starts from the beginning.
        resumeUpload(in, length, remoteFile, shouldAppend ? safeSizeOf(remoteFile) : 0);
    }

    @Override
    public void upload(byte[] data, String remoteFile, boolean shouldAppend) throws FileTransferException {
        // length is data.length, so an empty array uploads zero bytes.
        upload(new ByteArrayInputStream(data), data.length, remoteFile, shouldAppend);
    }

    @Override
    public void upload(byte[] data, String remoteFile) throws FileTransferException {
        upload(data, remoteFile, false);
    }

    @Override
    public void upload(File localFile, String remoteFile) throws FileTransferException {
        upload(localFile, remoteFile, false);
    }

    @Override
    public void upload(File localFile, boolean shouldAppend) throws FileTransferException {
        upload(localFile, localFile.getName(), shouldAppend);
    }

    @Override
    public void upload(String tempFileExtension, File localFile) throws FileTransferException {
        // Uploads under a temporary name and renames afterwards: report.csv with ".tmp" goes up as
        // report.csv.tmp and then becomes report.csv. If the upload throws, the rename is not
        // attempted.
        String remoteFile = localFile.getName() + tempFileExtension;
        upload(localFile, remoteFile);
        renameFile(remoteFile, localFile.getName());
    }

    @Override
    public void upload(File localFile) throws FileTransferException {
        upload(localFile, false);
    }

    @Override
    public void upload(String localFile, String remoteFile, boolean shouldAppend) throws FileTransferException {
        // The local name is resolved against currentLocalDirectory; the remote name is passed on
        // as given.
        File source = resolveLocalPathFor(localFile);
        upload(source, remoteFile, shouldAppend);
    }

    @Override
    public void upload(String localFile, String remoteFile) throws FileTransferException {
        upload(localFile, remoteFile, false);
    }

    @Override
    public void upload(String localFile, boolean shouldAppend) throws FileTransferException {
        File source = resolveLocalPathFor(localFile);
        // The remote name is the local file's last path element, so "in/a.txt" uploads as a.txt.
        upload(source, source.getName(), shouldAppend);
    }

    @Override
    public void upload(String localFile) throws FileTransferException {
        upload(localFile, false);
    }

    @Override
    public void resumeUpload(File localFile, long localFileOffset) throws FileTransferException {
        // The same name is used on both sides; the offset is the one passed in as localFileOffset.
        resumeUpload(localFile, localFile.getName(), localFileOffset);
    }

    @Override
    public void resumeUpload(String localFile, long localFileOffset) throws FileTransferException {
        File source = resolveLocalPathFor(localFile);
        resumeUpload(source, localFileOffset);
    }

    @Override
    public String uploadUnique(File localFile) throws FileTransferException {
        try {
            // try-with-resources closes the local stream once the upload returns or fails. A
            // failure to open the file, such as a missing file, is wrapped like any upload error.
            try (InputStream in = Files.newInputStream(localFile.toPath())) {
                return uploadUnique(in, localFile.getName());
            }
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    @Override
    public String uploadUnique(String localFile) throws FileTransferException {
        File source = resolveLocalPathFor(localFile);
        return uploadUnique(source);
    }

    @Override
    public void mupload(Enumeration localFiles) throws FileTransferException {
        // Each name goes through upload(String), so relative names are resolved against
        // currentLocalDirectory. interrupted is checked only between files.
        while (localFiles.hasMoreElements() && !interrupted) {
            String filename = (String)localFiles.nextElement();
            upload(filename);
        }
    }

    @Override
    public void mupload(String regex) throws FileTransferException {
        Enumeration entries = getLocalDirListing(regex);
        while (entries.hasMoreElements() && !interrupted) {
            File entry = (File)entries.nextElement();
            // Matched subdirectories are skipped, not uploaded recursively.
            if (!entry.isDirectory()) {
                upload(entry);
            }
        }
    }

    @Override
    public void uploadDir(File localDirectory, int retryAttempts, boolean checksumVerificationRequired, String tempFileExtension) throws FileTransferException {
        uploadDir(localDirectory, retryAttempts, checksumVerificationRequired, tempFileExtension, 0);
    }

    @Override
    public void uploadDir(File localDirectory, String tempFileExtension) throws FileTransferException {
        uploadDir(localDirectory, 0, false, tempFileExtension);
    }

    @Override
    public void uploadDir(File localDirectory) throws FileTransferException {
        uploadDir(localDirectory, "");
    }

    @Override
    public InputStream getInputStream(String remoteFile, long remoteFileOffset) throws FileTransferException {
        try {
            // A task on executorService fills the pipe while the caller reads. This class never
            // assigns a live executor, so until a subclass sets one, or after
            // disposeExecutorService, submit throws NullPointerException, which is wrapped as
            // FileTransferException.
            FileTransferPipedInputStream in = FileTransferPipedInputStream.streamFor(this, remoteFile, remoteFileOffset);
            executorService.submit(in);
            return in;
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    @Override
    public OutputStream getOutputStream(String remoteFile, long remoteFileOffset) throws FileTransferException {
        try {
            // Has the same precondition on executorService as getInputStream; the returned stream
            // is itself submitted as the task, and 0L is passed unchanged to streamFor.
            FileTransferPipedOutputStream out = FileTransferPipedOutputStream.streamFor(this, remoteFile, remoteFileOffset, 0L);
            executorService.submit(out);
            return out;
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        }
    }

    @Override
    public void interrupt() {
        // Only sets the flag; a transfer already running is not stopped here, and batch loops see
        // the flag before their next item.
        interrupted = true;
    }

    @Override
    public boolean interrupted() {
        return interrupted;
    }

    @Override
    public void reset() {
        interrupted = false;
    }

    protected void disposeExecutorService() {
        if (executorService != null) {
            // shutdownNow interrupts running stream tasks, and clearing the field makes repeated
            // calls do nothing.
            executorService.shutdownNow();
            executorService = null;
        }
    }

    protected File resolveLocalPathFor(String path) {
        // Path.resolve returns an absolute argument unchanged and otherwise appends it to the
        // base; normalize then folds "..". For example, base /home/u/work with "../in/a.txt" gives
        // /home/u/in/a.txt.
        return currentLocalDirectory.resolve(path).normalize().toAbsolutePath().toFile();
    }

    protected void setModificationTime(File file, long time) {
        // Applies only when download timestamps are to be preserved; I/O errors are logged, not
        // thrown.
        if (!downloadedFileTimestampPreservingRequired) return;

        try {
            Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(time));
        } catch (Exception e) {
            logError(e);
        }
    }

    protected void safeSetModificationTime(String remoteFile, File localFile) {
        if (!downloadedFileTimestampPreservingRequired) return;

        try {
            // Costs one extra remote call per file. Any failure, including a null timestamp, is
            // logged and leaves the local time unchanged.
            Date timestamp = getFileTimestamp(remoteFile);
            Files.setLastModifiedTime(localFile.toPath(), FileTime.fromMillis(timestamp.getTime()));
        } catch (Exception e) {
            logError(e);
        }
    }

    protected void safeSetModificationTime(File localFile, String remoteFile) {
        // The two safeSetModificationTime overloads differ only by argument order: (File, String)
        // is the upload direction and checks the upload flag.
        if (!uploadedFileTimestampPreservingRequired) return;

        try {
            // File.lastModified returns 0 for a missing local file, which would send the epoch as
            // the timestamp.
            Date timestamp = new Date(localFile.lastModified());
            setFileTimestamp(remoteFile, timestamp);
        } catch (Exception e) {
            logError(e);
        }
    }

    protected long safeSizeOf(String remoteFile) {
        try {
            // Any failure, including a missing remote file, reads as size 0, which upload then
            // uses as the starting offset.
            return getFilesize(remoteFile);
        } catch (Exception e) {
            return 0;
        }
    }

    protected String formatRemoteFile(FileTransferRemoteFile file) {
        // A readable, writable file named a.txt becomes "<FILE> a.txt readable writable " followed
        // by ByteFormat's rendering of its size and then the date, on one CRLF-ended line;
        // directory entries start with <DIR>.
        return MessageFormat.format(FILE_LISTING_TEMPLATE,
                Integer.valueOf(file.isDirectory() ? 0 : 1),
                file.getFilename(),
                Integer.valueOf(file.isReadable() ? 0 : 1),
                Integer.valueOf(file.isWritable() ? 0 : 1),
                ByteFormat.format(file.getFilesize()),
                file.getFileDate());
    }

    protected void raiseEvent(FileTransferEvent event) {
        for (FileTransferListener listener : listeners) {
            // Each listener is handed to the event, in the set's order; a listener that throws
            // ends delivery to the rest.
            event.accept(listener);
        }
    }

    protected void logError(Exception e) {
        // Nothing is logged after setDebug(false), since the OFF level is above WARNING.
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, "Operation error.", e);
        }
    }
}
