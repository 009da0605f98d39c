package com.pelvonia.asteria.soap;

/**
 * Exception for SOAP operations.
 */
public class ASOAPException extends Exception
{
    /** The error message */
    private String _message = null;
    
    /** The originating Exception or Error */
    private Throwable _targetException = null;

    /**
     * Message and target both stay null, so toString yields just "ASOAPException".
     */
    ASOAPException() {
    }

    public ASOAPException(String message) {
        super(message);
        _message = message;
    }

    /**
     * No message is passed to the superclass, so getMessage returns null. toString still shows the
     * target.
     */
    public ASOAPException(Throwable targetException) {
        _targetException = targetException;
    }

    public ASOAPException(String message, Throwable targetException) {
        super(message);
        _message = message;
        _targetException = targetException;
    }

    /** Return the target Exception or Error for this object. */
    public Throwable getTargetException() {
        return _targetException;
    }
    
    /** Returns a string of the form <em>ASOAPException: message: target</em>. */
    @Override
    public String toString() {

        StringBuilder buff = new StringBuilder(128);
        
        buff.append("ASOAPException");

        if (_message != null)
            buff.append(": ").append(_message);
        
        if (_targetException != null)
            buff.append(": ").append(_targetException.toString());
        
        return buff.toString();
    }
    
}
