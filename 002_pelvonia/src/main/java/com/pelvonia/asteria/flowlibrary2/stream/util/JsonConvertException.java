/*
 * An exception for failed JSON conversions that carries a numeric code, normally one of the ERROR_
 * constants, so callers can tell the failure kinds apart. The four constructors differ only in the
 * message and the cause that they pass to Exception.
 */
package com.pelvonia.asteria.flowlibrary2.stream.util;

public class JsonConvertException extends Exception {
    private static final long serialVersionUID = -878828154556120962L;

    public static final int ERROR_UNSUPPORTED_STREAM_TYPE  = 1;
    public static final int ERROR_UNSUPPORTED_JSON         = 2;
    public static final int ERROR_CONVERT                  = 3;
    public static final int ERROR_TOO_MANY_TOPLEVEL_KEY    = 4;
    public static final int ERROR_NOT_EXIST_TOPLEVEL_KEY   = 5;

    /**
     * Every constructor sets this field from its argument, so the initial 0 is never returned.
     */
    private int _code = 0;


    public JsonConvertException(int code) {
        super();
        this._code = code;
    }

    public JsonConvertException(int code, String msg) {
        super(msg);
        this._code = code;
    }

    public JsonConvertException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this._code = code;
    }

    public JsonConvertException(int code, Throwable cause) {
        super(cause);
        this._code = code;
    }

    public int getCode() {
        return _code;
    }

}
