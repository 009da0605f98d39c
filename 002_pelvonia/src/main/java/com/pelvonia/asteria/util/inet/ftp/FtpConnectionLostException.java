package com.pelvonia.asteria.util.inet.ftp;

/**
 * A subclass of FtpException, so handlers for FtpException also catch it.
 */
public class FtpConnectionLostException extends FtpException
{
	private static final long serialVersionUID = 5034869962422021302L;

	/**
	 * Creates a new instance of FtpConnectionLostException.
	 */
	public FtpConnectionLostException( final String msg )
	{
		super( msg );
	}

	/**
	 * Creates a new instance of FtpConnectionLostException.
	 */
	public FtpConnectionLostException( final String msg , Exception exception )
	{
		super( msg , exception );
	}
}
