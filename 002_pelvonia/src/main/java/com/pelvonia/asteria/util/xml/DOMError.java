/*
 * Holds one DOM error report (severity type, code, node name, line, hint and message), set once by
 * the constructor and read back through getters only.
 */
package com.pelvonia.asteria.util.xml;

/**
 *　ＤＯＭエラー保持用コンテナ
 */
public class DOMError {
    /**
     * Severity values for the type; the constructor stores any int without checking it against
     * these.
     */
    public static final int DOM_ERROR_FATAL      = 1;
    public static final int DOM_ERROR_ERROR      = 2;
    public static final int DOM_ERROR_WARNING    = 3;

    private int _type = 0;
    private int _code = 0;
    private String _nodeName = "";
    private int _line = 0;
    private String _hint = "";
    private String _message = "";

    /**
     * Always replaces the field defaults, so a null argument stays null.
     */
    public DOMError(int type, int code, String nodeName, int line, String hint, String message) {
        _type = type;
        _code = code;
        _nodeName = nodeName;
        _line = line;
        _hint = hint;
        _message = message;
    }

    public int getType() {
        return _type;
    }

    public int getCode() {
        return _code;
    }

    public String getNodeName() {
        return _nodeName;
    }

    public int getLine() {
        return _line;
    }

    public String getHint() {
        return _hint;
    }

    public String getMessage() {
        return _message;
    }
}
