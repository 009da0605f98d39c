package com.pelvonia.asteria.communication.client;

/**
 * For how to retry when it occurs exceptions
 */
public interface RetryHandler {
    boolean isRetry(AsteriaClientException e, int retryCount);

    /**
     * Zero means the AsteriaClient retry loop tries again without waiting.
     */
    default int getInterval() {
        return 0;
    }
}
