package com.pelvonia.asteria.flowbuilder2.stream.field.io;

/**
 * A field definition could not be imported. The message is shown to the user as it is; when the
 * exception wraps a cause, the cause's message is used.
 */
public class ImportException extends Exception
{
	public ImportException(String message)
	{
		super(message);
	}

	public ImportException(Throwable cause)
	{
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}
}
