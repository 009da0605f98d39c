/*
 * Holds a single Cleaner, created when the class loads and shared by all callers, plus a
 * RuntimeException that carries a checked exception through getException rather than as its cause.
 */
package com.pelvonia.asteria.util.resource;

import java.lang.ref.Cleaner;

@SuppressWarnings("javadoc")
public class ResourceCleaner {
	
    private static final Cleaner CLEANER = Cleaner.create();
    
    public static Cleaner getCleaner() {
    	return CLEANER;
    }
    
    public static class CleanerException extends RuntimeException {
    	private static final long serialVersionUID = -663460787660517732L;
    	private Exception e; 
    	public CleanerException(Exception e) {
			this.e = e;
		}
		public Exception getException() {
			return e;
		}
    }
}
