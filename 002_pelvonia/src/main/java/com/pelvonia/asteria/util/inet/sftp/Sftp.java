/*
 * Wraps an SFTP file service in a stateful client that keeps a current local directory and a
 * current remote directory, and resolves every relative path against them before calling the
 * service. connect() starts the service, optionally retrying once after an unsupported-version
 * failure. It then records the name the server reports for the login directory and creates a
 * daemon thread pool, which is used only for pipelined transfers. Most remote methods require that
 * connection and turn any failure into an SftpException subtype through wrap. The nested
 * operations add retrying single-file uploads and whole-directory uploads. These mirror a local
 * tree, walk the remote side by changing the shared current remote directory, and signal
 * completion through a listener and a latch.
 */
package com.pelvonia.asteria.util.inet.sftp;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.inet.sftp.util.PosixFilePermissions;
import com.pelvonia.asteria.util.inet.sftp.util.Service;
import com.pelvonia.asteria.util.inet.sftp.util.SshParameters;
import com.pelvonia.asteria.util.inet.sftp.util.UnixFileType;
import com.pelvonia.asteria.util.inet.util.ErrorMessages;
import com.pelvonia.asteria.util.inet.util.collections.Tree;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances hold mutable session state, and most public methods are synchronized on the instance,
 * so a long upload or download blocks other synchronized calls. interrupt, reset and the abort
 * methods are not synchronized, so another thread can call them while a transfer holds the lock.
 */
public class Sftp implements AutoCloseable {
    /**
     * Transfer modes stored in _mode. Each transfer passes only _mode == ASCII to the service, so
     * AUTO and BINARY behave the same in the transfers shown here.
     */
    public static final int AUTO = 0;
    public static final int ASCII = 1;
    public static final int BINARY = 2;

    private static final File DEFAULT_LOCAL_DIRECTORY = new File(".");
    private static final String DEFAULT_REMOTE_DIRECTORY = ".";

    /**
     * Defaults handed to the service when connect builds it: read and write chunk sizes in bytes,
     * and the number of requests kept in flight during pipelined transfers.
     */
    private static final int DEFAULT_READ_BUFFER_SIZE = 32750;
    private static final int DEFAULT_WRITE_BUFFER_SIZE = 32750;
    private static final int DEFAULT_PIPELINE_WINDOW_SIZE = 8;

    /**
     * Server status codes that wrap(ServerException) maps to dedicated exceptions; any other code
     * becomes a RequestException carrying the code and message.
     */
    private static final int SSH_FX_NO_SUCH_FILE = 2;
    private static final int SSH_FX_PERMISSION_DENIED = 3;

    /**
     * Connection settings. The proxy setters change this same object, and it is read when connect
     * builds a new service, so changes apply to the next connection.
     */
    private SshParameters _parameters;
    private boolean _automaticVersionLoweringEnabled;
    private boolean _pipelinedTransferEnabled;

    /**
     * Stored normalized; resolveLocalPathFor resolves relative local names against it.
     */
    private Path _currentLocalDirectory;
    /**
     * Base for resolveRemotePathFor. connect replaces it with the name the service reports for
     * '.', and setDir replaces it after each successful directory check.
     */
    private String _currentRemoteDirectory;
    private int _downloadBufferSizeBytes;
    private int _uploadBufferSizeBytes;
    private int _pipelineWindowSize;
    private int _mode;

    /**
     * Set by interrupt() from any thread and cleared only by reset(); volatile so the write is
     * visible without taking the instance lock.
     */
    private volatile boolean _interrupted;
    /**
     * Created by connect and shut down by disconnect; handed to the service only when pipelined
     * transfer is enabled.
     */
    private ExecutorService _executorService;
    private FileService _service;
    /**
     * Most recent directory upload, kept so the unsynchronized abort methods can cancel it from
     * another thread while uploadDir holds the lock.
     */
    private volatile UploadDirectoryOperation _uploadDirectoryOperation;

    /**
     * Checks run in argument order, so a null parameters object fails before the local directory
     * is looked at; a null currentLocalDirectory throws NullPointerException from isDirectory.
     * Buffer sizes are stored unchecked, mode starts as BINARY, and both feature flags start
     * false.
     */
    public Sftp(SshParameters parameters,
                File currentLocalDirectory,
                String currentRemoteDirectory,
                int readBufferSizeBytes,
                int writeBufferSizeBytes,
                int pipelineWindowSize) {
        if (parameters == null)
            throw new IllegalArgumentException("Null reference is not allowed.");
        _parameters = parameters;
        if (!currentLocalDirectory.isDirectory())
            throw new IllegalArgumentException("Bad local directory.");
        // normalize drops redundant '.' and 'x/..' segments from the stored path.
        _currentLocalDirectory = currentLocalDirectory.toPath().normalize();
        if (currentRemoteDirectory == null)
            throw new IllegalArgumentException("Null reference is not allowed.");
        _currentRemoteDirectory = currentRemoteDirectory;
        _downloadBufferSizeBytes = readBufferSizeBytes;
        _uploadBufferSizeBytes = writeBufferSizeBytes;
        if (pipelineWindowSize <= 0)
            throw new IllegalArgumentException("Bad pipeline window size.");
        _pipelineWindowSize = pipelineWindowSize;
        _mode = BINARY;
    }

    /**
     * Uses the default remote directory, buffer sizes and a window of 8; connect replaces the
     * remote directory anyway.
     */
    public Sftp(SshParameters parameters, File currentLocalDirectory, boolean subsystemResponseRequired) {
        this(parameters, currentLocalDirectory, DEFAULT_REMOTE_DIRECTORY, DEFAULT_READ_BUFFER_SIZE,
                DEFAULT_WRITE_BUFFER_SIZE, DEFAULT_PIPELINE_WINDOW_SIZE);
    }

    public Sftp(SshParameters parameters, File currentLocalDirectory) {
        this(parameters, currentLocalDirectory, true);
    }

    /**
     * The local directory defaults to '.', the process working directory.
     */
    public Sftp(SshParameters parameters) {
        this(parameters, DEFAULT_LOCAL_DIRECTORY);
    }

    public SshParameters getParameters() {
        return _parameters;
    }

    public void setParameters(SshParameters value) {
        if (value == null)
            throw new IllegalArgumentException("Null reference is not allowed.");
        _parameters = value;
    }

    public boolean isAutomaticVersionLoweringEnabled() {
        return _automaticVersionLoweringEnabled;
    }

    public void setAutomaticVersionLoweringEnabled(boolean value) {
        _automaticVersionLoweringEnabled = value;
    }

    /**
     * Proxy settings go straight into the SshParameters object, so another Sftp sharing that
     * object, such as one made by copy(), sees them too.
     */
    public void setProxyType(String proxyType) {
        _parameters.setProxyType(proxyType);
    }

    public void setProxyAuthentication(String proxyUsername, String proxyPassword) {
        _parameters.setProxyUsername(proxyUsername);
        _parameters.setProxyPassword(proxyPassword);
    }

    public void setProxyHost(String proxyHostname, int proxyPort) {
        _parameters.setProxyHost(proxyHostname);
        _parameters.setProxyPort(proxyPort);
    }

    public int getMode() {
        return _mode;
    }

    public void setAscii() {
        _mode = ASCII;
    }

    public void setBinary() {
        _mode = BINARY;
    }

    /**
     * false selects BINARY rather than keeping the previous mode, so setAuto(false) after
     * setAscii() also turns ASCII off.
     */
    public void setAuto(boolean auto) {
        _mode = auto ? AUTO : BINARY;
    }

    public int getUploadBlockSize() {
        return _uploadBufferSizeBytes;
    }

    /**
     * Takes effect on the next connect, because buffer sizes reach the service only when
     * initService builds it.
     */
    public void setUploadBlockSize(int value) {
        _uploadBufferSizeBytes = value;
    }

    public int getDownloadBlockSize() {
        return _downloadBufferSizeBytes;
    }

    public void setDownloadBlockSize(int blockSize) {
        _downloadBufferSizeBytes = blockSize;
    }

    public boolean isPipelinedTransferEnabled() {
        return _pipelinedTransferEnabled;
    }

    public void setPipelinedTransferEnabled(boolean value) {
        _pipelinedTransferEnabled = value;
    }

    public int getPipelineWindowSize() {
        return _pipelineWindowSize;
    }

    public void setPipelineWindowSize(int value) {
        if (_pipelineWindowSize <= 0)
            throw new IllegalArgumentException("Bad pipeline window size.");
        _pipelineWindowSize = value;
    }

    /**
     * Sets the level of a JDK logger looked up by name, so it affects every user of that logger in
     * the JVM, not just this instance.
     */
    public void disableFileAccessLogging() {
        Logger.getLogger("com.elrorio.util").setLevel(Level.OFF);
    }

    public void enableFileAccessLogging() {
        Logger.getLogger("com.elrorio.util").setLevel(Level.WARNING);
    }

    public File getLocalDir() {
        return _currentLocalDirectory.toFile();
    }

    public void setLocalDir(File value) {
        if (!value.isDirectory())
            throw new IllegalArgumentException("Invalid local directory.");
        _currentLocalDirectory = value.toPath().normalize();
    }

    /**
     * Each name must match the whole regex (String.matches), so 'txt' does not match 'a.txt' but
     * '.*\.txt' does. listFiles returns null when the directory can't be read, which gives an
     * empty modifiable list; otherwise the result is a fixed-size view of the array.
     */
    public List<File> getLocalDirListing(final String regex) {
        File[] files = _currentLocalDirectory.toFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().matches(regex);
            }
        });
        return files != null ? Arrays.asList(files) : new ArrayList<>();
    }

    /**
     * '.+' matches every non-empty name.
     */
    public synchronized List<File> getLocalDirListing() {
        return getLocalDirListing(".+");
    }

    /**
     * Relative names resolve under the current local directory, and absolute ones replace it.
     * Missing parents are created, and an existing directory is not an error; any failure, such as
     * a regular file at that path, is rethrown through wrap.
     */
    public File makeLocalDir(String localDirectory) throws SftpException {
        try {
            Path localPath = _currentLocalDirectory.resolve(localDirectory);
            return Files.createDirectories(localPath).toFile();
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Order matters: the service must be started before '.' can be queried, and the executor is
     * created last. On any failure both the service and the executor are discarded, so a failed
     * connect leaves the instance disconnected and ready for another connect.
     */
    public synchronized Sftp connect() throws SftpException {
        try {
            startService();
            // The service's answer for '.' replaces the placeholder remote directory, so later
            // relative paths resolve against that name.
            _currentRemoteDirectory = _service.infoAbout(".", false)._name;
            _executorService = Executors.newCachedThreadPool(new NamedThreadFactory());
            return this;
        } catch (Exception e) {
            disposeService();
            shutdownExecutorService();
            throw wrap(e);
        }
    }

    /**
     * Returns quietly when never connected or already stopped, so calling it twice, or again
     * through close(), has no further effect.
     */
    public synchronized void disconnect() {
        if (_service == null || !_service.isStarted())
            return;
        disposeService();
        shutdownExecutorService();
    }

    /**
     * Lets the instance be used in try-with-resources; closing only disconnects.
     */
    public void close() {
        disconnect();
    }

    /**
     * Stricter than assertConnected because it also asks the service whether the connection is
     * still usable. The upload operations use it to decide whether to reconnect.
     */
    public synchronized boolean isConnected() {
        return _service != null && _service.isStarted() && _service.available();
    }

    public synchronized String getDir() {
        assertConnected();
        return _currentRemoteDirectory;
    }

    /**
     * The path is resolved against the current remote directory and stored only if the service
     * reports a directory. A file or a missing path leaves the current directory unchanged and
     * ends in an SftpException.
     */
    public synchronized void setDir(String remoteDirectory) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteDirectory);
            UnixFileType type = _service.typeOf(remotePath, true);
            if (type != UnixFileType.DIRECTORY)
                throw new Exception(String.format("Specified path '%s' is not a directory.", remoteDirectory));
            _currentRemoteDirectory = remotePath;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Resolves '..' against the current directory; the stored value is whatever PathTools.resolve
     * returns for it.
     */
    public synchronized void setDirUp() throws SftpException {
        setDir("..");
    }

    /**
     * Entries are sorted with PathInfo's natural comparator before filtering, so the result is
     * ordered, and the regex must match the whole name. Every entry the server lists is kept when
     * its name matches.
     */
    public List<SftpFile> getDirListing(String remoteDirectory, String regex) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteDirectory);
            List<PathInfo> entries = _service.listDirectory(remotePath);
            Collections.sort(entries, new PathInfo.NaturalComparator());
            List<SftpFile> ret = new ArrayList<>();
            for (PathInfo entry: entries) {
                if (entry._name.matches(regex)) {
                    SftpFile file = fileFor(entry);
                    ret.add(file);
                }
            }
            return ret;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public List<SftpFile> getDirListing(String regex) throws SftpException {
        return getDirListing(_currentRemoteDirectory, regex);
    }

    public synchronized List<SftpFile> getDirListing() throws SftpException {
        return getDirListing(".+");
    }

    /**
     * Entries are joined by CRLF with no trailing separator, each rendered through
     * SftpFile.toString; an empty listing gives an empty string.
     */
    public synchronized String getDirListingAsString(String regex) throws SftpException {
        List<SftpFile> entries = getDirListing(regex);
        StringBuilder buffer = new StringBuilder();
        int i = 0;
        for (SftpFile entry: entries)
            buffer.append(i++ > 0 ? "\r\n" : "").append(entry);
        return buffer.toString();
    }

    public synchronized String getDirListingAsString() throws SftpException {
        return getDirListingAsString(".+");
    }

    public synchronized List<String> getNameListing(String regex) throws SftpException {
        List<SftpFile> entries = getDirListing(regex);
        List<String> ret = new ArrayList<>();
        for (SftpFile entry: entries)
            ret.add(entry.getFilename());
        return ret;
    }

    public synchronized List<String> getNameListing() throws SftpException {
        return getNameListing(".+");
    }

    /**
     * Creates only the last path element, with owner-only directory permissions from
     * PosixFilePermissions; missing parents are not created here.
     */
    public synchronized void makeDir(String remoteDirectory) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteDirectory);
            _service.createDirectory(remotePath, PosixFilePermissions.ownerDirectoryPermissions());
        }
        catch (Exception e) {
            throw wrap(e);
        }
    }

    public synchronized void deleteDir(String remoteDirectory) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteDirectory);
            _service.removeDirectory(remotePath);
        }
        catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Depth-first removal. setDir moves into the target so the relative names from the listing,
     * and the recursive call, resolve inside it; '.' and '..' are skipped so the walk never
     * re-enters the same or the parent directory. After the children are gone, the saved directory
     * is restored and the now empty directory is removed by its original name, so the restore must
     * come before deleteDir. If a step throws, the current remote directory stays wherever the
     * walk had reached.
     */
    private void deleteRecursive(String remoteDirectory) throws SftpException {
        String currentDirectory = getDir();
        setDir(remoteDirectory);
        List<SftpFile> entries = getDirListing();
        for (SftpFile entry: entries) {
            String filename = entry.getFilename();
            if (entry.isDirectory() && ("..".equals(filename) || ".".equals(filename)))
                continue;
            else if (entry.isDirectory())
                deleteRecursive(filename);
            else
                deleteFile(filename);
        }
        setDir(currentDirectory);
        deleteDir(remoteDirectory);
    }

    /**
     * Delegates by flag; the recursive path also rewrites the current remote directory while it
     * walks.
     */
    public synchronized void deleteDir(String remoteDirectory, boolean recursive) throws SftpException {
        assertConnected();
        if (recursive)
            deleteRecursive(remoteDirectory);
        else
            deleteDir(remoteDirectory);
    }

    /**
     * Unlike the other remote methods, the path goes to the service without being resolved against
     * the current remote directory, so a relative path is interpreted by the server.
     */
    public String getRealPath(String remotePath) throws SftpException {
        assertConnected();
        try {
            PathInfo pathInfo = _service.infoAbout(remotePath, false);
            return pathInfo._name;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public synchronized boolean exists(String remotePath) throws SftpException {
        assertConnected();
        try {
            String absoluteRemotePath = resolveRemotePathFor(remotePath);
            return _service.exists(absoluteRemotePath);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * A missing file surfaces through wrap, for example as SftpFileNotFoundException when the
     * server answers with code 2.
     */
    public synchronized long getFilesize(String remoteFile) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            return _service.sizeOf(remotePath, true);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * The service value is used as milliseconds since the epoch, which is what Date(long) expects.
     */
    public synchronized Date getFileTimestamp(String remoteFile) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            long modificationTime = _service.modificationTimeOf(remotePath, true);
            return new Date(modificationTime);
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * The timestamp's millisecond value is sent unchanged. A null timestamp fails inside the try
     * and is wrapped like any other error.
     */
    public void setFileTimestamp(String remoteFile, Date timestamp) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            _service.modificationTime(remotePath, timestamp.getTime());
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * Both names are resolved against the current remote directory, so a bare destination name
     * keeps the file in the same directory.
     */
    public synchronized void renameFile(String sourceRemoteFile, String destinationRemoteFile) throws SftpException {
        assertConnected();
        try {
            String sourcePath = resolveRemotePathFor(sourceRemoteFile);
            String destinationPath = resolveRemotePathFor(destinationRemoteFile);
            _service.rename(sourcePath, destinationPath);
        }
        catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * A missing file is ignored rather than reported, so deleting twice succeeds. The existence
     * check and the removal are two separate requests.
     */
    public synchronized void deleteFile(String remoteFile) throws SftpException {
        assertConnected();
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            if (_service.exists(remotePath))
                _service.removeFile(remotePath);
        }
        catch (Exception e) {
            throw wrap(e);
        }
    }

    /**
     * A full download is a resume from offset 0, which first truncates any existing local file to
     * empty.
     */
    public synchronized File download(String localFile, String remoteFile) throws SftpException {
        return resumeDownload(localFile, remoteFile, 0);
    }

    /**
     * The remote name is also used as the local path under the current local directory, so
     * 'dir/a.txt' is written to dir/a.txt inside the local directory.
     */
    public synchronized File download(String remoteFile) throws SftpException {
        return download(remoteFile, remoteFile);
    }

    /**
     * The local file is cut or extended to exactly remoteFileOffset bytes and then opened for
     * appending, so data read from that remote offset continues at the same local position. For
     * example, with offset 1000 and a 1500-byte partial local file, bytes 1000 to 1499 are
     * discarded and rewritten. Missing parent directories are created first. Without a service,
     * the first service call fails and is wrapped.
     */
    public synchronized File resumeDownload(String localFile, String remoteFile, long remoteFileOffset) throws SftpException {
        OutputStream out = null;
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            File localPath = resolveLocalPathFor(localFile);
            File parentPath = localPath.getParentFile();
            if (parentPath != null && !parentPath.exists())
                parentPath.mkdirs();
            setFileSize(localPath, remoteFileOffset);
            out = new BufferedOutputStream(new FileOutputStream(localPath, true));
            if (_pipelinedTransferEnabled)
                _service.readFile(remotePath, remoteFileOffset, out, _mode == ASCII, _executorService);
            else
                _service.readFile(remotePath, remoteFileOffset, out, _mode == ASCII);
            return localPath;
        }
        catch (Exception e) {
            throw wrap(e);
        }
        finally {
            // Closing flushes the buffered output. A close failure is only logged, so it cannot
            // replace the returned file or an earlier exception.
            try {
                if (out != null)
                    out.close();
            }
            catch (IOException e) {
                ErrorMessages.logError("Error closing stream.", e);
            }
        }
    }

    /**
     * In append mode the server is asked for the current size and writing starts there, so a
     * 2048-byte remote file receives new data from offset 2048. Without append, or when the file
     * is absent, writing starts at 0. exists and getFilesize take the unresolved name and resolve
     * it again against the same current directory.
     */
    public synchronized void upload(InputStream in, String remoteFile, boolean shouldAppend) throws SftpException {
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            long remoteFileOffset = (shouldAppend && exists(remoteFile)) ? getFilesize(remoteFile) : 0;
            if (_pipelinedTransferEnabled)
                _service.writeFile(in, remotePath, remoteFileOffset,  _mode == ASCII, _executorService);
            else
                _service.writeFile(in, remotePath, remoteFileOffset, _mode == ASCII);
        }
        catch(Exception e) {
            throw wrap(e);
        }
    }

    public synchronized void upload(InputStream input, String remoteFile) throws SftpException {
        upload(input, remoteFile, false);
    }

    /**
     * The array is wrapped in a stream without being copied, so changing it during the upload
     * changes what is sent.
     */
    public synchronized void upload(byte[] data, String remoteFile, boolean shouldAppend) throws SftpException {
        upload(new ByteArrayInputStream(data), remoteFile, shouldAppend);
    }

    public synchronized void upload(byte[] data, String remoteFile) throws SftpException {
        upload(data, remoteFile, false);
    }

    /**
     * The file is opened here and closed in finally even when the upload fails; a missing local
     * file surfaces as a wrapped FileNotFoundException.
     */
    public synchronized void upload(File localFile, String remoteFile, boolean shouldAppend) throws SftpException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(localFile));
            upload(in, remoteFile, shouldAppend);
        }
        catch (Exception e) {
            throw wrap(e);
        }
        finally {
            try {
                if (in != null)
                    in.close();
            }
            catch (IOException e) {
                ErrorMessages.logError("Error closing stream.", e);
            }
        }
    }

    public synchronized void upload(File localFile, String remoteFile) throws SftpException {
        upload(localFile, remoteFile, false);
    }

    /**
     * Uploads under the local name plus the extension exactly as given, with no dot added, then
     * renames the result to the plain name. For example, 'a.txt' with '.part' is written as
     * 'a.txt.part' and renamed to 'a.txt'. If the upload throws, the rename is not attempted.
     */
    public synchronized void upload(String tempFileExtension, File localFile) throws SftpException {
        String remoteFile = localFile.getName() + tempFileExtension;
        upload(localFile, remoteFile);
        renameFile(remoteFile, localFile.getName());
    }

    public synchronized void upload(String localFile, String remoteFile, boolean shouldAppend) throws SftpException {
        File source = resolveLocalPathFor(localFile);
        upload(source, remoteFile, shouldAppend);
    }

    public synchronized void upload(String localFile, String remoteFile) throws SftpException {
        upload(localFile, remoteFile, false);
    }

    /**
     * The remote name is the local file's last name element, placed in the current remote
     * directory, even when localFile includes subdirectories.
     */
    public synchronized void upload(String localFile, boolean shouldAppend) throws SftpException {
        File source = resolveLocalPathFor(localFile);
        upload(source, source.getName(), shouldAppend);
    }

    public synchronized void upload(String localFile) throws SftpException {
        upload(localFile, false);
    }

    /**
     * One offset serves both sides: the local stream skips localFileOffset bytes, and the service
     * writes from that position in the remote file. After 4096 bytes were already sent, passing
     * 4096 continues both at byte 4096.
     */
    public synchronized void resumeUpload(File localFile, String remoteFile, long localFileOffset) throws SftpException {
        InputStream in = null;
        try {
            String remotePath = resolveRemotePathFor(remoteFile);
            in = new BufferedInputStream(new FileInputStream(localFile));
            skipBytes(in, localFileOffset);
            if (_pipelinedTransferEnabled)
                _service.writeFile(in, remotePath, localFileOffset,  _mode == ASCII, _executorService);
            else
                _service.writeFile(in, remotePath, localFileOffset, _mode == ASCII);
        }
        catch (Exception e) {
            throw wrap(e);
        }
        finally {
            try {
                if (in != null)
                    in.close();
            }
            catch (IOException e) {
                ErrorMessages.logError("Error closing stream.", e);
            }
        }
    }

    public synchronized void resumeUpload(File localFile, long localFileOffset) throws SftpException {
        resumeUpload(localFile, localFile.getName(), localFileOffset);
    }

    /**
     * Builds a fresh directory operation, stores it for the abort methods and runs it on this
     * thread; timestamp preservation is off. retryAttempts counts retries, so attempts =
     * max(retryAttempts + 1, 1): 2 gives 3 attempts and -5 gives 1. retryInterval is in seconds,
     * so 5 becomes 5000 ms between attempts.
     */
    public synchronized void uploadDir(File localDirectory, int retryAttempts, int retryInterval, String tempFileExtension) throws SftpException {
        _uploadDirectoryOperation = new UploadDirectoryOperation(localDirectory, tempFileExtension, false,
                Math.max(retryAttempts + 1, 1), retryInterval * 1000);
        _uploadDirectoryOperation.applyTo(this);
    }

    /**
     * With no interval given, retries follow a failure without waiting.
     */
    public synchronized void uploadDir(File localDirectory, int retryAttempts, String tempFileExtension) throws SftpException
    {
        uploadDir(localDirectory, retryAttempts, 0, tempFileExtension);
    }

    /**
     * A null extension makes each file upload directly under its final name, with no rename.
     */
    public synchronized void uploadDir(File localDirectory, int retryAttempts) throws SftpException
    {
        uploadDir(localDirectory, retryAttempts, null);
    }

    public synchronized void uploadDir(File localDirectory) throws SftpException
    {
        uploadDir(localDirectory, 0);
    }

    /**
     * Only sets the flag. File operations call this from their own cancel.
     */
    public void interrupt() {
        _interrupted = true;
    }

    public boolean interrupted() {
        return _interrupted;
    }

    public void reset() {
        _interrupted = false;
    }

    /**
     * Reads the volatile field once, so a concurrent uploadDir that replaces it cannot change the
     * operation between the null check and the call.
     */
    public void abortUploadThreads() {
        UploadDirectoryOperation operation = _uploadDirectoryOperation;
        if (operation != null)
            operation.cancel();
    }

    /**
     * The operations are keyed by local File objects, so the string must form a File equal to one
     * of the listed local files (File.equals compares paths).
     */
    public void abortUploadThread(String remoteFile) {
        UploadDirectoryOperation operation = _uploadDirectoryOperation;
        if (operation != null)
            operation.cancel(new File(remoteFile));
    }

    /**
     * Returns an unconnected instance that shares the same SshParameters object and copies the
     * directories, buffer sizes, window and mode. Pipelined transfer and automatic version
     * lowering start disabled in the copy.
     */
    public Sftp copy() {
        Sftp that = new Sftp(_parameters, _currentLocalDirectory.toFile(), _currentRemoteDirectory,
                _downloadBufferSizeBytes, _uploadBufferSizeBytes, _pipelineWindowSize);
        that._mode = _mode;
        return that;
     }

    /**
     * A ServiceException is rethrown unless it is an unsupported-version error naming server
     * version 3 and lowering is enabled; only then is a second, newly built service started.
     * Exceptions that are not ServiceException pass straight through.
     */
    private void startService() throws Exception {
        try {
            initService();
            _service.start();
        }
        catch (Service.ServiceException e) {
            if (!unsupportedVersionError(e) || !_automaticVersionLoweringEnabled)
                throw e;
            startService3();
        }
    }

    /**
     * True only for an UnsupportedVersionException whose server version field equals 3.
     */
    private boolean unsupportedVersionError(Service.ServiceException e) {
        return (e instanceof FileService.UnsupportedVersionException)
                ? ((FileService.UnsupportedVersionException) e)._serverVersion == 3
                : false;
    }

    private void startService3() throws Exception {
        initService();
        _service.start();
    }

    /**
     * Buffer sizes and window size are read at this moment, so setters called later apply only
     * after reconnecting.
     */
    private void initService() throws Exception {
        _service = new SftpFileService3(_parameters,
                _downloadBufferSizeBytes, _uploadBufferSizeBytes, _pipelineWindowSize);
    }

    /**
     * Clearing the field after dispose makes assertConnected fail and lets a second call do
     * nothing.
     */
    private void disposeService() {
        if (_service != null) {
            _service.dispose();
            _service = null;
        }
    }

    /**
     * shutdownNow interrupts running pipelined tasks instead of waiting for them.
     */
    private void shutdownExecutorService() {
        if (_executorService != null) {
            _executorService.shutdownNow();
            _executorService = null;
        }
    }

    /**
     * Checks only that a service exists and was started; unlike isConnected, it does not test
     * availability.
     */
    private void assertConnected() {
        if (_service == null || !_service.isStarted())
            throw new IllegalStateException("SFTP is not connected.");
    }

    private SftpFile fileFor(PathInfo entry) {
        return new SftpFile(entry._name, entry._type, entry._size, entry._owner, entry._group,
                entry._permissions, entry._accessTime, entry._modificationTime);
    }

    /**
     * The order of the checks decides the type. An unsupported version becomes BadVersionException
     * with both versions. Next comes a server error, thrown directly or as the direct cause. Then
     * an UnknownHostException or ConnectException is matched exactly two causes deep, keeping its
     * message. Anything else goes to SftpException.wrap.
     */
    private SftpException wrap(Throwable e) {
        if (e instanceof FileService.UnsupportedVersionException)
            return new BadVersionException(
                    ((FileService.UnsupportedVersionException) e)._clientVersion,
                    ((FileService.UnsupportedVersionException) e)._serverVersion);
        if (e instanceof FileService.ServerException)
            return wrap((FileService.ServerException) e);
        else if (e.getCause() instanceof FileService.ServerException)
            return wrap((FileService.ServerException) e.getCause());
        else if (e.getCause() != null && e.getCause().getCause() instanceof UnknownHostException)
            return new SftpUnknownHostException(e.getCause().getCause().getMessage());
        else if (e.getCause() != null && e.getCause().getCause() instanceof ConnectException)
            return new SftpConnectionException(e.getCause().getCause().getMessage());
        return SftpException.wrap(e);
    }

    /**
     * Codes 2 and 3 become dedicated exceptions with empty messages, dropping the server's text;
     * every other code keeps its code and message in a RequestException.
     */
    private SftpException wrap(FileService.ServerException e) {
        if (SSH_FX_NO_SUCH_FILE == e._code)
            return new SftpFileNotFoundException("");
        else if (SSH_FX_PERMISSION_DENIED == e._code)
            return new SftpPermissionDeniedException("");
        else
            return  new RequestException(e._code, e._message);
    }

    /**
     * Path.resolve returns the argument itself when it is absolute, so absolute local names ignore
     * the current local directory.
     */
    private File resolveLocalPathFor(String path) {
        return _currentLocalDirectory.resolve(path).toFile();
    }

    private String resolveRemotePathFor(String directory, String path) {
        return PathTools.resolve(directory, path);
    }

    private String resolveRemotePathFor(String path) {
        return resolveRemotePathFor(_currentRemoteDirectory, path);
    }

    /**
     * Sets the exact length, truncating or extending the file; mode 'rw' creates it if missing.
     * The file is closed on both paths before any exception is rethrown.
     */
    private static void setFileSize(File file, long newFileSize) throws IOException {
        RandomAccessFile rFile = new RandomAccessFile(file, "rw");
        try {
            rFile.setLength(newFileSize);
            rFile.close();
        }
        catch (IOException e) {
            try {
                rFile.close();
            }
            catch (IOException e1) {
                ErrorMessages.logError("Error closing file.", e1);
            }
            if (e instanceof IOException)
                throw e;
            throw new IOException((e.getMessage() != null) ? e.getMessage() : e.toString(), e);
        }
    }

    /**
     * Skips in a single call. On failure the stream is closed before rethrowing, so callers get a
     * closed stream together with the exception.
     */
    private static void skipBytes(InputStream in, long bytesToSkip) throws IOException {
        try {
            in.skip(bytesToSkip);
        }
        catch (Exception e) {
            try {
                in.close();
            }
            catch (IOException inner) {
                ErrorMessages.logError("Error closing stream.", inner);
            }
            if (e instanceof IOException)
                throw (IOException)e;
            throw new IOException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
    }

    /**
     * One file upload with retries. applyTo runs attempts on the caller's thread until one
     * succeeds, the limit is reached or cancel is called, and then reports to the listener. Each
     * attempt connects if needed, walks to the target directory and uploads, possibly under a
     * temporary name. It then renames, optionally copies the timestamp, optionally deletes the
     * local file, and returns to the starting directory.
     */
    public static class UploadFileOperation {
        private final File _localFile;
        /**
         * Directory names applied one after another with setDir, so the first may be absolute and
         * each later one is relative to the one before.
         */
        private final List<String> _remoteDirectoryPath;
        /**
         * Name used during transfer: the local name plus the temporary extension with its leading
         * dot ensured.
         */
        private final String _remoteFile;
        private final TransferStrategy _transferStrategy;
        private final boolean _renameRemoteFileRequired;
        private final boolean _fileTimestampPreservingRequired;
        private final int _maxAttempts;
        private final long _attemptPeriodMillis;
        private final boolean _deleteLocalFileRequired;
        private final Listener _listener;

        private boolean _disconnectRequired;
        private Sftp _transfer;
        private String _currentRemoteDirectory;
        /**
         * Counts failed attempts only; it drives both the retry limit and the resume decision in
         * RESUME_AFTER_FIRST_ATTEMPT.
         */
        private int _attempts;
        private boolean _succeeded;
        /**
         * Last failure, cleared at the start of each attempt, so after the loop it is null if the
         * final attempt succeeded.
         */
        private Exception _error;
        private volatile boolean _cancelled;

        public UploadFileOperation(File localFile, List<String> remoteDirectoryPath, String tempFileExtension,
                                   TransferStrategy transferStrategy, boolean fileTimestampPreservingRequired,
                                   int maxAttempts, long attemptPeriod, boolean deleteLocalFileRequired, Listener listener) {
            if (remoteDirectoryPath == null)
                throw new IllegalArgumentException("Null reference is not allowed.");
            _remoteDirectoryPath = remoteDirectoryPath;
            // The local file must be an existing regular file when the operation is built, not
            // just when it runs.
            if (!localFile.isFile())
                throw new IllegalArgumentException("Specified pathname is not a file.");
            _localFile = localFile;
            // An extension without a leading dot gets one, so 'tmp' and '.tmp' both make 'a.txt'
            // upload as 'a.txt.tmp'. A null extension, or one StringUtil.isEmpty treats as empty,
            // leaves the name unchanged and disables the rename.
            String remoteFileExtension = !StringUtil.isEmpty(tempFileExtension, true) ?
                    (tempFileExtension.startsWith(".") ? tempFileExtension : "." + tempFileExtension) : "";
            _remoteFile = localFile.getName() + remoteFileExtension;
            if (transferStrategy == null)
                throw new IllegalArgumentException("Null reference is not allowed.");
            _transferStrategy = transferStrategy;
            _renameRemoteFileRequired = remoteFileExtension.length() > 0;
            _fileTimestampPreservingRequired = fileTimestampPreservingRequired;
            if (maxAttempts <= 0)
                throw new IllegalArgumentException("Bad max attempts value.");
            _maxAttempts = maxAttempts;
            if (listener == null)
                throw new IllegalArgumentException("Null reference is not allowed.");
            // The period is not validated; zero means a failed attempt is retried at once.
            _attemptPeriodMillis = attemptPeriod;
            _listener = listener;
            _deleteLocalFileRequired = deleteLocalFileRequired;
        }

        /**
         * When true, every attempt ends by disconnecting the shared Sftp. The directory operation
         * sets it false so its files share one connection.
         */
        public void disconnectRequired(boolean value) {
            _disconnectRequired = value;
        }

        /**
         * Failures inside attempts are stored, not thrown; only after the loop are cancellation
         * and then the last stored error raised. With 3 attempts, fail, fail, succeed leaves
         * _attempts at 2 and returns normally, while three failures end the loop with _attempts at
         * 3 and rethrow the third error. The listener runs in finally, so it is notified on
         * success, failure and cancellation alike.
         */
        public UploadFileOperation applyTo(Sftp transfer) throws SftpException {
            if (transfer == null)
                throw new IllegalArgumentException("Null reference is not allowed.");
            _transfer = transfer;
            try {
                while (shouldAttempt())
                    nextAttempt();
                assertNotCancelled();
                assertNoErrors();
                return this;
            }
            catch (Exception e) {
                throw _transfer.wrap(e);
            }
            finally {
                _listener.onOperationCompleted(this);
            }
        }

        /**
         * Can be called from another thread: the volatile flag stops further attempts, and the
         * Sftp interrupt flag is raised for whatever reads it. This method does not stop an
         * attempt already running.
         */
        public void cancel() {
            _cancelled = true;
            Sftp transfer = _transfer;
            if (transfer != null)
                transfer.interrupt();
        }

        @Override
        public String toString() {
            return "UploadFileOperation {" +
                    "localFile=" + _localFile +
                    ", remoteDirectory=" + _remoteDirectoryPath +
                    ", remoteFile='" + _remoteFile + '\'' +
                    ", transferStrategy=" + _transferStrategy +
                    ", renameRemoteFileRequired=" + _renameRemoteFileRequired +
                    ", fileTimestampPreservingRequired=" + _fileTimestampPreservingRequired +
                    ", maxAttempts=" + _maxAttempts +
                    ", attemptPeriodMillis=" + _attemptPeriodMillis +
                    ", deleteLocalFileRequired=" + _deleteLocalFileRequired +
                    ", attempts=" + _attempts +
                    ", succeeded=" + _succeeded +
                    ", error=" + _error +
                    ", cancelled=" + _cancelled +
                    '}';
        }

        /**
         * Checked before every attempt, so a cancel that arrives during an attempt takes effect
         * only before the next one.
         */
        private boolean shouldAttempt() {
            return !_succeeded && (_attempts < _maxAttempts) && !_cancelled;
        }

        /**
         * Steps run in order and any exception skips the rest, so a failed rename leaves the
         * temporary remote file and the local file in place. cleanup runs after success and
         * failure alike.
         */
        private void nextAttempt() {
            initAttempt();
            awaitAttemptPeriod();
            try {
                initTransfer();
                transferFile();
                completeTransfer();
                preserveFileTimestamp();
                deleteLocalFile();
                restoreCurrentDir();
                attemptSucceeded();
            }
            catch (Exception e) {
                attemptFailed(e);
            }
            finally {
                cleanup();
            }
        }

        private void assertNotCancelled() throws Exception {
            if (_cancelled)
                throw new SftpException("Transfer cancelled.");
        }

        private void assertNoErrors() throws Exception {
            if (_error != null)
                throw _error;
        }

        private void initAttempt() {
            _succeeded = false;
            _error = null;
        }

        /**
         * No wait before the first attempt. Before each later attempt the thread parks for the
         * period, so 5000 ms becomes 5,000,000,000 ns. parkNanos may return early, so the wait can
         * be shorter.
         */
        private void awaitAttemptPeriod() {
            if (_attempts > 0)
                LockSupport.parkNanos(_attemptPeriodMillis * 1000000L);
        }

        /**
         * The starting directory is recorded after connecting so restoreCurrentDir can return
         * there. The path elements are then applied in order, each resolved against the previous
         * one.
         */
        private void initTransfer() throws Exception {
            if (!_transfer.isConnected())
                _transfer.connect();
            _currentRemoteDirectory = _transfer.getDir();
            for (String element: _remoteDirectoryPath)
                _transfer.setDir(element);
        }

        private void transferFile() throws Exception {
            _transferStrategy.apply(this);
        }

        /**
         * The rename targets the plain local name in the directory where the path walk ended.
         */
        private void completeTransfer() throws Exception {
            if (_renameRemoteFileRequired)
                _transfer.renameFile(_remoteFile, _localFile.getName());
        }

        /**
         * Must run after completeTransfer, because it addresses the final name rather than the
         * temporary one.
         */
        private void preserveFileTimestamp() {
            if (!_fileTimestampPreservingRequired)
                return;
            try {
                _transfer.setFileTimestamp(_localFile.getName(), new Date(_localFile.lastModified()));
            }
            catch (Exception e) {
                // It does not matter if we were not able to set remote file timestamp.
            }
        }

        /**
         * File.delete reports failure by returning false, and that result is ignored here as well.
         */
        private void deleteLocalFile() {
            if (!_deleteLocalFileRequired)
                return;
            try {
                _localFile.delete();
            }
            catch (Exception e) {
                // It does not matter if we were not able to delete local file.
            }
        }

        /**
         * Reached only on the success path, after every other step.
         */
        private void restoreCurrentDir() {
            try {
                _transfer.setDir(_currentRemoteDirectory);
            }
            catch (Exception e) {
                // We are not interested in exceptions at this stage.
            }
        }

        private void attemptSucceeded() {
            _succeeded = true;
        }

        /**
         * Only failures advance the counter, so a success never uses up an attempt.
         */
        private void attemptFailed(Exception e) {
            _error = e;
            _attempts += 1;
        }

        private void cleanup() {
            if (!_disconnectRequired)
                return;
            try {
                _transfer.disconnect();
            }
            catch (Exception e) {
                // We are not interested in exceptions at this stage.
            }
        }

        /**
         * How the bytes reach the server in one attempt; each constant holds no state and reads
         * the operation's fields directly.
         */
        public enum TransferStrategy {
            FROM_SCRATCH {
                @Override
                public void apply(UploadFileOperation operation) throws Exception {
                    // Sends the whole file to the transfer name, with append off.
                    operation._transfer.upload(operation._localFile, operation._remoteFile);
                }
            },
            ALWAYS_RESUME {
                @Override
                public void apply(UploadFileOperation operation) throws Exception {
                    // The remote file's current size becomes both the local skip and the remote
                    // write offset, so a 3000-byte partial upload resumes at byte 3000. Any
                    // failure, including a missing remote file or a failed resumed write, falls
                    // back to a full upload within the same attempt.
                    try {
                        long offset = operation._transfer.getFilesize(operation._remoteFile);
                        operation._transfer.resumeUpload(operation._localFile, operation._remoteFile, offset);
                    }
                    catch (Exception e) {
                        FROM_SCRATCH.apply(operation);
                    }
                }
            },
            RESUME_AFTER_FIRST_ATTEMPT {
                @Override
                public void apply(UploadFileOperation operation) throws Exception {
                    // _attempts counts failures, so the first attempt sends everything and each
                    // retry after a failure resumes from what already reached the server.
                    if (operation._attempts > 0)
                        ALWAYS_RESUME.apply(operation);
                    else
                        FROM_SCRATCH.apply(operation);
                }
            };

            public abstract void apply(UploadFileOperation operation) throws Exception;
        }

        /**
         * Called once per applyTo call, from its finally block.
         */
        public interface Listener {
            void onOperationCompleted(UploadFileOperation operation);
        }

        /**
         * Listener for callers that need no completion notice.
         */
        public static class NullListener implements Listener {
            @Override
            public void onOperationCompleted(UploadFileOperation operation) {
            }
        }
    }

    /**
     * Uploads a whole local directory tree into the current remote directory. applyTo connects if
     * needed, mirrors the local subdirectories remotely and builds one UploadFileOperation per
     * regular file, keyed by that file. It runs these one after another on the calling thread.
     * Each completion counts down a latch sized to the number of files, so every file operation
     * must report back through this listener for the latch to open.
     */
    public static class UploadDirectoryOperation implements UploadFileOperation.Listener {
        private final File _localDirectory;
        private final String _tempFileExtension;
        private final boolean _fileTimestampPreservingRequired;
        private final int _maxAttempts;
        private final long _attemptPeriodMillis;

        private Sftp _transfer;
        /**
         * Volatile and a ConcurrentHashMap so cancel calls from other threads can read it while
         * applyTo fills and iterates it.
         */
        private volatile Map<File, UploadFileOperation> _fileOperations;
        private ExecutorService _executorService;
        private Tree<DirectoryService.Directory<File>> _localDirectoryTree;
        /**
         * Sized to the number of file operations and counted down by onOperationCompleted.
         */
        private CountDownLatch _doneSignal;
        private volatile boolean _cancelled;

        public UploadDirectoryOperation(File localDirectory, String tempFileExtension,
                                 boolean fileTimestampPreservingRequired, int maxAttempts, long attemptPeriodMillis) {
            if (!localDirectory.isDirectory())
                throw new IllegalArgumentException("Specified pathname is not a directory.");
            _localDirectory = localDirectory;
            _tempFileExtension = tempFileExtension;
            _fileTimestampPreservingRequired = fileTimestampPreservingRequired;
            if (maxAttempts <= 0)
                throw new IllegalArgumentException("Bad max attempts value.");
            _maxAttempts = maxAttempts;
            _attemptPeriodMillis = attemptPeriodMillis;
        }

        /**
         * The steps depend on their order: the tree must exist before directories are mirrored and
         * operations built, and the latch must be sized after every operation is in the map. If a
         * file operation throws, including its own 'Transfer cancelled', run propagates it and the
         * remaining files are not uploaded. cleanup runs in every case.
         */
        public UploadDirectoryOperation applyTo(Sftp transfer) throws SftpException {
            if (transfer == null)
                throw new IllegalArgumentException("Null reference is not allowed.");
            _transfer = transfer;
            // Reset so an instance can be applied again after an earlier cancel.
            _cancelled = false;
            try {
                initTransfer();
                initLocalDirectoryTree();
                createRemoteDirectoryTree();
                initFileOperations();
                initDoneSignal();
                runFileOperations();
                awaitOperationsDone();
                assertNotCancelled();
                return this;
            }
            catch (Exception e) {
                throw _transfer.wrap(e);
            }
            finally {
                cleanup();
            }
        }

        /**
         * Marks the directory operation cancelled and cancels each file operation. Before the map
         * exists, only the flag is set.
         */
        public void cancel() {
            _cancelled = true;
            Map<File, UploadFileOperation> operations = _fileOperations;
            if (operations == null)
                return;
            for (UploadFileOperation operation: operations.values())
                operation.cancel();
        }

        public void cancel(File file) {
            // Lookup uses File equality on the path; an unknown file, or a run that has not built
            // its map yet, is ignored.
            UploadFileOperation operation = findOperationFor(file);
            if (operation != null)
                operation.cancel();
        }

        /**
         * Runs on the thread that ran the file operation. Because runs are sequential, the latch
         * reaches zero by the time runFileOperations returns.
         */
        @Override
        public void onOperationCompleted(UploadFileOperation operation) {
            _doneSignal.countDown();
        }

        @Override
        public String toString() {
            return "UploadDirectoryOperation {" +
                    "localDirectory=" + _localDirectory +
                    ", tempFileExtension='" + _tempFileExtension + '\'' +
                    ", fileTimestampPreservingRequired=" + _fileTimestampPreservingRequired +
                    ", maxAttempts=" + _maxAttempts +
                    ", attemptPeriodMillies=" + _attemptPeriodMillis +
                    ", cancelled=" + _cancelled +
                    '}';
        }

        private void initTransfer() throws Exception {
            if (!_transfer.isConnected())
                _transfer.connect();
        }

        private void initLocalDirectoryTree() {
            _localDirectoryTree = DirectoryService.asTree(_localDirectory);
        }

        private void createRemoteDirectoryTree() throws Exception {
            createRemoteDirectoryTree(_localDirectoryTree);
        }

        /**
         * Each file gets a remote path list that starts with the current remote directory,
         * followed by the uploaded directory's name and any subdirectory names. For example,
         * uploading /data/out while the remote directory is /home/u gives out/a.txt the list
         * [/home/u, out] and out/sub/b.txt the list [/home/u, out, sub].
         */
        private void initFileOperations() throws Exception {
            _fileOperations = new ConcurrentHashMap<File, UploadFileOperation>();
            List<String> remoteDirectoryPath = currentRemoteDirectoryPath();
            initFileOperations(_localDirectoryTree, remoteDirectoryPath);
        }

        private void initDoneSignal() {
            // A tree with no files gives a latch of zero, so await returns at once.
            _doneSignal = new CountDownLatch(_fileOperations.size());
        }

        private void awaitOperationsDone() {
            try {
                _doneSignal.await();
            }
            catch (InterruptedException e) {
                // This may happen only on thread with task specified as UploadDirectoryOperation object.
                // We do not expect to have this thread interrupted so we do not handle this case.
            }
        }

        private void assertNotCancelled() throws Exception {
            if (_cancelled)
                throw new SftpException("Transfer cancelled.");
        }

        /**
         * Drops per-run state. The operations map is kept, so cancel(File) can still find
         * operations afterwards.
         */
        private void cleanup() {
            if (_executorService != null) {
                _executorService.shutdownNow();
                _executorService = null;
            }
            _localDirectoryTree = null;
            _doneSignal = null;
        }

        /**
         * Depth-first: creates the directory under the current remote directory if it is absent,
         * enters it so children are created inside it, then goes back up with '..'. The current
         * remote directory ends where it started unless something throws midway.
         */
        private void createRemoteDirectoryTree(Tree<DirectoryService.Directory<File>> localTree) throws Exception {
            String directoryName = localTree.value().path.getName();
            if (!_transfer.exists(directoryName))
                _transfer.makeDir(directoryName);
            _transfer.setDir(directoryName);
            for (Tree<DirectoryService.Directory<File>> leaf: localTree.leafs())
                createRemoteDirectoryTree(leaf);
            _transfer.setDirUp();
        }

        /**
         * Returns a new LinkedList holding the current remote directory, which the tree walk then
         * appends to.
         */
        private List<String> currentRemoteDirectoryPath() throws Exception {
            LinkedList<String> path = new LinkedList<String>();
            path.add(_transfer.getDir());
            return path;
        }

        /**
         * Appends this directory's name to the list it receives, so the caller's list is changed.
         * All files of this directory share that one list object, while every child gets its own
         * copy, so siblings never see each other's names.
         */
        private void initFileOperations(Tree<DirectoryService.Directory<File>> localTree,
                                        List<String> remoteDirectoryPath) {
            remoteDirectoryPath.add(localTree.value().path.getName());
            initFileOperations(localTree.value().files, remoteDirectoryPath);
            for (Tree<DirectoryService.Directory<File>> leaf: localTree.leafs())
                initFileOperations(leaf, new LinkedList<String>(remoteDirectoryPath));
        }

        private void initFileOperations(Collection<File> files, List<String> remoteDirectory) {
            for (File file: files) {
                UploadFileOperation operation = newOperationFor(file, remoteDirectory);
                _fileOperations.put(file, operation);
            }
        }

        private UploadFileOperation findOperationFor(File file) {
            Map<File, UploadFileOperation> operations = _fileOperations;
            return operations == null ? null : operations.get(file);
        }

        /**
         * Every file uses RESUME_AFTER_FIRST_ATTEMPT, keeps its local file and reports to this
         * object.
         */
        private UploadFileOperation newOperationFor(File file, List<String> remoteDirectory) {
            return new UploadFileOperation(file, remoteDirectory, _tempFileExtension,
                    UploadFileOperation.TransferStrategy.RESUME_AFTER_FIRST_ATTEMPT,
                    _fileTimestampPreservingRequired, _maxAttempts, _attemptPeriodMillis, false, this);
        }

        /**
         * Runs sequentially on the calling thread, in the map's iteration order rather than tree
         * order.
         */
        private void runFileOperations() throws Exception {
            for (UploadFileOperation operation: _fileOperations.values())
                run(operation);
        }

        /**
         * Disconnect is turned off so all files reuse the one connection of the shared Sftp.
         */
        private void run(UploadFileOperation operation) throws Exception {
            operation.disconnectRequired(false);
            operation.applyTo(_transfer);
        }
    }

    /**
     * Inner (non-static) class, so each factory belongs to an Sftp instance. Threads are daemons,
     * so idle pool threads do not keep the JVM from exiting.
     */
    class NamedThreadFactory implements ThreadFactory {
        private final String _nameTemplate = "SFTP Transfer";
        private final AtomicInteger _count = new AtomicInteger(0);

        public Thread newThread(Runnable target) {
            String name = String.format(_nameTemplate, _count.incrementAndGet());
            Thread thread = new Thread(target, name);
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Builds trees of directories and their files, either from the local file system or by walking
     * a remote directory through an Sftp.
     */
    public static class DirectoryService {
        /**
         * Each tree node holds a directory and its regular files, and subdirectories become leaves
         * recursively. Entries that are neither files nor directories are dropped, and an
         * unreadable directory counts as empty.
         */
        public static Tree<Directory<File>> asTree(File directory) {
            DirectoryEntries<File> entries = list(directory);
            Tree<Directory<File>> directoryTree = Tree.treeFor(new Directory(directory, entries.files));
            addSubDirectories(entries.directories, directoryTree);
            return directoryTree;
        }

        /**
         * Walks the remote side by changing the Sftp's current directory. It enters directoryPath
         * and lists it, recurses into each subdirectory by name and steps back up, then restores
         * the starting directory. The root node is a made-up SftpFile named after the last path
         * element, with placeholder size, owner, group and access time, owner directory
         * permissions, and the current time as its modification time.
         */
        public static Tree<Directory<SftpFile>> asTree(String directoryPath, Sftp transfer) throws SftpException {
            String currentDirectory = transfer.getDir();
            transfer.setDir(directoryPath);
            DirectoryEntries<SftpFile> entries = list(transfer);
            SftpFile directory = new SftpFile(PathTools.nameOf(directoryPath), UnixFileType.DIRECTORY,
                    0, "", "", PosixFilePermissions.ownerDirectoryPermissions(), 0, System.currentTimeMillis());
            Tree<Directory<SftpFile>> directoryTree = Tree.treeFor(new Directory<SftpFile>(directory, entries.files));
            addSubDirectories(entries.directories, directoryTree, transfer);
            transfer.setDir(currentDirectory);
            return directoryTree;
        }

        private static DirectoryEntries<File> list(File directory) {
            Collection<File> directories = new LinkedList<File>();
            Collection<File> files = new LinkedList<File>();
            File[] entries = directory.listFiles();
            entries = entries != null ? entries : new File[0];
            for (File entry: entries) {
                if (entry.isDirectory())
                    directories.add(entry);
                else if (entry.isFile())
                    files.add(entry);
            }
            return new DirectoryEntries(directories, files);
        }

        /**
         * Anything the listing does not flag as a directory is treated as a file.
         */
        private static DirectoryEntries<SftpFile> list(Sftp transfer) throws SftpException {
            Collection<SftpFile> directories = new LinkedList<SftpFile>();
            Collection<SftpFile> files = new LinkedList<SftpFile>();
            for (SftpFile entry: transfer.getDirListing()) {
                if (entry.isDirectory())
                    directories.add(entry);
                else
                    files.add(entry);
            }
            return new DirectoryEntries(directories, files);
        }

        /**
         * Recursion depth follows the nesting depth of the local directories.
         */
        private static void addSubDirectories(Collection<File> subDirectories, Tree<Directory<File>> directoryTree) {
            for (File subDirectory: subDirectories) {
                DirectoryEntries<File> entries = list(subDirectory);
                Tree<Directory<File>> leaf = directoryTree.addLeaf(new Directory<File>(subDirectory,
                        entries.files));
                addSubDirectories(entries.directories, leaf);
            }
        }

        /**
         * Each subdirectory is entered by its plain name, so the parent must be the current remote
         * directory when this runs; setDirUp returns there after each subtree.
         */
        private static void addSubDirectories(Collection<SftpFile> subDirectories,
                                              Tree<Directory<SftpFile>> directoryTree, Sftp transfer) throws SftpException
        {
            for (SftpFile subDirectory: subDirectories) {
                transfer.setDir(subDirectory.getFilename());
                DirectoryEntries<SftpFile> entries = list(transfer);
                Tree<Directory<SftpFile>> leaf = directoryTree.addLeaf(new Directory<SftpFile>(subDirectory,
                        entries.files));
                addSubDirectories(entries.directories, leaf, transfer);
                transfer.setDirUp();
            }
        }

        private DirectoryService() {
        }

        /**
         * The split result of one listing: directories to recurse into and files to store in the
         * node.
         */
        private static class DirectoryEntries<T> {
            public final Collection<T> directories;
            public final Collection<T> files;

            private DirectoryEntries(Collection<T> directories, Collection<T> files) {
                this.directories = directories;
                this.files = files;
            }

            @Override
            public String toString() {
                return "DirectoryEntries {" +
                        "directories=" + directories +
                        ", files=" + files +
                        '}';
            }
        }

        /**
         * Tree node payload: the directory itself and its files, as File or SftpFile.
         */
        public static class Directory<T> {
            public final T path;
            public final Collection<T> files;

            public Directory(T path, Collection<T> files) {
                this.path = path;
                this.files = files;
            }

            @Override
            public String toString() {
                return "Directory {" +
                        "path=" + path +
                        ", files=" + files +
                        '}';
            }
        }
    }
}
