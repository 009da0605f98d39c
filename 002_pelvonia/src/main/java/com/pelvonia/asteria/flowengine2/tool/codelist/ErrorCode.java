/*
 * Holds one error code entry with its code string, message and description, plus optional
 * parameters and a document flag that only same-package code can change through the
 * package-private setters.
 */
package com.pelvonia.asteria.flowengine2.tool.codelist;

public class ErrorCode {
    private String _code;
    private String _msg;
    private String _desc;
    private String[] _params = null;
    private boolean _bDocument = true;

    public ErrorCode(String code, String msg, String desc) {
        _code = code;
        _msg = msg;
        _desc = desc;
    }

    public String getCode() {
        return _code;
    }
    public String getMessage() {
        return _msg;
    }
    public String getDescription() {
        return _desc;
    }
    /**
     * Parses the text after the last underscore, so "ABC_0042" yields 42; a code with no
     * underscore, or with a non-numeric tail such as "ABC_X", yields -1.
     */
    public int getCodeNumber() {
        int idx = _code.lastIndexOf('_');
        if (idx == -1) {
            return -1;
        }
        try {
            return Integer.parseInt(_code.substring(idx+1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    public boolean isDocument() {
        return _bDocument;
    }
    void setDocument(boolean b) {
        _bDocument = b;
    }
    void setParams(String[] params) {
        _params = params;
    }
    public int getParamCount() {
        return _params == null ? 0 : _params.length;
    }
    /**
     * Returns null when no parameters were set or when idx is at or past the end of the array.
     */
    public String getParam(int idx) {
        if ((_params != null) && (idx < _params.length)) {
            return _params[idx];
        }
        return null;
    }
}
