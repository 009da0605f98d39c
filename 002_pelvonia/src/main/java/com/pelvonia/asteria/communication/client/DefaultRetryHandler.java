/*
 * Decides retries by count alone: isRetry ignores the exception and allows another attempt while
 * retryCount is below the maximum, and getInterval returns the fixed pause in milliseconds.
 */
package com.pelvonia.asteria.communication.client;

/**
 * A default impl for {@link RetryHandler}
 */
public class DefaultRetryHandler implements RetryHandler {
    private int _maxRetryCount;
    private int _retryInterval;

    public DefaultRetryHandler() {
        // With 3 and 1000, AsteriaClient's counter starts at 0, which gives four sendCall attempts
        // with three one-second sleeps between them.
        this(3, 1000);
    }

    public DefaultRetryHandler(int maxRetryCount, int intervalInMills) {
        _maxRetryCount = maxRetryCount;
        _retryInterval = intervalInMills;
    }

    @Override
    public boolean isRetry(AsteriaClientException e, int retryCount) {
        return retryCount < _maxRetryCount;
    }

    @Override
    public int getInterval() {
        return _retryInterval;
    }
}
