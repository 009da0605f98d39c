package com.pelvonia.asteria.communication.client;

/**
 * Client가 이미 login된 상태일 때 발생하는 예외
 * 
 * @see AsteriaSessionClient
 * @see NotLoginException
 * @see AsteriaClientCommunicationException
 */
public class AlreadyLoginException extends AsteriaClientException {
    private static final long serialVersionUID = -3142937562447687756L;

    /**
     * Thrown by both login methods while the client still holds a session id; logout clears it.
     */
    public AlreadyLoginException() {
        super("Client already logined.");
    }

}
