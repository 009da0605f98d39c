/*
 * Declares a client for a file transfer server. It covers connection settings and lifecycle,
 * remote and local working directories, listings, single-file and multi-file transfers, resumed
 * transfers, aborting of download and upload threads, and listener registration. Operations that
 * reach the server declare FileTransferException. FileTransferAuthenticationException and
 * FileTransferDeniedException extend it, so callers can catch those cases apart.
 */
package com.elrorio.filetransfer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

/**
 * One API over the file transfer protocols (FTP, FTPS and SFTP): connection settings, the
 * remote and local working directories, listings, transfers of single files and whole directory
 * trees, and listeners for the transfer events.
 */
public interface FileTransfer {

    /**
     * Takes the name of the file whose download thread is aborted. abortDownloadThreads takes no
     * argument.
     */
    void abortDownloadThread(String filename);

    void abortDownloadThreads();

    void abortUploadThread(String filename);

    void abortUploadThreads();

    void addFileTransferListener(FileTransferListener listener);

    void clearProxySettings();

    void close();

    /**
     * Returns a FileTransfer rather than void, so configuring setters can be followed by connect
     * in a single expression on the result.
     */
    FileTransfer connect() throws FileTransferException;

    FileTransfer copy();

    void deleteDir(String directory) throws FileTransferException;

    /**
     * The recursive flag decides whether contents below the directory are deleted too. The
     * one-argument form has no such flag.
     */
    void deleteDir(String directory, boolean recursive) throws FileTransferException;

    void deleteFile(String filename) throws FileTransferException;

    void disconnect() throws FileTransferException;

    /**
     * The download forms write into a caller's OutputStream, return a File, or write to a named
     * local file.
     */
    void download(OutputStream out, String filename) throws FileTransferException;

    File download(String filename) throws FileTransferException;

    File download(String remoteFilename, String localFilename) throws FileTransferException;

    void downloadDir(String localDir) throws FileTransferException;

    /**
     * retries and resume tune a whole-tree download. The four-argument form also caps the number
     * of threads running at once.
     */
    void downloadDir(String localDir, int retries, boolean resume) throws FileTransferException;

    void downloadDir(String localDir, int retries, boolean resume, int maxRunningThreadNum) throws FileTransferException;

    boolean exists(String path) throws FileTransferException;

    int getBlockTransferSize();

    boolean getDebug();

    PrintStream getDebugStream();

    String getDir() throws FileTransferException;

    /**
     * Remote listings come as Enumerations of FileTransferRemoteFile. The AsString forms return
     * the same kind of listing as text.
     */
    Enumeration<FileTransferRemoteFile> getDirListing() throws FileTransferException;

    Enumeration<FileTransferRemoteFile> getDirListing(String wildcards) throws FileTransferException;

    String getDirListingAsString() throws FileTransferException;

    String getDirListingAsString(String wildcards) throws FileTransferException;

    Date getFileTimestamp(String filename) throws FileTransferException;

    long getFilesize(String filename) throws FileTransferException;

    String getHostname();

    Object getImplementation();

    /**
     * skip is a byte offset. With getOutputStream it gives stream access to a remote file from a
     * starting position.
     */
    InputStream getInputStream(String filename, long skip) throws FileTransferException;

    File getLocalDir();

    /**
     * getLocalDirListing and getNameListing return raw Enumerations, so their elements arrive as
     * Object and callers must cast them.
     */
    Enumeration getLocalDirListing();

    int getMode();

    Enumeration getNameListing() throws FileTransferException;

    Enumeration getNameListing(String path) throws FileTransferException;

    OutputStream getOutputStream(String filename, long skip) throws FileTransferException;

    boolean getPassive();

    String getPassword();

    int getPort();

    int getRecursiveDirectoryFileCount(String directory) throws FileTransferException;

    long getRecursiveDirectorySize(String directory) throws FileTransferException;

    /**
     * Returns a Vector rather than an Enumeration, so the caller can index the result and read its
     * size.
     */
    Vector<FileTransferRemoteFile> getRemoteFileList(String directory) throws FileTransferException;

    long getTimeout();

    String getUsername();

    String getWireEncoding();

    void interrupt();

    boolean interrupted();

    boolean isConnected();

    boolean isDirectory(String path) throws FileTransferException;

    void makeDir(String directory) throws FileTransferException;

    void makeDirRecursive(String directory) throws FileTransferException;

    /**
     * This is the only directory maker here that returns a local File.
     */
    File makeLocalDir(String dir) throws FileTransferException;

    void mdelete(String filter) throws FileTransferException;

    /**
     * mdownload and mupload take either an Enumeration of names or a wildcard string. The
     * Enumerations are raw, so any element type compiles.
     */
    void mdownload(Enumeration filenames) throws FileTransferException;

    void mdownload(String wildCard) throws FileTransferException;

    void mupload(Enumeration files) throws FileTransferException;

    void mupload(String wildcard) throws FileTransferException;

    void removeFileTransferListener(FileTransferListener listener);

    void renameFile(String from, String to) throws FileTransferException;

    void reset();

    /**
     * The resume forms take a byte position (from, filesize or start) to continue from, so a
     * transfer need not restart at byte zero.
     */
    void resumeDownload(OutputStream stream, String filename, long from) throws FileTransferException;

    void resumeDownload(String localFile, String remoteFile, long filesize) throws FileTransferException;

    void resumeDownload(String localFile, long filesize) throws FileTransferException;

    void resumeUpload(File localFile, String remoteFile, long filesize) throws FileTransferException;

    void resumeUpload(File file, long filesize) throws FileTransferException;

    void resumeUpload(InputStream in, long from, String filename, long start) throws FileTransferException;

    void resumeUpload(String remoteFile, long filesize) throws FileTransferException;

    boolean sameChecksum(File file, String filename) throws FileTransferException;

    /**
     * setAscii, setBinary and setAuto set the transfer mode, and getMode reports the current mode
     * as an int.
     */
    void setAscii();

    void setAuto(boolean auto);

    void setBinary();

    void setBlockTransferSize(int size);

    void setDebug(boolean debug);

    void setDebugStream(PrintStream stream);

    void setDir(String directory) throws FileTransferException;

    void setDirUp() throws FileTransferException;

    void setFileModificationTime(String filename, Date date) throws FileTransferException;

    void setFileTimestamp(String filename, Date date) throws FileTransferException;

    void setHostname(String hostname);

    void setLocalDir(File dir);

    void setPassive(boolean passive);

    void setPassword(String password);

    void setPort(int port);

    void setPreserveFileDownloadTimestamp(boolean flag);

    void setPreserveFileUploadTimestamp(boolean flag);

    void setProxyAuthentication(String username, String password);

    /**
     * Proxy settings are set in separate parts: host and port, type, and credentials.
     * clearProxySettings is the single call that clears them.
     */
    void setProxyHost(String hostname, int port);

    void setProxyType(String type);

    void setTimeZone(TimeZone timezone);

    void setTimeout(long timeout);

    void setUsername(String username);

    void setWireEncoding(String encoding);

    void upload(File file) throws FileTransferException;

    void upload(File file, String remoteFile) throws FileTransferException;

    /**
     * mergeCRLF appears only on some upload overloads, and the others take no such flag.
     */
    void upload(File file, String remoteFile, boolean mergeCRLF) throws FileTransferException;

    void upload(File file, boolean mergeCRLF) throws FileTransferException;

    /**
     * This is the only upload overload with an async flag, and it starts reading the stream at
     * byte offset skip.
     */
    void upload(InputStream inputStream, long skip, String filename, boolean async) throws FileTransferException;

    void upload(String filename) throws FileTransferException;

    void upload(String remoteFilename, File uniqueIdentifier) throws FileTransferException;

    void upload(String localFilename, String remoteFilename) throws FileTransferException;

    void upload(String localFilename, String remoteFilename, boolean mergeCRLF) throws FileTransferException;

    void upload(String filename, boolean mergeCRLF) throws FileTransferException;

    void upload(byte[] bytes, String remoteFile) throws FileTransferException;

    /**
     * Sends a byte array directly. The append flag is the only difference from the two-argument
     * form.
     */
    void upload(byte[] bytes, String remoteFile, boolean append) throws FileTransferException;

    void uploadDir(File localDir) throws FileTransferException;

    void uploadDir(File localDir, String remoteDir) throws FileTransferException;

    void uploadDir(File localDir, int retries, boolean resume, String remoteDir) throws FileTransferException;

    /**
     * Takes the same retries, resume and thread-cap parameters as downloadDir, plus a named remote
     * target directory.
     */
    void uploadDir(File localDir, int retries, boolean resume, String remoteDir, int maxRunningUploadThreadNum) throws FileTransferException;

    /**
     * Each uploadUnique form returns a String. The stream form also takes a prefix.
     */
    String uploadUnique(File file) throws FileTransferException;

    String uploadUnique(InputStream inputStream, String prefix) throws FileTransferException;

    String uploadUnique(String filename) throws FileTransferException;
}
