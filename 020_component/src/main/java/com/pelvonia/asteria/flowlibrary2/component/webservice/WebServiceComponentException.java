/*
 * Component exception that can carry a numeric code, with message text taken from
 * WebServiceComponent. The coded constructors look up the code, as a decimal string, with up to
 * three arguments. The message and wrapped-exception constructors leave the code at -1, which
 * WSCompiler.postCompile tests.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowlibrary2.component.ComponentException;

import java.io.ObjectStreamException;

public class WebServiceComponentException extends ComponentException
{
    /**
     * -1 marks an exception created without a code.
     */
    private int _code = -1;
    
    public WebServiceComponentException(String msg)
    {
        super(msg);
    }
    
    public WebServiceComponentException(Exception e)
    {
        super(e);
    }
    
    public WebServiceComponentException(int code)
    {
        this(code, null, null, null);
    }
    
    public WebServiceComponentException(int code, Object o1)
    {
        this(code, o1, null, null);
    }
    
    public WebServiceComponentException(int code, Object o1, Object o2)
    {
        this(code, o1, o2, null);
    }
    
    public WebServiceComponentException(int code, Object o1, Object o2, Object o3)
    {
        super(getMessage(code, o1, o2, o3));
        _code = code;
    }
    
    private static String getMessage(int code, Object o1, Object o2, Object o3)
    {
        // Constructs a whole WebServiceComponent, running its constructor, for each message
        // lookup.
        return new WebServiceComponent().getMessage(Integer.toString(code), o1, o2, o3);
    }
    
    public int getCode()
    {
        return _code;
    }
    
    // Serialized as a plain ComponentException
    private Object writeReplace() throws ObjectStreamException
    {
        // The replacement keeps the message and owning component, but getCode is not carried over.
        ComponentException ret = new ComponentException(getMessage());
        ret.setComponent(getComponent());
        return ret;
    }
}
