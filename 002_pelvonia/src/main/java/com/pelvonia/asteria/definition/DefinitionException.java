/*
 * Wraps another exception so that definition loading reports one checked type while keeping the
 * cause's message, text and stack trace.
 */
package com.pelvonia.asteria.definition;

import java.io.PrintStream;
import java.io.PrintWriter;

public class DefinitionException extends Exception {
    
    private static final long serialVersionUID = -6442373967605764364L;
    
    
    /** wrapped exception */
    private transient Exception _e;
    
    
    /**
     * Wraps the given exception.
     * @param  e  cause
     */
    public DefinitionException( Exception e ) {
        // A cause without a message lends its toString instead, so this exception's message is not
        // left empty.
        super( (e.getMessage() == null) ? e.toString() : e.getMessage() );
        _e = e;
    }
    
    public String toString() {
        return _e.toString();
    }
    
    public void printStackTrace() {
        // Prints this exception's trace followed by the wrapped one's; each overload writes both
        // to the same target.
        super.printStackTrace();
        _e.printStackTrace();
    }
    
    public void printStackTrace( PrintStream s ) {
        super.printStackTrace( s );
        _e.printStackTrace( s );
    }
    
    public void printStackTrace( PrintWriter s ) {
        super.printStackTrace( s );
        _e.printStackTrace( s );
    }
}
