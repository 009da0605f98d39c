/*
 * Downloads one remote file to a local file, retrying on failure. applyTo repeats attempts until
 * one succeeds, maxAttempts have failed, or the operation is cancelled. Each attempt connects if
 * needed and switches to the remote directory. It then downloads through the chosen
 * TransferStrategy and may verify the checksum, copy the timestamp and delete the remote file.
 * Finally it restores the previous remote directory. Only failures are counted, the last error is
 * rethrown, and the listener is notified on every exit.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Clock;
import com.elrorio.util.Parameters;
import com.elrorio.util.Time;

import java.io.File;
import java.util.Date;

public class DownloadFileOperation implements FileTransferOperation {
  private final FileTransferOperation postConnectOperation;
  private final RemoteDirectory remoteDirectory;
  private final String remoteFile;
  private final File localFile;
  private final TransferStrategy transferStrategy;
  private final boolean checksumVerificationRequired;
  private final boolean fileTimestampPreservingRequired;
  private final int maxAttempts;
  private final Time attemptPeriod;
  private final boolean deleteRemoteFile;
  private final Listener listener;

  private FileTransfer transfer;
  /**
   * Set once an attempt connects the transfer itself; cleanup then disconnects it.
   */
  private boolean disconnectOnCompleted;
  /**
   * The remote working directory saved before switching, so restoreCurrentDir can return to it.
   */
  private String currentRemoteDirectory;
  /**
   * Counts failed attempts only. RESUME_AFTER_FIRST_ATTEMPT also reads it.
   */
  private int attempts;
  private boolean success;
  /**
   * The error from the most recent failed attempt; it is cleared when each attempt starts.
   */
  private Exception error;
  private volatile boolean cancelled;

  public DownloadFileOperation(FileTransferOperation postConnectOperation,
                               RemoteDirectory remoteDirectory,
                               String remoteFile,
                               File localFile,
                               TransferStrategy transferStrategy,
                               boolean checksumVerificationRequired,
                               boolean fileTimestampPreservingRequired,
                               int maxAttempts,
                               Time attemptPeriod,
                               boolean deleteRemoteFile,
                               Listener listener) {
    Parameters.assertNotNull(postConnectOperation);
    this.postConnectOperation = postConnectOperation;
    Parameters.assertNotNull(remoteDirectory);
    this.remoteDirectory = remoteDirectory;
    // A null or empty remote name falls back to the local file's name.
    this.remoteFile = remoteFile != null && !remoteFile.isEmpty()?
      remoteFile : localFile.getName();
    Parameters.assertNotNull(localFile);
    this.localFile = localFile;
    Parameters.assertNotNull(transferStrategy);
    this.transferStrategy = transferStrategy;
    this.checksumVerificationRequired = checksumVerificationRequired;
    this.fileTimestampPreservingRequired = fileTimestampPreservingRequired;
    Parameters.assertGreater(maxAttempts, 0, "Bad max attempts value.");
    this.maxAttempts = maxAttempts;
    Parameters.assertNotNull(attemptPeriod);
    this.attemptPeriod = attemptPeriod;
    this.deleteRemoteFile = deleteRemoteFile;
    Parameters.assertNotNull(listener);
    this.listener = listener;
  }

  /**
   * With maxAttempts 3 and every attempt failing, attempts goes 1, 2, 3, the loop stops, and the
   * third error is thrown. If the second attempt succeeds, attempts stays 1.
   */
  public DownloadFileOperation applyTo(FileTransfer transfer) throws FileTransferException {
    Parameters.assertNotNull(transfer);
    this.transfer = transfer;
    try {
      while (shouldAttempt()) {
        nextAttempt();
      }
      assertNotCancelled();
      assertNoErrors();
      return this;
    } catch (Exception e) {
      throw FileTransferException.wrap(e);
    } finally {
      cleanup();
      // Called after cleanup on success, failure and cancellation alike. A directory download
      // counts its latch down here.
      listener.onOperationCompleted(this);
    }
  }

  /**
   * Interrupting the transfer in use is meant to break a blocking download. The field is read once
   * into a local so the null check and the call see the same transfer.
   */
  public void cancel() {
    cancelled = true;
    FileTransfer transfer = this.transfer;
    if (transfer != null) {
      transfer.interrupt();
    }
  }

  @Override
  public String toString() {
    return "DownloadFileOperation {" +
      "postConnectOperation=" + postConnectOperation +
      ", remoteDirectory=" + remoteDirectory +
      ", remoteFile='" + remoteFile + '\'' +
      ", localFile=" + localFile +
      ", transferStrategy=" + transferStrategy +
      ", checksumVerificationRequired=" + checksumVerificationRequired +
      ", fileTimestampPreservingRequired=" + fileTimestampPreservingRequired +
      ", maxAttempts=" + maxAttempts +
      ", attemptPeriod=" + attemptPeriod +
      ", deleteRemoteFile=" + deleteRemoteFile +
      ", attempts=" + attempts +
      ", success=" + success +
      ", error=" + error +
      ", cancelled=" + cancelled +
      '}';
  }

  private boolean shouldAttempt() {
    return !success && attempts < maxAttempts && !cancelled;
  }

  private void nextAttempt() {
    initAttempt();
    awaitAttemptPeriod();
    // A cancel during the wait returns without counting an attempt. The loop then stops because
    // shouldAttempt checks the flag.
    if (cancelled) {
      return;
    }
    try {
      initTransfer();
      transferFile();
      // The checksum is checked before the timestamp and deletion steps, so the remote file is
      // deleted only after verification passes.
      assertTransferCorrect();
      preserveFileTimestamp();
      deleteRemoteFile();
      restoreCurrentDir();
      attemptSucceeded();
    } catch (Exception e) {
      attemptFailed(e);
      // A failed attempt also returns to the saved working directory, so the transfer is left where
      // it was and a later operation on it is not resolved against this file's directory.
      restoreCurrentDir();
      // This disconnects even a transfer the caller passed in connected.
      disconnect();
    }
  }

  private void assertNotCancelled() throws TransferOperationCancelledException {
    if (cancelled) {
      throw new TransferOperationCancelledException();
    }
  }

  private void assertNoErrors() throws Exception {
    if (error != null) {
      throw error;
    }
  }

  private void initAttempt() {
    success = false;
    error = null;
  }

  /**
   * There is no delay before the first attempt; every retry waits attemptPeriod.
   */
  private void awaitAttemptPeriod() {
    if (attempts > 0) {
      Clock.await(attemptPeriod.toMillis());
    }
  }

  private void initTransfer() throws Exception {
    if (!transfer.isConnected()) {
      disconnectOnCompleted = true;
      transfer.connect();
      postConnectOperation.applyTo(transfer);
    }
    // Saved before remoteDirectory changes the working directory.
    currentRemoteDirectory = transfer.getDir();
    remoteDirectory.applyTo(transfer);
    File localDir = localFile.getParentFile();
    // FROM_SCRATCH passes only the local file's name, so it resolves against this directory, or
    // "." when the file has no parent.
    transfer.setLocalDir(localDir != null? localDir : new File("."));
  }

  private void transferFile() throws Exception {
    transferStrategy.apply(this);
  }

  /**
   * A failure reported as FileTransferException is ignored. Only a real mismatch fails the
   * attempt, and the plain Exception thrown for it escapes the inner catch.
   */
  private void assertTransferCorrect() throws Exception {
    if (!checksumVerificationRequired) {
      return;
    }
    try {
      boolean sameChecksum = transfer.sameChecksum(localFile, remoteFile);
      if (!sameChecksum) {
        throw new Exception(String.format("File checksum mismatch for local file '%s' and remote file '%s'.",
          localFile, remoteFile));
      }
    } catch (FileTransferException e) {
      // skip checksum operation failures
    }
  }

  /**
   * Any failure to read or set the timestamp leaves the attempt successful.
   */
  private void preserveFileTimestamp() {
    if (!fileTimestampPreservingRequired) {
      return;
    }
    try {
      Date lastModified = transfer.getFileTimestamp(remoteFile);
      localFile.setLastModified(lastModified.getTime());
    } catch (Exception e) {
      // don't care
    }
  }

  /**
   * Reached only after the download and checksum steps passed. A failed delete still counts as
   * success.
   */
  private void deleteRemoteFile() {
    if (!deleteRemoteFile) {
      return;
    }
    try {
      transfer.deleteFile(remoteFile);
    } catch (Exception e) {
      // don't care
    }
  }

  private void restoreCurrentDir() {
    try {
      transfer.setDir(currentRemoteDirectory);
    } catch (Exception e) {
      // don't care
    }
  }

  private void attemptSucceeded() {
    success = true;
  }

  private void attemptFailed(Exception e) {
    error = e;
    attempts++;
  }

  private void cleanup() {
    if (disconnectOnCompleted) {
      disconnect();
    }
  }

  private void disconnect() {
    try {
      transfer.disconnect();
    } catch (Exception e) {
      // ignore
    }
  }

  public static class NullListener implements Listener {
    public void onOperationCompleted(DownloadFileOperation operation) {
      // do nothing by default
    }
  }

  public interface Listener {
    void onOperationCompleted(DownloadFileOperation operation);
  }

  /**
   * RESUME_AFTER_FIRST_ATTEMPT downloads in full first and resumes on retries. For example, if the
   * first attempt fails after writing 4096 bytes, attempts is 1 and the retry resumes at offset
   * 4096.
   */
  public static enum TransferStrategy {
    FROM_SCRATCH {
      @Override
      public void apply(DownloadFileOperation operation) throws Exception {
        operation.transfer.download(operation.localFile.getName(), operation.remoteFile);
      }
    },
    ALWAYS_RESUME {
      @Override
      public void apply(DownloadFileOperation operation) throws Exception {
        try {
          // File.length returns 0 for a missing file, so resuming then starts from the beginning.
          long offset = operation.localFile.length();
          operation.transfer.resumeDownload(operation.remoteFile, offset);
        } catch (Exception e) {
          // Any failure while resuming falls back to a full download within the same attempt.
          FROM_SCRATCH.apply(operation);
        }
      }
    },
    RESUME_AFTER_FIRST_ATTEMPT {
      @Override
      public void apply(DownloadFileOperation operation) throws Exception {
        if (operation.attempts > 0) {
          ALWAYS_RESUME.apply(operation);
        } else {
          FROM_SCRATCH.apply(operation);
        }
      }
    };

    public abstract void apply(DownloadFileOperation operation) throws Exception;

  }

}
