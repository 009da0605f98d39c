package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowservice.rest.Const;

/**
 * Rest API 처리 중에 발생되는 예외
 *
 */
public class RestException extends Exception {

    private static final long serialVersionUID = 1183096450117014845L;

    private Const.ErrorType _errorType;

    /**
     * 생성자
     */
    public RestException(Const.ErrorType errorType, String message) {
        super(message);
        // ApiHandler sends this error type, instead of a server error, when a model method throws
        // this exception.
        _errorType = errorType;
    }

    /**
     * 에러타입 획득
     * @return Const.ErrorType 에러타입
     */
    public Const.ErrorType getErrorType() {
        return _errorType;
    }

}
