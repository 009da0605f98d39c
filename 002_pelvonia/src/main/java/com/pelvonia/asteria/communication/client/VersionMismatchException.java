package com.pelvonia.asteria.communication.client;

/**
 * Client와 Server의 버전이 맞지 않으면 발생하는 예외.
 * Client와 Server의 버전을 맞추도록 해야 한다.
 */
public class VersionMismatchException extends AsteriaClientException {

    /**
     * Version UID
     */
    private static final long serialVersionUID = -8120766987353263039L;

    /**
     * login maps a "+" error prefix to SERVER_OLD and a "-" prefix to SERVER_NEW.
     */
    public enum STATUS {
        SERVER_OLD, SERVER_NEW, SERVER_UNKNOWN
    }

    private STATUS _status;

    public VersionMismatchException(STATUS status) {
        super("Version Mismatch");
        _status = status;
    }

    public STATUS getStatus() {
        return _status;
    }
}
