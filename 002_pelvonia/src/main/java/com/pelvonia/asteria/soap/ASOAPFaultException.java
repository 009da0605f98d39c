package com.pelvonia.asteria.soap;

import org.apache.soap.Fault;

/**
 * Exception thrown when a SOAP fault is received.
 */
public class ASOAPFaultException extends Exception
{
    private Fault _fault;

    /** Creates a new ASOAPFaultException object based on the given fault object. */
    public ASOAPFaultException(Fault fault)
    {
        // The fault is not checked. A null fault makes getMessage and toString throw
        // NullPointerException.
        _fault = fault;
    }

    /** Returns the fault as a string. */
    @Override
    public String getMessage()
    {
        // The message is built from the fault on each call.
        return _fault.toString();
    }

    /** Returns a string of the form <em>ASOAPFaultException: fault</em>. */
    @Override
    public String toString()
    {
        return "ASOAPFaultException: " + _fault.toString();
    }
    
    /** Returns the fault object. */
    public Fault getFault() {
        return _fault;
    }
}
