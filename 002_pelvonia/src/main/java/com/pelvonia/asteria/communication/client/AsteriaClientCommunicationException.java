package com.pelvonia.asteria.communication.client;

/**
 * Asteria client와 서버의 Asteria engine 사이의 통신을 처리하는 네트워크 전송 처리에서 
 * 에러가 발생했을 경우에 표시하는 예외. 
 * 
 * @see AsteriaClientException
 */
public class AsteriaClientCommunicationException extends AsteriaClientException {

    /**
     * Version UID
     */
    private static final long serialVersionUID = 436441684646605909L;

    /**
     * 지정한 message를 문자열로 코딩하여 생성하는 생성자
     * 
     * @param msg 예외 객체에 포함되어 전달될 메지시 문자열
     */
    public AsteriaClientCommunicationException(String msg) {
        super(msg);
    }

    /**
     * 전달된 예외 객체에서 메시지를 추출하여 문자열로 코딩하여 생성하는 생성자
     * 
     * @param e                 원인이 되는 예외 객체
     */
    public AsteriaClientCommunicationException(Exception e) {
        // Message comes from e, or from e.toString() when e has none. login rethrows this type
        // unchanged, without version mapping.
        super(e);
    }

}
