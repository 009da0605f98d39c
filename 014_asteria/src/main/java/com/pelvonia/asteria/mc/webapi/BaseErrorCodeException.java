/*
 * A checked exception that carries a numeric error code. Each constructor builds its message by
 * passing the code and zero to three arguments to ErrorStatus.format, may keep a cause, and stores
 * the code so callers can read it back through getCode.
 */
package com.pelvonia.asteria.mc.webapi;

public class BaseErrorCodeException extends Exception {
    /**
     * Starts at zero, but every constructor overwrites it with its code argument, so getCode never
     * returns this initial value.
     */
    protected int _code = 0;

    public BaseErrorCodeException(int code,
        Object argv1, Object argv2, Object argv3 ){
        super( ErrorStatus.format(code, argv1, argv2, argv3));
        _code = code;
    }

    public BaseErrorCodeException(int code,
        Object argv1, Object argv2 ){
        super( ErrorStatus.format(code, argv1, argv2));
        _code = code;
    }

    public BaseErrorCodeException(int code,
        Object argv1 ){
        super( ErrorStatus.format(code, argv1));
        _code = code;
    }

    public BaseErrorCodeException(int code, Throwable cause ){
        super(ErrorStatus.format(code), cause);
        _code = code;
    }

    public BaseErrorCodeException(int code,
        Object argv, Throwable cause) {
        super(ErrorStatus.format(code, argv), cause);
        _code = code;
    }

    public BaseErrorCodeException(int code){
        super(ErrorStatus.format(code));
        _code = code;
    }
    public int getCode(){
        return _code;
    }
} // End of BaseErrorCodeException
