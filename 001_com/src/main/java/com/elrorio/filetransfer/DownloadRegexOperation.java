/*
 * Downloads each plain file in a remote directory whose name matches a regex. Each file gets its
 * own DownloadFileOperation, and the files run either one after another on the given connection or
 * in parallel over a pool of copied connections. applyTo connects if needed, lists and filters the
 * directory, and builds the per-file operations keyed by full remote path. It then waits on a
 * latch that each operation counts down through onOperationCompleted. The map, latch, executor and
 * connection queue are set up anew by each applyTo and cleared by cleanup, while cancel and
 * cancel(String) may run on other threads and read the map through a volatile field.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Parameters;
import com.elrorio.util.Time;
import com.elrorio.util.collections.EnumerationIterator;
import com.elrorio.util.regex.Matcher;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Acts as the listener of its own per-file operations, which is the only way the completion latch
 * is counted down.
 */
public class DownloadRegexOperation implements FileTransferOperation, DownloadFileOperation.Listener {

    private final FileTransferOperation  postConnectOperation;
    private final String                 remoteDirectory;
    private final Matcher                matcher;
    private final boolean                failIfNoFilesFound;
    private final boolean                checksumVerificationRequired;
    private final boolean                fileTimestampPreservingRequired;
    private final int                    maxAttempts;
    private final Time                   attemptPeriod;
    private final String                 fileSeparator;
    private final int                    threadCount;
    private final boolean                deleteRemoteFiles;
    /**
     * Connection passed to the latest applyTo; in threaded mode it is also the first entry in the
     * transfers queue.
     */
    private FileTransfer                 transfer;
    /**
     * True only when applyTo had to connect the transfer itself; it decides whether cleanup
     * disconnects it and whether closeTransfers closes it.
     */
    private boolean                      disconnectOnCompleted;
    /**
     * Replaced with a fully built map on each applyTo and left in place afterwards, so cancel and
     * fileCount still see the last run.
     */
    private volatile Map<String, DownloadFileOperation> fileOperations;
    private ExecutorService              executorService;
    /**
     * Connections shared by the submitted tasks: the given transfer plus connected copies, drained
     * and closed by closeTransfers.
     */
    private BlockingQueue<FileTransfer>  transfers;
    /**
     * Sized to the number of matched files; it reaches zero only through onOperationCompleted
     * calls.
     */
    private CountDownLatch               doneSignal;
    /**
     * Filled only in threaded mode, with one future per file operation, and passed to
     * assertSucceeded after the wait.
     */
    private List<Future<?>>              futures;
    /**
     * Set by cancel or by an interrupted wait, from any thread, and checked once the wait is over.
     */
    private volatile boolean             cancelled;


    /**
     * A null threadCount is stored as 0, which, like 1, makes applyTo run the files one after
     * another on the given transfer; maxAttempts must be at least 1.
     */
    public DownloadRegexOperation(FileTransferOperation postConnectOperation, String remoteDirectory,
                                  Matcher matcher, boolean failIfNoFilesFound, boolean checksumVerificationRequired,
                                  boolean fileTimestampPreservingRequired, int maxAttempts, Time attemptPeriod,
                                  String fileSeparator, Integer threadCount, boolean deleteRemoteFiles) {
        super();
        Parameters.assertNotNull(postConnectOperation);
        this.postConnectOperation = postConnectOperation;
        Parameters.assertNotNull(remoteDirectory);
        this.remoteDirectory = remoteDirectory;
        Parameters.assertNotNull(matcher);
        this.matcher = matcher;
        this.failIfNoFilesFound = failIfNoFilesFound;
        this.checksumVerificationRequired = checksumVerificationRequired;
        this.fileTimestampPreservingRequired = fileTimestampPreservingRequired;
        Parameters.assertGreater(maxAttempts, 0L, "Bad max attempts value.");
        this.maxAttempts = maxAttempts;
        Parameters.assertNotNull(attemptPeriod);
        this.attemptPeriod = attemptPeriod;
        Parameters.assertNotNull(fileSeparator);
        this.fileSeparator = fileSeparator;
        Parameters.assertTrue(threadCount == null || threadCount >= 0, "Bad thread count value.");
        this.threadCount = threadCount != null ? threadCount : 0;
        this.deleteRemoteFiles = deleteRemoteFiles;
    }

    /**
     * Steps run in a fixed order: connect, list and build operations, size the latch from the map,
     * run, wait, then check cancellation and task results. Any failure is passed through
     * FileTransferException.wrap, and cleanup runs in every case.
     */
    public FileTransferOperation applyTo(FileTransfer transfer) throws FileTransferException {
        Parameters.assertNotNull(transfer);
        this.transfer = transfer;
        // Reset so that a flag left by a previous run does not fail this one.
        cancelled = false;
        disconnectOnCompleted = false;
        try {
            initTransfer();
            initFileOperations();
            initDoneSignal();
            if (useThreads()) {
                startFileOperations();
            } else {
                runFileOperations();
            }
            awaitOperationsDone();
            assertNotCancelled();
            FileTransferOperation.assertSucceeded(futures);
            return this;
        } catch (Exception e) {
            throw FileTransferException.wrap(e);
        } finally {
            cleanup();
        }
    }

    /**
     * Sets the flag first, so a cancel that arrives before the map is published still makes
     * applyTo fail after the wait; the map is read once into a local so a concurrent replacement
     * cannot affect the loop.
     */
    public void cancel() {
        cancelled = true;
        Map<String, DownloadFileOperation> operations = fileOperations;
        if (operations == null) { return; }
        for (DownloadFileOperation operation : operations.values()) {
            operation.cancel();
        }
    }

    /**
     * The key is the full remote path built by fullRemotePathFor, such as /home/in/a.txt, not the
     * bare file name; an unknown key does nothing.
     */
    public void cancel(String file) {
        DownloadFileOperation operation = findOperationFor(file);
        if (operation != null) { operation.cancel(); }
    }

    public int fileCount() { return fileOperations.size(); }

    /**
     * Receives completion from the DownloadFileOperation instances, which are all built with this
     * object as listener, possibly on pool threads; each call counts the latch down once.
     */
    public void onOperationCompleted(DownloadFileOperation operation) {
        doneSignal.countDown();
    }

    @Override
    public String toString() {
        return "DownloadRegexOperation {" +
                "postConnectOperation=" + postConnectOperation +
                ", remoteDirectory='" + remoteDirectory + '\'' +
                ", matcher=" + matcher +
                ", failIfNoFilesFound=" + failIfNoFilesFound +
                ", checksumVerificationRequired=" + checksumVerificationRequired +
                ", fileTimestampPreservingRequired=" + fileTimestampPreservingRequired +
                ", maxAttempts=" + maxAttempts +
                ", attemptPeriod=" + attemptPeriod +
                ", fileSeparator='" + fileSeparator + '\'' +
                ", threadCount=" + threadCount +
                ", deleteRemoteFiles=" + deleteRemoteFiles +
                ", cancelled=" + cancelled +
                '}';
    }

    /**
     * Connects and runs the post-connect operation only when the transfer was not already
     * connected, and records that so cleanup undoes it; a connection handed in already open is
     * left open.
     */
    private void initTransfer() throws Exception {
        if (!transfer.isConnected()) {
            disconnectOnCompleted = true;
            transfer.connect();
            postConnectOperation.applyTo(transfer);
        }
    }

    /**
     * Each matched file maps to a local File of the same name in the transfer's local directory,
     * keyed by its full remote path.
     */
    private void initFileOperations() throws Exception {
        Map<String, DownloadFileOperation> operations = new HashMap<String, DownloadFileOperation>();
        LinkedList<String> remoteDirectoryPath = currentRemotePath();
        RemoteDirectory remoteDirectory = new RemoteDirectory.PathElementsDirectory(remoteDirectoryPath);
        List<FileTransferRemoteFile> files = filesToDownload(remoteDirectory);
        for (FileTransferRemoteFile file : files) {
            String filename = file.getFilename();
            DownloadFileOperation operation = operationFor(remoteDirectory, new File(transfer.getLocalDir(), filename));
            operations.put(fullRemotePathFor(remoteDirectoryPath, filename), operation);
        }
        // Set once filled, so a cancel from another thread never sees a map being built.
        fileOperations = operations;
    }

    /**
     * The remote directory operation is applied before the listing is read. A file is kept only if
     * it is not a directory, has a plain name and matches the regex. With failIfNoFilesFound set,
     * an empty result throws, and applyTo wraps that exception.
     */
    private List<FileTransferRemoteFile> filesToDownload(RemoteDirectory remoteDirectory) throws Exception {
        remoteDirectory.applyTo(transfer);
        List<FileTransferRemoteFile> files = new LinkedList<FileTransferRemoteFile>();
        for (FileTransferRemoteFile file : EnumerationIterator.<FileTransferRemoteFile>iterable(transfer.getDirListing())) {
            if (!file.isDirectory() && isPlainFileName(file.getFilename()) && matcher.matches(file.getFilename())) {
                files.add(file);
            }
        }
        if (failIfNoFilesFound && files.isEmpty()) {
            throw new Exception("No files matched regular expression found.");
        }
        return files;
    }

    /**
     * Rejects null, empty, . and .., and any name that File splits into path parts: for sub/a.txt
     * getName returns a.txt, which differs, so the name is rejected. This keeps each download a
     * direct child of the local directory.
     */
    private static boolean isPlainFileName(String filename) {
        return filename != null && !filename.isEmpty() && !".".equals(filename) && !"..".equals(filename)
                && new File(filename).getName().equals(filename);
    }

    /**
     * The path starts with the transfer's current directory, read after any post-connect
     * operation, and adds remoteDirectory only when it is non-empty, so an empty remoteDirectory
     * means the current directory.
     */
    private LinkedList<String> currentRemotePath() throws Exception {
        LinkedList<String> path = new LinkedList<String>();
        path.add(transfer.getDir());
        if (remoteDirectory != null && !remoteDirectory.isEmpty()) {
            path.add(remoteDirectory);
        }
        return path;
    }

    /**
     * Must run after initFileOperations; with no files the count is 0 and the wait returns at
     * once.
     */
    private void initDoneSignal() {
        this.doneSignal = new CountDownLatch(fileOperations.size());
    }

    /**
     * Joins the elements, adding the separator only where one is missing, then appends the name.
     * With dir /home, remoteDirectory in, separator / and a.txt the result is /home/in/a.txt; with
     * dir / it is /in/a.txt, not //in/a.txt.
     */
    private String fullRemotePathFor(List<String> remoteDirectory, String filename) {
        StringBuilder buffer = new StringBuilder();
        for (String element : remoteDirectory) {
            buffer.append(element);
            if (!element.endsWith(fileSeparator)) {
                buffer.append(fileSeparator);
            }
        }
        buffer.append(filename);
        return buffer.toString();
    }

    /**
     * Threads are used only when threadCount is above 1 and at least one file matched.
     */
    private boolean useThreads() { return threadCount > 1 && !fileOperations.isEmpty(); }

    private void startFileOperations() throws Exception {
        // Never more connections than files: threadCount 4 with 2 files gives a pool of 2 threads
        // and 2 connections.
        int connectionCount = Math.min(threadCount, fileOperations.size());
        this.executorService = Executors.newFixedThreadPool(connectionCount);
        initTransfers(connectionCount);
        futures = new LinkedList<Future<?>>();
        // Each task gets the shared queue rather than its own connection, so all tasks draw on the
        // same connectionCount connections.
        for (FileTransferOperation operation : fileOperations.values()) {
            futures.add(executorService.submit(new FileTransferOperation.CallableQueuedTransferOperation(operation, transfers)));
        }
    }

    /**
     * The queue holds the given transfer plus connectionCount - 1 connected copies. Its capacity
     * equals connectionCount, so every offer succeeds. If a copy fails to connect, the queued
     * transfers are closed and the error is rethrown.
     */
    private void initTransfers(int connectionCount) throws Exception {
        transfers = new ArrayBlockingQueue<FileTransfer>(connectionCount);
        transfers.offer(transfer);
        try {
            // Copies start at index 1 because the given transfer already fills the first slot.
            for (int i = 1; i < connectionCount; i++) {
                FileTransfer transfer = this.transfer.copy();
                connect(transfer);
                transfers.offer(transfer);
            }
        } catch (Exception e) {
            closeTransfers();
            throw e;
        }
    }

    /**
     * Drains the queue: copies are always closed, and the given transfer only when this operation
     * connected it. A second call finds the queue empty and does nothing.
     */
    private void closeTransfers() {
        if (transfers == null) { return; }
        FileTransfer transfer;
        while ((transfer = transfers.poll()) != null) {
            if (transfer != this.transfer || disconnectOnCompleted) { transfer.close(); }
        }
    }

    /**
     * Each copy goes through the same post-connect operation as a connection made in initTransfer.
     */
    private void connect(FileTransfer transfer) throws FileTransferException {
        transfer.connect();
        postConnectOperation.applyTo(transfer);
    }

    /**
     * Queued transfers are closed whether the wait completes or is interrupted. In threaded mode
     * this includes the given transfer only if it was connected here.
     */
    private void awaitOperationsDone() {
        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and marks the run cancelled, so applyTo throws the
            // cancellation exception instead of checking results.
            Thread.currentThread().interrupt();
            cancelled = true;
            return;
        } finally {
            closeTransfers();
        }
    }

    private void assertNotCancelled() throws TransferOperationCancelledException {
        if (cancelled) { throw new TransferOperationCancelledException(); }
    }

    /**
     * shutdownNow stops tasks still running when applyTo fails before or during the wait. Fields
     * are cleared so the next applyTo starts fresh, while fileOperations is kept. The transfer is
     * disconnected only if applyTo connected it.
     */
    private void cleanup() {
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
        doneSignal = null;
        futures = null;
        if (disconnectOnCompleted) { disconnect(); }
    }

    /**
     * Errors while disconnecting are swallowed so they cannot replace the result or exception of
     * applyTo, since this runs from a finally block.
     */
    private void disconnect() {
        try {
            transfer.disconnect();
        } catch (Exception e) {
            // ignore
        }
    }

    private DownloadFileOperation findOperationFor(String file) {
        Map<String, DownloadFileOperation> operations = fileOperations;
        return operations != null ? operations.get(file) : null;
    }

    /**
     * Each per-file operation shares this operation's settings and post-connect operation and
     * reports completion back to this object.
     */
    private DownloadFileOperation operationFor(RemoteDirectory remoteDirectory, File file) {
        return new DownloadFileOperation(postConnectOperation, remoteDirectory, null, file,
                DownloadFileOperation.TransferStrategy.RESUME_AFTER_FIRST_ATTEMPT, checksumVerificationRequired,
                fileTimestampPreservingRequired, maxAttempts, attemptPeriod, deleteRemoteFiles, this);
    }

    /**
     * Sequential mode runs every file on the given transfer in HashMap iteration order, not in
     * listing order.
     */
    private void runFileOperations() throws Exception {
        for (FileTransferOperation operation : fileOperations.values()) {
            run(operation);
        }
    }

    /**
     * A cancelled file, for example one stopped by cancel(String), ends only that file and the
     * loop goes on; any other exception stops the loop and fails applyTo.
     */
    private void run(FileTransferOperation operation) throws Exception {
        try {
            operation.applyTo(transfer);
        } catch (TransferOperationCancelledException e) {
            // consider as normal cancellation
        }
    }

}
