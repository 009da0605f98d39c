/*
 * Session operations; AsteriaSessionClient requires a login for isSessionAlived and reconnect, but
 * not for getLoginUser or getUserName.
 */
package com.pelvonia.asteria.communication.client;

import com.pelvonia.asteria.security.aac.User;

public interface SessionClient {
    boolean isSessionAlived() throws AsteriaClientException;

    boolean reconnect(long lifetime) throws AsteriaClientException;

    User getLoginUser() throws AsteriaClientException;

    String getUserName();
}
