package com.pelvonia.asteria.communication.client;

/**
 * For how to retry when it occurs exceptions
 */
public interface RetryHandler {
    /**
     * The form AsteriaClient asks. A handler that decides only with a session client at hand
     * overrides the session form instead and never retries here.
     */
    default boolean isRetry(AsteriaClientException e, int retryCount) {
        return false;
    }

    /**
     * The form AsteriaSessionClientRest asks, passing itself so the handler can check or renew the
     * session. By default it decides as isRetry(e, retryCount).
     */
    default boolean isRetry(ClientInterface client, AsteriaClientException e, String sessionId, int retryCount) {
        return isRetry(e, retryCount);
    }

    /**
     * Zero means the AsteriaClient retry loop tries again without waiting.
     */
    default int getInterval() {
        return 0;
    }
}
