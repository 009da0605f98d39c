/*
 * Uploads one local file into a remote directory over a FileTransfer, retrying up to a fixed
 * number of times with a pause between tries. applyTo runs a loop of attempts. Each attempt
 * connects if needed and runs the post-connect operation, then enters the target directory and
 * transfers by the chosen TransferStrategy. It may then verify a checksum and rename a temporary
 * remote name to the final one, and it always tries to restore the previous directory. The attempt
 * count, last error, success flag and cancel flag live in fields that these steps share and that
 * the strategies read; cancel may be called from another thread while applyTo runs.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Clock;
import com.elrorio.util.Parameters;
import com.elrorio.util.StringTools;
import com.elrorio.util.Time;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

public class UploadFileOperation implements FileTransferOperation {

    /**
     * Run on the transfer after each connection that this operation opens itself, before the
     * remote directory is entered.
     */
    private final FileTransferOperation postConnectOperation;
    private final File localFile;
    private final RemoteDirectory remoteDirectory;
    /**
     * Upload target name: the local file name plus the normalised temporary extension, or just the
     * local name when there is none.
     */
    private final String remoteFile;
    private final TransferStrategy transferStrategy;
    private final boolean renameRemoteFileRequired;
    private final boolean checksumVerificationRequired;
    private final boolean fileTimestampPreservingRequired;
    private final int maxAttempts;
    private final Time attemptPeriod;
    private final boolean deleteLocalFileRequired;
    private final Listener listener;

    /**
     * Assigned by applyTo and read by cancel; null until the first applyTo.
     */
    private FileTransfer transfer;
    /**
     * Becomes true once this operation opens a connection itself and is never cleared, so cleanup
     * closes only connections that this operation opened.
     */
    private boolean disconnectOnCompleted;
    private String currentRemoteDirectory;
    /**
     * Counts failed attempts only; a success does not increment it, so RESUME_AFTER_FIRST_ATTEMPT
     * can read any value above zero as an earlier failed try.
     */
    private int attempts;
    private boolean succeeded;
    /**
     * Failure of the latest attempt; cleared when each attempt starts.
     */
    private Exception error;
    /**
     * Volatile because cancel writes it from another thread while the attempt loop reads it.
     */
    private volatile boolean cancelled;

    public UploadFileOperation(FileTransferOperation postConnectOperation,
                               File localFile,
                               RemoteDirectory remoteDirectory,
                               String tempFileExtension,
                               TransferStrategy transferStrategy,
                               boolean checksumVerificationRequired,
                               boolean fileTimestampPreservingRequired,
                               int maxAttempts,
                               Time attemptPeriod,
                               boolean deleteLocalFileRequired,
                               Listener listener) {
        Parameters.assertNotNull(postConnectOperation);
        this.postConnectOperation = postConnectOperation;
        Parameters.assertNotNull(remoteDirectory);
        this.remoteDirectory = remoteDirectory;
        Parameters.assertTrue(localFile.isFile(), "Specified pathname is not a file.");
        this.localFile = localFile;
        // Normalises the extension to start with a dot: "part" and ".part" both give ".part", so
        // data.csv is uploaded as data.csv.part. An extension that StringTools.isValidString
        // rejects adds no suffix.
        String remoteFileExtension = StringTools.isValidString(tempFileExtension)
                ? tempFileExtension.startsWith(".") ? tempFileExtension : "." + tempFileExtension
                : "";
        this.remoteFile = localFile.getName() + remoteFileExtension;
        Parameters.assertNotNull(transferStrategy);
        this.transferStrategy = transferStrategy;
        // A rename is needed exactly when a suffix was added, since only then does the uploaded
        // name differ from the final one.
        this.renameRemoteFileRequired = remoteFileExtension.length() > 0;
        this.checksumVerificationRequired = checksumVerificationRequired;
        this.fileTimestampPreservingRequired = fileTimestampPreservingRequired;
        // With zero attempts, applyTo would return without ever uploading.
        Parameters.assertGreater(maxAttempts, 0L, "Bad max attempts value.");
        this.maxAttempts = maxAttempts;
        Parameters.assertNotNull(attemptPeriod);
        this.attemptPeriod = attemptPeriod;
        this.deleteLocalFileRequired = deleteLocalFileRequired;
        Parameters.assertNotNull(listener);
        this.listener = listener;
    }

    @Override
    public UploadFileOperation applyTo(FileTransfer transfer) throws FileTransferException {
        Parameters.assertNotNull(transfer);
        this.transfer = transfer;
        // Attempts run until one succeeds, the limit is reached or cancel is called. After the
        // loop, a cancellation is reported ahead of the last error, and any failure reaches the
        // caller through FileTransferException.wrap.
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
            listener.onOperationCompleted(this);
        }
    }

    public void cancel() {
        cancelled = true;
        // Reads the field once into a local, so the null check and the interrupt use the same
        // reference.
        FileTransfer transfer = this.transfer;
        if (transfer != null) {
            transfer.interrupt();
        }
    }

    @Override
    public String toString() {
        return "UploadFileOperation {" +
                "postConnectOperation=" + postConnectOperation +
                ", localFile=" + localFile +
                ", remoteDirectory=" + remoteDirectory +
                ", remoteFile='" + remoteFile + '\'' +
                ", transferStrategy=" + transferStrategy +
                ", renameRemoteFileRequired=" + renameRemoteFileRequired +
                ", checksumVerificationRequired=" + checksumVerificationRequired +
                ", fileTimestampPreservingRequired=" + fileTimestampPreservingRequired +
                ", maxAttempts=" + maxAttempts +
                ", attemptPeriod=" + attemptPeriod +
                ", deleteLocalFileRequired=" + deleteLocalFileRequired +
                ", attempts=" + attempts +
                ", succeeded=" + succeeded +
                ", error=" + error +
                ", cancelled=" + cancelled +
                '}';
    }

    /**
     * Example with maxAttempts 3: failures raise attempts to 1, 2 and 3, and the loop stops after
     * the third try; a success stops it at once.
     */
    private boolean shouldAttempt() {
        return !succeeded && attempts < maxAttempts && !cancelled;
    }

    private void nextAttempt() {
        initAttempt();
        awaitAttemptPeriod();
        // A cancel during the pause skips the transfer; error stays null from initAttempt, so
        // applyTo reports the cancellation.
        if (cancelled) {
            return;
        }
        // Order matters: the checksum is compared under the temporary name before the rename, the
        // timestamp is set on the final name after it, and the local file is deleted only once the
        // remote copy is in place.
        try {
            initTransfer();
            transferFile();
            assertTransferCorrect();
            completeTransfer();
            preserveFileTimestamp();
            deleteLocalFile();
            restoreCurrentDir();
            attemptSucceeded();
        } catch (Exception e) {
            attemptFailed(e);
            restoreCurrentDir();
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

    /**
     * Clearing the error means a success after earlier failures leaves applyTo nothing to throw.
     */
    private void initAttempt() {
        succeeded = false;
        error = null;
    }

    private void awaitAttemptPeriod() {
        // Pauses only between tries, never before the first one.
        if (attempts > 0) {
            Clock.await(attemptPeriod.toMillis());
        }
    }

    private void initTransfer() throws Exception {
        // An existing connection is reused as is; the post-connect operation runs only on
        // connections opened here.
        if (!transfer.isConnected()) {
            this.disconnectOnCompleted = true;
            transfer.connect();
            this.postConnectOperation.applyTo(transfer);
        }
        // Saves the directory before remoteDirectory.applyTo changes it, so restoreCurrentDir can
        // return the transfer to where it was.
        this.currentRemoteDirectory = transfer.getDir();
        remoteDirectory.applyTo(transfer);
    }

    private void transferFile() throws Exception {
        transferStrategy.apply(this);
    }

    private void assertTransferCorrect() throws Exception {
        if (!checksumVerificationRequired) {
            return;
        }
        // A mismatch throws a plain Exception and fails the attempt. A FileTransferException from
        // the checksum query itself is swallowed, so verification is skipped when the transfer
        // cannot compute a checksum.
        try {
            boolean sameChecksum = transfer.sameChecksum(localFile, remoteFile);
            if (!sameChecksum) {
                throw new Exception(
                        String.format("File checksum mismatch for local file '%s' and remote file '%s'.", localFile, remoteFile));
            }
        } catch (FileTransferException e) {
            // ignore
        }
    }

    private void completeTransfer() throws Exception {
        if (renameRemoteFileRequired) {
            transfer.renameFile(remoteFile, localFile.getName());
        }
    }

    private void preserveFileTimestamp() {
        if (!fileTimestampPreservingRequired) {
            return;
        }
        // A failure here does not fail an upload that has already reached its final name.
        try {
            transfer.setFileModificationTime(localFile.getName(), new Date(localFile.lastModified()));
        } catch (Exception e) {
            // ignore
        }
    }

    private void deleteLocalFile() {
        if (!deleteLocalFileRequired) {
            return;
        }
        // If deletion fails, the local file stays and the attempt still counts as successful.
        try {
            Files.delete(localFile.toPath());
        } catch (Exception e) {
            // ignore
        }
    }

    private void restoreCurrentDir() {
        // Called on both the success and the failure path. Errors are ignored so that restoring
        // the directory cannot turn a success into a failure or hide the attempt's own error.
        try {
            transfer.setDir(currentRemoteDirectory);
        } catch (Exception e) {
        }
    }

    private void attemptSucceeded() {
        this.succeeded = true;
    }

    private void attemptFailed(Exception e) {
        this.error = e;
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

    /**
     * Chooses how transferFile writes the data; each constant works directly on the operation's
     * transfer, localFile, remoteFile and attempts.
     */
    public enum TransferStrategy {

        FROM_SCRATCH {
            @Override
            public void apply(UploadFileOperation operation) throws Exception {
                operation.transfer.upload(operation.localFile, operation.remoteFile);
            }
        },

        ALWAYS_RESUME {
            @Override
            public void apply(UploadFileOperation operation) throws Exception {
                try {
                    // Resumes from the current remote size, so a 4096-byte partial upload
                    // continues at offset 4096. If the size query or the resume throws, the whole
                    // file is uploaded again.
                    long offset = operation.transfer.getFilesize(operation.remoteFile);
                    operation.transfer.resumeUpload(operation.localFile, operation.remoteFile, offset);
                } catch (Exception e) {
                    FROM_SCRATCH.apply(operation);
                }
            }
        },

        RESUME_AFTER_FIRST_ATTEMPT {
            @Override
            public void apply(UploadFileOperation operation) throws Exception {
                // A first try uploads from scratch; later tries resume the partial file that a
                // failed attempt may have left.
                if (operation.attempts > 0) {
                    ALWAYS_RESUME.apply(operation);
                } else {
                    FROM_SCRATCH.apply(operation);
                }
            }
        };

        public abstract void apply(UploadFileOperation operation) throws Exception;
    }

    /**
     * Notified once at the end of every applyTo, whether it succeeded, failed or was cancelled.
     */
    public interface Listener {

        void onOperationCompleted(UploadFileOperation operation);
    }

    /**
     * No-op listener for callers that need no completion notice, since the constructor rejects
     * null.
     */
    public static class NullListener implements Listener {

        @Override
        public void onOperationCompleted(UploadFileOperation operation) {
        }
    }
}
