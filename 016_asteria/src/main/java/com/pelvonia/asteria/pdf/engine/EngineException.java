package com.pelvonia.asteria.pdf.engine;

/**
 * A general engine exception that is thrown when a rendering fails
 */
public class EngineException extends Exception
{
	private Exception wrapped;
	
	/**
	 * Creates a new engine exception with no message
	 */
	public EngineException()
	{
	}
	
	/**
	 * Creates a new engine exception with a specified message
	 * 
	 * @param message the message of the engine exception
	 */
	public EngineException(final String message)
	{
		// Only the message is stored; getMessage() returns it when no exception is wrapped.
		super(message);
	}
	
	/**
	 * Creates a new engine exception from another exception
	 * 
	 * @param exception the wrapped exception that caused the creation of the engine exception
	 */
	public EngineException(final Exception exception)
	{
		// The wrapped exception is held only in this field, and getMessage() reports its message
		// in place of this one.
		wrapped = exception;
	}
	
   /**
	 * @see Throwable#getMessage()
	 */
	public String getMessage()
	{
		if (wrapped != null)
		{
			return wrapped.getMessage();
		}
		return super.getMessage();
	}	
}
