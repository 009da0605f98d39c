/*
 * Checked exception for failed version control operations, built either from a plain message or by
 * wrapping another throwable.
 */
package com.pelvonia.asteria.vc;

/**
 * error during version control
 */
public class VersionControlException
    extends Exception
{
    public VersionControlException(Throwable cause) {
        // Reuses the cause's message as its own; a null cause throws NullPointerException here.
        super(cause.getMessage(), cause);
    }
    
    public VersionControlException(String msg) {
        super(msg);
    }
    
    private static final long serialVersionUID = -2271173656867940846L;
}
