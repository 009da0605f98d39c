/*
 * A checked exception for a failed conversion that keeps the target Value.Type, the offending
 * value and, optionally, the exception behind it. That exception is held in a private field rather
 * than Throwable's cause chain. For that reason the printStackTrace overrides print its trace
 * right after this one.
 */
package com.pelvonia.asteria.value;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ValueConvertException extends Exception {

    private Exception _exception = null;
    private Value.Type _type = null;
    private Object _value = null;

    public ValueConvertException(Exception e, Value.Type t, Object o) {
        // Uses the cause's message, or its toString() when the message is null; a null e throws
        // NullPointerException here.
        super(e.getMessage()==null?e.toString():e.getMessage());
        _exception = e;
        _type = t;
        _value = o;
    }
    
    public ValueConvertException(String msg, Value.Type t, Object o) {
        super(msg);
        _type = t;
        _value = o;
    }

    public Value.Type getType() {
        return _type;
    }

    public Object getValue() {
        return _value;
    }

    public void printStackTrace() {
        super.printStackTrace();
        if(_exception!=null)
            _exception.printStackTrace();
    }

    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if(_exception!=null)
            _exception.printStackTrace(s);
    }

    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if(_exception!=null)
            _exception.printStackTrace(s);
    }

}
