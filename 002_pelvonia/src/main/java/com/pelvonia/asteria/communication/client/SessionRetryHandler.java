package com.pelvonia.asteria.communication.client;

/**
 * A RetryHandler implements for SESSION 
 */
public interface SessionRetryHandler extends RetryHandler {
    /**
     * AsteriaSessionClient calls only this form and never waits between attempts.
     */
    boolean isRetry(SessionClient client, AsteriaClientException e, String sessionId, int retryCount);
}
