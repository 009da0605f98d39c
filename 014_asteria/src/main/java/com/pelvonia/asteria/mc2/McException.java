package com.pelvonia.asteria.mc2;

/**
 * This class is McException that components operate.
 */
public class McException extends Exception
{
	/** 
	 * The generating method exception. 
	 */
	public McException()
	{
		super();
	}
	/** 
	 * The generating method exception.
	 * 
	 * @param message The message.
	 */
	public McException( String message )
	{
		super( message );
	}
	/** 
	 * The generating method exception.
	 * 
	 * @param cause The cause.
	 */
	public McException( Throwable cause )
	{
		// Following Throwable, the message defaults to the cause's toString.
		super( cause );
	}
	/** 
	 * The generating method exception.
	 * 
	 * @param message The message.
	 * @param cause The cause.
	 */
	public McException( String message, Throwable cause )
	{
		super( message, cause );
	}
	
}
