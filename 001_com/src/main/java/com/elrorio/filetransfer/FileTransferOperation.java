/*
 * Streams a remote download and a remote upload through Java pipes and bundles file-transfer work
 * for executors. An operation is applied to a FileTransfer and returns an operation, which lets
 * several be chained or grouped in one ComponentOperation. The two Callable wrappers let an
 * executor run an operation, either on one fixed transfer or on a transfer borrowed from a shared
 * blocking queue that acts as a pool. assertSucceeded then collects the resulting futures and
 * turns the first real failure back into a thrown exception.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.Parameters;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public interface FileTransferOperation {
    /**
     * Does nothing and returns itself, so it can be passed wherever an operation is required but
     * no work is wanted.
     */
    static final FileTransferOperation NULL = new FileTransferOperation() {
        public FileTransferOperation applyTo(FileTransfer transfer) {
            return this;
        }
    };

    /**
     * Every implementation in this file returns the operation itself.
     */
    FileTransferOperation applyTo(FileTransfer transfer) throws FileTransferException;

    /**
     * Waits for each operation submitted to an executor and rethrows the first one's failure; an
     * operation ended by cancelling is no failure. Null, when nothing was submitted, passes.
     */
    static void assertSucceeded(List<Future<?>> futures) throws Exception {
        if (futures == null) { return; }
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (ExecutionException e) {
                if (e.getCause() instanceof TransferOperationCancelledException) { continue; }
                // Unwraps the cause so callers see the operation's own exception type rather than
                // ExecutionException. Futures are waited for in list order, so a failure in a
                // later future is seen only after all earlier ones have finished.
                if (e.getCause() instanceof Exception) { throw (Exception) e.getCause(); }
                // Reached only when the cause is not an Exception, for example an Error or a null
                // cause; the ExecutionException itself is rethrown.
                throw e;
            }
        }
    }

    static class ComponentOperation implements FileTransferOperation {
        private final FileTransferOperation[] operations;

        public ComponentOperation(FileTransferOperation... operations) {
            Parameters.assertNotNull(operations);
            // The varargs array is kept as given. A caller that still holds the array and changes
            // it also changes what applyTo runs.
            this.operations = operations;
        }

        public FileTransferOperation applyTo(FileTransfer transfer) throws FileTransferException {
            // Operations run in array order on the same transfer. The first exception stops the
            // loop, so the later operations are not applied.
            for (FileTransferOperation operation : operations) operation.applyTo(transfer);
            return this;
        }

        @Override
        public String toString() {
            return "ComponentOperation {" +
                    "operations=" + Arrays.toString(operations) +
                    '}';
        }
    }

    /**
     * Binds one operation to one transfer so an executor can run it.
     */
    static class CallableOperation implements Callable<CallableOperation> {
        public final FileTransferOperation operation;
        public final FileTransfer transfer;

        public CallableOperation(FileTransferOperation operation, FileTransfer transfer) {
            Parameters.assertNotNull(operation);
            this.operation = operation;
            Parameters.assertNotNull(transfer);
            this.transfer = transfer;
        }

        public CallableOperation call() throws Exception {
            operation.applyTo(transfer);
            // Returns itself so the Future's result tells which operation and transfer it came
            // from.
            return this;
        }

        @Override
        public String toString() {
            return "CallableOperation {" +
                    "operation=" + operation +
                    ", transfer=" + transfer +
                    '}';
        }
    }

    /**
     * Lets many tasks share a fixed set of transfers: each call borrows one from the queue and
     * returns it when done.
     */
    static class CallableQueuedTransferOperation implements Callable<CallableQueuedTransferOperation> {
        public final FileTransferOperation operation;
        public final BlockingQueue<FileTransfer> transferQueue;

        public CallableQueuedTransferOperation(FileTransferOperation operation, BlockingQueue<FileTransfer> transferQueue) {
            Parameters.assertNotNull(operation);
            this.operation = operation;
            Parameters.assertNotNull(transferQueue);
            this.transferQueue = transferQueue;
        }

        public CallableQueuedTransferOperation call() throws Exception {
            // Blocks until some transfer is free. The number of these tasks running at once is
            // therefore limited by how many transfers the queue holds.
            FileTransfer transfer = transferQueue.take();
            try {
                operation.applyTo(transfer);
                return this;
            } finally {
                // Done in finally, so a transfer goes back into the queue even when the operation
                // throws. Without it a failed task would shrink the pool for good.
                transferQueue.put(transfer);
            }
        }

        @Override
        public String toString() {
            return "PoolOperation {" +
                    "operation=" + operation +
                    ", transferQueue=" + transferQueue +
                    '}';
        }
    }
}
