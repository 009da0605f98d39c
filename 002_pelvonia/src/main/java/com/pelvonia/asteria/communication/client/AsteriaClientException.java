package com.pelvonia.asteria.communication.client;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * <pre>
 * client와 서버 간의 통신이 실패했을 때 발생되는 IO 예외 클래스.
 * 만약 client call 에러의 원인이 exception으로 전달된 경우에는 stack trace를 함께 출력한다.
 * </pre>
 * 
 * @see AsteriaClientCommunicationException
 * @see AlreadyLoginException
 * @see NotLoginException
 */
public class AsteriaClientException extends IOException {

    /**
     * Version UID
     */
    private static final long serialVersionUID = -7473638194279191043L;

    /**
     * 원인 예외 객체
     */
    private transient Exception _exception = null;

    /**
     * 지정한 message를 문자열로 코딩하여 생성하는 생성자
     * 
     * @param msg 예외 객체에 포함되어 전달될 메지시 문자열
     */
    public AsteriaClientException(String msg) {
        super(msg);
    }

    /**
     * 전달된 예외 객체에서 메시지를 추출하여 문자열로 코딩하여 생성하는 생성자
     * 
     * @param e 원인이 되는 예외 객체
     */
    public AsteriaClientException(Exception e) {
        // e must not be null. The message falls back to e.toString(), so it is never null here.
        super(e.getMessage() == null ? e.toString() : e.getMessage());
        // The cause is kept only in this transient field, not passed to super. getCause()
        // therefore returns null, and the cause is lost on serialization. The printStackTrace
        // overrides print it after this trace.
        _exception = e;
    }

    /**
     * 현재 thread의 call stack 정보를 표준 오류 스트림에 기술한다.
     * 원인 exception의 정보가 존재하면 이를 함께 출력한다.
     * 
     * @see Throwable#printStackTrace()
     */
    @Override
    public void printStackTrace() {
        super.printStackTrace();
        if (_exception != null) {
            _exception.printStackTrace();
        }
    }

    /**
     * 이 클래스와 스레드의 call stack 정보를 전달받은 스트림에 출력한다.
     * 원인 exception의 정보가 존재하면 이를 함께 출력한다.
     * 
     * @param s 문자열 출력 스트림
     * 
     * @see Throwable#printStackTrace(PrintStream s)
     */
    @Override
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if (_exception != null) {
            _exception.printStackTrace(s);
        }
    }

    /**
     * 이 클래스와 스레드의 call stack 정보를 전달받은 출력 스트림에 출력한다.
     * 원인 exception의 정보가 존재하면 이를 함께 출력한다.
     * 
     * @param s 문자열 출력 스트림
     * 
     * @see Throwable#printStackTrace(PrintWriter s)
     */
    @Override
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (_exception != null) {
            _exception.printStackTrace(s);
        }
    }
}
