/*
 * Downloads a remote directory tree into the transfer's local directory. applyTo connects the
 * caller's transfer if needed and reads the remote tree. It mirrors that tree as local
 * directories, then builds one DownloadFileOperation per remote file, keyed by its full remote
 * path. The operations run either one after another on the caller's transfer, or on a fixed thread
 * pool that shares a queue of transfers. Each finished operation counts down a latch that applyTo
 * waits on. cleanup shuts the pool down, closes the queued copies, and disconnects the caller's
 * transfer only when this class connected it.
 */
package com.elrorio.filetransfer;

import com.elrorio.filetransfer.DirectoryService.Directory;
import com.elrorio.util.FileTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.Time;
import com.elrorio.util.collections.Tree;

import java.io.File;
import java.io.IOException;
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

public class DownloadDirectoryOperation implements FileTransferOperation, DownloadFileOperation.Listener {
  private final FileTransferOperation postConnectOperation;
  private final String remoteDirectory;
  private final boolean checksumVerificationRequired;
  private final boolean fileTimestampPreservingRequired;
  private final int maxAttempts;
  private final Time attemptPeriod;
  private final String fileSeparator;
  private final int threadCount;

  private FileTransfer transfer;
  /**
   * Set only when initTransfer had to connect the caller's transfer. It decides whether cleanup
   * disconnects that transfer and whether closeTransfers closes it.
   */
  private boolean disconnectOnCompleted;
  /**
   * Created and filled under this object's monitor, so cancel and findOperationFor see either null
   * or the fully built map.
   */
  private Map<String, DownloadFileOperation> fileOperations;
  private ExecutorService executorService;
  /**
   * Filled only in threaded mode: the caller's transfer plus its connected copies.
   */
  private BlockingQueue<FileTransfer> transfers;
  /**
   * Assigned only by startFileOperations, so it stays null when the files run sequentially.
   */
  private List<Future<?>> futures;
  private Tree<Directory<FileTransferRemoteFile>> remoteDirectoryTree;
  /**
   * Its count equals the size of the operations map, and each operation lowers it once from its
   * own finally block.
   */
  private CountDownLatch doneSignal;
  /**
   * Volatile because cancel is usually called from a thread other than the one running applyTo.
   */
  private volatile boolean cancelled;

  public DownloadDirectoryOperation(FileTransferOperation postConnectOperation,
                                    String remoteDirectory,
                                    boolean checksumVerificationRequired,
                                    boolean fileTimestampPreservingRequired,
                                    int maxAttempts,
                                    Time attemptPeriod,
                                    String fileSeparator,
                                    Integer threadCount) {
    Parameters.assertNotNull(postConnectOperation);
    this.postConnectOperation = postConnectOperation;
    Parameters.assertNotNull(remoteDirectory);
    this.remoteDirectory = remoteDirectory;
    this.checksumVerificationRequired = checksumVerificationRequired;
    this.fileTimestampPreservingRequired = fileTimestampPreservingRequired;
    Parameters.assertGreater(maxAttempts, 0, "Bad max attempts value.");
    this.maxAttempts = maxAttempts;
    Parameters.assertNotNull(attemptPeriod);
    this.attemptPeriod = attemptPeriod;
    Parameters.assertNotNull(fileSeparator);
    this.fileSeparator = fileSeparator;
    // A null count becomes 0. Both 0 and 1 mean sequential runs, because useThreads requires more
    // than one thread.
    Parameters.assertTrue(threadCount == null || threadCount >= 0, "Bad thread count value.");
    this.threadCount = threadCount != null? threadCount : 0;
  }

  /**
   * The steps depend on their order: the remote tree feeds both the local directories and the
   * operations, and the latch is sized only after the map is built.
   */
  public FileTransferOperation applyTo(FileTransfer transfer) throws FileTransferException {
    Parameters.assertNotNull(transfer);
    this.transfer = transfer;
    cancelled = false;
    try {
      initTransfer();
      initRemoteDirectoryTree();
      createLocalDirectoryTree();
      initFileOperations();
      initDoneSignal();
      if (useThreads()) {
        startFileOperations();
      } else {
        runFileOperations();
      }
      // Reached in both modes. After a sequential run the latch is already at zero, since every
      // operation counted it down.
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
   * The flag is set before taking the lock, so applyTo still reports cancellation even if the
   * operations do not exist yet.
   */
  public void cancel() {
    cancelled = true;
    synchronized (this) {
      if (fileOperations != null) {
        for (DownloadFileOperation operation : fileOperations.values()) {
          operation.cancel();
        }
      }
    }
  }

  /**
   * The key must be the full remote path built by fullRemotePathFor, for example
   * "/home/data/a.txt".
   */
  public void cancel(String file) {
    DownloadFileOperation operation = findOperationFor(file);
    if (operation != null) {
      operation.cancel();
    }
  }

  /**
   * Valid only once applyTo has built the operations map.
   */
  public int fileCount() {
    return fileOperations.size();
  }

  /**
   * May be called from pool threads; CountDownLatch allows concurrent countDown calls.
   */
  public void onOperationCompleted(DownloadFileOperation operation) {
    doneSignal.countDown();
  }

  @Override
  public String toString() {
    return "DownloadDirectoryOperation {" +
      "postConnectOperation=" + postConnectOperation +
      ", remoteDirectory='" + remoteDirectory + '\'' +
      ", checksumVerificationRequired=" + checksumVerificationRequired +
      ", fileTimestampPreservingRequired=" + fileTimestampPreservingRequired +
      ", maxAttempts=" + maxAttempts +
      ", attemptPeriod=" + attemptPeriod +
      ", fileSeparator='" + fileSeparator + '\'' +
      ", threadCount=" + threadCount +
      ", remoteDirectoryTree=" + remoteDirectoryTree +
      ", cancelled=" + cancelled +
      '}';
  }

  private void initTransfer() throws Exception {
    if (!transfer.isConnected()) {
      disconnectOnCompleted = true;
      connect(transfer);
    }
  }

  private void initRemoteDirectoryTree() throws Exception {
    remoteDirectoryTree = DirectoryService.asTree(remoteDirectory, transfer);
  }

  private void createLocalDirectoryTree() throws Exception {
    createLocalDirectoryTree(transfer.getLocalDir(), remoteDirectoryTree);
  }

  private synchronized void initFileOperations() throws Exception {
    fileOperations = new HashMap<String, DownloadFileOperation>();
    // The path starts with the transfer's current remote directory, so each file's directory is
    // resolved from there.
    LinkedList<String> path = currentRemotePath();
    initFileOperations(path, remoteDirectoryTree, transfer.getLocalDir());
  }

  private LinkedList<String> currentRemotePath() throws Exception {
    LinkedList<String> path = new LinkedList<String>();
    path.add(transfer.getDir());
    return path;
  }

  /**
   * Recursive. This directory's name is appended to the path before its files are registered. Its
   * local counterpart is the same-named child of parentLocalDirectory.
   */
  private void initFileOperations(List<String> remoteDirectoryPath, Tree<Directory<FileTransferRemoteFile>> tree, File parentLocalDirectory) {
    String directoryPath = tree.value().path.getFilename();
    remoteDirectoryPath.add(directoryPath);
    File localDirectory = localFileFor(parentLocalDirectory, nameOf(directoryPath));

    initFileOperations(remoteDirectoryPath, tree.value().files, localDirectory);

    for (Tree<Directory<FileTransferRemoteFile>> leaf : tree.leafs()) {
      // Each child gets a copy of the path, because the recursive call appends to it. A shared
      // list would carry one sibling's name into the next sibling's path. It also means a list
      // handed to a file's RemoteDirectory is never appended to afterwards.
      initFileOperations(new LinkedList<String>(remoteDirectoryPath), leaf, localDirectory);
    }
  }

  /**
   * If two files produce the same key, put keeps only one operation, and the count drops to match.
   */
  private void initDoneSignal() {
    doneSignal = new CountDownLatch(fileOperations.size());
  }

  /**
   * Depth-first, so a parent directory always exists before its children are created.
   */
  private void createLocalDirectoryTree(File localDirectory, Tree<Directory<FileTransferRemoteFile>> tree) throws Exception {
    String directoryName = nameOf(tree.value().path.getFilename());
    File subDirectory = localFileFor(localDirectory, directoryName);
    FileTools.createDirectory(subDirectory);
    for (Tree<Directory<FileTransferRemoteFile>> leaf : tree.leafs()) {
      createLocalDirectoryTree(subDirectory, leaf);
    }
  }

  /**
   * "a/b/" loses its trailing slash, giving "a/b", and then "b" is returned. A name without '/' is
   * returned unchanged.
   */
  private String nameOf(String path) {
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    int index = path.lastIndexOf('/');
    return index >= 0? path.substring(index + 1) : path;
  }

  /**
   * Rejects names that resolve outside the directory. For example, /tmp/d with "../x" becomes
   * /tmp/x, which lacks the prefix "/tmp/d/", so IllegalArgumentException is thrown. A null
   * directory means the current working directory.
   */
  private File localFileFor(File directory, String name) {
    File file = new File(directory, name);
    try {
      String directoryPath = (directory != null? directory : new File("")).getCanonicalPath();
      String filePath = file.getCanonicalPath();
      // The trailing separator stops "/tmp/d2" from counting as inside "/tmp/d".
      String prefix = directoryPath.endsWith(File.separator)? directoryPath : directoryPath + File.separator;
      if (filePath.equals(directoryPath) || filePath.startsWith(prefix)) {
        return file;
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    throw new IllegalArgumentException(String.format("Invalid remote file name '%s'.", name));
  }

  private void initFileOperations(List<String> remoteDirectoryPath, Collection<FileTransferRemoteFile> files, File localDirectory) {
    RemoteDirectory remoteDirectory = new RemoteDirectory.PathElementsDirectory(remoteDirectoryPath);
    for (FileTransferRemoteFile file : files) {
      String filename = file.getFilename();
      DownloadFileOperation operation = operationFor(remoteDirectory, localFileFor(localDirectory, filename));
      fileOperations.put(fullRemotePathFor(remoteDirectoryPath, filename), operation);
    }
  }

  /**
   * For elements "/home" and "data/", file "a.txt" and separator "/": "/home" gets a "/" appended,
   * "data/" already ends with one, and the result is "/home/data/a.txt".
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

  private boolean useThreads() {
    // With no files the sequential branch runs, and the zero-count latch returns at once.
    return threadCount > 1 && !fileOperations.isEmpty();
  }

  private void startFileOperations() throws Exception {
    // The pool is capped by the file count. For example, 8 threads and 3 files give 3 threads and
    // 3 transfers.
    int connectionCount = Math.min(threadCount, fileOperations.size());
    executorService = Executors.newFixedThreadPool(connectionCount);
    initTransfers(connectionCount);
    futures = new ArrayList<Future<?>>();
    for (FileTransferOperation operation : fileOperations.values()) {
      futures.add(executorService.submit(new CallableQueuedTransferOperation(operation, transfers)));
    }
  }

  /**
   * The queue holds the caller's transfer plus connectionCount - 1 connected copies. Its capacity
   * equals the count, so offer cannot fail. If any copy fails to connect, the queued transfers are
   * closed.
   */
  private void initTransfers(int connectionCount) throws Exception {
    transfers = new ArrayBlockingQueue<FileTransfer>(connectionCount);
    transfers.offer(transfer);
    try {
      for (int i = 1; i < connectionCount; i++) {
        // Each copy goes through connect, so it also gets postConnectOperation.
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
   * Draining empties the queue, so later calls close nothing. The caller's own transfer is closed
   * only if it was connected here.
   */
  private void closeTransfers() {
    if (transfers == null) {
      return;
    }
    FileTransfer transfer;
    while ((transfer = transfers.poll()) != null) {
      if (transfer != this.transfer || disconnectOnCompleted) {
        transfer.close();
      }
    }
  }

  /**
   * Used both for the caller's transfer and for every copy, so they all share the same
   * post-connect setup.
   */
  private void connect(FileTransfer transfer) throws FileTransferException {
    transfer.connect();
    postConnectOperation.applyTo(transfer);
  }

  /**
   * On interrupt, the thread's interrupt flag is restored and every operation is cancelled. The
   * finally block closes the queued transfers before the cancellation and success checks run.
   */
  private void awaitOperationsDone() {
    try {
      doneSignal.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      cancel();
    } finally {
      closeTransfers();
    }
  }

  private void assertNotCancelled() throws TransferOperationCancelledException {
    if (cancelled) {
      throw new TransferOperationCancelledException();
    }
  }

  /**
   * Runs after both success and failure. shutdownNow interrupts pool threads that are still
   * running. A second closeTransfers finds the queue already drained.
   */
  private void cleanup() {
    if (executorService != null) {
      executorService.shutdownNow();
      executorService = null;
    }
    closeTransfers();
    remoteDirectoryTree = null;
    doneSignal = null;
    futures = null;
    if (disconnectOnCompleted) {
      disconnect();
    }
  }

  /**
   * Errors are swallowed so that cleanup cannot replace applyTo's own result or exception.
   */
  private void disconnect() {
    try {
      transfer.disconnect();
    } catch (Exception e) {
      // ignore
    }
  }

  private synchronized DownloadFileOperation findOperationFor(String file) {
    return fileOperations != null? fileOperations.get(file) : null;
  }

  /**
   * Passing a null remote name makes the file operation use the local file's name. The operation
   * never deletes the remote file, and it reports back through this object.
   */
  private DownloadFileOperation operationFor(RemoteDirectory remoteDirectory, File file) {
    return new DownloadFileOperation(postConnectOperation,
      remoteDirectory,
      null,
      file,
      DownloadFileOperation.TransferStrategy.RESUME_AFTER_FIRST_ATTEMPT,
      checksumVerificationRequired,
      fileTimestampPreservingRequired,
      maxAttempts,
      attemptPeriod,
      false,
      this);
  }

  /**
   * Files run on the caller's transfer in HashMap iteration order.
   */
  private void runFileOperations() throws Exception {
    for (FileTransferOperation operation : fileOperations.values()) {
      run(operation);
    }
  }

  /**
   * A cancelled file does not stop the loop. Any other exception ends the loop and applyTo, so
   * later files are never attempted.
   */
  private void run(FileTransferOperation operation) throws Exception {
    try {
      operation.applyTo(transfer);
    } catch (TransferOperationCancelledException e) {
      // ignore
    }
  }

}
