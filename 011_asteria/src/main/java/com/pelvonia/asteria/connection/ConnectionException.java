package com.pelvonia.asteria.connection;

import com.pelvonia.asteria.connection.resource.ConnectionInfoResourceBundle;
import com.pelvonia.asteria.util.resource.ExceptionEx;
import com.pelvonia.asteria.util.resource.MessageFormat;
import com.pelvonia.asteria.util.resource.MessageFormatByResource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ResourceBundle;

/**
 * 접속 관리 예외.
 */
public class ConnectionException extends ExceptionEx {

    /**
     * One formatter is shared by every instance to turn numeric codes and hints into messages from
     * this resource bundle.
     */
    private static MessageFormat mf = new MessageFormatByResource(
        "ASCN", ResourceBundle.getBundle(ConnectionInfoResourceBundle.class.getName()));

    /**
     * Stays -1 when the exception was built from a plain message or a wrapped exception.
     */
    private int _code = -1;
    /**
     * The hints are transient. writeObject and readObject carry them as strings, so any object
     * type can be serialized.
     */
    private transient Object _o1;
    private transient Object _o2;
    private transient Object _o3;
    private transient Exception _exception = null;
    
    /**
     * 생성자.
     * @param msg 예외 메시지
     */
    public ConnectionException(String msg) {
        super(msg);
    }
    
    /**
     * 생성자.
     * @param errorCode 예외 코드
     */
    public ConnectionException(int errorCode) {
        this(errorCode, null, null, null);
    }
    
    /**
     * 생성자.
     * @param errorCode 예외 코드
     * @param o1 메시지 파라메터
     */
    public ConnectionException(int errorCode, Object o1) {
        this(errorCode, o1, null, null);
    }

    /**
     * 생성자.
     * @param errorCode 예외 코드
     * @param o1 메시지 파라메터 1
     * @param o2 메시지 파라메터 2
     */
    public ConnectionException(int errorCode, Object o1, Object o2) {
        this(errorCode, o1, o2, null);
    }

    /**
     * 생성자.
     * @param errorCode 예외 코드
     * @param o1 메시지 파라메터 1
     * @param o2 메시지 파라메터 2
     * @param o3 메시지 파라메터 3
     */
    public ConnectionException(int errorCode, Object o1, Object o2, Object o3) {
        super(mf, errorCode, o1, o2, o3);
        _code = errorCode;
        _o1 = o1;
        _o2 = o2;
        _o3 = o3;
    }
    
    /**
     * 생성자.
     * @param e 예외
     */
    public ConnectionException(Exception e) {
        // Falls back to toString when the wrapped exception has no message, so the text is never
        // null from this path.
        super(e.getMessage() == null ? e.toString() : e.getMessage() );
        // Kept in a transient field, so it is lost on serialization. The printStackTrace overrides
        // print it after this trace.
        _exception = e;
    }
    
    /**
     * 예외 코드.
     * @return 예외 코드
     */
    public int getCode() {
        return _code;
    }
    
    /**
     * hint parameter 1.
     * @return hint
     */
    public Object getHint1() {
        return _o1;
    }

    /**
     * hint parameter 2.
     * @return hint
     */
    public Object getHint2() {
        return _o2;
    }
    
    /**
     * hint parameter 3.
     * @return hint
     */
    public Object getHint3() {
        return _o3;
    }

    /**
     * Exception.
     * @return the exception
     */
    public Exception getException() {
        return _exception;
    }
    
    /**
     * hint array.
     * @return hint array
     */
    public Object[] getHints() {
        Object[] ret = { _o1, _o2, _o3 };
        return ret;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace()
     */
    @Override
    public void printStackTrace() {
        super.printStackTrace();
        if ( _exception != null ) {
            _exception.printStackTrace();
        }
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
     */
    @Override
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if ( _exception != null ) {
            _exception.printStackTrace(s);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    @Override
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if ( _exception != null ) {
            _exception.printStackTrace(s);
        }
    }
    
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Reads must follow the same order as writeObject. After a round trip the hints are
        // Strings or null, not their first types.
        stream.defaultReadObject();
        _o1 = stream.readObject();
        _o2 = stream.readObject();
        _o3 = stream.readObject();
    }
    
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
        // toString is used so that hints which cannot be serialized still arrive as text.
        stream.writeObject(_o1 == null ? null : _o1.toString());
        stream.writeObject(_o2 == null ? null : _o2.toString());
        stream.writeObject(_o3 == null ? null : _o3.toString());
    }
}
