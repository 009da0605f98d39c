/*
 * Carries an application error code and a status looked up from that code, for errors raised while
 * serving REST requests. Every constructor stores the code and then sets the status with
 * ErrorStatus.getStatusByCode(code).getStatus(), so the two cannot drift apart after construction.
 * The message comes either from ErrorStatus, filled in with up to three arguments, or from the
 * wrapped cause's own message.
 */
package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.mc.webapi.BaseErrorCodeException;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.ErrorStatus;

import java.io.IOException;

import org.xml.sax.SAXException;

public class RestException extends Exception {
    
    /**
     * Both fields start at 0, but every constructor overwrites them.
     */
    private int _status = 0;
    private int _code = 0;
    
    public RestException(int code, Object arg1, Object arg2, Object arg3) {
        super(ErrorStatus.getMessage(code, arg1, arg2, arg3));
        _code = code;
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }

    public RestException(int code, Object arg1, Object arg2) {
        super(ErrorStatus.getMessage(code, arg1, arg2));
        _code = code;
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }

    public RestException(int code, Object arg1) {
        super(ErrorStatus.getMessage(code, arg1));
        _code = code;
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }
    
    public RestException(int code) {
        super(ErrorStatus.getMessage(code));
        _code = code;
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }
    
    /**
     * Java picks the overload by the declared argument type: a cause declared as DataException,
     * DataParseException, IllegalStateException, IOException, SAXException or
     * AsteriaClientException takes the cause's own message, while one declared only as Throwable
     * falls to this form and gets the ErrorStatus text for the code.
     */
    public RestException(int code, Throwable cause) {
        super(ErrorStatus.getMessage(code), cause);
        _code = code;
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }
    
    public RestException(int code, DataException cause) {
        super(cause.getMessage(), cause);
        _code = code;
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }
    
    public RestException(int code, DataParseException cause) {
        super(cause.getMessage(), cause);
        _code = code;
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }
    
    public RestException(int code, IllegalStateException cause) {
        super(cause.getMessage(), cause);
        _code = code;
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }
    
    public RestException(int code, IOException cause) {
        super(cause.getMessage(), cause);
        _code = code;
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }
    
    public RestException(int code, SAXException cause) {
        super(cause.getMessage(), cause);
        _code = code;
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }
    
    public RestException(int code, AsteriaClientException cause) {
        super(cause.getMessage(), cause);
        _code = code;
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }
    
    /**
     * With a cause, the argument is filled in through ErrorStatus.format rather than
     * ErrorStatus.getMessage.
     */
    public RestException(int code, Object arg1, Throwable cause) {
        super(ErrorStatus.format(code, arg1), cause);
        _code = code;
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }

    public RestException(int code, Object arg1, Object arg2, Throwable cause) {
        super(ErrorStatus.format(code, arg1, arg2), cause);
        _code = code;
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }
    
    
    /**
     * Takes the code from the wrapped exception; the message is copied, but the recorded cause is
     * the wrapped exception's own cause, not the wrapped exception itself.
     */
    public RestException(BaseErrorCodeException cause) {
        super(cause.getMessage(), cause.getCause());
        _code = cause.getCode();
        _status = ErrorStatus.getStatusByCode(_code).getStatus();
    }
    

    public int getStatus() {
        return _status;
    }
    
    public int getCode() {
        return _code;
    }
    
}
