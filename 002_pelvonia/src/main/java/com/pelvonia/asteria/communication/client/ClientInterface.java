package com.pelvonia.asteria.communication.client;

/**
 * The client view given to RetryHandler, so it can check or extend the session before a retry.
 */
public interface ClientInterface {

    /**
     * @return true if session is alive, otherwise, return false.
     * @throws AsteriaClientException
     */
    boolean isSessionAlived() throws AsteriaClientException;

    /**
     * @param extendTime session 연장 시간
     * @return true if session is reconnect, otherwise, return false.
     * @throws AsteriaClientException
     */
    boolean reconnect(long extendTime) throws AsteriaClientException;

}
