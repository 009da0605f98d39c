/*
 * Uploads a local directory tree by mirroring its directories on the remote side and then
 * uploading each file with its own UploadFileOperation aimed at the matching remote path. applyTo
 * runs its steps in a fixed order: connect if needed, build the local tree, create the remote
 * directories, build the per-file operations and size a latch to their count. The uploads then run
 * either in turn on the caller's transfer or on a thread pool fed from a queue of connections.
 * Each file operation reports back through onOperationCompleted, counting down the latch that
 * applyTo waits on before it checks for cancellation and task failures. cleanup then releases the
 * pool and per-run state.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Parameters;
import com.elrorio.util.Time;
import com.elrorio.util.collections.Tree;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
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

public class UploadDirectoryOperation implements FileTransferOperation, UploadFileOperation.Listener {
    
    private final FileTransferOperation postConnectOperation;
    private final File localDirectory;
    private final String tempFileExtension;
    private final boolean checksumVerificationRequired;
    private final boolean fileTimestampPreservingRequired;
    private final int maxAttempts;
    private final Time attemptPeriod;
    private final int threadCount;
    private FileTransfer transfer;
    /**
     * Set when applyTo opened the connection itself; only then is the caller's transfer closed and
     * disconnected at the end.
     */
    private boolean disconnectOnCompleted;
    /**
     * Keyed by local file so that cancel(File) can find a single upload; it is created and read
     * under this object's lock.
     */
    private Map<File, UploadFileOperation> fileOperations;
    private ExecutorService executorService;
    private BlockingQueue<FileTransfer> transfers;
    private List<Future<?>> futures;
    private Tree<DirectoryService.Directory<File>> localDirectoryTree;
    private CountDownLatch doneSignal;
    /**
     * Volatile because cancel may be called from another thread while applyTo is waiting.
     */
    private volatile boolean cancelled;

    public UploadDirectoryOperation(FileTransferOperation postConnectOperation, File localDirectory,
            String tempFileExtension, boolean checksumVerificationRequired, boolean fileTimestampPreservingRequired,
            int maxAttempts, Time attemptPeriod, Integer threadCount) {
        Parameters.assertNotNull(postConnectOperation);
        this.postConnectOperation = postConnectOperation;
        Parameters.assertTrue(localDirectory.isDirectory(), "Specified pathname is not a directory.");
        this.localDirectory = localDirectory;
        this.tempFileExtension = tempFileExtension;
        this.checksumVerificationRequired = checksumVerificationRequired;
        this.fileTimestampPreservingRequired = fileTimestampPreservingRequired;
        Parameters.assertGreater(maxAttempts, 0L, "Bad max attempts value.");
        this.maxAttempts = maxAttempts;
        Parameters.assertNotNull(attemptPeriod);
        this.attemptPeriod = attemptPeriod;
        // A null thread count is stored as 0, which, like 1, means the uploads run in turn on the
        // caller's transfer.
        Parameters.assertTrue(threadCount == null || threadCount.intValue() >= 0, "Bad thread count value.");
        this.threadCount = threadCount != null ? threadCount.intValue() : 0;
    }

    @Override
    public UploadDirectoryOperation applyTo(FileTransfer transfer) throws FileTransferException {
        Parameters.assertNotNull(transfer);
        this.transfer = transfer;
        this.cancelled = false;
        try {
            initTransfer();
            initLocalDirectoryTree();
            createRemoteDirectoryTree();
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
            // Any exception is passed through FileTransferException.wrap so that only that type is
            // declared, and cleanup still runs on success and failure alike.
            throw FileTransferException.wrap(e);
        } finally {
            cleanup();
        }
    }

    public void cancel() {
        // The flag is set outside the lock so a waiting run sees the cancel even before the map
        // exists; the lock keeps the loop from racing with initFileOperations filling the map.
        cancelled = true;
        synchronized (this) {
            if (fileOperations != null) {
                for (UploadFileOperation operation : fileOperations.values()) {
                    operation.cancel();
                }
            }
        }
    }

    public void cancel(File file) {
        UploadFileOperation operation = findOperationFor(file);
        if (operation != null) {
            operation.cancel();
        }
    }

    public int fileCount() {
        // Valid only after applyTo has built the operations; the map is kept after cleanup, so the
        // count from the last run stays readable.
        return fileOperations.size();
    }

    @Override
    public void onOperationCompleted(UploadFileOperation operation) {
        // The latch starts at the number of file operations, so await returns once each of them
        // has reported completion here.
        doneSignal.countDown();
    }

    @Override
    public String toString() {
        return "UploadDirectoryOperation {" +
                "postConnectOperation=" + postConnectOperation +
                ", localDirectory=" + localDirectory +
                ", tempFileExtension='" + tempFileExtension + '\'' +
                ", checksumVerificationRequired=" + checksumVerificationRequired +
                ", fileTimestampPreservingRequired=" + fileTimestampPreservingRequired +
                ", maxAttempts=" + maxAttempts +
                ", attemptPeriod=" + attemptPeriod +
                ", threadCount=" + threadCount +
                ", localDirectoryTree=" + localDirectoryTree +
                ", cancelled=" + cancelled +
                '}';
    }

    private void initTransfer() throws Exception {
        if (!transfer.isConnected()) {
            // A transfer the caller already connected is used as is, without running
            // postConnectOperation again.
            disconnectOnCompleted = true;
            transfer.connect();
            postConnectOperation.applyTo(transfer);
        }
    }

    private void initLocalDirectoryTree() {
        localDirectoryTree = DirectoryService.asTree(localDirectory);
    }

    private void createRemoteDirectoryTree() throws Exception {
        createRemoteDirectoryTree(localDirectoryTree);
    }

    private synchronized void initFileOperations() throws Exception {
        fileOperations = new HashMap<File, UploadFileOperation>();
        // The remote path starts from the working directory, which createRemoteDirectoryTree
        // returns to by stepping back up.
        List<String> remoteDirectoryPath = currentRemoteDirectoryPath();
        initFileOperations(localDirectoryTree, remoteDirectoryPath);
    }

    private void initDoneSignal() {
        doneSignal = new CountDownLatch(fileOperations.size());
    }

    private boolean useThreads() {
        // Threads are used only with more than one slot and at least one file; otherwise the
        // uploads run in turn.
        return threadCount > 1 && !fileOperations.isEmpty();
    }

    private void startFileOperations() throws Exception {
        // No more connections than files: a thread count of 4 with 2 files opens a pool and a
        // queue of 2.
        int connectionCount = Math.min(threadCount, fileOperations.size());
        executorService = Executors.newFixedThreadPool(connectionCount);
        initTransfers(connectionCount);
        futures = new ArrayList<Future<?>>();
        for (FileTransferOperation operation : fileOperations.values()) {
            // Each task is given the shared queue of connections rather than a fixed one, and the
            // pool size limits how many uploads run at once.
            futures.add(executorService.submit(new FileTransferOperation.CallableQueuedTransferOperation(operation, transfers)));
        }
    }

    private void initTransfers(int connectionCount) throws Exception {
        transfers = new ArrayBlockingQueue<FileTransfer>(connectionCount);
        // The caller's transfer fills the first slot, so connect opens and sets up connectionCount
        // - 1 copies.
        transfers.offer(transfer);
        try {
            for (int i = 1; i < connectionCount; i++) {
                FileTransfer transfer = this.transfer.copy();
                connect(transfer);
                transfers.offer(transfer);
            }
        } catch (Exception e) {
            // Closes the transfers queued so far before rethrowing.
            closeTransfers();
            throw e;
        }
    }

    private void closeTransfers() {
        if (transfers == null) {
            return;
        }
        FileTransfer transfer;
        while ((transfer = transfers.poll()) != null) {
            // Copies are always closed; the caller's own transfer is closed only when this
            // operation connected it.
            if (transfer != this.transfer || disconnectOnCompleted) {
                transfer.close();
            }
        }
    }

    private void connect(FileTransfer transfer) throws FileTransferException {
        transfer.connect();
        postConnectOperation.applyTo(transfer);
    }

    private void awaitOperationsDone() {
        try {
            // An interrupt ends the wait; it is kept on the thread and handled as a cancel.
            doneSignal.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            cancel();
        } finally {
            // In threaded mode this closes the pooled connections, the caller's own one only if it
            // was connected here; when run sequentially, transfers is null and nothing happens.
            closeTransfers();
        }
    }

    private void assertNotCancelled() throws TransferOperationCancelledException {
        if (cancelled) {
            throw new TransferOperationCancelledException();
        }
    }

    private void cleanup() {
        if (executorService != null) {
            // shutdownNow interrupts any tasks still running, such as after a cancel or a failure.
            executorService.shutdownNow();
            executorService = null;
        }
        localDirectoryTree = null;
        doneSignal = null;
        // fileOperations is kept so that fileCount and cancel(File) still work after the run.
        futures = null;
        if (disconnectOnCompleted) {
            disconnect();
        }
    }

    private void disconnect() {
        try {
            // Errors on disconnect are swallowed so they cannot replace the result or the
            // exception already leaving applyTo.
            transfer.disconnect();
        } catch (Exception e) {
            // ignore
        }
    }

    private void createRemoteDirectoryTree(Tree<DirectoryService.Directory<File>> localTree) throws Exception {
        // Creates a directory with the local directory's name under the current remote directory
        // when it is absent, and descends into it for each subdirectory. It then steps back up so
        // the working directory ends where it began.
        String directoryName = localTree.value().path.getName();
        if (!transfer.exists(directoryName)) {
            transfer.makeDir(directoryName);
        }
        transfer.setDir(directoryName);
        for (Tree<DirectoryService.Directory<File>> leaf : localTree.leafs()) {
            createRemoteDirectoryTree(leaf);
        }
        transfer.setDirUp();
    }

    private List<String> currentRemoteDirectoryPath() throws Exception {
        LinkedList<String> path = new LinkedList<String>();
        path.add(transfer.getDir());
        return path;
    }

    private void initFileOperations(Tree<DirectoryService.Directory<File>> localTree, List<String> remoteDirectoryPath) {
        // Example: a working directory of /in and a local root data with subdirectory x give the
        // paths [/in, data] for data's files and [/in, data, x] for x's files.
        remoteDirectoryPath.add(localTree.value().path.getName());
        initFileOperations(localTree.value().files, new RemoteDirectory.PathElementsDirectory(remoteDirectoryPath));
        for (Tree<DirectoryService.Directory<File>> leaf : localTree.leafs()) {
            // Each subdirectory gets its own copy, because the PathElementsDirectory built above
            // keeps this list and would otherwise see the child's name added to it.
            initFileOperations(leaf, new LinkedList<String>(remoteDirectoryPath));
        }
    }

    private void initFileOperations(Collection<File> files, RemoteDirectory remoteDirectory) {
        for (File file : files) {
            UploadFileOperation operation = operationFor(file, remoteDirectory);
            fileOperations.put(file, operation);
        }
    }

    private synchronized UploadFileOperation findOperationFor(File file) {
        return fileOperations != null ? fileOperations.get(file) : null;
    }

    private UploadFileOperation operationFor(File file, RemoteDirectory remoteDirectory) {
        // Each upload uses RESUME_AFTER_FIRST_ATTEMPT and registers this object as its listener,
        // which is what drives the latch.
        return new UploadFileOperation(postConnectOperation, file,
                remoteDirectory,
                tempFileExtension,
                UploadFileOperation.TransferStrategy.RESUME_AFTER_FIRST_ATTEMPT,
                checksumVerificationRequired,
                fileTimestampPreservingRequired,
                maxAttempts,
                attemptPeriod,
                false,
                this);
    }

    private void runFileOperations() throws Exception {
        for (FileTransferOperation operation : fileOperations.values()) {
            // The uploads share the caller's transfer and run one after another; an exception
            // other than a cancellation stops the loop.
            run(operation);
        }
    }

    private void run(FileTransferOperation operation) throws Exception {
        try {
            // A cancelled file is skipped so the rest still upload; a cancel of the whole run is
            // caught afterwards by assertNotCancelled.
            operation.applyTo(transfer);
        } catch (TransferOperationCancelledException e) {
            // ignore
        }
    }
}
